/*
 * Holds a category's id, name, image and duration read from JSON, and can be passed through an
 * Android Parcel.
 */
package com.ralrorix.android.data

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class TalkRadio(
    @SerializedName("cat_id")
    var catId: String = "",
    @SerializedName("cat_name")
    var catName: String = "",
    @SerializedName("cat_img")
    var catImg: String = "",
    @SerializedName("duration")
    var catDuration: String = "",

    ) : Parcelable {
    /**
     * Reads the four strings in the same order writeToParcel writes them; a null read becomes an
     * empty string.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
    )

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(catId)
        dest.writeString(catName)
        dest.writeString(catImg)
        dest.writeString(catDuration)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Named CREATOR so the Android framework can find it when rebuilding instances from a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<TalkRadio> {
        override fun createFromParcel(parcel: Parcel): TalkRadio {
            return TalkRadio(parcel)
        }

        override fun newArray(size: Int): Array<TalkRadio?> {
            return arrayOfNulls(size)
        }
    }
}
