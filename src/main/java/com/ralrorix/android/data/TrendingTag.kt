/*
 * Holds one tag record, filled by Gson from the JSON key named on each field; all six fields
 * default to null, so absent keys stay null.
 */
package com.ralrorix.android.data

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class TrendingTag(
    @SerializedName("name") var name: String? = null,
    @SerializedName("subtitle") var subtitle: String? = null,
    @SerializedName("name_utf") var nameUtf: String? = null,
    @SerializedName("tagid") var tagId: String? = null,
    @SerializedName("type") var type: String? = null,
    @SerializedName("chId") var chId: String? = null
) : Serializable
