package com.ralrorix.android.data

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * An artist (singer, actor, music director, deity, ...). Gson fills it from the celeb lists, and
 * the artist screens fill it by hand from the same keys. The alternate keys are the spellings the
 * related-artist lists and the overview header use for the same values. Favourites are keyed by
 * profileGUID, the radio and overview requests by nameEn, castType and languageCode.
 */
data class Artist(
    @SerializedName("artistId") var artistId: String = "",
    @SerializedName("profileGUID") var profileGUID: String = "",
    @SerializedName(value = "name", alternate = ["namne"]) var name: String = "",
    @SerializedName("name_en") var nameEn: String = "",
    @SerializedName(value = "profileImg", alternate = ["imgPath"]) var profileImage: String = "",
    @SerializedName("headerImg") var headerImage: String = "",
    @SerializedName("castType") var castType: String = "",
    @SerializedName(value = "castTypeName", alternate = ["castTypename"]) var castTypeName: String = "",
    @SerializedName("chId") var languageCode: String = "",
    @SerializedName("hasChannel") var hasChannel: Boolean = false,
    @SerializedName("fans") var followCount: String = "",
    @SerializedName("albumCount") var albumCount: String = "",
    @SerializedName(value = "songCount", alternate = ["recs"]) var songCount: String = "",
    @SerializedName("subtitle") var subtitle: String = "",
    @SerializedName("confidence") var confidence: String = "",
    @SerializedName("artistTopAlbumsList") var artistTopAlbumsList: ArrayList<Album> = arrayListOf()
) : Parcelable {

    /**
     * Builds a favourite artist from the source_* keys of a favourites entry. The id is the
     * profileGUID that FavoritesHelper keys followed artists by, the subtitle is the cast type code
     * the favourites list labels, and the one title serves as both names, as in the deep links.
     */
    constructor(id: String, title: String, subTitle: String, image: String, chid: String) : this(
        profileGUID = id,
        name = title,
        nameEn = title,
        castType = subTitle,
        profileImage = image,
        languageCode = chid
    )

    /**
     * Reads the fields in exactly the order writeToParcel writes them. A null string reads back
     * as "".
     */
    constructor(parcel: Parcel) : this(
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readByte() != 0.toByte(),
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.createTypedArrayList(Album.CREATOR)!!
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(artistId)
        parcel.writeString(profileGUID)
        parcel.writeString(name)
        parcel.writeString(nameEn)
        parcel.writeString(profileImage)
        parcel.writeString(headerImage)
        parcel.writeString(castType)
        parcel.writeString(castTypeName)
        parcel.writeString(languageCode)
        parcel.writeByte(if (hasChannel) 1 else 0)
        parcel.writeString(followCount)
        parcel.writeString(albumCount)
        parcel.writeString(songCount)
        parcel.writeString(subtitle)
        parcel.writeString(confidence)
        parcel.writeTypedList(artistTopAlbumsList)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The name, which is what an ArrayAdapter row (the artist suggestions of CreateRadioActivity)
     * shows.
     */
    override fun toString(): String {
        return name
    }

    /**
     * The name CREATOR is what Parcelable unparceling looks up.
     */
    companion object CREATOR : Parcelable.Creator<Artist> {
        override fun createFromParcel(parcel: Parcel): Artist {
            return Artist(parcel)
        }

        override fun newArray(size: Int): Array<Artist?> {
            return arrayOfNulls(size)
        }
    }
}
