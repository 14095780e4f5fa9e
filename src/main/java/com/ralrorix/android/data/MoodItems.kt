/*
 * Holds one mood entry read from JSON by Gson, with a title, a type, an integer isfilter value and
 * an api string. It can pass between Android components as a Parcel. writeToParcel and the Parcel
 * constructor must keep the same field order: title, type, isfilter, api.
 */
package com.ralrorix.android.data

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class MoodItems(@SerializedName("title")
                var title: String="",
                @SerializedName("type")
                var type: String="",
                @SerializedName("isfilter")
                var isfilter: Int=0,
                @SerializedName("api")
                var api: String="") : Parcelable{

    /**
     * A null string read back becomes empty, which matches the property defaults.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString() ?: "",
            parcel.readString() ?: "",
            parcel.readInt(),
            parcel.readString() ?: "") {

    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(title)
        parcel.writeString(type)
        parcel.writeInt(isfilter)
        parcel.writeString(api)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<MoodItems> {
        override fun createFromParcel(parcel: Parcel): MoodItems {
            return MoodItems(parcel)
        }

        override fun newArray(size: Int): Array<MoodItems?> {
            return arrayOfNulls(size)
        }
    }
}
