/*
 * A channel language filter entry that Gson reads from the chId, chName and isSelected keys.
 */
package com.ralrorix.android.data

import com.google.gson.annotations.SerializedName

data class FilterLanguage(
    @SerializedName("chId")
    var channelId: String = "",

    @SerializedName("chName")
    var channelName: String = "",

    @SerializedName("isSelected")
    var isSelected: Boolean = false
)
