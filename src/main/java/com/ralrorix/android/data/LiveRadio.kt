/*
 * Holds one live radio entry read from JSON by Gson, with each property bound to a differently
 * named key and defaulting to empty.
 */
package com.ralrorix.android.data

import com.google.gson.annotations.SerializedName

data class LiveRadio(@SerializedName("title")
                var liveRadioTitle: String="",
                @SerializedName("album")
                var liveRadioCurrentAlbum: String="",
                @SerializedName("chId")
                var liveRadioChannelId: String="",
                @SerializedName("lang")
                var liveRadioChannelName: String="")
