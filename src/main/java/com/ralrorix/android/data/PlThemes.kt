package com.ralrorix.android.data

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * A playlist theme (a tab of the playlists home) or, with a parentId, one of its sub-themes.
 * keyword is the theme's path segment; isSelected marks the theme chosen in the theme pickers.
 */
data class PlThemes(
    @SerializedName("id") var id: String = "",
    @SerializedName("title") var title: String = "",
    @SerializedName("keyword") var keyword: String = "",
    @SerializedName("parent_id") var parentId: String = "",
    @SerializedName("image") var image: String = "",
    @SerializedName("created_by") var createdBy: String = "",
    @SerializedName("selected") var isSelected: Boolean = false
) : Parcelable {

    /**
     * Reads the fields in exactly the order writeToParcel writes them. A null string reads back
     * as "".
     */
    constructor(parcel: Parcel) : this(
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readByte() != 0.toByte()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(title)
        parcel.writeString(keyword)
        parcel.writeString(parentId)
        parcel.writeString(image)
        parcel.writeString(createdBy)
        parcel.writeByte(if (isSelected) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The title, which is what an ArrayAdapter row (the sub-theme bottom sheet) shows.
     */
    override fun toString(): String {
        return title
    }

    /**
     * The name CREATOR is what Parcelable unparceling looks up.
     */
    companion object CREATOR : Parcelable.Creator<PlThemes> {
        override fun createFromParcel(parcel: Parcel): PlThemes {
            return PlThemes(parcel)
        }

        override fun newArray(size: Int): Array<PlThemes?> {
            return arrayOfNulls(size)
        }
    }
}
