/*
 * Turns a JSON array of favourite entries into one mixed list of Album, Artist and Playlist
 * objects. The class for each entry is chosen from its source field. Each object's fields come
 * from the shared source_* keys. As a Gson JsonDeserializer, it runs when registered for List<Any>
 * on a GsonBuilder.
 */
package com.ralrorix.android.data

import com.google.gson.Gson
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement

import java.lang.reflect.Type

class FavouritesDeserializer : JsonDeserializer<List<Any>> {

    internal var gson = Gson()

    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): List<Any> {
        val elementList = ArrayList<Any>()
        // A null json throws at the !!, and a non-array element throws at asJsonArray, instead of
        // giving an empty list.
        for (element in json?.asJsonArray!!) {
            val sourceElementObject = element.asJsonObject
            // Every entry must carry source; if the key is missing, get returns null and asString
            // throws, which also holds for the other source_* keys used below.
            val type = sourceElementObject.get("source").asString
            // Entries whose source is not albums, artists or playlists are skipped, so the list
            // can be shorter than the array: sources albums, videos, artists give a two-item list.
            if (type == "albums") {
                val album = Album(
                    albumId = sourceElementObject.get("source_id").asString,
                    albumName = sourceElementObject.get("source_title").asString,
                    music = sourceElementObject.get("source_sub_title").asString,
                    albumArt = sourceElementObject.get("source_img").asString
                )
                elementList.add(album)
            } else if (type == "artists") {
                // Only artist entries read source_chid, so it is required for them alone.
                val artist = Artist(
                    id = sourceElementObject.get("source_id").asString,
                    title = sourceElementObject.get("source_title").asString,
                    subTitle = sourceElementObject.get("source_sub_title").asString,
                    image = sourceElementObject.get("source_img").asString,
                    chid = sourceElementObject.get("source_chid").asString
                )
                elementList.add(artist)
            } else if (type == "playlists") {
                val playlist = Playlist(
                    id = sourceElementObject.get("source_id").asString,
                    title = sourceElementObject.get("source_title").asString,
                    image = sourceElementObject.get("source_img").asString,
                    subTitle = sourceElementObject.get("source_sub_title").asString
                )
                elementList.add(playlist)
            }
        }
        return elementList
    }

}
