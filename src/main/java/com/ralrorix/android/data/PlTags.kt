package com.ralrorix.android.data

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * A tag of a public playlist (Playlist.plTagList), shown in the playlist's tag row. The keys are
 * the ones TrendingTag reads for a tag.
 */
data class PlTags(
    @SerializedName("tagid") var tagId: String = "",
    @SerializedName("name") var name: String = ""
) : Parcelable {

    constructor(parcel: Parcel) : this(
        parcel.readString() ?: "",
        parcel.readString() ?: ""
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(tagId)
        parcel.writeString(name)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<PlTags> {
        override fun createFromParcel(parcel: Parcel): PlTags {
            return PlTags(parcel)
        }

        override fun newArray(size: Int): Array<PlTags?> {
            return arrayOfNulls(size)
        }
    }
}
