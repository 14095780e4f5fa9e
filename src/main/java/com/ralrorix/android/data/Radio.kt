package com.ralrorix.android.data

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * A radio: an artist, mood, genre or decade station, played through PlaybackHelper.openRadio with
 * chId, name (or nameEn), cast type and image. The artist fields read the keys Artist reads;
 * castType holds the station kind ("S", "MD", "smartmix", "shuffle", ...).
 */
data class Radio(
    @SerializedName("id") var id: String = "",
    @SerializedName("name") var name: String = "",
    @SerializedName("name_en") var nameEn: String = "",
    @SerializedName("profileImg") var profileImage: String = "",
    @SerializedName("headerImg") var headerImage: String = "",
    @SerializedName("castTypeName") var castTypeName: String = "",
    @SerializedName("castType") var castType: String = "",
    @SerializedName("profileGUID") var profileGUID: String = "",
    @SerializedName("artistId") var artistId: String = "",
    @SerializedName("chId") var chId: String = "",
    @SerializedName("position") var position: Int = 0
) : Parcelable {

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
        parcel.readString() ?: "",
        parcel.readInt()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(name)
        parcel.writeString(nameEn)
        parcel.writeString(profileImage)
        parcel.writeString(headerImage)
        parcel.writeString(castTypeName)
        parcel.writeString(castType)
        parcel.writeString(profileGUID)
        parcel.writeString(artistId)
        parcel.writeString(chId)
        parcel.writeInt(position)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The name CREATOR is what Parcelable unparceling looks up.
     */
    companion object CREATOR : Parcelable.Creator<Radio> {
        override fun createFromParcel(parcel: Parcel): Radio {
            return Radio(parcel)
        }

        override fun newArray(size: Int): Array<Radio?> {
            return arrayOfNulls(size)
        }
    }
}
