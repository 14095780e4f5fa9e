/*
 * Gson model for one mood with a title and id; its JSON "tracks" array fills the url list of Song.
 */
package com.ralrorix.android.data

import com.google.gson.annotations.SerializedName

data class Moods(
    @SerializedName(value = "title")
    var title:String="",

    @SerializedName(value = "id")
    var id:String="",

    @SerializedName(value = "tracks")
    var url:ArrayList<Song> = ArrayList()
    )
