/*
 * Turns songs, podcast episodes and media metadata into the playback structures a media-session
 * player and a Cast receiver need. Song lists and metadata become MediaSessionCompat queue items
 * whose queue ids are parsed from their numeric media ids. The lookup helpers then find, compare
 * or remove entries by media id or queue id. Search queries are resolved to queues through
 * MusicProvider. convertToMetaData writes every source into one MediaMetadataCompat key set,
 * including custom keys such as "hasHls" and "liveFeedType", which toCastMediaMetadata later reads
 * to choose the stream URL, quality tag and content type for Cast.
 */
package com.ralrorix.android.playback.mediasource;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.text.TextUtils;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.common.images.WebImage;
import com.ralrorix.android.constant.ApiHelper;
import com.ralrorix.android.constant.VariableHelper;
import com.ralrorix.android.data.Episode;
import com.ralrorix.android.data.Song;
import com.ralrorix.android.singleton.App;
import com.ralrorix.android.utils.AlbumArtCache;
import com.ralrorix.android.utils.Logger;
import com.ralrorix.android.utils.MyMethod;
import com.ralrorix.android.utils.OfflineHelper;
import com.ralrorix.android.utils.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility class to help on queue related tasks: search etc ...
 *<p></p>
 * Uses {@link MusicProvider} to gets queue bases on a given search
 */
public class QueueHelper {

    private static final String MIME_TYPE_AUDIO_NORMAL = "audio/mpeg";

    /**
     * Content type given to Cast for every stream whose final URL does not contain
     * VariableHelper.MEDIA_EXTENSION_HLS, local files included.
     */
    private static final String MIME_TYPE_AUDIO_M4A = "audio/m4a";

    /**
     * Content type given to Cast whenever the final URL contains
     * VariableHelper.MEDIA_EXTENSION_HLS, after any URL rewriting.
     */
    private static final String MIME_TYPE_AUDIO_HLS = "audio/x-mpegURL";


    /**
     * Convert to queue items ( in terms of media meta data ) for playback. The media id of
     * each track is used as its queue id
     * @param trackList list of tracks to be converted as queueItems
     * @return list of queueItem
     */
    static List<MediaSessionCompat.QueueItem> convertToQueue(Iterable<MediaMetadataCompat> trackList) {
        // Input order is kept, but the result can be shorter than the input because any track that
        // fails conversion is skipped rather than aborting the whole queue.
        List<MediaSessionCompat.QueueItem> queue = new ArrayList<>();
        MediaMetadataCompat trackMetaData;
        for (final MediaMetadataCompat track : trackList){
            try {
                // The copy re-puts the media id taken from the track's own description, so the
                // QueueItem description built from it carries that id.
                trackMetaData = new MediaMetadataCompat.Builder(track)
                        .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, track.getDescription().getMediaId())
                        .build();
                // The queue id is the media id parsed as a decimal int: "42" gives queue id 42,
                // while "abc" or "3000000000" throws NumberFormatException, which the catch below
                // swallows, dropping that track.
                MediaSessionCompat.QueueItem item = new MediaSessionCompat.QueueItem(trackMetaData.getDescription(), Integer.parseInt(track.getDescription().getMediaId()));
                queue.add(item);
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        return queue;
    }

    /**
     * Convert to queue items ( in terms of media meta data ) for playback. The media id of
     * each song is used as its queue id
     * @param trackList list of tracks to be converted as queueItems
     * @return list of queueItem
     */

    static List<MediaSessionCompat.QueueItem> convertToQueue(ArrayList<Song> trackList) {
        List<MediaSessionCompat.QueueItem> queue = new ArrayList<>();
        MediaMetadataCompat itemMetaData;
        for (final Song track : trackList){
            try {
                // Each Song supplies its own metadata; a null Song or null metadata throws inside
                // the try and that entry is skipped like a non-numeric id.
                MediaMetadataCompat trackMetaData = track.getMediaMetaData();
                itemMetaData = new MediaMetadataCompat.Builder(trackMetaData)
                        .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, trackMetaData.getDescription().getMediaId())
                        .build();
                // The same numeric rule applies here: the media id must parse as an int or the
                // song is left out of the queue.
                MediaSessionCompat.QueueItem item = new MediaSessionCompat.QueueItem(itemMetaData.getDescription(), Integer.parseInt(trackMetaData.getDescription().getMediaId()));
                queue.add(item);
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        return queue;

    }


    /**
     * Returns the position of the first entry whose media id equals mediaId ignoring case, for
     * example "a7" in ["12","A7"] gives 1. A null or empty mediaId on a non-empty queue returns 0,
     * so playback starts at the head. With an empty queue the loop never runs and the result is
     * -1.
     */
    static int getMusicIndexOnQueue(List<MediaSessionCompat.QueueItem> queue, String mediaId){
        if(TextUtils.isEmpty(mediaId) && queue.size()!=0) return 0;
        for (int index = 0; index < queue.size(); index++) {
            if(mediaId.equalsIgnoreCase(queue.get(index).getDescription().getMediaId())){
                return index;
            }
        }
        return -1;
    }

    /**
     * Same rules as the QueueItem version, applied to a plain list of metadata: an empty id on a
     * non-empty list gives 0, the first case-insensitive match wins, and no match gives -1.
     */
    static int getMusicIndexOnQueue(ArrayList<MediaMetadataCompat> queue, String mediaId){
        if(TextUtils.isEmpty(mediaId) && queue.size()!=0) return 0;
        for (int index = 0; index < queue.size(); index++) {
            if(mediaId.equalsIgnoreCase(queue.get(index).getDescription().getMediaId())){
                return index;
            }
        }
        return -1;
    }

    /**
     * Matches on the numeric queue id rather than the media id. It returns the first exact match,
     * or -1 when none matches or the queue is empty.
     */
    static int getMusicIndexOnQueue(List<MediaSessionCompat.QueueItem> queue, long queueId){
        for (int index = 0; index < queue.size(); index++) {
           if (queueId==queue.get(index).getQueueId()){
               return index;
           }
        }
        return -1;
    }

    /**
     * Only the first case-insensitive match is removed, and it is removed from the caller's list
     * in place, so that list must allow removal. The return value tells whether anything was
     * removed. mediaId must be non-null, because equalsIgnoreCase is called on it.
     */
    static boolean removeSongFromQueue(List<MediaSessionCompat.QueueItem> queue, String mediaId){
        for (int index = 0; index < queue.size(); index++) {
            if(mediaId.equalsIgnoreCase(queue.get(index).getDescription().getMediaId())){
                queue.remove(index);
                return true;
            }
        }
        return false;
    }

    static boolean isIndexPlayable(int index, List<MediaSessionCompat.QueueItem> queue) {
        // Valid positions are 0 through size minus one. For a queue of 3, indexes 0 to 2 pass,
        // while 3 or -1 fail, as does any index on a null queue.
        return (queue != null && index >= 0 && index < queue.size());
    }

    public static boolean equals(List<MediaSessionCompat.QueueItem> list1,
                                 List<MediaSessionCompat.QueueItem> list2) {
        // The same reference, including both lists being null, counts as equal before any element
        // is inspected.
        if (list1 == list2) {
            return true;
        }
        if (list1 == null || list2 == null) {
            return false;
        }
        if (list1.size() != list2.size()) {
            return false;
        }
        // Entries are compared pairwise in order on queue id and media id only. Titles and other
        // description fields are ignored, and the same items in a different order make the lists
        // unequal.
        for (int i = 0; i < list1.size(); i++) {
            if (list1.get(i).getQueueId() != list2.get(i).getQueueId()) {
                return false;
            }
            if (!TextUtils.equals(list1.get(i).getDescription().getMediaId(),
                    list2.get(i).getDescription().getMediaId())) {
                return false;
            }
        }
        return true;
    }

    public static boolean isQueueItemPlaying(Context context, MediaSessionCompat.QueueItem queueItem) {
        // The context must be an Activity with a media controller attached; the cast fails for
        // other contexts such as the application context.
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(((Activity) context));
        if (controller != null && controller.getPlaybackState() != null) {
            long currentPlayingQueueId = controller.getPlaybackState().getActiveQueueItemId();
            long queueId = queueItem.getQueueId();
            String currentPlayingMediaId = controller.getMetadata() != null ? controller.getMetadata().getDescription().getMediaId() : null;
            String mediaId = queueItem.getDescription().getMediaId();
            // Both ids must agree. If the active queue id is 5 and the current metadata id is
            // "12", an item with queue id 5 and media id "12" is playing, but queue id 5 with "13"
            // is not. Missing metadata always yields false.
            return (queueId == currentPlayingQueueId)
                    && currentPlayingMediaId != null
                    && TextUtils.equals(currentPlayingMediaId, mediaId);
        }
        return false;
    }


    static List<MediaSessionCompat.QueueItem> getPlayingQueueFromSearch(String query, Bundle queryParams){
        // The query and the extras bundle are combined into flags and fields that choose the
        // search below.
        VoiceSearchParams searchParams = new VoiceSearchParams(query, queryParams);

        Logger.d("VoiceSearchParams: ", searchParams.toString());

        // A request for any music skips searching and plays the provider's whole player queue.
        if (searchParams.isAny){
            return getDefaultQueue();
        }

        List<MediaMetadataCompat> queue = null;
        // Only one focused search runs, picked in the order album, genre, artist, then song title,
        // so a request flagged with both album and artist searches by album.
        if (searchParams.isAlbumFocus){
            queue = MusicProvider.getProvider().searchMusicByAlbum(searchParams.album);
        }else if (searchParams.isGenreFocus){
            queue = MusicProvider.getProvider().searchMusicByGenre(searchParams.genre);
        }else if (searchParams.isArtistFocus){
            queue = MusicProvider.getProvider().searchMusicByArtist(searchParams.artist);
        }else if (searchParams.isSongFocus){
            queue = MusicProvider.getProvider().searchMusicBySongTitle(searchParams.song);
        }

        // The raw query is used as a fallback when the request is unstructured or the focused
        // search found nothing. It is tried as a song title first, then as a genre if that is
        // empty.
        if (searchParams.isUnstructured || queue==null || !queue.iterator().hasNext()){
            queue = MusicProvider.getProvider().searchMusicBySongTitle(query);
            if (queue.isEmpty()){
                queue = MusicProvider.getProvider().searchMusicByGenre(query);
            }
        }

        // The result goes through convertToQueue, so tracks without numeric media ids are dropped
        // from the queue handed to the session.
        return convertToQueue(queue);
    }


    private static List<MediaSessionCompat.QueueItem> getDefaultQueue(){

        // The provider's queue is only iterable, so it is copied into a list in order before being
        // converted.
        List<MediaMetadataCompat> tracks = new ArrayList<>();
        for (final MediaMetadataCompat track : MusicProvider.getProvider().getPlayerQueue()){
            tracks.add(track);
        }

        return convertToQueue(tracks);
    }




    public static MediaMetadataCompat convertToMetaData(Object object){

        // An object that is null, a Song, an Episode or a MediaMetadataCompat fills this builder.
        // Any other type leaves it empty, and metadata with no keys is returned.
        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();


        if (object==null) {
            // The placeholder sets media id "0" and blanks for every key the other branches write,
            // so later reads such as getString("hasHls") or getString("liveFeedType") find a value
            // instead of null.
            builder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, "0")
                    .putString(MediaMetadataCompat.METADATA_KEY_TITLE, "")
                    .putString("titleEn", "")
                    .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, "")
                    .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, "")
                    .putString("albumEn", "")
                    .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, "")
                    .putString("artistEn", "")
                    .putString("singers", "")
                    .putString("singersEn", "")
                    .putString(MediaMetadataCompat.METADATA_KEY_COMPOSER, "")
                    .putString("composerEn", "")
                    .putString(MediaMetadataCompat.METADATA_KEY_WRITER, "")
                    .putString("writerEn", "")
                    .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, 0)
                    .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, "")
                    .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, "")
                    .putString(MediaMetadataCompat.METADATA_KEY_ART_URI, "")
                    .putString("hasHls", "0")
                    .putString("isOffline", "false")
                    .putString("isLocal", "false")
                    .putString("albumId", "")
                    .putString("source", "")
                    .putString("sourceId", "")
                    .putString("chId", "")
                    .putString("labelId", "")
                    .putString("vendorId", "")
                    .putString("categoryId", "")
                    .putString("startTime", "00:00")
                    .putString("endTime", "00:00")
                    .putString("programName", "")
                    .putLong("upvote", 0)
                    .putLong("downvote", 0)
                    .putString("liveFeedType", "track");

        } else if (object instanceof Song){
            Song song = (Song) object;

            String imageUrl = song.getAlbumArt();

            // The downloaded image path replaces the remote album art only when the song is stored
            // offline and there is no network; otherwise the remote URL is kept.
            if (OfflineHelper.isAvailableOffline(song.getSongId()) && !MyMethod.isNetworkAvailable()){
                imageUrl = OfflineHelper.getDownloadImagePath(song.getAlbumId());
            }

            // The artist key is filled from the singers string and artistEn from getArtistEn, so
            // both "singers" and the standard artist key hold the same text.
            builder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, song.getSongId())
                    .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, song.getMediaUrl())
                    .putString("hasHls", song.getHlsState()? "1":"0")
                    .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, song.getAlbumName())
                    .putString("albumEn", song.getAlbumNameEn())
                    .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, song.getSingers())
                    .putString("artistEn", song.getArtistEn())
                    .putString("singers", song.getSingers())
                    .putString("singersEn", song.getSingersEn())
                    .putString(MediaMetadataCompat.METADATA_KEY_COMPOSER, song.getMusic())
                    .putString("composerEn", song.getMusic())
                    .putString(MediaMetadataCompat.METADATA_KEY_WRITER, song.getLyricist())
                    .putString("writerEn", song.getLyricist())
                    .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, song.getDurationAsLong())
                    .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, imageUrl)
                    .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, imageUrl)
                    .putString(MediaMetadataCompat.METADATA_KEY_ART_URI, imageUrl)
                    .putString(MediaMetadataCompat.METADATA_KEY_TITLE, song.getSongTitle())
                    .putString("titleEn", song.getSongTitleEn())
                    .putString("isOffline", String.valueOf(OfflineHelper.isAvailableOffline(song.getSongId())))
                    .putLong("upvote", song.getUpvoteCount()!=null? song.getUpvoteCount().intValue():0L)
                    .putLong("downvote", song.getDownvoteCount()!=null? song.getDownvoteCount().intValue():0L)
                    .putString("isLocal", String.valueOf(song.isLocal()))
                    .putString("liveFeedType", song.getSongType())
                    .putString("albumId", song.getAlbumId())
                    .putString("source", song.getSource())
                    .putString("sourceId", song.getSourceId())
                    .putString("chId", song.getLanguage())
                    .putString("labelId", song.getLabelId())
                    .putString("startTime", song.getProgramStartTime())
                    .putString("endTime", song.getProgramEndTime())
                    .putString("programName", song.getProgramName());


        } else if (object instanceof Episode){
            Episode episode = (Episode) object;
            // Stays 0 when the duration is missing or not a number; the parse failure is ignored.
            long playDuration = 0;
            try{
                double d = Double.parseDouble(episode.getTotalDuration());
                // The episode duration is read as seconds and stored in milliseconds, so "125.5"
                // becomes 125500 and "90" becomes 90000. The cast truncates any fractional
                // millisecond.
                playDuration = (long)(d*1000.0);
            }catch (Exception ignored){}

            // Episodes reuse the song schema: the vendor name fills artist, composer, writer and
            // programName, the program name becomes the album, and "source" is set to "episode"
            // with the podcast id as sourceId.
            builder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, episode.getPodcastId())
                    .putString(MediaMetadataCompat.METADATA_KEY_TITLE, episode.getPodcastTitleDecoded())
                    .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, episode.getPodcastUrl())
                    .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, episode.getProgramName())
                    .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, episode.getVendorName())
                    .putString(MediaMetadataCompat.METADATA_KEY_COMPOSER, episode.getVendorName())
                    .putString(MediaMetadataCompat.METADATA_KEY_WRITER, episode.getVendorName())
                    .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, playDuration)
                    .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, episode.getPodcastThumb250())
                    .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, episode.getPodcastThumb150())
                    .putString(MediaMetadataCompat.METADATA_KEY_ART_URI, episode.getProgramThumb250())
                    .putString("hasHls", "0")
                    .putString("isOffline", "false")
                    .putString("isLocal", "false")
                    .putString("albumId", episode.getProgramId())
                    .putString("source", "episode")
                    .putString("sourceId", episode.getPodcastId())
                    .putString("chId", "")
                    .putString("labelId", episode.getVendorId())
                    .putString("vendorId", episode.getVendorId())
                    .putString("categoryId", episode.getParentCat())
                    .putLong("upvote", episode.getUpvoteCount()!=null? episode.getUpvoteCount().intValue():0L)
                    .putLong("downvote", episode.getDownvoteCount()!=null? episode.getDownvoteCount().intValue():0L)
                    .putString("liveFeedType", "track")
                    .putString("startTime", "00:00")
                    .putString("endTime", "00:00")
                    .putString("programName", episode.getVendorName());

        } else if (object instanceof MediaMetadataCompat){
            // The listed keys are copied from the metadata and anything else is dropped. A missing
            // string key is copied as null, and a missing long key as 0.
            MediaMetadataCompat media = (MediaMetadataCompat) object;
            // The standard artist key is rebuilt from "singers" and artistEn from "singersEn", so
            // the source's own artist values are not carried over.
            builder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, media.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID))
                    .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, media.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI))
                    .putString("hasHls", media.getString("hasHls"))
                    .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, media.getString(MediaMetadataCompat.METADATA_KEY_ALBUM))
                    .putString("albumEn", media.getString("albumEn"))
                    .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, media.getString("singers"))
                    .putString("artistEn", media.getString("singersEn"))
                    .putString(MediaMetadataCompat.METADATA_KEY_COMPOSER, media.getString(MediaMetadataCompat.METADATA_KEY_COMPOSER))
                    .putString("composerEn", media.getString("composerEn"))
                    .putString(MediaMetadataCompat.METADATA_KEY_WRITER, media.getString(MediaMetadataCompat.METADATA_KEY_WRITER))
                    .putString("writerEn", media.getString("writerEn"))
                    .putString("singers", media.getString("singers"))
                    .putString("singersEn", media.getString("singersEn"))
                    .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, media.getLong(MediaMetadataCompat.METADATA_KEY_DURATION))
                    .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, media.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI))
                    .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, media.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI))
                    .putString(MediaMetadataCompat.METADATA_KEY_ART_URI, media.getString(MediaMetadataCompat.METADATA_KEY_ART_URI))
                    .putString(MediaMetadataCompat.METADATA_KEY_TITLE, media.getString(MediaMetadataCompat.METADATA_KEY_TITLE))
                    .putString("titleEn", media.getString("titleEn"))
                    .putString(MediaMetadataCompat.METADATA_KEY_TITLE, media.getString(MediaMetadataCompat.METADATA_KEY_TITLE))
                    .putString("isOffline", media.getString("isOffline"))
                    .putString("isLocal", media.getString("isLocal"))
                    .putString("albumId", media.getString("albumId"))
                    .putString("source", media.getString("source"))
                    .putString("sourceId", media.getString("sourceId"))
                    .putString("chId", media.getString("chId"))
                    .putString("labelId", media.getString("labelId"))
                    .putString("vendorId", media.getString("vendorId"))
                    .putString("categoryId", media.getString("categoryId"))
                    .putLong("upvote", media.getLong("upvote"))
                    .putLong("downvote", media.getLong("downvote"))
                    .putString("liveFeedType", media.getString("liveFeedType"))
                    .putString("startTime", media.getString("startTime"))
                    .putString("endTime", media.getString("endTime"))
                    .putString("programName", media.getString("programName"));

        }
        return builder.build();
    }



    /**
     * The customData object is changed in place: every remote queue gets a "Quality" entry of
     * "Auto" or "Reg", which the caller then sees. A JSONException from put is passed to the
     * caller.
     */
    public static MediaInfo toCastMediaMetadata(String queueTitle, MediaMetadataCompat mediaData, JSONObject customData) throws JSONException {

        // Standard Cast metadata keys carry the id, title, subtitle, artist, album and composer.
        // The art URIs are stored under the session's own key names.
        MediaMetadata cast = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MUSIC_TRACK);
        cast.putString("android.media.metadata.MEDIA_ID",   mediaData.getDescription().getMediaId());
        cast.putString("com.google.android.gms.cast.metadata.TITLE",   mediaData.getDescription().getTitle()==null?"": mediaData.getDescription().getTitle().toString());
        cast.putString("com.google.android.gms.cast.metadata.SUBTITLE",   mediaData.getDescription().getSubtitle()!=null? mediaData.getDescription().getSubtitle().toString():"");
        cast.putString("com.google.android.gms.cast.metadata.ARTIST",   mediaData.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
        cast.putString("com.google.android.gms.cast.metadata.ALBUM_TITLE",   mediaData.getString(MediaMetadataCompat.METADATA_KEY_ALBUM));
        cast.putString("com.google.android.gms.cast.metadata.COMPOSER",   mediaData.getString(MediaMetadataCompat.METADATA_KEY_COMPOSER));
        cast.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, mediaData.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI));
        cast.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, mediaData.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI));
        cast.putString(MediaMetadataCompat.METADATA_KEY_ART_URI, mediaData.getString(MediaMetadataCompat.METADATA_KEY_ART_URI));
        // The image is built from the album art string as an encoded path. For local files it is
        // replaced further down.
        WebImage imageHigh = new WebImage(new Uri.Builder().encodedPath(mediaData.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI)).build());

        String mediaUrl = mediaData.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI);

        // Items in "Talk Queue" and "Local Files" keep their stored URL. All other queue titles
        // pass through the premium and HLS rules below.
        if (!queueTitle.equalsIgnoreCase("Talk Queue") && !queueTitle.equalsIgnoreCase("Local Files")){

            // In "Live Queue", an entry whose liveFeedType is "loop" keeps its URL untouched.
            // convertToMetaData writes this key in each of its branches.
            if (queueTitle.equalsIgnoreCase("Live Queue")){
                // looped live feeds keep their original url
                if (!mediaData.getString("liveFeedType").equalsIgnoreCase("loop")){
                    // Premium users get the HLS URL when the item is flagged with hasHls "1" or
                    // its URL already contains the HLS extension; otherwise, and for all
                    // non-premium users, the regular URL is used.
                    if (PreferenceManager.getPremiumState()){
                        if (mediaData.getText("hasHls").toString().equalsIgnoreCase("1") || mediaUrl.contains(VariableHelper.MEDIA_EXTENSION_HLS)){
                            mediaUrl = ApiHelper.getHlsURL(mediaUrl, true);
                            customData.put("Quality", "Auto");
                        }else{
                            mediaUrl = ApiHelper.getRegularURL(mediaUrl);
                            customData.put("Quality", "Reg");
                        }
                    }else{
                        mediaUrl = ApiHelper.getRegularURL(mediaUrl);
                        customData.put("Quality", "Reg");
                    }
                }
            }else if (PreferenceManager.getPremiumState()){
                if (mediaData.getText("hasHls").toString().equalsIgnoreCase("1") || mediaUrl.contains(VariableHelper.MEDIA_EXTENSION_HLS)){
                    mediaUrl = ApiHelper.getHlsURL(mediaUrl, true);
                    customData.put("Quality", "Auto");
                }else{
                    mediaUrl = ApiHelper.getRegularURL(mediaUrl);
                    customData.put("Quality", "Reg");
                }
            }else{
                mediaUrl = ApiHelper.getRegularURL(mediaUrl);
                customData.put("Quality", "Reg");
            }

        }



        // The HLS check runs on the final URL, after any rewriting and before the local-file
        // handling, so any URL containing the extension returns here as an HLS stream. The stream
        // is live only for "Live Queue"; every other queue is buffered.
        if (mediaUrl.contains(VariableHelper.MEDIA_EXTENSION_HLS)){
            Logger.d("CAST_MEDIA_HLS", mediaUrl);
            Logger.d("CAST_DATA", customData.toString());
            cast.addImage(imageHigh);
            cast.addImage(imageHigh);
            return new MediaInfo.Builder(mediaUrl).setContentType(MIME_TYPE_AUDIO_HLS).setStreamType(queueTitle.equalsIgnoreCase("Live Queue") ? MediaInfo.STREAM_TYPE_LIVE : MediaInfo.STREAM_TYPE_BUFFERED).setMetadata(cast).setCustomData(customData).build();
        }


        // Local files replace both the stream URL and the artwork with local URLs derived from the
        // media id and the stored album art value.
        if (queueTitle.equalsIgnoreCase("Local Files")){

            mediaUrl = OfflineHelper.getLocalFileUrl(mediaData.getDescription().getMediaId());
            String localImagePath = OfflineHelper.getLocalAlbumArtUrl(mediaData.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI));

            cast.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, localImagePath);
            cast.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, localImagePath);

            // The image is rebuilt so the Cast artwork matches the local art path just stored in
            // the metadata.
            imageHigh = new WebImage(new Uri.Builder().encodedPath(localImagePath).build());

            Logger.d("CAST_MEDIA_ART_URL", localImagePath);

        }

        cast.addImage(imageHigh);
        cast.addImage(imageHigh);

        Logger.d("CAST_MEDIA_REGULAR", mediaUrl);
        Logger.d("CAST_DATA", customData.toString());

       // Every stream that is not HLS is sent as M4A, again live only for "Live Queue".
       return new MediaInfo.Builder(mediaUrl).setContentType(MIME_TYPE_AUDIO_M4A).setStreamType(queueTitle.equalsIgnoreCase("Live Queue") ? MediaInfo.STREAM_TYPE_LIVE : MediaInfo.STREAM_TYPE_BUFFERED).setMetadata(cast).setCustomData(customData).build();

    }




    public static MediaBrowserCompat.MediaItem createMediaItem(MediaMetadataCompat metadata) {
        // MediaMetadataCompat is immutable, so copy it with the media id set explicitly.
        MediaMetadataCompat copy = new MediaMetadataCompat.Builder(metadata)
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, metadata.getDescription().getMediaId()).build();
        // FLAG_PLAYABLE marks the item as a leaf that clients can play directly rather than open
        // for children.
        return new MediaBrowserCompat.MediaItem(copy.getDescription(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
    }


    public static MediaBrowserCompat.MediaItem createBrowseItem(String mediaId, String title, String icon) {

        // The application instance is used so this can run without an Activity, for example from a
        // browser service.
        Context context = App.getInstance();

        MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder()
                .setMediaId(mediaId)
                .setTitle(title);

        // anything that is not a web url is treated as a drawable resource name
        if (!icon.contains("http")){
         // getIdentifier returns 0 when no drawable has that name, so an unknown name yields a
         // resource URI ending in "/0".
         icon = "android.resource://" + "com.ralrorix.android" + "/" + context.getResources().getIdentifier(icon, "drawable", context.getPackageName());
        }

        builder.setIconUri(Uri.parse(icon));
        // The bitmap is fetched from AlbumArtCache using the same, possibly rewritten, icon string
        // that was set as the icon URI.
        builder.setIconBitmap(AlbumArtCache.getInstance().getIconImage(icon));
        // FLAG_BROWSABLE marks a node that clients open to list children, not one they play.
        return new MediaBrowserCompat.MediaItem(builder.build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);

    }

}
