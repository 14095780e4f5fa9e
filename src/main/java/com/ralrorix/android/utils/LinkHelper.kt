/*
 * Builds web page URLs for albums, playlists, programs, artists and category pages by joining a
 * fixed site base with a path. Most paths start with a language segment, taken either from the
 * item's own code through Helper.convertCodeToLanguage or from PreferenceManager's preferred
 * language. Item names become slugs by replacing each space with a hyphen; case and other
 * characters are kept.
 */
package com.ralrorix.android.utils

import com.ralrorix.android.data.Album
import com.ralrorix.android.data.Artist
import com.ralrorix.android.data.Playlist
import com.ralrorix.android.data.Program
import java.util.Locale

object LinkHelper {

    @JvmStatic
    fun getAlbumWebURL(album : Album) : String {
    // A type of "C" in any case gives the album path; every other type, including empty, gives the
    // movie path. For example, name "Summer Hits" with id 42 ends in "Summer-Hits-songs-42".
    return if (album.type.equals("C", true)) {
        "https://www.music-site.example/${Helper.convertCodeToLanguage(album.language).lowercase(
            Locale.getDefault()
        )}/album/${album.albumName.replace(" ","-")}-songs-${album.albumId}"
        }
        else{
            "https://www.music-site.example/${Helper.convertCodeToLanguage(album.language).lowercase(
                Locale.getDefault()
            )}/movie/${album.albumName.replace(" ","-")}-songs-${album.albumId}"
        }
    }

    @JvmStatic
    fun getPublicPlaylistWebURL(playlist : Playlist) : String {
        // Only "public" playlists get a path under the preferred language. All other types use the
        // mymusic path, which has no language segment.
        return if(playlist.type.equals("public",true)){
            "https://www.music-site.example/${PreferenceManager.getPreferredLanguage()
                .lowercase(Locale.getDefault())}/playlists/all/${playlist.plName.replace(" ","-")}-${playlist.id}"
        }
        else{
            "https://www.music-site.example/mymusic/playlists/${playlist.plName.replace(" ","-")}-${playlist.id}"
        }
    }

    @JvmStatic
    fun getProgramWebURL(program : Program) : String {
        // Unlike the album and playlist slugs, this one ends with a fixed "-pdd" suffix after the
        // id.
        return "https://www.music-site.example/program/${program.programName.replace(" ", "-")}-${program.programId}-pdd"
    }

    @JvmStatic
    fun getMusicHomeWebURL() : String {
        // A comma in the selected-languages string picks the generic "home" path. Otherwise the
        // lowercased preferred language alone is the path.
        return if(PreferenceManager.getSelectedLanguages().contains(",")){
            "https://www.music-site.example/" + "home"
        }else{
            "https://www.music-site.example/${PreferenceManager.getPreferredLanguage()
                .lowercase(Locale.getDefault())}"
        }
    }

    @JvmStatic
    fun getTalkHomeWebURL() : String {
         return "https://www.music-site.example/" + "talk"
    }


    @JvmStatic
    fun getRadioCategoryURL(type : String) : String {
        // Both the language and the category type are lowercased, so "Devotional" becomes
        // "devotional".
        return "https://www.music-site.example/${PreferenceManager.getPreferredLanguage()
            .lowercase(Locale.getDefault())}/radio/${type.lowercase(Locale.getDefault())}"
    }

    @JvmStatic
    fun getCelebrityCategoryURL(type : String) : String {
        // "all" maps to the fixed "actors" segment. Any other type is lowercased and used directly
        // as the segment.
        return if(type.equals("all",true)){
            "https://www.music-site.example/${PreferenceManager.getPreferredLanguage()
                .lowercase(Locale.getDefault())}/actors"
        }
        else {
            "https://www.music-site.example/${PreferenceManager.getPreferredLanguage()
                .lowercase(Locale.getDefault())}/${type.lowercase(Locale.getDefault())}"
        }
    }

    @JvmStatic
    fun getMyRalrorixCategoryURL(type : String) : String {
        // The type is inserted as given, with no lowercasing.
        return "https://www.music-site.example/mymusic/$type"
    }

    @JvmStatic
    fun getArtistWebURL(artist : Artist) : String {
        // Known cast type codes map to fixed URL segments, others use the cast type name
        val type  = when(artist.castType){
            "S" -> "singer"
            "A" -> "actor"
            "AC" -> "actress"
            "L" -> "lyricist"
            "MD" -> "music"
            "D" -> "god"
            else -> artist.castTypeName.lowercase(Locale.getDefault())
        }
        // Unlike album URLs, the converted language is not lowercased here. No id is appended, so
        // castType "MD" and nameEn "A B" end in "/music/A-B".
        return "https://www.music-site.example/" + "${Helper.convertCodeToLanguage(artist.languageCode)}/$type/${artist.nameEn.replace(" ","-")}"
    }
}
