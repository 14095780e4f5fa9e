/*
 * Describes a lyric card (song, album, channel id, font, alignment, colour, opacity and images) as
 * eleven strings that Gson maps from JSON and Android carries in a Parcel. writeToParcel emits the
 * fields in declaration order and the Parcel constructor reads them back by position. Adding,
 * removing or reordering a property therefore means changing both, or values land in the wrong
 * fields.
 */
package com.ralrorix.android.data

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class MyRalrorixLyricCard(
    @SerializedName(value = "song")
    var songName:String="",

    @SerializedName(value = "cardid")
    var cardId:String="",

    @SerializedName(value = "song_id")
    var songId:String="",

    @SerializedName(value = "album")
    var album:String="",

    @SerializedName(value = "chId")
    var chId:String="",

    @SerializedName(value = "font")
    var font:String="",

    @SerializedName(value = "previewimg")
    var previewImg:String="",

    @SerializedName(value = "textalignment")
    var textAlignment:String="",

    @SerializedName(value = "textcolor")
    var textcolor:String="",

    @SerializedName(value = "opacity")
    var opacity:String="",

    @SerializedName(value = "bgimg")
    var image:String="",

    ):Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Mirrors writeToParcel's eleven writes in the same order. Any null read becomes an empty
     * string, so a card rebuilt from a Parcel has no null fields.
     */
    constructor(`in`: Parcel) : this(
        `in`.readString()?:"",
        `in`.readString()?:"",
        `in`.readString()?:"",
        `in`.readString()?:"",
        `in`.readString()?:"",
        `in`.readString()?:"",
        `in`.readString()?:"",
        `in`.readString()?:"",
        `in`.readString()?:"",
        `in`.readString()?:"",
        `in`.readString()?:"",
        )

    /**
     * flags is ignored. Every field goes out as a string, including opacity and textAlignment.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(songName)
        dest.writeString(cardId)
        dest.writeString(songId)
        dest.writeString(album)
        dest.writeString(chId)
        dest.writeString(font)
        dest.writeString(previewImg)
        dest.writeString(textAlignment)
        dest.writeString(textcolor)
        dest.writeString(opacity)
        dest.writeString(image)
    }

    companion object CREATOR : Parcelable.Creator<MyRalrorixLyricCard> {
        override fun createFromParcel(parcel: Parcel): MyRalrorixLyricCard {
            return MyRalrorixLyricCard(parcel)
        }

        /**
         * Returns an array of the requested size, with every slot null until filled.
         */
        override fun newArray(size: Int): Array<MyRalrorixLyricCard?> {
            return arrayOfNulls(size)
        }
    }

}
