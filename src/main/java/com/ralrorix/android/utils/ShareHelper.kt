package com.ralrorix.android.utils

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.LabeledIntent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.provider.MediaStore
import android.text.TextUtils
import android.view.LayoutInflater

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.Response
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.firebase.FirebaseApp
import com.google.firebase.dynamiclinks.DynamicLink
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.ralrorix.android.R
import com.ralrorix.android.adapter.ShareApplicationsAdapter
import com.ralrorix.android.constant.ApiHelper
import com.ralrorix.android.constant.VariableHelper
import com.ralrorix.android.data.Album
import com.ralrorix.android.data.Artist
import com.ralrorix.android.data.DedicationCard
import com.ralrorix.android.data.Episode
import com.ralrorix.android.data.ForYouData
import com.ralrorix.android.data.MyRalrorixLyricCard
import com.ralrorix.android.data.Playlist
import com.ralrorix.android.data.Program
import com.ralrorix.android.data.Radio
import com.ralrorix.android.data.Song
import com.ralrorix.android.data.TrendingTag
import com.ralrorix.android.network.RequestManager
import com.ralrorix.android.network.VolleyErrorHandler
import com.ralrorix.android.network.VolleyRequest
import com.ralrorix.android.singleton.App

import org.json.JSONObject

import java.util.Locale

/**
 * Sharing: the web links of albums, playlists, artists, songs, radios, programmes, episodes,
 * tags and For You mixes (in the forms the app's own deep-link handlers read back), the share
 * sheet of the apps that can send them, direct WhatsApp and Facebook shares, dedication links and
 * the user's app invite link (a Firebase Dynamic Link, kept by the server as the user's reflink).
 */
object ShareHelper {

    private const val WHATSAPP_PACKAGE = "com.whatsapp"
    private const val FACEBOOK_PACKAGE = "com.facebook.katana"
    /** Request code of content shares; the app and dedication shares pass their own. */
    private const val SHARE_REQUEST_CODE = 123
    private const val DEDICATION_SHARE_REQUEST_CODE = 514

    private const val CONTENT_HOST = "https://www.ralrorix.com/"
    private const val SONG_HOST = "https://www.music-site.example/"
    private const val ARTIST_HOST = "https://www.songportal.example/"
    private const val HOME_HOST = "https://www.musicsite.example/"
    private const val TAG_HOST = "https://www.music-portal.example/"
    private const val RECOMMENDATION_HOST = "https://www.music-app.example/"

    /** Radio category codes of the share links and the radio types they stand for. */
    private val RADIO_CODES = linkedMapOf(
            "S" to "singers",
            "AC" to "actress",
            "A" to "actors",
            "L" to "lyricist",
            "IN" to "instrumentalist",
            "MD" to "music",
            "MO" to "moods",
            "CA" to "hits",
            "CT" to "genre",
            "CD" to "decade",
            "D" to "god")

    /** Other spellings of the radio types (the radio tabs and the artists' cast type names). */
    private val RADIO_NAME_ALIASES = mapOf(
            "singer" to "S",
            "actresses" to "AC",
            "actor" to "A",
            "lyricists" to "L",
            "instrumentalists" to "IN",
            "musicdirs" to "MD",
            "musicdir" to "MD",
            "mood" to "MO",
            "genres" to "CT",
            "decades" to "CD",
            "gods" to "D")

    /* LINKS */

    /** e.g. "https://www.ralrorix.com/album/Song-Title-123" (ContentDetailActivity). */
    @JvmStatic
    fun getAlbumShareURL(album: Album): String {
        return CONTENT_HOST + "album/" + slug(album.albumName, album.albumId)
    }

    /** Public playlists: "/p/<id>"; the user's own: "/mp/<cId>" (ContentDetailActivity). */
    @JvmStatic
    fun getPlaylistShareURL(playlist: Playlist): String {
        return if (playlist.type.equals("public", true) || TextUtils.isEmpty(playlist.cId)) {
            CONTENT_HOST + "p/" + playlist.id
        } else {
            CONTENT_HOST + "mp/" + playlist.cId
        }
    }

    /** "<language>/<radio type>/<name>" (ArtistOverviewActivity). */
    @JvmStatic
    fun getArtistShareURL(artist: Artist): String {
        val name = if (TextUtils.isEmpty(artist.nameEn)) artist.name else artist.nameEn
        return ARTIST_HOST + languageSegment(artist.languageCode) + "/" +
                getRadioNameFromCode(getRadioCodeFromName(artist.castType)) + "/" + Uri.encode(name)
    }

    private fun getSongShareURL(song: Song): String {
        return SONG_HOST + languageSegment(song.language) + "/play/" + song.getSongId()
    }

    /** Stations: "r/<language code>/<category code>/<name>"; live radio: "live/<language code>". */
    private fun getRadioShareURL(radio: Radio): String {
        return if (radio.castTypeName.equals("live", true)) {
            HOME_HOST + "live/" + radio.chId
        } else {
            HOME_HOST + "r/" + radio.chId + "/" + getRadioCodeFromName(radio.castTypeName) + "/" + Uri.encode(radio.name)
        }
    }

    private fun getProgramShareURL(program: Program): String {
        return CONTENT_HOST + "show/" + program.programId
    }

    private fun getEpisodeShareURL(episode: Episode): String {
        return CONTENT_HOST + "episode/" + episode.programId + ":" + episode.podcastId
    }

    /** Recommendation tags open SongRecommendedActivity, other tags TrendingTrackListActivity. */
    private fun getTagShareURL(tag: TrendingTag): String {
        val language = languageSegment(if (TextUtils.isEmpty(tag.chId)) PreferenceManager.getPreferredLanguageCode() else tag.chId)
        return if ("recommendation".equals(tag.name, true)) {
            RECOMMENDATION_HOST + "recommendation/" + language + "/" + tag.tagId
        } else {
            TAG_HOST + "tag/" + language + "/" + tag.tagId
        }
    }

    private fun languageSegment(languageCode: String?): String {
        return Helper.convertCodeToLanguage(languageCode).lowercase(Locale.getDefault())
    }

    /** "Song Title" with id 12 gives "Song-Title-12"; a title with no Latin letters gives "12". */
    private fun slug(title: String?, id: String): String {
        val words = (title ?: "").trim().replace("[^A-Za-z0-9]+".toRegex(), "-").trim('-')
        return if (words.isEmpty()) id else "$words-$id"
    }

    /**
     * The code of a radio type as the radio links carry it: "singers" gives "S", "musicdirs"
     * gives "MD". Any other name is returned as given.
     */
    @JvmStatic
    fun getRadioCodeFromName(name: String?): String {
        val key = (name ?: "").trim().lowercase(Locale.getDefault())
        RADIO_CODES.entries.firstOrNull { it.value == key }?.let { return it.key }
        return RADIO_NAME_ALIASES[key] ?: (name ?: "")
    }

    /** The radio type of a link's category code: "S" gives "singers". Unknown codes are kept. */
    @JvmStatic
    fun getRadioNameFromCode(code: String?): String {
        return RADIO_CODES[(code ?: "").uppercase(Locale.getDefault())] ?: (code ?: "")
    }

    /**
     * What a www.ralrorix.com or raa.ag link opens: "album", "public_playlist", "myplaylist" or
     * "program" ("" for anything else). Short links tell it by the prefix of their last segment:
     * "mp" private playlist, "p" public playlist, "a" album, "s" show, "e" episode.
     */
    @JvmStatic
    fun resolveContentType(uri: Uri): String {
        val segments = uri.pathSegments
        if ("raa.ag".equals(uri.host, true)) {
            val last = uri.lastPathSegment ?: return ""
            return when {
                last.startsWith("mp") -> "myplaylist"
                last.startsWith("p") -> "public_playlist"
                last.startsWith("a") -> "album"
                last.startsWith("s") || last.startsWith("e") -> "program"
                else -> ""
            }
        }
        return when {
            segments.contains("album") || segments.contains("movie") -> "album"
            segments.contains("mp") -> "myplaylist"
            segments.contains("p") -> "public_playlist"
            segments.contains("show") || segments.contains("episode") -> "program"
            else -> ""
        }
    }

    /* SHARE */

    @JvmStatic
    fun share(context: Context, album: Album) {
        EventHelper.eventShareClicked("Album")
        val link = getAlbumShareURL(album)
        showShareDialog(context, link, context.getString(R.string.share_album_message_2, album.albumName, link),
                album.albumArt, "Album", SHARE_REQUEST_CODE)
    }

    @JvmStatic
    fun share(context: Context, playlist: Playlist) {
        EventHelper.eventShareClicked("Playlist")
        val link = getPlaylistShareURL(playlist)
        val owner = if (TextUtils.isEmpty(playlist.plUserName)) "me" else playlist.plUserName
        showShareDialog(context, link, context.getString(R.string.share_playlist_message, playlist.plName, owner, link),
                playlist.plImage, "Playlist", SHARE_REQUEST_CODE)
    }

    @JvmStatic
    fun share(context: Context, artist: Artist) {
        EventHelper.eventShareClicked("Artist")
        val link = getArtistShareURL(artist)
        showShareDialog(context, link, context.getString(R.string.share_artist_message, artist.name, link),
                artist.profileImage, "Artist", SHARE_REQUEST_CODE)
    }

    @JvmStatic
    fun share(context: Context, song: Song) {
        EventHelper.eventShareClicked("Song")
        val link = getSongShareURL(song)
        showShareDialog(context, link, "Listen to " + song.songTitle + " from " + song.albumName + " on Ralrorix: " + link,
                song.albumArt ?: "", "Song", SHARE_REQUEST_CODE)
    }

    @JvmStatic
    fun share(context: Context, radio: Radio) {
        EventHelper.eventShareClicked("Radio")
        val link = getRadioShareURL(radio)
        showShareDialog(context, link, "Listen to " + radio.name + " radio on Ralrorix: " + link,
                radio.profileImage, "Radio", SHARE_REQUEST_CODE)
    }

    /** A station tile of For You (recently played radios) is shared as its station. */
    @JvmStatic
    fun share(context: Context, radioData: ForYouData) {
        val radio = Radio()
        radio.name = radioData.title
        radio.castTypeName = radioData.type
        radio.chId = radioData.chId
        radio.profileImage = radioData.image
        share(context, radio)
    }

    @JvmStatic
    fun share(context: Context, program: Program) {
        EventHelper.eventShareClicked("Program")
        val link = getProgramShareURL(program)
        showShareDialog(context, link, "Listen to the show " + program.programName + " on Ralrorix: " + link,
                program.programThumb250, "Program", SHARE_REQUEST_CODE)
    }

    @JvmStatic
    fun share(context: Context, episode: Episode) {
        EventHelper.eventShareClicked("Episode")
        val link = getEpisodeShareURL(episode)
        showShareDialog(context, link, "Listen to " + episode.podcastTitle + " on Ralrorix: " + link,
                episode.podcastThumb250, "Episode", SHARE_REQUEST_CODE)
    }

    @JvmStatic
    fun share(context: Context, tag: TrendingTag) {
        EventHelper.eventShareClicked("Tag")
        val link = getTagShareURL(tag)
        showShareDialog(context, link, "Listen to " + (tag.name ?: "") + " songs on Ralrorix: " + link,
                "", "Tag", SHARE_REQUEST_CODE)
    }

    /** The share and WhatsApp buttons of a For You card (album card or mix). */
    @JvmStatic
    fun forYouShareClicked(context: Context, data: ForYouData, isWhatsApp: Boolean) {
        EventHelper.eventShareClicked("ForYou")
        val link = ApiHelper.getForYouShareUrl(data.shareCode).toString()
        val message = "Listen to " + data.title + " on Ralrorix: " + link
        if (isWhatsApp) sendDirect(context, WHATSAPP_PACKAGE, message, data.image, SHARE_REQUEST_CODE)
        else showShareDialog(context, link, message, data.image, "ForYou", SHARE_REQUEST_CODE)
    }

    /* WHATSAPP */

    @JvmStatic
    fun whatsappDirectShare(context: Context, playlist: Playlist) {
        EventHelper.eventShareClicked("Playlist")
        val link = getPlaylistShareURL(playlist)
        val owner = if (TextUtils.isEmpty(playlist.plUserName)) "me" else playlist.plUserName
        sendDirect(context, WHATSAPP_PACKAGE, context.getString(R.string.share_playlist_message, playlist.plName, owner, link),
                playlist.plImage, SHARE_REQUEST_CODE)
    }

    @JvmStatic
    fun whatsappDirectShare(context: Context, album: Album) {
        whatsappDirectShare(context, album, album.albumArt)
    }

    /** image replaces the album's art in the message (For You promos pass their banner). */
    @JvmStatic
    fun whatsappDirectShare(context: Context, album: Album, image: String) {
        EventHelper.eventShareClicked("Album")
        val link = getAlbumShareURL(album)
        sendDirect(context, WHATSAPP_PACKAGE, context.getString(R.string.share_album_message_2, album.albumName, link),
                image, SHARE_REQUEST_CODE)
    }

    @JvmStatic
    fun whatsappDirectShare(context: Context, program: Program, image: String) {
        EventHelper.eventShareClicked("Program")
        val link = getProgramShareURL(program)
        sendDirect(context, WHATSAPP_PACKAGE, "Listen to the show " + program.programName + " on Ralrorix: " + link,
                image, SHARE_REQUEST_CODE)
    }

    @JvmStatic
    fun whatsappDirectShare(context: Context, episode: Episode) {
        EventHelper.eventShareClicked("Episode")
        val link = getEpisodeShareURL(episode)
        sendDirect(context, WHATSAPP_PACKAGE, "Listen to " + episode.podcastTitle + " on Ralrorix: " + link,
                episode.podcastThumb250, SHARE_REQUEST_CODE)
    }

    /* DEDICATIONS */

    /**
     * Shares the short link of a saved dedication card: platform "WHATSAPP" or "FACEBOOK" goes
     * straight to that app, any other opens the share sheet. The result comes back to the
     * activity under request code 514.
     */
    @JvmStatic
    fun openDedicationShareIntent(context: Context, platform: String, shortLink: Uri, dedicationCard: DedicationCard) {
        val link = shortLink.toString()
        val message = "\uD83C\uDF81 Checkout this song and message I have dedicated just FOR U!!\n$link"
        when (platform) {
            "WHATSAPP" -> sendDirect(context, WHATSAPP_PACKAGE, message, dedicationCard.previewImg, DEDICATION_SHARE_REQUEST_CODE)
            // The Facebook app takes a bare link only.
            "FACEBOOK" -> sendDirect(context, FACEBOOK_PACKAGE, link, "", DEDICATION_SHARE_REQUEST_CODE)
            else -> showShareDialog(context, link, message, dedicationCard.previewImg, "Dedication", DEDICATION_SHARE_REQUEST_CODE)
        }
    }

    /* APP INVITE */

    /**
     * The user's invite link (the reflink the server keeps for the user); while there is none
     * yet one is made (setupAppInviteLink) and the app's download link is given meanwhile.
     */
    @JvmStatic
    fun getAppInviteLink(context: Context): String {
        val inviteUrl = PreferenceManager.getAppInviteURL()
        if (!TextUtils.isEmpty(inviteUrl)) return inviteUrl
        setupAppInviteLink(context)
        return ApiHelper.appURL
    }

    /**
     * For a signed-in user without a reflink: shortens a Dynamic Link to ApiHelper.appInviteUrl
     * ("?invitedBy=<guid>", which SplashActivity records), sends it to the server and keeps it
     * once stored there.
     */
    @JvmStatic
    fun setupAppInviteLink(context: Context) {
        if (!PreferenceManager.isUserLoggedIn() || !TextUtils.isEmpty(PreferenceManager.getAppInviteURL())) return
        try {
            FirebaseApp.initializeApp(App.getInstance())
            FirebaseDynamicLinks.getInstance().createDynamicLink()
                    .setLink(Uri.parse(ApiHelper.appInviteUrl))
                    .setDomainUriPrefix(VariableHelper.FIRE_BASE_DOMAIN)
                    .setAndroidParameters(DynamicLink.AndroidParameters.Builder().build())
                    .buildShortDynamicLink()
                    .addOnCompleteListener { task ->
                        val shortLink = if (task.isSuccessful) task.result?.shortLink else null
                        if (shortLink != null) {
                            storeAppInviteLink(context, shortLink.toString())
                        } else {
                            Logger.d("setupAppInviteLink", task.exception?.message)
                        }
                    }
        } catch (e: Exception) {
            Logger.writeExceptionFile(e)
        }
    }

    private fun storeAppInviteLink(context: Context, link: String) {
        val request = VolleyRequest(ApiHelper.storeAppInviteUrl(), JSONObject::class.java, true)
        request.putParam("rguid", PreferenceManager.getRalrorixGuid())
        request.putParam("reflink", link)
        request.listener(Response.Listener { response ->
            PreferenceManager.storeAppInviteURL(link)
            Logger.d("storeAppInviteLink", response)
        })
        request.errorListener(Response.ErrorListener { error ->
            VolleyErrorHandler.handle(context, request, error, false)
        })
        RequestManager.getInstance().addToRequestQueue(request, "API_STORE_APP_INVITE_URL")
    }

    /* SHARE SHEET */

    /**
     * A sheet of the apps that can send text: the chosen one gets message (with image attached
     * when given; Facebook gets the bare link) and is started for a result under requestCode.
     * type names what is shared.
     */
    @JvmStatic
    fun showShareDialog(context: Context, link: String, message: String, image: String, type: String, requestCode: Int) {
        val sendIntent = Intent(Intent.ACTION_SEND)
        sendIntent.type = "text/plain"
        val packageManager = context.packageManager
        val targets = ArrayList<LabeledIntent>()
        for (info in packageManager.queryIntentActivities(sendIntent, 0)) {
            val target = Intent(Intent.ACTION_SEND)
            target.component = ComponentName(info.activityInfo.packageName, info.activityInfo.name)
            targets.add(LabeledIntent(target, info.activityInfo.packageName, info.loadLabel(packageManager), info.iconResource))
        }
        if (targets.isEmpty()) {
            ToastHelper.showShort(context, "No app found to share with")
            return
        }

        val sheetView = LayoutInflater.from(context).inflate(R.layout.bottom_sheet_share_apps, null)
        val dialog = BottomSheetDialog(context, R.style.BottomSheetTheme_Transparent)
        dialog.setContentView(sheetView)
        val recyclerView = sheetView.findViewById<RecyclerView>(R.id.rv_share_apps)
        recyclerView.layoutManager = GridLayoutManager(context, 4, RecyclerView.VERTICAL, false)
        recyclerView.adapter = ShareApplicationsAdapter(context, targets) { position ->
            dialog.dismiss()
            val target = targets[position]
            EventHelper.logFBEvent("RALRORIX_SHARE_APP_SELECTED", type + " | " + target.nonLocalizedLabel)
            val isFacebook = FACEBOOK_PACKAGE == target.component?.packageName
            send(context, Intent(target), if (isFacebook) link else message, if (isFacebook) "" else image, requestCode)
        }
        dialog.show()
    }

    /** A lyric card is shared with its preview image. */
    @JvmStatic
    fun showShareDialog(context: Context, link: String, message: String, type: String, requestCode: Int, card: MyRalrorixLyricCard) {
        showShareDialog(context, link, message, card.previewImg, type, requestCode)
    }

    private fun sendDirect(context: Context, packageName: String, message: String, image: String?, requestCode: Int) {
        try {
            context.packageManager.getPackageInfo(packageName, 0)
        } catch (e: Exception) {
            ToastHelper.showShort(context, if (packageName == WHATSAPP_PACKAGE) "Please Install WhatsApp Messenger" else "Please Install Facebook")
            return
        }
        val intent = Intent(Intent.ACTION_SEND)
        intent.setPackage(packageName)
        send(context, intent, message, image, requestCode)
    }

    /**
     * Starts the share intent with the text, and with the image when one is given: it is
     * fetched and put in the media store, so the receiving app can read it. Without the image
     * (or when it cannot be fetched) the text goes alone.
     */
    private fun send(context: Context, intent: Intent, message: String, image: String?, requestCode: Int) {
        intent.putExtra(Intent.EXTRA_TEXT, message)
        if (TextUtils.isEmpty(image)) {
            intent.type = "text/plain"
            start(context, intent, requestCode)
            return
        }
        Glide.with(context.applicationContext).asBitmap().load(image).into(object : CustomTarget<Bitmap>() {
            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                val imageUri = try {
                    MediaStore.Images.Media.insertImage(context.contentResolver, resource, "Ralrorix", message)
                } catch (e: Exception) {
                    Logger.writeExceptionFile(e)
                    null
                }
                if (imageUri != null) {
                    intent.type = "image/*"
                    intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(imageUri))
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                } else {
                    intent.type = "text/plain"
                }
                start(context, intent, requestCode)
            }

            override fun onLoadFailed(errorDrawable: Drawable?) {
                intent.type = "text/plain"
                start(context, intent, requestCode)
            }

            override fun onLoadCleared(placeholder: Drawable?) {
            }
        })
    }

    private fun start(context: Context, intent: Intent, requestCode: Int) {
        try {
            if (context is Activity) {
                context.startActivityForResult(intent, requestCode)
            } else {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
            }
        } catch (e: ActivityNotFoundException) {
            ToastHelper.showShort(context, "No app found to share with")
        }
    }
}
