/*
 * Album model that can be filled in three ways: Gson maps JSON keys onto the constructor
 * properties through SerializedName, a MediaStore album cursor row fills a subset, and a Parcel
 * rebuilds every primary-constructor property in a fixed order. Equality and hashing depend only
 * on albumId, so albums that differ in any other field still match in sets and maps. The
 * confidence property sits outside the primary constructor, so parceling and the generated
 * data-class members leave it out.
 */
package com.ralrorix.android.data

import android.database.Cursor
import android.os.Parcel
import android.os.Parcelable
import android.provider.MediaStore
import com.google.gson.annotations.SerializedName

data class Album(@SerializedName("album_id" ) var albumId:String="",
            @SerializedName("album_title" ) var albumName:String="",
            @SerializedName("album_title_en" ) var albumNameEn:String="",
            @SerializedName("actors" ) var actors:String="",
            @SerializedName("actors_en" ) var actorsEn:String="",
            @SerializedName("image_thumb_50" ) var albumThumb:String="",
            @SerializedName("image_url" ) var albumArt:String="",
            @SerializedName("isUsrFav" ) var isUserFav:Boolean = false,
            @SerializedName("availstatus" ) var availStatus:Boolean = true,
            @SerializedName("timestamp" ) var timeStamp:Long?=0L,
            @SerializedName("chId" ) var language:String="",
            @SerializedName("albumType" ) var type:String="",
            @SerializedName("music" ) var music:String?="",
            @SerializedName("music_en" ) var musicEn:String="",
            @SerializedName("cast" ) var cast:String="",
            @SerializedName("music_dir_image" ) var musicDirImage:String="",
            @SerializedName("favcount" ) var favCount:Int=0,
            @SerializedName("song_count" ) var songCount:Int=0,
            @SerializedName("relYear" ) var albumRelYear:String="",
            @SerializedName("year" ) var albumYear:String="",
            @SerializedName("editors_img" ) var editorsImg:String="",
            @SerializedName("img_type" ) var imgType:String="",
            @SerializedName("trackCount" ) var trackCount:String="",
            @SerializedName("totalDuration" ) var totalDuration:String="",
            @SerializedName("typeid" ) var typeId:String="",
            @SerializedName("title" ) var albumTitle:String="",
            @SerializedName("order" ) var order:Int=0,
            @SerializedName("track" ) var songs: ArrayList<Song> = arrayListOf()): Parcelable {
    // Starts from all defaults and then overwrites only the MediaStore-backed fields. albumNameEn
    // takes the album key rather than a title, and actors and actorsEn both take the artist
    // column. A missing album-art value becomes "" for both the thumb and the art field.
    constructor(c: Cursor) : this() {
        this.albumId = c.getString(c.getColumnIndex(MediaStore.Audio.Albums._ID))
        this.albumName = c.getString(c.getColumnIndex(MediaStore.Audio.AlbumColumns.ALBUM))
        this.albumNameEn = c.getString(c.getColumnIndex(MediaStore.Audio.AlbumColumns.ALBUM_KEY))
        this.actors = c.getString(c.getColumnIndex(MediaStore.Audio.Albums.ARTIST))
        this.actorsEn = c.getString(c.getColumnIndex(MediaStore.Audio.Albums.ARTIST))
        this.albumThumb =  c.getString(c.getColumnIndex(MediaStore.Audio.AlbumColumns.ALBUM_ART)) ?: ""
        this.albumArt =  c.getString(c.getColumnIndex(MediaStore.Audio.AlbumColumns.ALBUM_ART)) ?: ""
        this.songCount = c.getInt(c.getColumnIndex(MediaStore.Audio.AlbumColumns.NUMBER_OF_SONGS))
        this.isUserFav = false
    }
    // Declared in the class body, so it is excluded from writeToParcel, the Parcel constructor,
    // copy, toString and componentN. Gson can still set it from JSON.
    @SerializedName("confidence" ) var confidence:Int = 0

    // Reads values in exactly the order writeToParcel writes them, so any reorder or new field
    // must change both places. Null strings become "", except music, which stays nullable.
    // timeStamp is read with readValue so that a written null comes back as null.
    constructor(parcel: Parcel) : this(
            parcel.readString() ?: "",
            parcel.readString() ?: "",
            parcel.readString() ?: "",
            parcel.readString() ?: "",
            parcel.readString() ?: "",
            parcel.readString() ?: "",
            parcel.readString() ?: "",
            parcel.readByte() != 0.toByte(),
            parcel.readByte() != 0.toByte(),
            parcel.readValue(Long::class.java.classLoader) as? Long,
            parcel.readString() ?: "",
            parcel.readString() ?: "",
            parcel.readString(),
            parcel.readString() ?: "",
            parcel.readString() ?: "",
            parcel.readString() ?: "",
            parcel.readInt(),
            parcel.readInt(),
            parcel.readString() ?: "",
            parcel.readString() ?: "",
            parcel.readString() ?: "",
            parcel.readString() ?: "",
            parcel.readString() ?: "",
            parcel.readString() ?: "",
            parcel.readString() ?: "",
            parcel.readString() ?: "",
            parcel.readInt(),
            parcel.createTypedArrayList(Song.CREATOR)!!)

    // Booleans are written as single bytes, 1 for true and 0 for false, and the Parcel constructor
    // turns any nonzero byte back into true.
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(albumId)
        parcel.writeString(albumName)
        parcel.writeString(albumNameEn)
        parcel.writeString(actors)
        parcel.writeString(actorsEn)
        parcel.writeString(albumThumb)
        parcel.writeString(albumArt)
        parcel.writeByte(if (isUserFav) 1 else 0)
        parcel.writeByte(if (availStatus) 1 else 0)
        // writeValue tags the value with its type, which keeps a null timestamp distinct from 0L.
        parcel.writeValue(timeStamp)
        parcel.writeString(language)
        parcel.writeString(type)
        parcel.writeString(music)
        parcel.writeString(musicEn)
        parcel.writeString(cast)
        parcel.writeString(musicDirImage)
        parcel.writeInt(favCount)
        parcel.writeInt(songCount)
        parcel.writeString(albumRelYear)
        parcel.writeString(albumYear)
        parcel.writeString(editorsImg)
        parcel.writeString(imgType)
        parcel.writeString(trackCount)
        parcel.writeString(totalDuration)
        parcel.writeString(typeId)
        parcel.writeString(albumTitle)
        parcel.writeInt(order)
        // Song parceling goes through Song.CREATOR on the read side, so both sides must agree on
        // the element type.
        parcel.writeTypedList(songs)
    }

    override fun describeContents(): Int {
        return 0
    }

    // Compares albumId only. For example, two albums with id "42" but different titles or song
    // lists are equal, and this matches hashCode below.
    override fun equals(other: Any?): Boolean {
        return when(other){
            is Album -> {
                (this.albumId == other.albumId)
            }
            else -> false
        }
    }

    override fun hashCode(): Int {
        return albumId.hashCode()
    }

    // Naming the companion CREATOR exposes the static CREATOR field that Android's Parcelable
    // machinery looks up.
    companion object CREATOR : Parcelable.Creator<Album> {
        override fun createFromParcel(parcel: Parcel): Album {
            return Album(parcel)
        }

        /**
         * Returns an array of the requested size filled with nulls, ready for the framework to
         * populate.
         */
        override fun newArray(size: Int): Array<Album?> {
            return arrayOfNulls(size)
        }
    }
}
