/*
 * Holds one dedication card's text, song, image and styling values, with Gson mapping each JSON
 * key through SerializedName. It implements Parcelable so Android can pass it between components.
 * writeToParcel writes the fields in declaration order, and the Parcel constructor reads them back
 * in that same order, so both lists must be changed together.
 */
package com.ralrorix.android.data

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

/**
 * Defaults apply when an argument is omitted: font "anton", white text colour, centred alignment,
 * editable true and type "ITEM"; every other string starts empty and fontSize and isFilter start
 * at 0.
 */
data class DedicationCard(
    @SerializedName("title") var title: String = "",
    @SerializedName("keyword") var keyword: String = "",
    @SerializedName("cardname") var cardName: String = "",
    @SerializedName("cardId") var cardId: String = "",
    @SerializedName("song") var songName: String = "",
    @SerializedName("songId") var songId: String = "",
    @SerializedName("content") var content: String = "",
    @SerializedName("album") var albumName: String = "",
    @SerializedName("chId") var chId: String = "",
    @SerializedName("previewimg") var previewImg: String = "",
    @SerializedName("font") var font: String = "anton",
    @SerializedName("textcolor") var textColor: String = "#FFFFFF",
    @SerializedName("textAlignment") var textAlignment: String = "center",
    @SerializedName("opacity") var opacity: String = "",
    @SerializedName("font_size") var fontSize: Int = 0,
    @SerializedName("bgimg") var image: String = "",
    @SerializedName("iconimg") var iconimg: String = "",
    @SerializedName("msg") var msg: String = "",
    @SerializedName("editable") var editable: Boolean = true,
    @SerializedName("isfilter") var isFilter: Int = 0,
    @SerializedName("type") var type: String = "ITEM"
) : Parcelable {

    /**
     * Reads 14 strings, an int, 3 strings, a byte, an int and a string, matching writeToParcel. A
     * null string read back becomes "".
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()?:"",
        parcel.readString()?:"",
        parcel.readString()?:"",
        parcel.readString()?:"",
        parcel.readString()?:"",
        parcel.readString()?:"",
        parcel.readString()?:"",
        parcel.readString()?:"",
        parcel.readString()?:"",
        parcel.readString()?:"",
        parcel.readString()?:"",
        parcel.readString()?:"",
        parcel.readString()?:"",
        parcel.readString()?:"",
        parcel.readInt(),
        parcel.readString()?:"",
        parcel.readString()?:"",
        parcel.readString()?:"",
        parcel.readByte() != 0.toByte(),
        parcel.readInt(),
        parcel.readString()?:""
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(title)
        parcel.writeString(keyword)
        parcel.writeString(cardName)
        parcel.writeString(cardId)
        parcel.writeString(songName)
        parcel.writeString(songId)
        parcel.writeString(content)
        parcel.writeString(albumName)
        parcel.writeString(chId)
        parcel.writeString(previewImg)
        parcel.writeString(font)
        parcel.writeString(textColor)
        parcel.writeString(textAlignment)
        parcel.writeString(opacity)
        // fontSize goes in as an int between opacity and image, so the reader must call readInt at
        // that exact position.
        parcel.writeInt(fontSize)
        parcel.writeString(image)
        parcel.writeString(iconimg)
        parcel.writeString(msg)
        // The Boolean is stored as one byte, 1 or 0, and the constructor treats any nonzero byte
        // as true.
        parcel.writeByte(if (editable) 1 else 0)
        parcel.writeInt(isFilter)
        parcel.writeString(type)
    }

    /**
     * Returns 0 because no file descriptors are written.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android looks up CREATOR to rebuild instances and arrays from a parcel.
     */
    companion object CREATOR : Parcelable.Creator<DedicationCard> {
        override fun createFromParcel(parcel: Parcel): DedicationCard {
            return DedicationCard(parcel)
        }

        override fun newArray(size: Int): Array<DedicationCard?> {
            return arrayOfNulls(size)
        }
    }
}
