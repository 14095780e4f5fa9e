/*
 * Holds one talk category that Gson fills from JSON and that can be sent through an Android
 * Parcel. The Parcel constructor reads catId, catName and catImage in the same order that
 * writeToParcel writes them.
 */
package com.ralrorix.android.data

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class TalkCategory(@SerializedName("vendor_feed_cat_id") var catId: String="0",
                        @SerializedName("cat_name") var catName: String="",
                        @SerializedName("cat_img") var catImage: String ="") : Parcelable {
    /**
     * A null read from the parcel becomes an empty string here, whereas catId defaults to "0" when
     * the object is built without that value.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString() ?: "",
            parcel.readString() ?: "",
            parcel.readString() ?: ""
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(catId)
        parcel.writeString(catName)
        parcel.writeString(catImage)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<TalkCategory> {
        override fun createFromParcel(parcel: Parcel): TalkCategory = TalkCategory(parcel)

        override fun newArray(size: Int): Array<TalkCategory?> = arrayOfNulls(size)
    }

}
