package com.ralrorix.android.playback.mediasource;

import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;

/**
 * Reads a voice search ("play something by X") into what it asks for. The extras of a
 * MEDIA_PLAY_FROM_SEARCH request name the focus (EXTRA_MEDIA_FOCUS: genre, artist, album or song)
 * and the fields for it; an empty query asks for anything, and a query without a known focus is
 * unstructured. QueueHelper searches the player queue with the result.
 */
public class VoiceSearchParams {

    public final String query;
    public boolean isAny;
    public boolean isUnstructured;
    public boolean isGenreFocus;
    public boolean isArtistFocus;
    public boolean isAlbumFocus;
    public boolean isSongFocus;
    public String genre;
    public String artist;
    public String album;
    public String song;

    public VoiceSearchParams(String query, Bundle extras) {
        this.query = query;

        if (TextUtils.isEmpty(query)) {
            isAny = true;
            return;
        }
        if (extras == null) {
            isUnstructured = true;
            return;
        }

        String mediaFocus = extras.getString(MediaStore.EXTRA_MEDIA_FOCUS);
        if (TextUtils.equals(mediaFocus, MediaStore.Audio.Genres.ENTRY_CONTENT_TYPE)) {
            isGenreFocus = true;
            genre = extras.getString(MediaStore.EXTRA_MEDIA_GENRE);
            // A genre request may carry the genre only in the query itself.
            if (TextUtils.isEmpty(genre)) {
                genre = query;
            }
        } else if (TextUtils.equals(mediaFocus, MediaStore.Audio.Artists.ENTRY_CONTENT_TYPE)) {
            isArtistFocus = true;
            genre = extras.getString(MediaStore.EXTRA_MEDIA_GENRE);
            artist = extras.getString(MediaStore.EXTRA_MEDIA_ARTIST);
        } else if (TextUtils.equals(mediaFocus, MediaStore.Audio.Albums.ENTRY_CONTENT_TYPE)) {
            isAlbumFocus = true;
            album = extras.getString(MediaStore.EXTRA_MEDIA_ALBUM);
            genre = extras.getString(MediaStore.EXTRA_MEDIA_GENRE);
            artist = extras.getString(MediaStore.EXTRA_MEDIA_ARTIST);
        } else if (TextUtils.equals(mediaFocus, MediaStore.Audio.Media.ENTRY_CONTENT_TYPE)) {
            isSongFocus = true;
            song = extras.getString(MediaStore.EXTRA_MEDIA_TITLE);
            album = extras.getString(MediaStore.EXTRA_MEDIA_ALBUM);
            genre = extras.getString(MediaStore.EXTRA_MEDIA_GENRE);
            artist = extras.getString(MediaStore.EXTRA_MEDIA_ARTIST);
        } else {
            isUnstructured = true;
        }
    }

    @Override
    public String toString() {
        return "query=" + query
                + " isAny=" + isAny
                + " isUnstructured=" + isUnstructured
                + " isGenreFocus=" + isGenreFocus
                + " isArtistFocus=" + isArtistFocus
                + " isAlbumFocus=" + isAlbumFocus
                + " isSongFocus=" + isSongFocus
                + " genre=" + genre
                + " artist=" + artist
                + " album=" + album
                + " song=" + song;
    }
}
