package com.ralrorix.android.data

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * A friend, a friend suggestion or a user who commented. rguid is the user's Ralrorix id, which the
 * friend details response carries as "userid"; isfriend is the relation state the friend lists
 * switch on (0 to 4). The lists also add rows with only a type ("DEDICATE HEADER", "WHATSAPP", ...).
 */
data class FriendProfile(
    @SerializedName("id") var id: String = "",
    @SerializedName("name") var name: String = "",
    @SerializedName("dpname") var dpname: String = "",
    @SerializedName("profileImg") var profileImg: String = "",
    @SerializedName("userid") var rguid: String = "",
    @SerializedName("fuid") var fuid: String = "",
    @SerializedName("isfriend") var isfriend: Int = 0,
    @SerializedName("type") var type: String = ""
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
        parcel.readInt(),
        parcel.readString() ?: ""
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(name)
        parcel.writeString(dpname)
        parcel.writeString(profileImg)
        parcel.writeString(rguid)
        parcel.writeString(fuid)
        parcel.writeInt(isfriend)
        parcel.writeString(type)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The name CREATOR is what Parcelable unparceling looks up.
     */
    companion object CREATOR : Parcelable.Creator<FriendProfile> {
        override fun createFromParcel(parcel: Parcel): FriendProfile {
            return FriendProfile(parcel)
        }

        override fun newArray(size: Int): Array<FriendProfile?> {
            return arrayOfNulls(size)
        }
    }
}
