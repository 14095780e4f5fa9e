/*
 * Holds one song record that Gson fills from JSON; each field takes the JSON key named in its
 * annotation, and availStatus starts true.
 */
package com.ralrorix.android.data

import com.google.gson.annotations.SerializedName

data class SmartMix(
        @SerializedName("song_id") var songid: String = "",
        @SerializedName("song_title") var songTitle: String? = "",
        @SerializedName("chId") var language: String? = "",
        @SerializedName("img") var image: String? = "",
        @SerializedName("availstatus") var availStatus: Boolean = true
)
