/*
 * Holds one set of search results as seven typed lists, which Gson fills from the JSON keys named
 * in each SerializedName annotation. The whole result can pass through an Android Parcel.
 * writeToParcel writes the lists in a fixed order, and the Parcel constructor, reached through
 * CREATOR, reads them back in that same order, so the two must be changed together. isEmpty is
 * true only when all seven lists have no items.
 */
package com.ralrorix.android.data

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class SearchGSON (
        @SerializedName("albums_list") var albums : ArrayList<Album> = arrayListOf(),
        @SerializedName("celeb_list") var artists : ArrayList<Artist> = arrayListOf(),
        @SerializedName("public_play_list") var playlists : ArrayList<Playlist> = arrayListOf(),
        @SerializedName("songs_list") var songs : ArrayList<Song> = arrayListOf(),
        @SerializedName("program_list") var programs : ArrayList<Program> = arrayListOf(),
        @SerializedName("episode_list") var episodes : ArrayList<Episode> = arrayListOf(),
        @SerializedName("video_list") var videos : ArrayList<Video> = arrayListOf()
): Parcelable {
    /**
     * Each list is read back with its element type's CREATOR and asserted non-null with !!. The
     * fields are non-null and always written as lists, so this holds for parcels built by
     * writeToParcel.
     */
    constructor(parcel: Parcel) : this(
            parcel.createTypedArrayList(Album.CREATOR)!!,
            parcel.createTypedArrayList(Artist.CREATOR)!!,
            parcel.createTypedArrayList(Playlist.CREATOR)!!,
            parcel.createTypedArrayList(Song.CREATOR)!!,
            parcel.createTypedArrayList(Program.CREATOR)!!,
            parcel.createTypedArrayList(Episode.CREATOR)!!,
            parcel.createTypedArrayList(Video.CREATOR)!!
    )

    /**
     * The order here must match the constructor's read order; swapping two lines would make, for
     * example, the Album creator decode artist data.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeTypedList(albums)
        parcel.writeTypedList(artists)
        parcel.writeTypedList(playlists)
        parcel.writeTypedList(songs)
        parcel.writeTypedList(programs)
        parcel.writeTypedList(episodes)
        parcel.writeTypedList(videos)
    }

    override fun describeContents(): Int {
        return 0
    }

    fun isEmpty() : Boolean{
        return (albums.isEmpty() && artists.isEmpty() && playlists.isEmpty() && songs.isEmpty() &&
                programs.isEmpty() && episodes.isEmpty() && videos.isEmpty())
    }

    companion object CREATOR : Parcelable.Creator<SearchGSON> {
        override fun createFromParcel(parcel: Parcel): SearchGSON {
            return SearchGSON(parcel)
        }

        override fun newArray(size: Int): Array<SearchGSON?> {
            return arrayOfNulls(size)
        }
    }
}
