/*
 * Describes a folder of local audio files, built either from one song's MediaStore cursor row or
 * restored from a Parcel. The cursor constructor takes path and name from that song and starts the
 * count at one. Callers merging further songs into the same folder call incrementSongCount.
 */
package com.ralrorix.android.data

import android.database.Cursor
import android.os.Parcel
import android.os.Parcelable
import android.provider.MediaStore

data class LocalFolder(var name: String = "", var path: String = "", var songCount: Int = 0) : Parcelable {


    /**
     * Reads fields in the order writeToParcel writes them (name, path, count), and turns a null
     * string into an empty one.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString() ?: "",
            parcel.readString() ?: "",
            parcel.readInt()) {

    }

    constructor(c: Cursor):this(){
        val songData = c.getString(c.getColumnIndex(MediaStore.Audio.Media.DATA))
        val songFileName = c.getString(c.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME))
        // The folder path is the song's file path without its file name
        path = songData.replace(songFileName, "")
        // Example: path "/music/rock/" splits into "", "music", "rock", ""; the trailing empty
        // piece is dropped, so name becomes "rock".
        val directories = path.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        name = directories[directories.size - 1]
        songCount = 1
    }

    fun incrementSongCount(): Int {
        return ++songCount
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeString(path)
        parcel.writeInt(songCount)
    }

    override fun toString(): String {
        return "(name='$name', path='$path')"
    }

    /**
     * Compares the toString text, so folders with the same name and path are equal whatever their
     * songCount; hashCode uses the same text.
     */
    override fun equals(other: Any?): Boolean {
        return toString() == other.toString()
    }

    override fun hashCode(): Int {
        return toString().hashCode()
    }

    companion object CREATOR : Parcelable.Creator<LocalFolder> {
        override fun createFromParcel(parcel: Parcel): LocalFolder {
            return LocalFolder(parcel)
        }

        override fun newArray(size: Int): Array<LocalFolder?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }
}
