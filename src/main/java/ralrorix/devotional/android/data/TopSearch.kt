package ralrorix.devotional.android.data

import com.google.gson.annotations.SerializedName

/**
 * One entry of the top searches list. source says what it is (song, album, artist, playlist,
 * radio, episode, ...); id, title, subTitle and image describe it, chId is its language code.
 * For artists and radios type is the cast type and castTypeName its display name.
 */
data class TopSearch(
    @SerializedName("id") var id: String = "",
    @SerializedName("title") var title: String = "",
    @SerializedName("subtitle") var subTitle: String = "",
    @SerializedName("image") var image: String = "",
    @SerializedName("source") var source: String = "",
    @SerializedName("chId") var chId: String = "",
    @SerializedName("relYear") var relYear: String = "",
    @SerializedName("castTypeName") var castTypeName: String = "",
    @SerializedName("type") var type: String = ""
)
