/*
 * RecentPlay holds one recently played item: five source strings and nested song, album, playlist,
 * radio and artist objects. Gson fills it from JSON under the SerializedName keys, and it travels
 * between Android components as a Parcelable. The Parcel constructor reads fields in the same
 * order writeToParcel writes them, so the two must change together.
 */
package com.ralrorix.android.data

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class RecentPlay(
    @SerializedName("source") var source: String = "",
    @SerializedName("source_id") var sourceId: String = "",
    @SerializedName("source_title") var sourceTitle: String = "",
    @SerializedName("source_sub_title") var sourceSubTitle: String = "",
    @SerializedName("source_img") var sourceImg: String = "",
    @SerializedName("track") var songData: Song = Song(),
    @SerializedName("album") var albumData: Album = Album(),
    @SerializedName("playlist") var plData: Playlist = Playlist(),
    @SerializedName("radio") var radioData: Radio = Radio(),
    @SerializedName("artist") var artistData: Artist = Artist()
) : Parcelable {
    /**
     * A null string read back becomes an empty string, but a null nested object fails the !! check
     * and throws NullPointerException.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readParcelable(Song::class.java.classLoader)!!,
        parcel.readParcelable(Album::class.java.classLoader)!!,
        parcel.readParcelable(Playlist::class.java.classLoader)!!,
        parcel.readParcelable(Radio::class.java.classLoader)!!,
        parcel.readParcelable(Artist::class.java.classLoader)!!
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(source)
        parcel.writeString(sourceId)
        parcel.writeString(sourceTitle)
        parcel.writeString(sourceSubTitle)
        parcel.writeString(sourceImg)
        // writeParcelable records each object's class name before its contents, and the
        // constructor reads it back using that class's loader.
        parcel.writeParcelable(songData, flags)
        parcel.writeParcelable(albumData, flags)
        parcel.writeParcelable(plData, flags)
        parcel.writeParcelable(radioData, flags)
        parcel.writeParcelable(artistData, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Naming the companion CREATOR gives Android the static CREATOR field it looks up to rebuild
     * instances from a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<RecentPlay> {
        override fun createFromParcel(parcel: Parcel): RecentPlay {
            return RecentPlay(parcel)
        }

        override fun newArray(size: Int): Array<RecentPlay?> {
            return arrayOfNulls(size)
        }
    }
}
