package com.ralrorix.android.data

import com.google.gson.annotations.SerializedName

/**
 * A language channel an artist has songs in, read by hand from the artist overview's
 * "channels.stats" entries ("channelName", "chId").
 */
data class Channel(
    @SerializedName("chId") var chlId: String = "",
    @SerializedName("channelName") var channelName: String = ""
)
