package com.ralrorix.android.data

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import com.ralrorix.android.utils.MyMethod

/**
 * A talk program (show). The program keys match the ones Episode carries for its program;
 * episodeData holds the page of episodes a program details response brings along.
 */
data class Program(
    @SerializedName("program_id") var programId: String = "",
    @SerializedName("program_name") var programName: String = "",
    @SerializedName("program_description") var programDescription: String = "",
    @SerializedName("prog_thumb_150") var programThumb150: String = "",
    @SerializedName("prog_thumb_250") var programThumb250: String = "",
    @SerializedName("episode_img") var episodeImg: String = "",
    @SerializedName("cat_name") var catName: String = "",
    @SerializedName("vendor_name") var vendorName: String = "",
    @SerializedName("follow_count") var followCount: Int = 0,
    @SerializedName("total_episodes") var totalEpisodes: Int = 0,
    @SerializedName("type") var type: String = "",
    @SerializedName("episodes") var episodeData: ArrayList<Episode> = arrayListOf()
) : Parcelable {

    /**
     * The getter always decodes the current programName, so it reflects later assignments, as
     * Episode.podcastTitleDecoded does.
     */
    var programNameDecoded: String = programName
        get() = MyMethod.getDecodedString(programName)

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
        parcel.readInt(),
        parcel.readInt(),
        parcel.readString() ?: "",
        parcel.createTypedArrayList(Episode.CREATOR)!!
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(programId)
        parcel.writeString(programName)
        parcel.writeString(programDescription)
        parcel.writeString(programThumb150)
        parcel.writeString(programThumb250)
        parcel.writeString(episodeImg)
        parcel.writeString(catName)
        parcel.writeString(vendorName)
        parcel.writeInt(followCount)
        parcel.writeInt(totalEpisodes)
        parcel.writeString(type)
        parcel.writeTypedList(episodeData)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The name CREATOR is what Parcelable unparceling looks up.
     */
    companion object CREATOR : Parcelable.Creator<Program> {
        override fun createFromParcel(parcel: Parcel): Program {
            return Program(parcel)
        }

        override fun newArray(size: Int): Array<Program?> {
            return arrayOfNulls(size)
        }
    }
}
