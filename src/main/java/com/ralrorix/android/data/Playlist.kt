package com.ralrorix.android.data

import android.database.Cursor
import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName
import java.lang.reflect.Type

/**
 * A playlist, public or the user's own. id is the playlist's permaid; cId is the content id a
 * private playlist is stored and shared by. type is "public" or "private" for real playlists, and
 * "AD_LARGE_DYNAMIC" or "FOOTER" for the placeholder rows the lists insert. plTracks holds the
 * songs of a details response; plSongs the comma-separated song ids of the user's own lists.
 */
data class Playlist(
    @SerializedName("permaid") var id: String = "",
    @SerializedName("cId") var cId: String = "",
    @SerializedName("plName") var plName: String = "",
    @SerializedName("plImg") var plImage: String = "",
    @SerializedName("plDate") var plDate: String = "",
    @SerializedName("plDateTimestamp") var plDateTimestamp: Long = 0L,
    @SerializedName("createdDate") var createdDate: Int = 0,
    @SerializedName("plHits") var plHits: String = "",
    @SerializedName("plFans") var plFans: String = "",
    @SerializedName("song_count") var songCount: Int = 0,
    @SerializedName("plUserName") var plUserName: String = "",
    @SerializedName("plThumb") var plThumb: String = "",
    @SerializedName("plUserImage") var plUserImage: String = "",
    @SerializedName("plUsrId") var plUsrId: String = "",
    @SerializedName("plUsrRguid") var plUsrRguid: String = "",
    @SerializedName("likeCount") var likeCount: Int = 0,
    @SerializedName("commentCount") var commentCount: Int = 0,
    @SerializedName("shareCount") var shareCount: Int = 0,
    @SerializedName("isUsrFav") var isUserFav: Boolean = false,
    @SerializedName("availstatus") var availStatus: Boolean = true,
    @SerializedName("type") var type: String = "",
    @SerializedName("plTags") var plTagList: ArrayList<PlTags> = arrayListOf(),
    @SerializedName("tracks") var plTracks: ArrayList<Song> = arrayListOf()
) : Parcelable {

    /**
     * Comma-separated song ids. Declared outside the constructor because "tracks" carries them
     * only in the user's own playlists, where PlayListArrayDeserializer reads it.
     */
    @SerializedName("plSongs") var plSongs: String = ""

    /**
     * Builds a playlist from a favourites entry. Its subtitle is the track count, as in the
     * recently played list; a subtitle that is not a number counts as 0.
     */
    constructor(id: String, title: String, image: String, subTitle: String) : this(
        id = id,
        plName = title,
        plImage = image,
        songCount = subTitle.toIntOrNull() ?: 0
    )

    /**
     * Builds a playlist from a row of the local playlists query (playlist_id, playlist_name,
     * playlist_art_url). A missing art URL becomes "".
     */
    constructor(c: Cursor) : this() {
        this.id = c.getString(c.getColumnIndex("playlist_id"))
        this.plName = c.getString(c.getColumnIndex("playlist_name"))
        this.plImage = c.getString(c.getColumnIndex("playlist_art_url")) ?: ""
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them, plSongs last. A null string
     * reads back as "".
     */
    constructor(parcel: Parcel) : this(
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readLong(),
        parcel.readInt(),
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readInt(),
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readByte() != 0.toByte(),
        parcel.readByte() != 0.toByte(),
        parcel.readString() ?: "",
        parcel.createTypedArrayList(PlTags.CREATOR)!!,
        parcel.createTypedArrayList(Song.CREATOR)!!
    ) {
        this.plSongs = parcel.readString() ?: ""
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(cId)
        parcel.writeString(plName)
        parcel.writeString(plImage)
        parcel.writeString(plDate)
        parcel.writeLong(plDateTimestamp)
        parcel.writeInt(createdDate)
        parcel.writeString(plHits)
        parcel.writeString(plFans)
        parcel.writeInt(songCount)
        parcel.writeString(plUserName)
        parcel.writeString(plThumb)
        parcel.writeString(plUserImage)
        parcel.writeString(plUsrId)
        parcel.writeString(plUsrRguid)
        parcel.writeInt(likeCount)
        parcel.writeInt(commentCount)
        parcel.writeInt(shareCount)
        parcel.writeByte(if (isUserFav) 1 else 0)
        parcel.writeByte(if (availStatus) 1 else 0)
        parcel.writeString(type)
        parcel.writeTypedList(plTagList)
        parcel.writeTypedList(plTracks)
        parcel.writeString(plSongs)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Reads one playlist of a details response. The response does not repeat the playlist's id,
     * so the id the request was made with is set on the result, and the type follows isPrivate.
     */
    class PlaylistDeserializer(private val isPrivate: Boolean, private val plId: String) : JsonDeserializer<Playlist> {

        // A plain Gson, because the one this deserializer is registered with would call it again.
        internal var gson = Gson()

        override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): Playlist {
            val playlist = gson.fromJson(json, Playlist::class.java)
            playlist.id = plId
            playlist.type = if (isPrivate) "private" else "public"
            return playlist
        }
    }

    /**
     * Reads the user's own playlists. Their "tracks" is the comma-separated song id string, not a
     * song array, so it goes to plSongs. Each is a private playlist whose content id is its own id,
     * the id PlaylistDbHelper stores it under.
     */
    class PlayListArrayDeserializer : JsonDeserializer<ArrayList<Playlist>> {

        internal var gson = Gson()

        override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): ArrayList<Playlist> {
            val playlists = ArrayList<Playlist>()
            for (element in json!!.asJsonArray) {
                val plObject = element.asJsonObject
                val tracks = plObject.remove("tracks")
                val playlist = gson.fromJson(plObject, Playlist::class.java)
                if (tracks != null) {
                    playlist.plSongs = tracks.asString
                }
                playlist.cId = playlist.id
                playlist.type = "private"
                playlists.add(playlist)
            }
            return playlists
        }
    }

    /**
     * The name CREATOR is what Parcelable unparceling looks up.
     */
    companion object CREATOR : Parcelable.Creator<Playlist> {
        override fun createFromParcel(parcel: Parcel): Playlist {
            return Playlist(parcel)
        }

        override fun newArray(size: Int): Array<Playlist?> {
            return arrayOfNulls(size)
        }
    }
}
