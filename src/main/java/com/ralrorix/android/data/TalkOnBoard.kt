/*
 * Gson-mapped record for one onboarding choice of language, program and category, with JSON keys
 * taken from the SerializedName annotations. Because every parameter has a default, Kotlin emits a
 * no-arg constructor.
 */
package com.ralrorix.android.data

import com.google.gson.annotations.SerializedName

/**
 * Keys missing from the JSON keep their defaults: an empty string, or false for selected.
 */
data class TalkOnBoard(
    @SerializedName("lang")
    var lang: String = "",
    @SerializedName("lang_name")
    var langName: String = "",
    @SerializedName("program")
    var program: String = "",
    @SerializedName("category")
    var category: String = "",
    @SerializedName("vendor_feed_cat_id")
    var catId: String = "",
    @SerializedName("cat_name")
    var catName: String = "",
    @SerializedName("cat_seo_url")
    var catSeoUrl: String = "",
    @SerializedName("cat_img")
    var catImg: String = "",
    @SerializedName("selected")
    var selected: Boolean = false,
) {
}
