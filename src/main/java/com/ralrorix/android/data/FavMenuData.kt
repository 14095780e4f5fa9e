/*
 * Holds a menu entry's title and identifier, filled by Gson from matching JSON keys and passed
 * between Android components as a Parcelable. The parcel constructor reads the two strings in the
 * same order writeToParcel writes them, so the two must change together.
 */
package com.ralrorix.android.data

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class FavMenuData(
    @SerializedName("title")
    var title: String ="",

    @SerializedName("identifier")
    var identifier: String =""
):Parcelable {
    /**
     * A null string read from the parcel becomes an empty string, matching the property defaults.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString() ?: "",
        parcel.readString() ?: ""
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(title)
        parcel.writeString(identifier)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<FavMenuData> {
        override fun createFromParcel(parcel: Parcel): FavMenuData {
            return FavMenuData(parcel)
        }

        override fun newArray(size: Int): Array<FavMenuData?> {
            return arrayOfNulls(size)
        }
    }
}
