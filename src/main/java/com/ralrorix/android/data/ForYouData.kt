/*
 * Holds one record read from JSON by Gson, with each key bound to a field through
 * @field:SerializedName, so names such as tracksCount or shareCode can differ from the keys tracks
 * or sharecode.
 */
package com.ralrorix.android.data

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin also emits a no-argument constructor Gson can call, and
 * a missing key keeps its empty string, false or empty list. Duration and track count stay strings
 * for callers to parse.
 */
data class ForYouData(
    @field:SerializedName("id")var id: String="",
    @field:SerializedName("collectionid")var collectionId: String="",
    @field:SerializedName("title") var title: String="",
    @field:SerializedName("subtitle") var subtitle: String="",
    @field:SerializedName("type") var type: String="",
    @field:SerializedName("img") var image: String="",
    @field:SerializedName("bgimg") var bgimg: String="",
    @field:SerializedName("imgdark")var imgdark: String="",
    @field:SerializedName("img_type") var imgType: String="",
    @field:SerializedName("duration") var duration: String="",
    @field:SerializedName("tracks")var tracksCount: String="",
    @field:SerializedName("chId")var chId: String="",
    @field:SerializedName("tag")var tag: String="",
    @field:SerializedName("downloadable")var isDownloadable: Boolean= false,
    @field:SerializedName("sharecode")var shareCode: String="",
    @field:SerializedName("buttontext")var buttonText: String="",
    @field:SerializedName("action")var action: String="",
    @field:SerializedName("dataimg")var dataImage: ArrayList<String> = arrayListOf(),
)
