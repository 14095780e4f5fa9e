/*
 * Holds one device record that Gson maps from JSON, with each property bound to the key in its
 * SerializedName, e.g. devicon to "icon".
 */
package com.ralrorix.android.data

import com.google.gson.annotations.SerializedName

/**
 * Every property defaults to an empty string, so a key missing from the JSON leaves its property
 * empty.
 */
data class Device(
    @SerializedName("devicetoken")
    var token: String = "",
    @SerializedName("devicename")
    var name: String = "",
    @SerializedName("devicemodel")
    var model: String = "",
    @SerializedName("deviceversion")
    var version: String = "",
    @SerializedName("status")
    var status: String = "",
    @SerializedName("type")
    var type: String = "",
    @SerializedName("icon")
    var devicon: String = "",
    @SerializedName("date")
    var date: String = ""
)
