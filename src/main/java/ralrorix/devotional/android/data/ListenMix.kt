package ralrorix.devotional.android.data

import com.google.gson.annotations.SerializedName

/**
 * The "listen" mix offered on the search listens screen: a title and the cover images its card
 * shows.
 */
data class ListenMix(
    @SerializedName("title") var title: String = "",
    @SerializedName("imageList") var imageList: ArrayList<String> = arrayListOf()
)
