/*
 * Episode holds one podcast episode, built from JSON keys named by the Gson annotations, from a
 * MediaMetadataCompat, or from a Parcel. The Parcel constructor reads the twenty fields in exactly
 * the order writeToParcel writes them, so adding or moving a field means changing both together.
 * Equality and hashing look only at podcastId, so two episodes with the same id count as one in
 * sets and maps whatever their other fields hold.
 */
package com.ralrorix.android.data

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable
import android.support.v4.media.MediaMetadataCompat
import com.google.gson.annotations.SerializedName
import com.ralrorix.android.utils.MyMethod

data class Episode(

    @SerializedName("podcast_id")
    var podcastId: String = "",

    @SerializedName("podcast_url")
    var podcastUrl: String = "",

    @SerializedName("thumb_150")
    var podcastThumb150: String = "",

    @SerializedName("thumb_250")
    var podcastThumb250: String = "",

    @SerializedName("program_id")
    var programId: String = "",

    @SerializedName("program_name")
    var programName: String = "",

    @SerializedName("lang")
    var language: String = "",

    @SerializedName("program_title")
    var programTitle: String = "",

    @SerializedName("prog_thumb_150")
    var programThumb150: String = "",

    @SerializedName("prog_thumb_250")
    var programThumb250: String = "",

    @SerializedName("vendor_id")
    var vendorId: String = "",

    @SerializedName("vendor_name")
    var vendorName: String = "",

    @SerializedName("parent_cat")
    var parentCat: String = "",

    @SerializedName("cur_duration")
    var currentDuration: String? = "0",

    @SerializedName("total_duration")
    var totalDuration: String? = "0",

    @SerializedName("upvotes")
    var upvoteCount: Int? = 0,

    @SerializedName("downvotes")
    var downvoteCount: Int? = 0,

    @SerializedName("pubdate_timestamp")
    var pubdateTmestamp: Long = 0,

    @SerializedName("type")
    var type: String = "",

    @SerializedName("podcast_title")
    var podcastTitle: String = ""

) : Parcelable {

    /**
     * The getter never reads the backing field: each read decodes the current podcastTitle through
     * MyMethod.getDecodedString, so a later change to podcastTitle shows up here.
     */
    var podcastTitleDecoded: String = podcastTitle
        get() = MyMethod.getDecodedString(podcastTitle)

    /**
     * Calls the primary constructor with the media id as podcastId and defaults for the rest, then
     * copies fields from metadata. programThumb150, parentCat, currentDuration, pubdateTmestamp
     * and type keep their defaults.
     */
    constructor(meta: MediaMetadataCompat) : this(meta.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID)) {
        podcastId = meta.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID)
        podcastUrl = meta.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI)
        podcastThumb150 = meta.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI)
        podcastThumb250 = meta.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI)
        programThumb250 = meta.getString(MediaMetadataCompat.METADATA_KEY_ART_URI)

        // The keys "albumId", "chId", "labelId" and "programName" must match the custom keys used
        // when the metadata was built.
        programId = meta.getString("albumId")
        programName = meta.getString(MediaMetadataCompat.METADATA_KEY_ALBUM)
        language = meta.getString("chId")
        programTitle = meta.getString(MediaMetadataCompat.METADATA_KEY_ALBUM)

        vendorId = meta.getString("labelId")
        vendorName = meta.getString("programName")

        // MediaMetadataCompat.getLong gives 0 for a missing key, and toInt keeps only the low 32
        // bits.
        upvoteCount = meta.getLong("upvote").toInt()
        downvoteCount = meta.getLong("downvote").toInt()

        // Metadata duration is in milliseconds; integer division stores whole seconds as text,
        // e.g. 125500 becomes "125".
        totalDuration = (meta.getLong(MediaMetadataCompat.METADATA_KEY_DURATION)/1000).toString()

        podcastTitle = meta.getString(MediaMetadataCompat.METADATA_KEY_TITLE)

    }

    /**
     * Strings read back as null become "" for non-null fields, but the two durations stay
     * nullable, and a vote count written as null comes back null through as? Int.
     */
    @SuppressLint("ParcelClassLoader")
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
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString(),
        parcel.readString(),
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readLong(),
        parcel.readString() ?: "",
        parcel.readString() ?: ""
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(podcastId)
        parcel.writeString(podcastUrl)
        parcel.writeString(podcastThumb150)
        parcel.writeString(podcastThumb250)
        parcel.writeString(programId)
        parcel.writeString(programName)
        parcel.writeString(language)
        parcel.writeString(programTitle)
        parcel.writeString(programThumb150)
        parcel.writeString(programThumb250)
        parcel.writeString(vendorId)
        parcel.writeString(vendorName)
        parcel.writeString(parentCat)
        parcel.writeString(currentDuration)
        parcel.writeString(totalDuration)
        // writeValue is used instead of writeInt so a null count survives the round trip to the
        // Parcel constructor.
        parcel.writeValue(upvoteCount)
        parcel.writeValue(downvoteCount)
        parcel.writeLong(pubdateTmestamp)
        parcel.writeString(type)
        parcel.writeString(podcastTitle)
    }

    /**
     * Returns 0 because no field carries a file descriptor.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Replaces the data class equality so only podcastId matters; hashCode below uses the same id
     * to stay consistent with it.
     */
    override fun equals(other: Any?): Boolean {
        return if (other is Episode){
            this.podcastId == other.podcastId
        } else {
            false
        }
    }

    override fun hashCode(): Int {
        return podcastId.hashCode()
    }

    /**
     * Naming the companion CREATOR gives the class the static CREATOR field that Android looks up
     * to rebuild an Episode from a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<Episode> {
        override fun createFromParcel(parcel: Parcel): Episode {
            return Episode(parcel)
        }

        override fun newArray(size: Int): Array<Episode?> {
            return arrayOfNulls(size)
        }
    }

}
