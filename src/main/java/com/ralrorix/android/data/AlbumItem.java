/*
 * Models one row of an album screen: viewType chooses one of thirteen row kinds, and each
 * constructor fills only the payload fields that kind needs, leaving the rest at Java defaults
 * (null, 0, false).
 */
package com.ralrorix.android.data;

/**
 * Data class for the album row items
 */
public class AlbumItem {

    public static final int CAST_CREW = 1;
    public static final int CELEB_PROFILE = 2;
    public static final int PREMIUM_PROMO = 3;
    public static final int RELATED = 4;
    public static final int SMART_AD = 5;
    public static final int SQUARE_AD = 6;
    public static final int AD_LARGE_DYNAMIC = 7;
    public static final int TRACK = 8;
    public static final int RALRORIX_MIX = 9;
    public static final int ALBUM_TRACK_DOWNLOAD = 10;
    public static final int COMMENT = 11;
    public static final int MORE_COMMENT = 12;
    public static final int PADDING = 13;

    public int viewType;
    /**
     * Typed as Object, so readers must cast it to whatever type the chosen viewType carries.
     */
    public Object mDataList;
    public Skeleton mSkeleton;
    public boolean mShowAlbumArt;
    public int position;
    public Song mSong;

    public AlbumItem(int viewType) {
        this.viewType = viewType;
    }

    public AlbumItem(Object mDataList, int viewType) {
        this.viewType = viewType;
        this.mDataList = mDataList;
    }

    public AlbumItem(Skeleton mSkeleton, Object mDataList, int viewType) {
        this.mSkeleton = mSkeleton;
        this.viewType = viewType;
        this.mDataList = mDataList;
    }

    /**
     * Only constructor that sets the song, its position and the album-art flag; the others leave
     * mSong null and position 0.
     */
    public AlbumItem(Object mDataList, Song mSong, int position, boolean showAlbumArt, int viewType) {
        this.viewType = viewType;
        this.position = position;
        this.mSong = mSong;
        this.mDataList = mDataList;
        this.mShowAlbumArt = showAlbumArt;
    }

}
