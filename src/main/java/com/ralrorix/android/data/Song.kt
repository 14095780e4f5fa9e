/*
 * Models one playable track and converts it between the app's formats. Gson fills it from server
 * JSON through the serialized names, secondary constructors build it from a MediaSession metadata
 * object, a MediaStore audio cursor row or a Parcel, and writeToParcel writes it back in exactly
 * the order the Parcel constructor reads. getMediaMetaData hands the song to QueueHelper for the
 * reverse metadata conversion. Identity rests only on the numeric id, so equality, hashing and
 * collection lookups ignore every other field. The nested LiveDeserializer turns a JSON array of
 * live-feed entries into songs, remapping loop entries' own keys onto song fields.
 */
package com.ralrorix.android.data

import android.content.ContentUris
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import android.provider.MediaStore
import android.support.v4.media.MediaMetadataCompat
import com.google.gson.Gson
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName
import com.ralrorix.android.R
import com.ralrorix.android.playback.mediasource.QueueHelper
import com.ralrorix.android.singleton.App
import com.ralrorix.android.utils.TimeStampUtils
import java.lang.reflect.Type
import kotlin.annotation.AnnotationRetention

/**
 * Every primary constructor parameter has a default, and sourceId defaults to the id given in the
 * same call, so Song(songId = 7) ends up with sourceId "7". These parameters feed the generated
 * copy and componentN functions, while equals, hashCode and toString are overridden below.
 */
data class Song(
    @SerializedName("song_id")
    var id: Int = 0,
    @SerializedName("song_title")
    var songTitle: String? = "",
    @SerializedName("song_title_en")
    var songTitleEn: String? = "",
    @SerializedName("albumId")
    var albumId: String? = "",
    @SerializedName("album")
    var albumName: String? = "",
    @SerializedName("album_en")
    var albumNameEn: String? = "",
    @SerializedName("singers")
    var singers: String? = "",
    @SerializedName("singers_en")
    var singersEn: String? = "",
    @SerializedName("music")
    var music: String? = "",
    @SerializedName("music_en")
    var musicEn: String? = "",
    @SerializedName("lyricist")
    var lyricist: String? = "",
    @SerializedName("lyricist_en")
    var lyricistEn: String? = "",
    @SerializedName("actors")
    var artist: String? = "",
    @SerializedName("actors_en")
    var artistEn: String? = "",
    @SerializedName("media")
    var mediaUrl: String = "",
    @SerializedName("cdImg50")
    var albumThumb: String? = "",
    @SerializedName("cdImg")
    var albumArt: String? = "",
    @SerializedName("duration")
    var duration: String = "0",
    @SerializedName("fileState")
    var fileState: Int? = 5,
    @SerializedName("hasHls")
    var hlsState: Boolean = false,
    @SerializedName("enc")
    var encState: Boolean = false,
    @SerializedName("source")
    var source: String? = "track",
    @SerializedName("source_id")
    var sourceId: String? = id.toString(),
    @SerializedName("source_name")
    var sourceName: String? = "",
    @SerializedName("type")
    var songType: String? = "track",
    @SerializedName("upvotes")
    var upvoteCount: Int? = 0,
    @SerializedName("downvotes")
    var downvoteCount: Int? = 0,
    @SerializedName("relYear")
    var relYear: String? = "",
    @SerializedName("timestamp")
    var timeStamp: Long? = 0,
    @SerializedName("labelName")
    var label: String? = "",
    @SerializedName("labelId")
    var labelId: String? = "",
    @SerializedName("chId")
    var language: String? = "",
    @SerializedName("position")
    var position: Int? = 0,
    @SerializedName("isNowPlaying")
    var isNowPlaying: Int? = 0,
    @SerializedName("isLocal")
    var isLocal: Boolean = false,
    @SerializedName("availstatus")
    var availStatus: Boolean = true,
    @SerializedName("progname")
    var programName: String? = "",
    @SerializedName("starttime")
    var programStartTime: String? = "00:00",
    @SerializedName("endtime")
    var programEndTime: String? = "00:00",
    @SerializedName("showduration")
    var programDuration: String? = "0",
    @SerializedName("monthly_count")
    var monthlyCount: Int = 0,
    @SerializedName("image")
    var recentPlayImage: String? = "",
    @SerializedName("totalCount")
    var totalFriendsCount: Int? = 0,
    @SerializedName("friends")
    var songFriendsList: ArrayList<FriendProfile>? = ArrayList()
) : Parcelable {

    // These annotations have SOURCE retention, so they are absent from the compiled class and
    // carry no data or behaviour at runtime.
    @Retention(AnnotationRetention.SOURCE)
    annotation class SongType

    @Retention(AnnotationRetention.SOURCE)
    annotation class Source

    @Retention(AnnotationRetention.SOURCE)
    annotation class FileState

    // The companion is named CREATOR so that it is exposed as the static CREATOR field that
    // Android's Parcel machinery looks up to rebuild songs.
    companion object CREATOR : Parcelable.Creator<Song> {
        override fun createFromParcel(parcel: Parcel): Song {
            return Song(parcel)
        }

        /**
         * Returns an array of the requested size filled with nulls, which the Parcel machinery
         * fills when it unparcels song arrays.
         */
        override fun newArray(size: Int): Array<Song?> {
            return arrayOfNulls(size)
        }
    }

    // Declared outside the primary constructor, so Gson still fills it from "confidence", but
    // copy(), toString and the parcel round trip do not carry it.
    @SerializedName("confidence")
    var confidence: Int = 0

    // Sets only the id; every other field keeps its default, including sourceId, which becomes the
    // id as text.
    constructor(songId: Int) : this(id = songId)

    // The media id must parse as an Int, or NumberFormatException is thrown before the body runs;
    // fields not read below, such as fileState and encState, keep their constructor defaults.
    constructor(meta: MediaMetadataCompat) : this(
        Integer.parseInt(
            meta.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID)
        )) {
        mediaUrl = meta.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI)
        // Only the exact string "1" sets HLS; any other value or an absent key leaves it false.
        hlsState = meta.getString("hasHls") == "1"
        albumName = meta.getString(MediaMetadataCompat.METADATA_KEY_ALBUM)
        albumNameEn = meta.getString("albumEn")
        artist = meta.getString(MediaMetadataCompat.METADATA_KEY_ARTIST)
        artistEn = meta.getString("artistEn")
        singers = meta.getString("singers")
        singersEn = meta.getString("singersEn")
        music = meta.getString(MediaMetadataCompat.METADATA_KEY_COMPOSER)
        musicEn = meta.getString("composerEn")
        lyricist = meta.getString(MediaMetadataCompat.METADATA_KEY_WRITER)
        lyricistEn = meta.getString("writerEn")
        albumArt = meta.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI)
        albumThumb = meta.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI)
        songTitle = meta.getString(MediaMetadataCompat.METADATA_KEY_TITLE)
        songTitleEn = meta.getString("titleEn")
        songType = meta.getString("liveFeedType")
        albumId = meta.getString("albumId")
        source = meta.getString("source")
        sourceId = meta.getString("sourceId")
        language = meta.getString("chId")
        // MediaMetadataCompat.getLong returns 0 for a missing key, so absent vote counts become 0
        // instead of failing.
        upvoteCount = meta.getLong("upvote").toInt()
        downvoteCount = meta.getLong("downvote").toInt()
        relYear = meta.getString("relYear")
        // The duration arrives in milliseconds and is passed as text to TimeStampUtils, whose
        // result is stored in the string duration field that getDurationAsLong later parses.
        duration = TimeStampUtils.getDurationFromMillis(meta.getLong(MediaMetadataCompat.METADATA_KEY_DURATION).toString())
        labelId = meta.getString("labelId")
        // A missing "isLocal" key throws NullPointerException; otherwise only "true", in any
        // letter case, yields true.
        isLocal = meta.getString("isLocal")?.toBoolean() ?: throw NullPointerException()
    }

    // The cursor must be positioned on a row that includes every MediaStore column read here,
    // since each lookup goes through getColumnIndex on that row.
    constructor(c: Cursor): this(c.getInt(c.getColumnIndex(MediaStore.Audio.Media._ID))) {
        mediaUrl = c.getString(c.getColumnIndex(MediaStore.Audio.Media.DATA))
        // Each localized/English pair is filled from the same cursor column, so both title fields
        // hold the display name, and likewise for composer, artist and album.
        songTitle = c.getString(c.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME))
        songTitleEn = c.getString(c.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME))
        music = c.getString(c.getColumnIndex(MediaStore.Audio.Media.COMPOSER))
        musicEn = c.getString(c.getColumnIndex(MediaStore.Audio.Media.COMPOSER))
        artist = c.getString(c.getColumnIndex(MediaStore.Audio.Media.ARTIST))
        artistEn = c.getString(c.getColumnIndex(MediaStore.Audio.Media.ARTIST))
        albumId = c.getString(c.getColumnIndex(MediaStore.Audio.Media.ALBUM_KEY))
        albumName = c.getString(c.getColumnIndex(MediaStore.Audio.Media.ALBUM))
        albumNameEn = c.getString(c.getColumnIndex(MediaStore.Audio.Media.ALBUM))
        timeStamp = c.getLong(c.getColumnIndex(MediaStore.Audio.Media.DATE_ADDED))
        isLocal = true
        val albumArtUri = Uri.parse("content://media/external/audio/albumart")
        val albumArtUriWithId = ContentUris.withAppendedId(
            albumArtUri, c.getLong(c.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID))
        )
        albumArt = albumArtUriWithId.toString()
        albumThumb = albumArtUriWithId.toString()
    }

    // Reads the 42 values in the same order and with the same types as writeToParcel writes them;
    // reordering either side alone shifts every later field. totalFriendsCount, songFriendsList
    // and confidence are not carried and come back as defaults, and mediaUrl and duration fall
    // back to "" because they are non-null.
    constructor(parcel: Parcel) : this(
        parcel.readValue(Int::class.java.classLoader) as Int,
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString() ?: "",
        parcel.readString(),
        parcel.readString(),
        parcel.readString() ?: "",
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readByte() != 0.toByte(),
        parcel.readByte() != 0.toByte(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readString(),
        parcel.readValue(Long::class.java.classLoader) as? Long,
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readByte() != 0.toByte(),
        parcel.readByte() != 0.toByte(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readValue(Int::class.java.classLoader) as Int,
        parcel.readString()
    )

    // Delegates to QueueHelper, which is the counterpart of the MediaMetadataCompat constructor
    // above.
    fun getMediaMetaData(): MediaMetadataCompat = QueueHelper.convertToMetaData(this)

    fun getSongId(): String = id.toString()

    fun getDurationAsLong(): Long {
        // converts a colon separated duration such as "hh:mm:ss" into milliseconds
        return try {
            val separator = ":"
            // dropLastWhile removes trailing empty tokens, so "03:25:" parses like "03:25", and an
            // empty duration leaves no tokens and yields 0.
            val tokens = duration.split(Regex(separator)).dropLastWhile { it.isEmpty() }.toTypedArray()
            val length = tokens.size

            var progressMs: Long = 0
            // Tokens are walked from the right, so "03:25" gives 25 × 1000 + 3 × 60000 = 205000
            // ms, and "1:00:00" gives 3600000 ms.
            for (i in length - 1 downTo 0) {
                // The rightmost token is seconds, and each step to the left multiplies by another
                // 60, converted to milliseconds.
                val multiplier = Math.pow(60.0, (length - 1 - i).toDouble()) * 1000

                // A literal "NULL" token counts as 0 instead of failing the parse.
                val value = Integer.parseInt(if (tokens[i] != "NULL") tokens[i] else "0").toDouble()

                progressMs = (progressMs + multiplier * value).toLong()
            }
            progressMs
        } catch (e: Exception) {
            // Any token that is not an integer makes the whole duration 0.
            return 0
        }
    }

    // Loads the album art through the app's content resolver; any failure, including a null or
    // unreadable albumArt URI, returns the default square drawable instead.
    fun getLocalBitmap(): Bitmap = try {
        MediaStore.Images.Media.getBitmap(App.getInstance().contentResolver, Uri.parse(albumArt))
    } catch (e: Exception) {
        BitmapFactory.decodeResource(App.getInstance().resources, R.drawable.img_default_square)
    }

    // The write order here is the read order of the Parcel constructor; nullable Ints and the Long
    // go through writeValue so a null survives, and booleans are stored as bytes 1 or 0.
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(id)
        parcel.writeString(songTitle)
        parcel.writeString(songTitleEn)
        parcel.writeString(albumId)
        parcel.writeString(albumName)
        parcel.writeString(albumNameEn)
        parcel.writeString(singers)
        parcel.writeString(singersEn)
        parcel.writeString(music)
        parcel.writeString(musicEn)
        parcel.writeString(lyricist)
        parcel.writeString(lyricistEn)
        parcel.writeString(artist)
        parcel.writeString(artistEn)
        parcel.writeString(mediaUrl)
        parcel.writeString(albumThumb)
        parcel.writeString(albumArt)
        parcel.writeString(duration)
        parcel.writeValue(fileState)
        parcel.writeByte(if (hlsState) 1 else 0)
        parcel.writeByte(if (encState) 1 else 0)
        parcel.writeString(source)
        parcel.writeString(sourceId)
        parcel.writeString(sourceName)
        parcel.writeString(songType)
        parcel.writeValue(upvoteCount)
        parcel.writeValue(downvoteCount)
        parcel.writeString(relYear)
        parcel.writeValue(timeStamp)
        parcel.writeString(label)
        parcel.writeString(labelId)
        parcel.writeString(language)
        parcel.writeValue(position)
        parcel.writeValue(isNowPlaying)
        parcel.writeByte(if (isLocal) 1 else 0)
        parcel.writeByte(if (availStatus) 1 else 0)
        parcel.writeString(programName)
        parcel.writeString(programStartTime)
        parcel.writeString(programEndTime)
        parcel.writeString(programDuration)
        parcel.writeValue(monthlyCount)
        parcel.writeString(recentPlayImage)
    }

    // Returns 0 because the parcel holds no file descriptors.
    override fun describeContents(): Int {
        return 0
    }

    // Two songs are equal when their ids match, even if titles, URLs or any other fields differ,
    // which is what list and set lookups rely on.
    override fun equals(other: Any?): Boolean {
        if (other == null) return false
        if (other !is Song) return false
        return (id == other.id)
    }

    // Returning the id keeps hashing consistent with the id-only equals.
    override fun hashCode(): Int {
        return id
    }

    // Yields a song with id 0 and all other defaults.
    constructor() : this(0)

    // Lists the primary constructor fields; confidence is left out.
    override fun toString(): String {
        return "Song(id=$id, songTitle=$songTitle, songTitleEn=$songTitleEn, albumId=$albumId, " +
                "albumName=$albumName, albumNameEn=$albumNameEn, singers=$singers, singersEn=$singersEn, " +
                "music=$music, musicEn=$musicEn, lyricist=$lyricist, lyricistEn=$lyricistEn, artist=$artist, " +
                "artistEn=$artistEn, mediaUrl=$mediaUrl, albumThumb=$albumThumb, albumArt=$albumArt, " +
                "duration=$duration, fileState=$fileState, hlsState=$hlsState, encState=$encState, " +
                "source=$source, sourceId=$sourceId, sourceName=$sourceName, songType=$songType, " +
                "upvoteCount=$upvoteCount, downvoteCount=$downvoteCount, relYear=$relYear, timeStamp=$timeStamp, " +
                "label=$label, labelId=$labelId, language=$language, position=$position, " +
                "isNowPlaying=$isNowPlaying, isLocal=$isLocal, availStatus=$availStatus, " +
                "programName=$programName, programStartTime=$programStartTime, programEndTime=$programEndTime, " +
                "programDuration=$programDuration, monthlyCount=$monthlyCount, recentPlayImage=$recentPlayImage, " +
                "totalFriendsCount=$totalFriendsCount, songFriendsList=$songFriendsList)"
    }

    //to handle custom live data structure
    class LiveDeserializer : JsonDeserializer<List<Song>> {
        /**
         * A plain Gson instance, so adapters registered on the Gson that invokes this deserializer
         * are not applied to the individual items.
         */
        internal var gson = Gson()

        /**
         * Expects a JSON array; a null element throws NullPointerException, and an element that is
         * not an object fails in asJsonObject.
         */
        override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): List<Song> {
            return mutableListOf<Song>().apply {
                val liveFeedsArr = json?.asJsonArray ?: throw NullPointerException()

                liveFeedsArr.forEach { feed ->
                    val feedObj = feed.asJsonObject
                    val feedType = feedObj["type"]

                    var song: Song? = null
                    //if current jsonobject is a loop song or has no type, get following fields
                    if (feedType == null || feedType.asString == "loop") {
                        // After the normal field mapping, the loop keys overwrite id, title,
                        // position, media URL and album id; for example {"time": 3600, "name":
                        // "Morning", "order": 2} gives id 3600 and position 2.
                        song = gson.fromJson(feed, Song::class.java).apply {
                            id = feedObj["time"].asInt
                            songTitle = feedObj["name"].asString
                            position = feedObj["order"].asInt
                            mediaUrl = feedObj["loopsrc"].asString
                            albumId = feedObj["progid"].asString
                        }
                    } else {
                        // Typed entries rely on the serialized names; only their position is read
                        // separately from "order".
                        song = gson.fromJson(feed, Song::class.java)
                        try {
                            song.position = feedObj["order"].asInt
                        } catch (e: java.lang.Exception) {
                            // A missing or non-numeric order puts the entry at position 0 instead
                            // of dropping it.
                            song.position = 0
                        }
                    }

                    // Songs are added in array order, so the returned list keeps the feed order
                    // rather than sorting by position.
                    song?.let { add(it) }
                }
            }
        }
    }
}
