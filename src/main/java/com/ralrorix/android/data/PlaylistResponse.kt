package com.ralrorix.android.data

import com.google.gson.annotations.SerializedName

/**
 * The reply to a create-playlist request: status 1 means created; statusMessage is the server's
 * "msg", shown to the user either way.
 */
data class PlaylistResponse(
    @SerializedName("status") var status: Int = 0,
    @SerializedName("msg") var statusMessage: String = ""
)
