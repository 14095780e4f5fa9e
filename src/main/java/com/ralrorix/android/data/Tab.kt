/*
 * Holds one tab record with seven string fields that Gson fills from JSON and that can also travel
 * through an Android Parcel. writeToParcel writes the fields in declaration order, and the Parcel
 * constructor reads them back in that same order, so any added or moved field must change in both
 * places. CREATOR is what Android uses to rebuild a Tab from a parcel.
 */
package com.ralrorix.android.data

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class Tab(@SerializedName("id") var id: String="",
               @SerializedName("tab") var title: String="",
               @SerializedName("castType") var castType: String="",
               @SerializedName("type") var type: String="",
               @SerializedName("icon") var icon: String="",
               @SerializedName("api") var api: String ="",
               @SerializedName("tag") var tag: String="") : Parcelable {
    /**
     * Each null string read from the parcel becomes empty, so every field is non-null after
     * unparceling.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString() ?: "",
            parcel.readString() ?: "",
            parcel.readString() ?: "",
            parcel.readString() ?: "",
            parcel.readString() ?: "",
            parcel.readString() ?: "",
            parcel.readString() ?: ""
    ) {
    }

    /**
     * Only the title is returned, so anything that prints a Tab shows just its name.
     */
    override fun toString(): String = title

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(title)
        parcel.writeString(castType)
        parcel.writeString(type)
        parcel.writeString(icon)
        parcel.writeString(api)
        parcel.writeString(tag)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<Tab> {
        override fun createFromParcel(parcel: Parcel): Tab = Tab(parcel)

        override fun newArray(size: Int): Array<Tab?> = arrayOfNulls(size)
    }

}
