/*
 * Carries eleven values, nine strings, an int and a flag, which Gson decodes from the JSON keys in
 * the annotations. The object moves between Android components as a Parcelable. writeToParcel and
 * the Parcel constructor handle the fields in one shared order: the nine strings, then position,
 * then the flag as a byte.
 */
package com.ralrorix.android.data

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class Skeleton(
        @SerializedName("title") var title : String = "",
        @SerializedName("title_en") var titleEn : String = "",
        @SerializedName("subtitle") var subTitle : String = "",
        @SerializedName("categorytype") var categorytype : String = "",
        @SerializedName("categoryid") var categoryId : String = "",
        @SerializedName("type") var type : String = "",
        @SerializedName("chId") var chId : String = "",
        @SerializedName("action") var action : String = "",
        @SerializedName("api") var api : String = "",
        @SerializedName("position") var position : Int = 0,
        @SerializedName("hasseeall") var hasseeall : Boolean = false
): Parcelable {
        /**
         * Each readString falls back to the empty-string default when the parcel holds a null. The
         * last byte becomes true for any non-zero value.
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
                parcel.readInt(),
                parcel.readByte() != 0.toByte()
        ) {
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
                parcel.writeString(title)
                parcel.writeString(titleEn)
                parcel.writeString(subTitle)
                parcel.writeString(categorytype)
                parcel.writeString(categoryId)
                parcel.writeString(type)
                parcel.writeString(chId)
                parcel.writeString(action)
                parcel.writeString(api)
                parcel.writeInt(position)
                // The flag is stored as one byte, 1 or 0, because the constructor reads it with
                // readByte and compares it against zero.
                parcel.writeByte(if (hasseeall) 1 else 0)
        }

        override fun describeContents(): Int {
                return 0
        }

        /**
         * Parcel code uses CREATOR to rebuild a Skeleton through the Parcel constructor, or to
         * allocate a null-filled array of the requested size.
         */
        companion object CREATOR : Parcelable.Creator<Skeleton> {
                override fun createFromParcel(parcel: Parcel): Skeleton {
                        return Skeleton(parcel)
                }

                override fun newArray(size: Int): Array<Skeleton?> {
                        return arrayOfNulls(size)
                }
        }
}
