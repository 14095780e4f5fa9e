/*
 * PromoData holds the text, colour and image strings for one promo, with each property mapped by
 * Gson's SerializedName to its JSON key. It is also Parcelable so it can pass through a Parcel.
 * writeToParcel writes twelve strings in a fixed order, the Parcel constructor reads them back in
 * that order, and CREATOR calls that constructor. After such a round trip the five dark-variant
 * properties hold their empty-string defaults.
 */
package com.ralrorix.android.data

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * Every property is a mutable String defaulting to "". Keys use hyphens or underscores, e.g.
 * titlecolorDark binds "title-color-dark" and iconDark binds "imgicon_dark".
 */
data class PromoData(
    @SerializedName("id") var id: String = "",
    @SerializedName("featuretitle") var featuretitle: String = "",
    @SerializedName("feature-color") var featurecolor: String = "",
    @SerializedName("feature-color-dark") var featurecolorDark: String = "",
    @SerializedName("title") var title: String = "",
    @SerializedName("title-color") var titlecolor: String = "",
    @SerializedName("title-color-dark") var titlecolorDark: String = "",
    @SerializedName("subtitle") var subtitle: String = "",
    @SerializedName("subtitle-color") var subtitlecolor: String = "",
    @SerializedName("subtitle-color-dark") var subtitlecolorDark: String = "",
    @SerializedName("footer") var footer: String = "",
    @SerializedName("footer-color") var footercolor: String = "",
    @SerializedName("footer-color-dark") var footercolorDark: String = "",
    @SerializedName("mainimg") var mainimg: String = "",
    @SerializedName("imgicon") var icon: String = "",
    @SerializedName("imgicon_dark") var iconDark: String = "",
    @SerializedName("data") var data: String = "",
)  :  Parcelable {
    // Reads the fields in the order writeToParcel writes them; the dark variants are not parcelled
    constructor(parcel: Parcel) : this(
        id = parcel.readString() ?: "",
        featuretitle = parcel.readString() ?: "",
        featurecolor = parcel.readString() ?: "",
        title = parcel.readString() ?: "",
        titlecolor = parcel.readString() ?: "",
        subtitle = parcel.readString() ?: "",
        subtitlecolor = parcel.readString() ?: "",
        footer = parcel.readString() ?: "",
        footercolor = parcel.readString() ?: "",
        mainimg = parcel.readString() ?: "",
        icon = parcel.readString() ?: "",
        data = parcel.readString() ?: "") {
    }

    /**
     * This order is the parcel layout. Adding, removing or moving a field needs the same change in
     * the Parcel constructor, or each later read lands in the wrong property.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(featuretitle )
        parcel.writeString(featurecolor )
        parcel.writeString( title)
        parcel.writeString( titlecolor)
        parcel.writeString( subtitle)
        parcel.writeString( subtitlecolor)
        parcel.writeString( footer)
        parcel.writeString( footercolor)
        parcel.writeString( mainimg)
        parcel.writeString( icon)
        parcel.writeString( data)

    }

    /**
     * 0 means no flags: the parcel holds only strings and no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android looks up a static CREATOR field when unparcelling, and naming the companion object
     * CREATOR provides it.
     */
    companion object CREATOR : Parcelable.Creator<PromoData> {
        override fun createFromParcel(parcel: Parcel): PromoData {
            return PromoData(parcel)
        }

        /**
         * The array starts with every slot null, as the element type allows.
         */
        override fun newArray(size: Int): Array<PromoData?> {
            return arrayOfNulls(size)
        }
    }

}
