/*
 * Carries one video entry, filled by Gson from the JSON key named on each field, and can be passed
 * both by Java serialization and as an Android Parcelable. The parcel constructor and
 * writeToParcel must handle all sixteen fields in the same order and with matching types, because
 * a Parcel stores no field names. CREATOR is the hook Android uses to rebuild instances from a
 * parcel.
 */
package com.ralrorix.android.data

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class Video(
    @SerializedName("album_title")
    var albumTitle: String? = null,
    @SerializedName("album_id")
    var albumId: String? = null,
    @SerializedName("alltime_count")
    var count: Int = 0,
    @SerializedName("date")
    var date: String? = null,
    @SerializedName("labelId")
    var labelId: Int = 0,
    @SerializedName("label_name")
    var labelName: String? = null,
    @SerializedName("monthly_count")
    var monthlyCount: Int = 0,
    @SerializedName("song_id")
    var songId: String? = null,
    @SerializedName("song_title")
    var songTitle: String? = null,
    @SerializedName("timestamp")
    var timeStamp: Int = 0,
    @SerializedName("type")
    var type: String? = null,
    @SerializedName("video_src")
    var videoSrc: String? = null,
    @SerializedName("image_big")
    var imageBig: String? = null,
    @SerializedName("image_small")
    var imageSmall: String? = null,
    @SerializedName("chId")
    var chId: String? = null,
    @SerializedName("adpub")
    var adPub: String? = null
) : Serializable, Parcelable {
    /**
     * Reads values back in declaration order, and each readInt fills an Int field; for example,
     * the third value read becomes count.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readInt(),
        parcel.readString(),
        parcel.readInt(),
        parcel.readString(),
        parcel.readInt(),
        parcel.readString(),
        parcel.readString(),
        parcel.readInt(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString()
    ) {
    }

    /**
     * Uses writeString so null strings survive the round trip; reordering a line here without
     * matching the constructor shifts every later field.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(albumTitle)
        parcel.writeString(albumId)
        parcel.writeInt(count)
        parcel.writeString(date)
        parcel.writeInt(labelId)
        parcel.writeString(labelName)
        parcel.writeInt(monthlyCount)
        parcel.writeString(songId)
        parcel.writeString(songTitle)
        parcel.writeInt(timeStamp)
        parcel.writeString(type)
        parcel.writeString(videoSrc)
        parcel.writeString(imageBig)
        parcel.writeString(imageSmall)
        parcel.writeString(chId)
        parcel.writeString(adPub)
    }

    /**
     * Zero means the parcel holds no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Video> {
        override fun createFromParcel(parcel: Parcel): Video {
            return Video(parcel)
        }

        /**
         * Returns a null-filled array of the requested size for unmarshalling Parcelable arrays.
         */
        override fun newArray(size: Int): Array<Video?> {
            return arrayOfNulls(size)
        }
    }

}
