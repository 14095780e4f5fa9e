/*
 * Moves data left by app versions 1 through 199 into the current storage layout, then hands
 * control back to the splash screen. migrateData copies old shared-preference values into
 * PreferenceManager and deletes the old preference and database files. For a logged-in premium
 * user it then fetches the download list from the server. That response goes to migrateDownloads,
 * which works on an io thread: it moves old media files, registers each song with the Fetch
 * instance as a completed download, and writes playlists, albums and songs into the offline
 * database. Every path ends in migrationCompleted, which marks the migration done and relaunches
 * SplashActivity.
 */
package com.ralrorix.android.utils

import android.app.Dialog
import android.content.ContentValues
import android.content.Context
import android.os.Bundle
import android.widget.TextView
import com.android.volley.Request
import com.android.volley.VolleyError
import com.google.gson.Gson
import com.ralrorix.android.R
import com.ralrorix.android.activity.SplashActivity
import com.ralrorix.android.constant.ApiHelper
import com.ralrorix.android.data.Album
import com.ralrorix.android.data.Song
import com.ralrorix.android.db.OfflineDbHelper
import com.ralrorix.android.network.RequestManager
import com.ralrorix.android.network.VolleyErrorHandler
import com.ralrorix.android.network.VolleyRequest
import com.ralrorix.android.singleton.App
import com.tonyodev.fetch2.CompletedDownload
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import org.json.JSONArray
import org.json.JSONObject

object MigrationHelper {

    /**
     * Opens the named preference file in private mode through the App singleton, so old file names
     * can be read whichever Context calls in.
     */
    private fun getPreferenceWithName(fileName: String) =
        App.getInstance().getSharedPreferences(fileName, Context.MODE_PRIVATE)

    @JvmStatic
    fun isOldLoggedInUser(): Boolean {
        // Returns true only when a non-empty id is stored; a missing key yields the default empty
        // string and returns false.
        val guid =
            getPreferenceWithName("authendication_preference")
                .getString("ralrorix_user_id", "")
        return (guid != null && guid.isNotEmpty())
    }

    /**
     * The string template turns a null stored value into the text "null", so migrateData checks
     * isOldLoggedInUser before storing this id.
     */
    private fun getOldRGUID() =
        "${getPreferenceWithName("authendication_preference").getString("ralrorix_user_id", "")}"

    private fun getOldLanguagesPreference() =
        "${getPreferenceWithName("LanguageVisitedIndicator").getString("SelectedLanguages", "")}"

    private fun getOldPreferredLanguage() =
        "${getPreferenceWithName("LanguageVisitedIndicator").getString("Language Selected", "")}"

    private fun getOldDisplayLanguagePreference() =
        "${getPreferenceWithName("LanguageVisitedIndicator").getString("displayLanguage", "en")}"

    /**
     * Defaults to false when the old file or key is absent.
     */
    private fun getOldPremiumStatus() =
        getPreferenceWithName("premiumsubscriptionstatusfile")
            .getBoolean("premiumsubscriptionstatus", false)

    /**
     * Maps the stored label to a number: a missing key falls back to "Regular" and gives 1,
     * "Medium" gives 2, "High" gives 3, and any other text gives 0.
     */
    private fun getOldDownloadQuality() =
        when (getPreferenceWithName("DownloadQty")
            .getString("Download_Qty", "Regular")) {
            "Regular" -> 1
            "Medium" -> 2
            "High" -> 3
            else -> 0
        }

    @JvmStatic
    fun migrateData(context: Context) {
        val previousAppVersion = PreferenceManager.getLastAppVersion()
        // Only versions 1 through 199 migrate; for example 150 runs the steps below, while 0 or
        // 200 go straight to migrationCompleted.
        if (previousAppVersion in 1..199) {

            Logger.t("MIGRATION_BEGIN", System.currentTimeMillis())
            val loaderDialog = prepareLoadingDialog(context, "Migrating old data...")
            loaderDialog.show()

            // Store necessary data
            if (isOldLoggedInUser()) PreferenceManager.storeRalrorixGuid(getOldRGUID())
            // These reads must come before the clearing steps below, because
            // clearOldSharedPreferences deletes the old preference files these getters read.
            PreferenceManager.storePremiumState(getOldPremiumStatus())
            PreferenceManager.setDownloadQuality(getOldDownloadQuality())

            // Clear old preference and db files
            clearOldSharedPreferences(context)
            clearOldDataBases(context)

            // The dialog closes before any network call; migrateDownloads shows its own dialog.
            loaderDialog.dismiss()

            // Only a logged-in premium user has downloads to sync from the server; every other
            // user finishes the migration at once.
            if (isOldLoggedInUser() && PreferenceManager.getPremiumState()) {
                syncDownloadsFromServer(context)
            } else migrationCompleted(context)

        } else migrationCompleted(context)
    }

    /**
     * Does all its work in onNext of a one-item Observable on the io scheduler. Both the song loop
     * and the database inserts read from response. insertSongsToDb calls migrationCompleted at its
     * end, so a successful run relaunches the splash screen from there.
     */
    fun migrateDownloads(context: Context, response: JSONObject) {

        val loaderDialog = prepareLoadingDialog(context, "Transferring your downloads!")

        Observable.just(response)
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .safeSubscribe(object : Observer<JSONObject> {

                // Kept so that onComplete can dispose the subscription.
                var disposable: Disposable? = null

                // Observable.just emits a single item, so this runs only after onNext has finished
                // all file and database work.
                override fun onComplete() {
                    disposable?.dispose()
                    loaderDialog.dismiss()
                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                    loaderDialog.show()
                }

                override fun onNext(t: JSONObject) {
                    // Files from the old flat download folder are moved by name: .m4a files go
                    // into the music folder, .jpg files into the images folder, and any other file
                    // stays where it is.
                    var oldDownloadDir = java.io.File(
                        Helper.getExternalStoragePath("/download/").path + "/"
                    )
                    val musicDir = java.io.File(
                        Helper.getExternalStoragePath("/Ralrorix/download/music/").path + "/"
                    )
                    val imagesDir = java.io.File(
                        Helper.getExternalStoragePath("/Ralrorix/download/images/").path + "/"
                    )
                    if (oldDownloadDir.exists() && oldDownloadDir.isDirectory) {
                        val fileList = oldDownloadDir.listFiles()
                        for (i in fileList.indices) {
                            if (fileList[i].path.endsWith(".m4a")) {
                                fileList[i].renameTo(
                                    java.io.File(
                                        musicDir,
                                        fileList[i].name
                                    )
                                )
                            } else if (fileList[i].path.endsWith(".jpg")) {
                                fileList[i].renameTo(
                                    java.io.File(
                                        imagesDir,
                                        fileList[i].name
                                    )
                                )
                            }
                        }
                    }

                    // Each song in songs_list is registered with the Fetch instance as a completed
                    // download, with the song id as its group, so the download manager knows about
                    // files it did not fetch itself.
                    try {
                        val fetchInstance = App.getInstance().ralrorixMusicFetchInstance
                        val songsListJson = response.getJSONObject("songs_list")
                        val songIds = songsListJson.keys()
                        while (songIds.hasNext()) {
                            val currentSong: Song = Gson().fromJson(
                                songsListJson.optJSONObject(songIds.next()).toString(),
                                Song::class.java
                            )
                            val songFile = java.io.File(OfflineHelper.getDownloadSongPath(currentSong.id))

                            val completedDownload = CompletedDownload()
                            completedDownload.url = MyMethod.getDownloadingMediaUrl(currentSong.mediaUrl, currentSong.encState)
                            completedDownload.group = currentSong.id

                            // File path, creation time and size are filled in only when the file
                            // exists at the expected path; otherwise the entry carries just the
                            // url and the group.
                            if (songFile.exists()) {
                                completedDownload.created = songFile.lastModified()
                                completedDownload.file = songFile.path
                                completedDownload.fileByteSize = songFile.length()
                            }
                            fetchInstance.addCompletedDownload(completedDownload)

                        }
                    } catch (e: Exception) {
                        // One failure ends the whole registration loop, but the database inserts
                        // below still run.
                        Logger.writeExceptionFile(e)
                    }

                    // insertSongsToDb finishes the migration, so it has to run last.
                    insertPlaylistsToDb(context, response.optJSONArray("playlist"))
                    insertAlbumsToDb(context, response.optJSONArray("albums"))
                    insertSongsToDb(context, response.optJSONObject("songs_list"))
                }

                // Even on failure the migration is marked successful and the splash screen is
                // relaunched.
                override fun onError(e: Throwable) {
                    Logger.writeExceptionFile(e)
                    loaderDialog.dismiss()
                    migrationCompleted(context)
                }
            })

    }

    // Fetches the user's downloaded songs from the server and migrates them; on failure the migration is finished anyway
    private fun syncDownloadsFromServer(context: Context) {
        val request = VolleyRequest<org.json.JSONObject>(
            Request.Method.GET, ApiHelper.syncDownloadedSongsFromServer(),
            org.json.JSONObject::class.java, true
        )
        request.listener(object :
            com.android.volley.Response.Listener<org.json.JSONObject> {
            override fun onResponse(response: org.json.JSONObject) {
                migrateDownloads(context, response)
            }
        })
        request.errorListener(object : com.android.volley.Response.ErrorListener {
            override fun onErrorResponse(error: VolleyError) {
                Logger.t("syncDataFromServer_failed", System.currentTimeMillis())
                // After VolleyErrorHandler handles the error, the app continues to the splash
                // screen without migrated downloads.
                VolleyErrorHandler.handle(context, request, error, true)
                migrationCompleted(context)
            }
        })
        RequestManager.getInstance().addToRequestQueue(request, "API_SYNC_SONG_FROM_SERVER")
    }

    /**
     * Deletes only the files in the app's databases folder whose names begin with one of the five
     * listed prefixes; other databases are left alone.
     */
    private fun clearOldDataBases(context: Context) {
        Logger.t("clearOldDataBases_start", System.currentTimeMillis())

        // Name prefixes also match companion files such as "ralrorix.db-journal", so those are
        // deleted too.
        val dbFolder = java.io.File(context.applicationInfo.dataDir, "databases")
        if (dbFolder.exists() && dbFolder.isDirectory) {
            for (eachFile in dbFolder.listFiles()) {
                if (eachFile.name.startsWith("Notifications")) eachFile.delete()
                else if (eachFile.name.startsWith("offlineSongs")) eachFile.delete()
                else if (eachFile.name.startsWith("PlaylistsManager")) eachFile.delete()
                else if (eachFile.name.startsWith("ralrorix.db")) eachFile.delete()
                else if (eachFile.name.startsWith("RalrorixDownloads")) eachFile.delete()
            }
        }

        Logger.t("clearOldDataBases_end", System.currentTimeMillis())
    }

    private fun clearOldSharedPreferences(context: Context) {
        Logger.t("clearOldSharedPreferences_start", System.currentTimeMillis())

        val prefFolder = java.io.File(context.applicationInfo.dataDir, "shared_prefs")
        if (prefFolder.exists() && prefFolder.isDirectory) {
            for (eachFile in prefFolder.listFiles()) {
                // Keeps only files whose names start with the package name. Every other preference
                // file is deleted, including the old ones read by the getters above.
                if (!eachFile.name.startsWith(context.packageName)) eachFile.delete()
            }
        }

        Logger.t("clearOldSharedPreferences_end", System.currentTimeMillis())
    }

    /**
     * Requires a non-null array, because the !! throws on null. An empty array opens no database
     * at all.
     */
    fun insertPlaylistsToDb(mContext: Context, mPlJArray: JSONArray?) {
        if (mPlJArray!!.length() > 0) {
            val offlineDbHelper = OfflineDbHelper()
            offlineDbHelper.open()
            for (i in 0 until mPlJArray.length()) {
                val plObj = mPlJArray.getJSONObject(i)
                // Each playlist has its own try, so a missing key, which makes getString throw,
                // skips only that entry and the rest continue.
                try {
                    val contentValues = ContentValues()
                    contentValues.put("playlistId", plObj.getString("permaid"))
                    contentValues.put("playlistName", plObj.getString("plName"))
                    contentValues.put("playListImage", plObj.getString("plImg"))
                    // The same image url fills both the image column and the thumb column.
                    contentValues.put("playListThumb", plObj.getString("plImg"))
                    contentValues.put("userName", "")
                    contentValues.put("songCount", plObj.getString("song_count"))
                    // timeStamp records the moment of migration, not a value from the server.
                    contentValues.put("timeStamp", TimeStampUtils.getCurrentTimeStamp())
                    offlineDbHelper.insertOrIncrement(
                        "OfflinePlaylistsTable",
                        "playlistId",
                        contentValues.getAsString("playlistId"),
                        contentValues
                    )
                } catch (e: Exception) {
                    Logger.writeExceptionFile(e)
                }
            }
            offlineDbHelper.close()
        }
    }


    /**
     * Unlike insertPlaylistsToDb, this opens the database before the length check, so an empty
     * array still opens and closes it. Gson parsing sits outside the try, so a failure there is
     * not caught by this loop.
     */
    fun insertAlbumsToDb(mContext: Context, mAlbums: JSONArray?) {
        var albumJsonObject: JSONObject
        var album: Album
        val offlineDbHelper = OfflineDbHelper()
        offlineDbHelper.open()
        if (mAlbums!!.length() > 0) {
            for (x in 0 until mAlbums.length()) {
                albumJsonObject = mAlbums.getJSONObject(x)
                album = Gson().fromJson(albumJsonObject.toString(), Album::class.java)
                try {
                    val contentValues = ContentValues()
                    contentValues.put("albumID", album.albumId)
                    contentValues.put("albumName", album.albumName)
                    contentValues.put("albumNameEn", album.albumNameEn)
                    contentValues.put("music", album.music)
                    contentValues.put("musicEN", album.musicEn)
                    contentValues.put("albumArt", album.albumArt)
                    contentValues.put("albumThumb", album.albumThumb)
                    contentValues.put("songCount", album.songCount)
                    offlineDbHelper.insertData("OfflineAlbumsTable", contentValues)
                } catch (e: Exception) {
                    Logger.writeExceptionFile(e)
                }
            }
        }
        offlineDbHelper.close()
    }


    /**
     * Writes one OfflineSongsTable row per key in songs_list and then finishes the migration. With
     * an empty object no rows are written, but migrationCompleted still runs.
     */
    fun insertSongsToDb(context: Context, mSongsList: JSONObject?) {
        val ids = mSongsList!!.keys()
        val offlineDbHelper = OfflineDbHelper()
        offlineDbHelper.open()
        while (ids.hasNext()) {
            val currentSong =
                Gson().fromJson(mSongsList.optJSONObject(ids.next()).toString(), Song::class.java)

            val dbValues = ContentValues()
            dbValues.put("albumID", currentSong.albumId)
            // playlistId is filled only when the song came from a playlist; any other source
            // leaves it empty, while sourceId below always keeps the raw id.
            dbValues.put(
                "playlistId",
                if (currentSong.source == "playlist") currentSong.sourceId else ""
            )
            dbValues.put("fetchId", "") // No fetch request(id's)
            dbValues.put("songId", currentSong.id)
            dbValues.put("songName", currentSong.songTitle)
            dbValues.put("songNameEn", currentSong.songTitleEn)

            dbValues.put("albumName", currentSong.albumName)
            dbValues.put("albumNameEn", currentSong.albumNameEn)
            dbValues.put("albumArt", currentSong.albumArt)
            dbValues.put("albumThumb", currentSong.albumThumb)

            dbValues.put("music", currentSong.music)
            dbValues.put("musicEN", currentSong.musicEn)
            dbValues.put("singers", currentSong.singers)
            dbValues.put("singersEN", currentSong.singersEn)
            dbValues.put("lyricist", currentSong.lyricist)
            dbValues.put("lyricistEN", currentSong.lyricistEn)
            dbValues.put("artists", currentSong.artist)
            dbValues.put("artistsEN", currentSong.artistEn)

            dbValues.put(
                "fileURL",
                MyMethod.getDownloadingMediaUrl(currentSong.mediaUrl, currentSong.encState)
            )
            // filePath is built by OfflineHelper from the song id.
            dbValues.put(
                "filePath",
                OfflineHelper.getDownloadSongPath(currentSong.getSongId())
            )
            dbValues.put("duration", currentSong.duration)
            dbValues.put("langId", currentSong.language)
            dbValues.put("labelId", currentSong.labelId)
            dbValues.put("timeStamp", currentSong.timeStamp)
            dbValues.put("source", currentSong.source)
            dbValues.put("sourceId", currentSong.sourceId)
            offlineDbHelper.insertData("OfflineSongsTable", dbValues)
        }
        offlineDbHelper.close()
        migrationCompleted(context)
    }

    /**
     * Every migration path ends here. The success flag is set before SplashActivity is launched as
     * a standalone screen with an empty bundle.
     */
    fun migrationCompleted(context: Context) {
        PreferenceManager.setMigrationSuccessful()
        IntentHelper.launchStandAlone(context, SplashActivity::class.java, Bundle.EMPTY, true)
    }

    private fun prepareLoadingDialog(context: Context, message: String): Dialog {
        val loaderDialog = Dialog(context, R.style.AppTheme_Dialog_Transparent)
        loaderDialog.setContentView(R.layout.dialog_loader_text)
        val title: TextView = loaderDialog.findViewById(R.id.tv_progress)
        title.text = message
        // The dialog is not cancelable, so the back button and outside taps cannot close it while
        // work runs; callers must dismiss it themselves.
        loaderDialog.setCancelable(false)
        return loaderDialog
    }

}
