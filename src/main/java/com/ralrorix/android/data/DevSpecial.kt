/*
 * Holds a single title, read from the JSON key "title" by Gson.
 */
package com.ralrorix.android.data

import com.google.gson.annotations.SerializedName

data class DevSpecial(
    @SerializedName("title") var title: String = ""
)
