/*
 * Wraps the JSON "Tabs" array as a list of Tab and parcels it as a typed list, so each element
 * goes through Tab's own writeToParcel and CREATOR.
 */
package com.ralrorix.android.data

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

data class TabGSON(@SerializedName("Tabs") var tabs: ArrayList<Tab> = ArrayList()):Parcelable {
    /**
     * Reads back the list written by writeTypedList, rebuilding each element with Tab's CREATOR.
     */
    constructor(parcel: Parcel) : this(parcel.createTypedArrayList<Tab>(Tab)!!)

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeTypedList(tabs)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<TabGSON> {
        override fun createFromParcel(parcel: Parcel): TabGSON = TabGSON(parcel)

        override fun newArray(size: Int): Array<TabGSON?> = arrayOfNulls(size)
    }

}
