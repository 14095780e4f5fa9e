package com.ralrorix.android.data

import android.os.Parcel
import android.os.Parcelable

/**
 * A downloaded collection (recently added, most played, an offline mood or artist) handed to
 * OfflineTracksActivity. It carries either its songs (mDataList) or only their ids (mDataIdList);
 * the other list stays null.
 */
class OfflineCollection : Parcelable {
    @JvmField var mSkeleton: Skeleton
    @JvmField var mDataList: ArrayList<Song>? = null
    @JvmField var mDataIdList: ArrayList<String>? = null

    constructor(songs: ArrayList<Song>, skeleton: Skeleton) {
        this.mSkeleton = skeleton
        this.mDataList = songs
    }

    constructor(skeleton: Skeleton, trackIds: ArrayList<String>) {
        this.mSkeleton = skeleton
        this.mDataIdList = trackIds
    }

    /**
     * Reads the fields in the order writeToParcel writes them. A list written as null reads back
     * as null.
     */
    constructor(parcel: Parcel) {
        this.mSkeleton = parcel.readParcelable(Skeleton::class.java.classLoader)!!
        this.mDataList = parcel.createTypedArrayList(Song.CREATOR)
        this.mDataIdList = parcel.createStringArrayList()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(mSkeleton, flags)
        parcel.writeTypedList(mDataList)
        parcel.writeStringList(mDataIdList)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The name CREATOR is what Parcelable unparceling looks up.
     */
    companion object CREATOR : Parcelable.Creator<OfflineCollection> {
        override fun createFromParcel(parcel: Parcel): OfflineCollection {
            return OfflineCollection(parcel)
        }

        override fun newArray(size: Int): Array<OfflineCollection?> {
            return arrayOfNulls(size)
        }
    }
}
