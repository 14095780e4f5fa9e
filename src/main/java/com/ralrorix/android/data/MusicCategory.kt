/*
 * Holds one music category as six strings that Gson fills from JSON and Android passes between
 * components as a Parcelable. The Parcel constructor must read the fields in the same order
 * writeToParcel writes them.
 */
package com.ralrorix.android.data

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class MusicCategory(
    @SerializedName(value = "title")
    var title:String="",

    @SerializedName(value = "genre")
    var genre:String="",

    @SerializedName(value = "icon")
    var icon:String="",

    @SerializedName(value = "tag")
    var tag:String="",

    @SerializedName(value = "api")
    var api:String="",

    @SerializedName(value = "index")
    var index:String="",


    ):Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Reads positionally in writeToParcel's order. A null string read back becomes an empty one,
     * so each property stays non-null after unparcelling.
     */
    constructor(`in`: Parcel) : this(
        `in`.readString()?:"",
        `in`.readString()?:"",
        `in`.readString()?:"",
        `in`.readString()?:"",
        `in`.readString()?:"",
        `in`.readString()?:"",
        )

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(title)
        dest.writeString(genre)
        dest.writeString(icon)
        dest.writeString(tag)
        dest.writeString(api)
        dest.writeString(index)
    }

    /**
     * Android locates this companion through the CREATOR name to rebuild single instances and
     * arrays.
     */
    companion object CREATOR : Parcelable.Creator<MusicCategory> {
        override fun createFromParcel(parcel: Parcel): MusicCategory {
            return MusicCategory(parcel)
        }

        override fun newArray(size: Int): Array<MusicCategory?> {
            return arrayOfNulls(size)
        }
    }

}
