/*
 * Maps an album JSON response through Gson into the album, its artist profile, the cast list under
 * "celebs", smart mixes and related albums.
 */
package com.ralrorix.android.data

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin adds a no-argument constructor for Gson to use, and
 * keys absent from the JSON keep these empty values.
 */
data class AlbumGSON(
    @SerializedName("album")
    var album: Album = Album(),

    @SerializedName("artistprofile")
    var artistProfile: Artist = Artist(),

    @SerializedName("celebs")
    var castProfile: ArrayList<Artist> = arrayListOf(),

    @SerializedName("smartmix")
    var smartmix: ArrayList<SmartMix> = arrayListOf(),

    @SerializedName("relatedalbums")
    var related:ArrayList<Album> = arrayListOf()
)
