/*
 * Holds one inbox message that Gson fills from the JSON keys named in the annotations and that
 * Android can pass between components as a Parcelable. writeToParcel flattens the fields in a
 * fixed order. The Parcel constructor, reached through CREATOR, reads them back in that same
 * order.
 */
package com.ralrorix.android.data

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

/**
 * Every field has a default, so a missing JSON key leaves an empty string, zero or false.
 * notificationType has no annotation, so Gson matches it by its own property name.
 */
data class InboxMessage(@SerializedName("pSubject")
                        var msgTitle : String = "",
                        @SerializedName("pMessgae")
                        var msgDesc : String = "",
                        @SerializedName("pImageURL")
                        var msgImg : String = "",
                        @SerializedName("pLaunchURL")
                        var msgLink : String = "",
                        @SerializedName("pTimestamp")
                        var msgTimestamp : Long = 0,
                        @SerializedName("pSourceType")
                        var msgSourceType : String = "",
                        @SerializedName("pSourceid")
                        var msgSourceId : String = "",
                        @SerializedName("type")
                        var type : String = "",
                        var notificationType : Int = 0,
                        @SerializedName("pNotifyType")
                        var messageType : Int = 0,
                        @SerializedName("pViewed")
                        var msgIsViewed : Boolean = false,
                        @SerializedName("pOpened")
                        var msgIsOpened : Boolean = false)  : Parcelable{

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The write order must match the read order in the Parcel constructor field by field. Swapping
     * two lines would shift every later value into the wrong property.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(msgTitle)
        parcel.writeString(msgDesc)
        parcel.writeString(msgImg)
        parcel.writeString(msgLink)
        parcel.writeLong(msgTimestamp)
        parcel.writeString(msgSourceType)
        parcel.writeString(msgSourceId)
        parcel.writeString(type)
        parcel.writeInt(notificationType)
        parcel.writeInt(messageType)
        // Booleans travel as one byte, 1 for true and 0 for false. The reader treats any nonzero
        // byte as true.
        parcel.writeByte(if(msgIsViewed) 1 else 0)
        parcel.writeByte(if(msgIsOpened) 1 else 0)
    }
    /**
     * A null string read from the parcel becomes an empty string, so the non-null String
     * properties stay valid.
     */
    constructor(parcel : Parcel) : this(
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readLong(),
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readInt(),
        parcel.readInt(),
        parcel.readByte() != 0.toByte(),
        parcel.readByte() != 0.toByte()
    )
    /**
     * Android uses the CREATOR object to rebuild instances from a parcel. newArray only allocates
     * a null-filled array of the requested size.
     */
    companion object CREATOR : Parcelable.Creator<InboxMessage> {
        override fun createFromParcel(parcel: Parcel): InboxMessage {
            return InboxMessage(parcel)
        }

        override fun newArray(size: Int): Array<InboxMessage?> {
            return arrayOfNulls(size)
        }
    }
}
