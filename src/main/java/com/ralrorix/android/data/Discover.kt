/*
 * Carries one discover entry that Gson fills from JSON and that Android passes between components
 * as a Parcelable. writeToParcel writes the five properties in declared order, and the Parcel
 * constructor reads them back in that same order, so the two must change together.
 */
package com.ralrorix.android.data

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class Discover(
  @SerializedName("title")
  var title: String = "",
  @SerializedName("lang")
  var chId: String = "",
  @SerializedName("icon")
  var image: String = "",
  @SerializedName("position")
  var position: Int = 0,
  @SerializedName("categoryid")
  var categoryId: String = ""
) : Parcelable {
    /**
     * Reads fields in the order writeToParcel wrote them; a null string becomes empty.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readInt(),
        parcel.readString() ?: ""
    )

    /**
     * Zero reports that no special contents, such as file descriptors, are written.
     */
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(title)
        parcel.writeString(chId)
        parcel.writeString(image)
        parcel.writeInt(position)
        parcel.writeString(categoryId)
    }

    /**
     * Android looks up CREATOR to rebuild Discover objects; newArray returns a null-filled array
     * of the requested size.
     */
    companion object CREATOR : Parcelable.Creator<Discover> {
        override fun createFromParcel(parcel: Parcel): Discover = Discover(parcel)
        override fun newArray(size: Int): Array<Discover?> = arrayOfNulls(size)
    }
}
