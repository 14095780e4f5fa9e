/*
 * Gson-mapped record for one trending search entry with every field nullable, made Java
 * Serializable so it can go through standard object serialization.
 */
package com.ralrorix.android.data

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * All fields start as null except timestamp, which starts at 0 but stays nullable, so readers must
 * handle both 0 and null.
 */
data class TrendingSearch(
    @SerializedName("name")
    var name: String?=null,

    @SerializedName("name_utf")
    var nameUtf: String?=null,

    @SerializedName("tagid")
    var tagId: String?=null,

    @SerializedName("celeb")
    var celeb: String?=null,

    @SerializedName("mood")
    var mood: String?=null,

    @SerializedName("status")
    var status: String?=null,

    @SerializedName("type")
    var type: String?=null,

    @SerializedName("year")
    var year: String?=null,

    @SerializedName("orders")
    var orders: String?=null,

    @SerializedName("chId")
    var chId: String?=null,

    @SerializedName("timestamp")
    var timestamp: Long?=0,

    @SerializedName("date")
    var date: String?=null
): Serializable
