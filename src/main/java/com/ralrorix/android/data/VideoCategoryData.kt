/*
 * Holds a category's display name and filter value, read by Gson from JSON keys "name" and "type".
 */
package com.ralrorix.android.data

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class VideoCategoryData(
    @SerializedName("name")
    var name: String? = null,
    @SerializedName("type")
    var filterVal: String? = null
) : Serializable
