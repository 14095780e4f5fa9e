/*
 * Holds one genre entry parsed by Gson: a key, its value, and a song count.
 */
package com.ralrorix.android.data

import com.google.gson.annotations.SerializedName

/**
 * The song count is kept as a String, so callers must parse it themselves.
 */
data class ArtistGenres(
    @SerializedName("key")
    var key: String = "",

    @SerializedName("val")
    var value:String = "",

    @SerializedName("songcount")
    var songcount:String="",
)
