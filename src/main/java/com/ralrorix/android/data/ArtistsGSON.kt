/*
 * Parses a Gson response that groups artists by role, such as actors, singers, lyricists and
 * instrumentalists, plus "celebs" and "celebs-popular" lists. Each JSON key fills its own list,
 * and a key missing from the payload leaves that list empty.
 */
package com.ralrorix.android.data

import com.google.gson.annotations.SerializedName

/**
 * Gson matches fields by their SerializedName, not by the Kotlin name, so "Devotional" fills
 * artistDeities. A key like "celebs-popular" is not a valid Kotlin identifier, so it can only be
 * mapped through the annotation.
 */
data class ArtistsGSON(
    @SerializedName("Actors")
    var artistActors: ArrayList<Artist> = arrayListOf(),

    @SerializedName("Actress")
    var artistActress: ArrayList<Artist> = arrayListOf(),

    @SerializedName("Music")
    var artistMusic: ArrayList<Artist> = arrayListOf(),

    @SerializedName("Singers")
    var artistSingers: ArrayList<Artist> = arrayListOf(),

    @SerializedName("Lyricist")
    var artistLyricist: ArrayList<Artist> = arrayListOf(),

    @SerializedName("Devotional")
    var artistDeities: ArrayList<Artist> = arrayListOf(),

    @SerializedName("Instrumentalist")
    var artistsInstrumentalist: ArrayList<Artist> = arrayListOf(),

    @SerializedName("celebs")
    var celebsList: ArrayList<Artist> = arrayListOf(),

    @SerializedName("celebs-popular")
    var celebsPopularList: ArrayList<Artist> = arrayListOf(),
)
