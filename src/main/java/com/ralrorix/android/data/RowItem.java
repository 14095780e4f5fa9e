/*
 * Models one row of a list screen: viewType picks the row kind from the constants below, and each
 * constructor fills a different subset of the public payload fields, leaving the rest at Java
 * defaults. Readers use viewType to decide which fields to look at and how to cast the
 * Object-typed ones.
 */
package com.ralrorix.android.data;

import java.util.ArrayList;

/**
 * Data class for the row items
 */

public class RowItem {

    /**
     * Each of these 77 constants has its own value between 1 and 79, with 2 and 12 unused, and
     * they are not listed in numeric order; a new kind needs an unused value, or two kinds become
     * indistinguishable by viewType.
     */
    public static final int AD_LARGE_DYNAMIC = 1;
    public static final int CAROUSEL = 6;
    public static final int DEV_SPECIAL = 7;
    public static final int PROGRAM = 16;
    public static final int ONE_TOUCH = 14;
    public static final int RECENTLY_PLAYED = 21;
    public static final int LIVE_PROGRAM = 11;
    public static final int FAV_MENU = 10;
    public static final int PLTHEMES = 15;
    public static final int FAV_PROGRAM = 32;
    public static final int TALK_CATEGORY = 22;
    public static final int ARTIST = 5;
    public static final int ALBUM = 4;
    public static final int RADIO_DETAIL = 20;
    public static final int FORYOU_INSTANT = 25;
    public static final int FORYOU_MIX = 26;
    public static final int FORYOU_MADE4U = 27;
    public static final int FORYOU_FRIENDS = 28;
    public static final int FORYOU_MOODS = 29;
    public static final int FORYOU_NEWS = 30;
    public static final int FORYOU_PREMIUM = 31;
    public static final int FORYOU_BANNER = 38;
    public static final int FOR_YOU_ALBUM4YOU = 41;
    public static final int FOR_YOU_INFO_CARD = 42;
    public static final int FOR_YOU_STORIES = 43;
    public static final int FOR_YOU_TEXT_CARD = 44;
    public static final int FORYOU_PREMIUM_FOOTER = 47;
    public static final int FORYOU_PENDING_FRIENDS = 48;
    public static final int FORYOU_JUMP_TO = 49;
    public static final int PROGRESS = 17;
    public static final int TRACK = 24;
    public static final int RADIO = 19;
    public static final int TALK_RADIO = 23;
    public static final int EXCLUSIVE = 9;
    public static final int MUSIC_CATEGORY = 13;
    public static final int PL_TAGS = 72;
    public static final int EPISODE = 8;
    public static final int TRENDING = 39;
    public static final int INSTRUMENTS = 40;
    public static final int OFFLINE_TRACK = 45;
    public static final int ALBUM_NEW_RELEASE = 46;
    public static final int PROMOS = 18;
    public static final int ACTION_ONBOARD = 3;
    public static final int TRACK_ROW = 53;
    public static final int TRACK_INNER = 34;
    public static final int ARTIST_INNER = 33;
    public static final int ARTIST_HEADER = 77;
    public static final int GENRES = 78;
    public static final int OFFLINE_COLLECTION = 35;
    public static final int OFFLINE_ARTIST = 36;
    public static final int PLAYLISTS = 37;
    public static final int SEARCH_DISCOVER = 68;
    public static final int SEARCH_TRENDING = 67;
    public static final int SEARCH_RECENT = 66;
    public static final int SEARCH_LISTEN_MIX = 69;
    public static final int SEARCH_TOP_LIST = 70;
    public static final int SEARCH_PLAYLISTS = 71;
    public static final int VIEW_MORE_COMMENTS = 54;
    public static final int VIEW_MORE_EPISODES = 55;

    public static final int PADDING = 56;
    public static final int EPISODE_PAGING = 57;

    public static final int EPISODE_HEADER = 50;
    public static final int COMMENT = 51;
    public static final int PLAYLIST_HEADER = 52;
    public static final int ALBUM_SINGLE = 58;
    public static final int PLAYLIST_SINGLE = 59;
    public static final int FORYOU_TRENDING_TAG = 60;
    public static final int CONTINUE_LISTEN = 61;
    public static final int DEDICATION = 62;
    public static final int FORYOU_NOTIFICATIONS = 63;
    public static final int SMART_AD = 64;
    public static final int DISCOVER = 65;
    public static final int TRACK_REGULAR = 79;
    public static final int NAV_ITEM = 73;
    public static final int NAV_EXPLORE = 74;
    public static final int NAV_GROUP = 75;
    public static final int NAV_SWITCH = 76;


    public int viewType;
    /**
     * Main payload; its type depends on the constructor, for example a Song when the dedication
     * constructor is used.
     */
    public Object mObjectList;
    /**
     * Declared as Object though the only constructor that sets it passes an Artist.
     */
    public Object mHeaderArtist;
    public Skeleton mSkeleton;
    /**
     * Set only by the genre constructor, which passes an ArrayList of ArtistGenres.
     */
    public Object mArtistGenresList;
    /**
     * Stored exactly as passed; nothing here checks it against the size of the genres list.
     */
    public int selectedGenrePos;

    /**
     * Set only by the dedication constructor; null for every other row.
     */
    public Object mSongList;
    public ArrayList<Channel> mChannelList;
    /**
     * Filled only by the four-argument constructor; other rows read 0.
     */
    public int count;

    /**
     * Leaves mSkeleton null, unlike the skeleton-taking constructors.
     */
    public RowItem(Object objectList, int viewType) {
        this.viewType = viewType;
        this.mObjectList = objectList;
    }

    public RowItem(Skeleton mSkeleton, Object objectList, int viewType) {
        this.mSkeleton = mSkeleton;
        this.viewType = viewType;
        this.mObjectList = objectList;
    }

    /**
     * Leaves mObjectList null, so the row carries only its skeleton and kind.
     */
    public RowItem(Skeleton mSkeleton, int viewType) {
        this.mSkeleton = mSkeleton;
        this.viewType = viewType;
    }

    /**
     * Only viewType is set, and every other field keeps its default.
     */
    public RowItem(int viewType) {
        this.viewType = viewType;
    }

    public RowItem(Skeleton mSkeleton, Object objectList, int viewType, int count) {
        this.mSkeleton = mSkeleton;
        this.viewType = viewType;
        this.mObjectList = objectList;
        this.count = count;
    }

    /**
     * Splits its data over two fields: the header song goes in mObjectList and the dedication
     * songs in mSongList.
     */
    public RowItem(Skeleton mSkeleton, Song headerSong, ArrayList<Song> dedicationArray, int viewType) {
        this.mSkeleton = mSkeleton;
        this.mObjectList = headerSong;
        this.mSongList = dedicationArray;
        this.viewType = viewType;
    }

    /**
     * Only constructor that sets the artist, genre and channel fields; it leaves mObjectList null,
     * so rows built here keep their data only in these fields.
     */
    public RowItem(Skeleton mSkeleton, ArrayList<ArtistGenres> mArtistGenresList, Artist mHeaderArtist, int selectedGenre, ArrayList<Channel> mChannelList, int viewType) {
        this.mSkeleton = mSkeleton;
        this.mArtistGenresList = mArtistGenresList;
        this.mHeaderArtist = mHeaderArtist;
        this.selectedGenrePos = selectedGenre;
        this.mChannelList = mChannelList;
        this.viewType = viewType;
    }

}
