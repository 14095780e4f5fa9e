package com.ralrorix.android.data

import com.google.gson.annotations.SerializedName

/**
 * One slide of a carousel row (devotional and talk home). Gson fills image from the row's "data"
 * array; an empty image leaves the slide's default drawable.
 */
data class CarousalData(
    @SerializedName("image") var image: String = ""
)
