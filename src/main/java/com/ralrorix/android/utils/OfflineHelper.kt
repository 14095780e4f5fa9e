package com.ralrorix.android.utils

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.TextUtils

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.android.volley.Response
import com.google.gson.Gson
import com.ralrorix.android.R
import com.ralrorix.android.activity.BaseActivity
import com.ralrorix.android.constant.ApiHelper
import com.ralrorix.android.constant.VariableHelper
import com.ralrorix.android.data.Playlist
import com.ralrorix.android.data.Song
import com.ralrorix.android.db.OfflineDbHelper
import com.ralrorix.android.interfaces.AlertDialogListener
import com.ralrorix.android.network.RequestManager
import com.ralrorix.android.network.VolleyErrorHandler
import com.ralrorix.android.network.VolleyRequest
import com.ralrorix.android.service.DownloadService
import com.ralrorix.android.singleton.App
import com.tonyodev.fetch2.EnqueueAction
import com.tonyodev.fetch2.Request
import com.tonyodev.fetch2.Status

import org.json.JSONObject

import java.io.File
import java.net.URLEncoder

/**
 * Downloads and offline listening: where downloaded songs, their art and their decrypted copies
 * live, starting DownloadService, this device's premium slot, syncing and resuming downloads
 * against the server's list, and the offline home file (moods and artists of the downloaded
 * songs). Downloads are for premium users (PreferenceManager.getPremiumState()).
 */
object OfflineHelper {

    /** Folders MigrationHelper moves old downloads into; songs and art are looked up there. */
    private const val SONGS_FOLDER = "/Ralrorix/download/music/"
    private const val IMAGES_FOLDER = "/Ralrorix/download/images/"
    /** Decrypted copies are private to the app and deleted once played. */
    private const val DECRYPTED_FOLDER = "/Ralrorix/decrypted/"
    private const val HOME_FILE = "offline_home.json"
    private const val IMAGE_EXTENSION = ".jpg"

    /** The port CastPlayback's local server listens on for local files and their art. */
    private const val CAST_SERVER_PORT = 8080

    /* PATHS */

    /** The encrypted download of a song, e.g. ".../Ralrorix/download/music/1234.m4a". */
    @JvmStatic
    fun getDownloadSongPath(songId: String?): String {
        return File(Helper.getExternalStoragePath(SONGS_FOLDER), songId + VariableHelper.SONGS_STORAGE_EXTENSION).path
    }

    @JvmStatic
    fun getDownloadSongPath(songId: Int): String {
        return getDownloadSongPath(songId.toString())
    }

    /**
     * Downloaded art, keyed by album id (songs of one album share it), playlist id or offline
     * artist title.
     */
    @JvmStatic
    fun getDownloadImagePath(id: String?): String {
        return File(Helper.getExternalStoragePath(IMAGES_FOLDER), id + IMAGE_EXTENSION).path
    }

    /** Where DecryptSongAsyncTask writes the playable copy of a downloaded song. */
    @JvmStatic
    fun getDecryptedSongPath(songId: String?): String {
        return File(Helper.getInternalAppPath(DECRYPTED_FOLDER), songId + VariableHelper.SONGS_STORAGE_EXTENSION).path
    }

    /**
     * The URL a cast receiver fetches a local song from: CastPlayback's server on this device
     * answers "?mediaId=" with the song's file.
     */
    @JvmStatic
    fun getLocalFileUrl(mediaId: String?): String {
        return "http://" + Helper.getDeviceIPAddress(App.getInstance()) + ":" + CAST_SERVER_PORT +
                "/?mediaId=" + URLEncoder.encode(mediaId ?: "", "UTF-8")
    }

    /** The same server answers "?artUrl=" (a media store art URI) with the art file. */
    @JvmStatic
    fun getLocalAlbumArtUrl(artUri: String?): String {
        return "http://" + Helper.getDeviceIPAddress(App.getInstance()) + ":" + CAST_SERVER_PORT +
                "/?artUrl=" + URLEncoder.encode(artUri ?: "", "UTF-8")
    }

    /**
     * Removes the decrypted copy of a song, if there is one. Playback passes the media id it is
     * leaving, which is null before the first song.
     */
    @JvmStatic
    fun deleteDecryptedSong(songId: String?) {
        if (songId == null) return
        val file = File(getDecryptedSongPath(songId))
        if (file.exists()) file.delete()
    }

    /** True when the song has a row in the downloaded songs table. */
    @JvmStatic
    fun isAvailableOffline(songId: String?): Boolean {
        if (songId == null) return false
        val offlineDbHelper = OfflineDbHelper()
        val cursor = offlineDbHelper.getDownloadedUniqueSongsDataByFilter(OfflineDbHelper.SONG_ID, songId)
        val isDownloaded = cursor.count > 0
        cursor.close()
        offlineDbHelper.close()
        return isDownloaded
    }

    /* DOWNLOADS */

    /**
     * Queues the songs (of the playlist, when given) in DownloadService. Only premium users
     * download: others go to the premium screen, or to sign-in when signed out. The first
     * download asks for a quality (MyMethod.openDownloadQuality), which comes back here.
     * status is the Fetch status the queue rows start from; syncFlag marks songs that come from
     * the server's list of the user's downloads.
     */
    @JvmStatic
    @JvmOverloads
    fun startDownloadService(context: Context, songs: ArrayList<Song>, playlist: Playlist = Playlist(),
                             status: Status = Status.NONE, syncFlag: Boolean = false) {
        if (!PreferenceManager.getPremiumState()) {
            openPremiumOrSignIn(context)
            return
        }
        if (!PreferenceManager.isDownloadUsed()) {
            MyMethod.openDownloadQuality(context, songs, playlist, syncFlag)
            return
        }
        // DownloadService takes the songs from the holder, and the rest from the extras.
        BaseActivity.MyDownloadDataHolder.setData(songs)
        val intent = Intent(context, DownloadService::class.java)
        intent.putExtra("pl_data", playlist)
        intent.putExtra("sync_flag", syncFlag)
        intent.putExtra("fetch_status", status.value)
        context.startService(intent)
        Logger.d("startDownloadService", songs.size)
    }

    /**
     * Starts the download queue again: DownloadService takes the head of DownloadQueueTable and
     * requests it afresh, then the rest one by one. The queued songs are handed over again, so
     * their rows are kept and their fetch status reset: songs that failed are tried again too.
     */
    @JvmStatic
    fun resumeDownloads(activity: BaseActivity) {
        val songs = ArrayList<Song>()
        val offlineDbHelper = OfflineDbHelper()
        val cursor = offlineDbHelper.getDownloadingSongsData()
        while (cursor.moveToNext()) {
            songs.add(Song(cursor.getInt(cursor.getColumnIndex(OfflineDbHelper.SONG_ID))))
        }
        cursor.close()
        offlineDbHelper.close()
        startDownloadService(activity, songs)
    }

    /* SYNC WITH THE SERVER'S LIST OF DOWNLOADS */

    /**
     * Fetches the user's downloads from the server and syncs this device with them (see the
     * two-argument form).
     */
    @JvmStatic
    fun syncSongFromServer(activity: BaseActivity) {
        syncSongFromServer(activity, JSONObject())
    }

    /**
     * Makes this device hold the songs of the server's list: songs missing here are downloaded;
     * when none are missing, songs the list no longer has are deleted here. A response without
     * "songs_list" is fetched first. Premium only, and not while this device holds no slot.
     */
    @JvmStatic
    fun syncSongFromServer(activity: BaseActivity, syncResponse: JSONObject) {
        if (!PreferenceManager.getPremiumState()) {
            openPremiumOrSignIn(activity)
            return
        }
        if (!PreferenceManager.isDownloadUsed()) {
            MyMethod.openDownloadQuality(activity, syncResponse)
            return
        }
        if (App.deviceDeactivatedMode) {
            ToastHelper.showLong(activity, "This device is not activated for downloads. Add it in Manage devices.")
            return
        }
        if (!MyMethod.isNetworkAvailable) {
            ToastHelper.showShort(activity, "No internet connection")
            return
        }
        if (syncResponse.has("songs_list")) {
            applySync(activity, syncResponse)
        } else {
            requestDownloadList(activity, "API_SYNC_SONGS_FROM_SERVER") { response -> applySync(activity, response) }
        }
    }

    /**
     * Checks the server's list against this device and offers the sync: with auto sync on it
     * starts at once, otherwise dialog 100 asks first. Nothing is offered while this device
     * holds no slot, nor over cellular data unless the user allowed sync there.
     */
    @JvmStatic
    fun syncAvailabilityCheck(activity: BaseActivity) {
        if (App.deviceDeactivatedMode) return
        if (!MyMethod.isWifiAvailable && !PreferenceManager.getSyncOverCellularState()) return
        requestDownloadList(activity, "API_SYNC_AVAILABILITY_CHECK") { response ->
            val serverSongs = getServerSongs(response)
            val deviceSongIds = getDownloadedSongIds()
            val toDownload = serverSongs.keys.count { !deviceSongIds.contains(it) }
            val toDelete = deviceSongIds.count { !serverSongs.containsKey(it) }
            val listener = AlertDialogListener { _, which, dialog ->
                dialog.dismiss()
                if (which == 1) syncSongFromServer(activity, response)
            }
            if (toDownload > 0) {
                if (PreferenceManager.getAutoSyncState()) {
                    ToastHelper.showLong(activity, "Auto sync started...")
                    syncSongFromServer(activity, response)
                } else {
                    AlertHelper.showMessage(activity, 100,
                            activity.getString(R.string.sync_added_songs_count_prompt, toDownload),
                            activity.getString(R.string.downloads), activity.getString(R.string.sync_now),
                            listener, "Later", "", false)
                }
            } else if (toDelete > 0) {
                if (PreferenceManager.getAutoSyncState()) {
                    ToastHelper.showLong(activity, "Auto sync started...")
                    syncSongFromServer(activity, response)
                } else {
                    AlertHelper.showMessage(activity, 100,
                            activity.getString(R.string.sync_delete_songs_count_prompt, toDelete),
                            activity.getString(R.string.downloads), "Delete Now",
                            listener, "Cancel", "", false)
                }
            }
        }
    }

    /**
     * The user's downloads as the server lists them: "songs_list" maps song ids to songs. A reply
     * without it is dropped, so that no song on the device counts as one to delete.
     */
    private fun requestDownloadList(activity: BaseActivity, tag: String, onLoaded: (JSONObject) -> Unit) {
        val request = VolleyRequest(ApiHelper.syncDownloadedSongsFromServer(), JSONObject::class.java, true)
        request.listener(Response.Listener { response -> if (response.has("songs_list")) onLoaded(response) })
        request.errorListener(Response.ErrorListener { error ->
            VolleyErrorHandler.handle(activity, request, error, false)
        })
        RequestManager.getInstance().addToRequestQueue(request, tag)
    }

    private fun applySync(activity: BaseActivity, response: JSONObject) {
        val serverSongs = getServerSongs(response)
        val deviceSongIds = getDownloadedSongIds()
        val toDownload = ArrayList(serverSongs.filterKeys { !deviceSongIds.contains(it) }.values)
        if (toDownload.isNotEmpty()) {
            ToastHelper.showShort(activity, "Syncing " + toDownload.size + " songs")
            startDownloadService(activity, toDownload, Playlist(), Status.NONE, true)
        } else {
            val toDelete = deviceSongIds.filter { !serverSongs.containsKey(it) }
            if (toDelete.isNotEmpty()) {
                deleteDownloadedSongs(toDelete)
                ToastHelper.showShort(activity, "Removed " + toDelete.size + " songs")
                // The downloads screens reload their lists on this broadcast.
                LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(Intent("com.ralrorix.android.ACTION_DOWNLOAD_REMOVE"))
            }
        }
    }

    private fun getServerSongs(response: JSONObject): LinkedHashMap<String, Song> {
        val songs = LinkedHashMap<String, Song>()
        val songsList = response.optJSONObject("songs_list") ?: return songs
        val gson = Gson()
        val keys = songsList.keys()
        while (keys.hasNext()) {
            val songId = keys.next()
            val songJson = songsList.optJSONObject(songId) ?: continue
            songs[songId] = gson.fromJson(songJson.toString(), Song::class.java)
        }
        return songs
    }

    private fun getDownloadedSongIds(): ArrayList<String> {
        val songIds = ArrayList<String>()
        val offlineDbHelper = OfflineDbHelper()
        val cursor = offlineDbHelper.getDownloadedUniqueSongsData()
        while (cursor.moveToNext()) {
            songIds.add(cursor.getInt(cursor.getColumnIndex(OfflineDbHelper.SONG_ID)).toString())
        }
        cursor.close()
        offlineDbHelper.close()
        return songIds
    }

    /**
     * Deletes downloaded songs from this device: their file (through Fetch when Fetch made it),
     * their row, and one count from their album and playlist.
     */
    private fun deleteDownloadedSongs(songIds: List<String>) {
        val fetch = App.getInstance().ralrorixMusicFetchInstance
        val offlineDbHelper = OfflineDbHelper()
        offlineDbHelper.open()
        for (songId in songIds) {
            val cursor = offlineDbHelper.getDownloadedUniqueSongsDataByFilter(OfflineDbHelper.SONG_ID, songId)
            while (cursor.moveToNext()) {
                val fetchId = cursor.getString(cursor.getColumnIndex(OfflineDbHelper.FETCH_ID))
                if (!TextUtils.isEmpty(fetchId) && TextUtils.isDigitsOnly(fetchId)) fetch.delete(fetchId.toInt())
                val file = File(getDownloadSongPath(songId))
                if (file.exists()) file.delete()
                offlineDbHelper.deleteRow(OfflineDbHelper.TABLE_DOWNLOADED_SONGS, OfflineDbHelper.SONG_ID, songId)
                offlineDbHelper.decreaseSongCount(OfflineDbHelper.TABLE_DOWNLOADED_ALBUMS, OfflineDbHelper.ALBUM_ID,
                        cursor.getString(cursor.getColumnIndex(OfflineDbHelper.ALBUM_ID)))
                offlineDbHelper.decreaseSongCount(OfflineDbHelper.TABLE_DOWNLOADED_PLAY_LISTS, OfflineDbHelper.PLAYLIST_ID,
                        cursor.getString(cursor.getColumnIndex(OfflineDbHelper.PLAYLIST_ID)))
            }
            cursor.close()
        }
        offlineDbHelper.close()
    }

    private fun openPremiumOrSignIn(context: Context) {
        if (PreferenceManager.isUserLoggedIn()) IntentHelper.openPremiumScreen(context as BaseActivity, "Song download")
        else IntentHelper.openSignInScreen(context)
    }

    /* DEVICE SLOT */

    /** Whether this device holds one of the subscription's device slots (last known state). */
    @JvmStatic
    fun isDeviceActive(): Boolean {
        return PreferenceManager.getDeviceStatus()
    }

    /**
     * Registers this device in one of the subscription's slots. When showMessage is set (the
     * Manage devices screen) the server's message is shown.
     */
    @JvmStatic
    @JvmOverloads
    fun addDevice(context: Context, showMessage: Boolean = false) {
        val request = VolleyRequest(ApiHelper.addDevice(), JSONObject::class.java, true)
        request.putParam("rguid", PreferenceManager.getRalrorixGuid())
        request.putParam("devicetoken", Helper.getDeviceMac())
        request.putParam("devicename", Build.DEVICE.replace("\\s+".toRegex(), ""))
        request.putParam("devicemodel", Build.MODEL.replace("\\s+".toRegex(), ""))
        request.putParam("deviceversion", Build.VERSION.SDK_INT.toString())
        request.putParam("dtype", "2")
        request.listener(Response.Listener { response ->
            val isAdded = response.optString("status") == "1"
            if (isAdded) {
                PreferenceManager.setDeviceStatus(true)
                App.deviceDeactivatedMode = false
            }
            if (showMessage && response.has("statusmsg")) {
                ToastHelper.showShort(context, response.optString("statusmsg"))
            }
        })
        request.errorListener(Response.ErrorListener { error ->
            VolleyErrorHandler.handle(context, request, error, false)
        })
        RequestManager.getInstance().addToRequestQueue(request, "API_ADD_DEVICE")
    }

    /**
     * Applies the device list of a user preferences response ("device_detail", one entry per
     * device holding a slot): this device is active when its token is listed, and a premium user
     * whose device is not listed has downloads sync suppressed (App.deviceDeactivatedMode). With
     * addIfFree (sign-in) such a device takes a free slot; with notifyInactive the user is told
     * when it stays without one. A response without a device list leaves the stored state, but
     * addIfFree still adds a premium device not known to be active. source names the caller for
     * the log.
     */
    @JvmStatic
    @JvmOverloads
    fun processDeviceState(context: Context, source: String, response: JSONObject, notifyInactive: Boolean,
                           addIfFree: Boolean = false) {
        val devices = response.optJSONArray("device_detail")
        val isPremium = PreferenceManager.getPremiumState()
        if (devices == null) {
            Logger.d("processDeviceState $source", "no device list")
            if (addIfFree && isPremium && !isDeviceActive()) addDevice(context)
            return
        }
        val deviceToken = Helper.getDeviceMac()
        var isActive = false
        for (i in 0 until devices.length()) {
            val device = devices.optJSONObject(i) ?: continue
            if (device.optString("devicetoken") == deviceToken) isActive = true
        }
        PreferenceManager.setDeviceStatus(isActive)
        App.deviceDeactivatedMode = isPremium && !isActive
        Logger.d("processDeviceState $source", "active: $isActive, devices: ${devices.length()}")

        if (!isPremium || isActive) return
        if (addIfFree && devices.length() < VariableHelper.MAX_DEVICE_LIMIT) {
            addDevice(context)
        } else if (notifyInactive) {
            // Sign-in runs this off the main thread.
            Handler(Looper.getMainLooper()).post {
                ToastHelper.showLong(context, "Downloads do not sync on this device: premium is active on " +
                        devices.length() + " other devices. Add this one in Settings > Manage devices.")
            }
        }
    }

    /* OFFLINE HOME */

    /**
     * The moods and artists of the downloaded songs, as the server groups them
     * ("moods" / "artists", each with "tracksarr" song ids), kept in the offline home file for
     * DownloadsHomeFragment. Each artist's image is downloaded to getDownloadImagePath(title).
     * onReady runs once the file is written.
     */
    @JvmStatic
    fun getOfflineHomeData(context: Context, onReady: () -> Unit) {
        val request = VolleyRequest(ApiHelper.apiOfflineMoodsArtists(), JSONObject::class.java, true)
        request.putParam("rguid", PreferenceManager.getRalrorixGuid())
        request.putParam("songids", TextUtils.join(",", getDownloadedSongIds()))
        request.putParam("l", PreferenceManager.getSelectedLanguageCodes())
        request.putParam("lutf", PreferenceManager.getDisplayLanguageCode())
        request.listener(Response.Listener { response ->
            try {
                File(context.filesDir, HOME_FILE).writeText(response.toString())
                val artists = response.optJSONArray("artists")
                if (artists != null) {
                    for (i in 0 until artists.length()) {
                        val artist = artists.optJSONObject(i) ?: continue
                        val image = artist.optString("image")
                        if (!TextUtils.isEmpty(image)) downloadArtistImage(image, artist.optString("title"))
                    }
                }
                onReady()
            } catch (e: Exception) {
                Logger.writeExceptionFile(e)
            }
        })
        request.errorListener(Response.ErrorListener { error ->
            VolleyErrorHandler.handle(context, request, error, false)
        })
        RequestManager.getInstance().addToRequestQueue(request, "API_OFFLINE_MOODS_ARTISTS")
    }

    private fun downloadArtistImage(imageUrl: String, title: String) {
        val request = Request(imageUrl, getDownloadImagePath(title))
        request.tag = title
        request.enqueueAction = EnqueueAction.DO_NOT_ENQUEUE_IF_EXISTING
        App.getInstance().ralrorixImageFetchInstance.enqueue(request, { enqueued ->
            Logger.d("ArtistImageEnqueued", enqueued.url)
        }, { error ->
            Logger.d("ArtistImageError", error.toString())
        })
    }

    /** The offline home JSON last written by getOfflineHomeData, or "" when there is none. */
    @JvmStatic
    fun readFromHomeFile(context: Context): String {
        val file = File(context.filesDir, HOME_FILE)
        return if (file.exists()) file.readText() else ""
    }
}
