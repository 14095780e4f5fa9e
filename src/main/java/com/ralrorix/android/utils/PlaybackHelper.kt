package com.ralrorix.android.utils

import android.content.Context
import android.os.AsyncTask
import android.text.TextUtils

import com.android.volley.Request
import com.android.volley.Response
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.ralrorix.android.activity.BaseActivity
import com.ralrorix.android.async.InsertToPlayerQueueAsyncTask
import com.ralrorix.android.constant.ApiHelper
import com.ralrorix.android.data.Album
import com.ralrorix.android.data.AlbumGSON
import com.ralrorix.android.data.Episode
import com.ralrorix.android.data.ForYouData
import com.ralrorix.android.data.Radio
import com.ralrorix.android.data.Song
import com.ralrorix.android.db.OfflineDbHelper
import com.ralrorix.android.network.RequestManager
import com.ralrorix.android.network.VolleyErrorHandler
import com.ralrorix.android.network.VolleyRequest
import com.ralrorix.android.playback.client.MediaBrowserHelper
import com.ralrorix.android.playback.mediasource.QueueManager
import com.ralrorix.android.singleton.App

import org.json.JSONArray
import org.json.JSONObject

/**
 * The playback state the screens share (which queue plays, the queues themselves, repeat and
 * shuffle, the current radio and live language) and every way of starting playback: songs into
 * the player queue, radio, star radio, live radio, talk episodes, For You mixes, recommendations,
 * downloads and local files. Queues are handed to QueueManager, which tells MusicService to play.
 *
 * Player types (PreferenceManager "player_type"): 0 player queue, 1 radio, 2 live, 3 talk,
 * 4 downloads, 5 local files. MusicProvider sets them from the queue title.
 */
object PlaybackHelper {

    private const val TYPE_PLAYER_QUEUE = 0
    private const val TYPE_RADIO = 1
    private const val TYPE_LIVE = 2
    private const val TYPE_TALK = 3

    /** Lists shown with ads carry ad rows as songs of this type; they never reach a queue. */
    private const val AD_ROW_TYPE = "AD_LARGE_DYNAMIC"

    private var playerQueue = ArrayList<Song>()
    @Volatile
    private var downloadQueue = ArrayList<Song>()
    private var localQueue = ArrayList<Song>()
    private var talkQueue = ArrayList<Episode>()
    private var playingIndex = 0
    private var seekTime = 0
    private var liveLanguageCode = ""
    private var currentRadio = Radio()

    /* QUEUE STATE */

    @JvmStatic
    fun getPlayerType(): Int = PreferenceManager.getPlayerType()

    @JvmStatic
    fun setPlayerType(type: Int) {
        PreferenceManager.setPlayerType(type)
    }

    @JvmStatic
    fun getRepeatMode(): Int = PreferenceManager.getRepeatMode()

    /**
     * Stores the mode and passes it to the media session through QueueManager.
     */
    @JvmStatic
    fun setRepeatMode(repeatMode: Int) {
        PreferenceManager.setRepeatMode(repeatMode)
        QueueManager.getInstance().setRepeatMode(repeatMode)
    }

    @JvmStatic
    fun getShuffleMode(): Int = PreferenceManager.getShuffleMode()

    @JvmStatic
    fun setShuffleMode(shuffleMode: Int) {
        PreferenceManager.setShuffleMode(shuffleMode)
        QueueManager.getInstance().setShuffleMode(shuffleMode)
    }

    /**
     * Index of the playing item in the active queue, kept up to date by QueueManager.
     */
    @JvmStatic
    fun getPlayingIndex(): Int = playingIndex

    @JvmStatic
    fun setPlayingIndex(index: Int) {
        playingIndex = index
    }

    /**
     * The player queue. QueueManager can resolve the player queue's songs only while it is the
     * active queue, so the list is refreshed then and otherwise the last copy is returned.
     */
    @JvmStatic
    fun getPlayerQueue(): ArrayList<Song> {
        if (QueueManager.getCurrentQueueTitle().equals(QueueManager.QUEUE_TITLE_PLAYER, ignoreCase = true)) {
            playerQueue = QueueManager.getInstance().playerQueue
        }
        return playerQueue
    }

    @JvmStatic
    fun setPlayerQueue(songs: ArrayList<Song>) {
        if (QueueManager.getCurrentQueueTitle().equals(QueueManager.QUEUE_TITLE_PLAYER, ignoreCase = true)) {
            playerQueue = ArrayList(songs)
        }
    }

    /**
     * Makes the player queue the playing source again, starting at position.
     */
    @JvmStatic
    fun setPlayerQueueAndPlay(position: Int) {
        QueueManager.getInstance().switchToPlayerQueueAndPlay(position)
    }

    @JvmStatic
    fun getTalkQueue(): ArrayList<Episode> = talkQueue

    @JvmStatic
    fun setTalkQueue(episodes: ArrayList<Episode>) {
        talkQueue = ArrayList(episodes)
    }

    @JvmStatic
    fun getLocalQueue(): ArrayList<Song> = localQueue

    /**
     * The downloaded songs, read from the offline database the first time they are needed.
     */
    @JvmStatic
    @Synchronized
    fun getDownloadQueue(): ArrayList<Song> {
        if (downloadQueue.isEmpty()) {
            downloadQueue = ArrayList(OfflineDbHelper.getAllOfflineSongs())
        }
        return downloadQueue
    }

    @JvmStatic
    @Synchronized
    fun setDownloadQueue(songs: ArrayList<Song>) {
        downloadQueue = ArrayList(songs)
    }

    /**
     * Seconds into the live item to start at; LocalPlayback seeks there once and clears it.
     */
    @JvmStatic
    fun getSeekTime(): Int = seekTime

    @JvmStatic
    fun setSeekTime(seconds: Int) {
        seekTime = seconds
    }

    @JvmStatic
    fun getCurrentRadio(): Radio = currentRadio

    @JvmStatic
    fun setCurrentRadio(radio: Radio) {
        currentRadio = radio
    }

    /**
     * The live station's language code; until one is chosen, the preferred language.
     */
    @JvmStatic
    fun getLiveLanguageCode(): String =
            if (TextUtils.isEmpty(liveLanguageCode)) PreferenceManager.getPreferredLanguageCode() else liveLanguageCode

    @JvmStatic
    fun setLiveLanguageCode(languageCode: String) {
        liveLanguageCode = languageCode
    }

    /* PLAYER QUEUE */

    @JvmStatic
    fun insertSongToQueue(song: Song, play: Boolean) {
        insertSongsToQueue(arrayListOf(song), "track", play)
    }

    /**
     * Adds the songs to the player queue, stores them in the queue table (and, with a source, on
     * the user's server queue) and, with play, plays the first of them. An empty source means the
     * list replaces the player queue: queued songs missing from it are removed.
     */
    @JvmStatic
    fun insertSongsToQueue(songs: ArrayList<Song>, source: String, play: Boolean) {
        val queueSongs = ArrayList(songs.filter { !AD_ROW_TYPE.equals(it.songType, ignoreCase = true) })
        if (play && queueSongs.isNotEmpty() && showVideoAdIfReady(TYPE_PLAYER_QUEUE, queueSongs, 0)) {
            return
        }
        if (TextUtils.isEmpty(source)) {
            val keptIds = queueSongs.map { it.getSongId() }.toSet()
            for (queued in ArrayList(getPlayerQueue())) {
                if (!keptIds.contains(queued.getSongId())) {
                    QueueManager.getInstance().deleteSong(queued)
                }
            }
        }
        object : InsertToPlayerQueueAsyncTask(source, queueSongs) {
            override fun onPostExecute(result: String?) {
                if (play && queueSongs.isNotEmpty()) {
                    // Switches to the player queue if another queue is playing, then plays.
                    QueueManager.getInstance().addSongToQueue(queueSongs[0], true)
                }
            }
        }.execute()
    }

    /**
     * Adds a song to the user's queue on the server. songIds is the comma separated list of the
     * songs added with it; source and source id come from the song.
     */
    @JvmStatic
    fun sendSongToUserQueue(song: Song, songIds: String) {
        if (!PreferenceManager.isUserLoggedIn()) {
            return
        }
        val request = VolleyRequest(ApiHelper.addSongToUserQueue(), String::class.java, true)
        request.putParam("user_id", PreferenceManager.getRalrorixGuid())
        request.putParam("song_id", songIds)
        request.putParam("source", if (TextUtils.isEmpty(song.source)) "track" else song.source)
        request.putParam("source_id", if (TextUtils.isEmpty(song.sourceId)) song.getSongId() else song.sourceId)
        request.putParam("v", "1")
        request.listener(Response.Listener { response -> Logger.d("API_ADD_SONG_TO_USER_QUEUE", response) })
        request.errorListener(Response.ErrorListener { error ->
            VolleyErrorHandler.handle(App.getInstance(), request, error, false)
        })
        RequestManager.getInstance().addToRequestQueue(request, "API_ADD_SONG_TO_USER_QUEUE")
    }

    /**
     * Fetches songs by their comma separated ids and queues them with the given source; with play
     * the first one plays.
     */
    @JvmStatic
    fun fetchAndPlayBySongIds(songIds: String, source: String, sourceId: String, play: Boolean) {
        val request = VolleyRequest(Request.Method.GET, ApiHelper.apiSongDetails(songIds, source), JSONObject::class.java, true)
        request.listener(Response.Listener { response ->
            val songs = parseTracks(response.optJSONArray("tracks"))
            if (songs.isNotEmpty()) {
                for (song in songs) {
                    song.source = source
                    song.sourceId = sourceId
                }
                insertSongsToQueue(songs, source, play)
            } else {
                ToastHelper.showContentNotAvailableToast(App.getInstance())
            }
        })
        request.errorListener(Response.ErrorListener { error ->
            VolleyErrorHandler.handle(App.getInstance(), request, error, true)
        })
        RequestManager.getInstance().addToRequestQueue(request, "API_FETCH_SONGS_TO_PLAY")
    }

    /**
     * Plays an album: its tracks shuffled as a radio, or queued in order (played when play is
     * set).
     */
    @JvmStatic
    fun fetchAndPlayByAlbumId(albumId: String, shuffle: Boolean, play: Boolean, context: Context) {
        if (shuffle) {
            val request = VolleyRequest(ApiHelper.getShuffledSongsForAlbums(), JSONObject::class.java, true)
            request.putParam("aIds", albumId)
            request.putParam("v", "2")
            request.putParam("lutf", PreferenceManager.getDisplayLanguageCode())
            request.putParam("userip", PreferenceManager.getPublicIPAddress())
            request.putParam("country", PreferenceManager.getUserCountryCode())
            request.listener(Response.Listener { response ->
                (context as? BaseActivity)?.hideLoadingDialog()
                val songs = parseTracks(response.optJSONArray("tracks"))
                if (songs.isNotEmpty()) {
                    setShuffleRadioQueueAndPlay(songs, 0)
                } else {
                    ToastHelper.showContentNotAvailableToast(context)
                }
            })
            Helper.sendWithLoading(context, request, "API_ALBUM_SHUFFLED_TRACKS")
        } else {
            val request = VolleyRequest(ApiHelper.getAlbumDetails(), AlbumGSON::class.java, false)
            request.putParam("aId", albumId)
            request.putParam("lutf", PreferenceManager.getDisplayLanguageCode())
            if (PreferenceManager.isUserLoggedIn()) {
                request.putParam("rGuid", PreferenceManager.getRalrorixGuid())
            }
            request.putParam("userip", PreferenceManager.getPublicIPAddress())
            request.listener(Response.Listener { result ->
                (context as? BaseActivity)?.hideLoadingDialog()
                val album = result.album
                if (album.availStatus && album.songs.isNotEmpty()) {
                    for (song in album.songs) {
                        song.source = "album"
                        song.sourceId = album.albumId
                    }
                    insertSongsToQueue(album.songs, "album", play)
                } else {
                    ToastHelper.showContentNotAvailableToast(context)
                }
            })
            Helper.sendWithLoading(context, request, "API_ALBUM_DETAILS_PLAY_$albumId")
        }
    }

    /* RADIO */

    /**
     * Plays the radio of an artist, mood, genre or decade station: name and cast type in the
     * language languageCode.
     */
    @JvmStatic
    fun openRadio(context: Context, languageCode: String, name: String, castType: String, image: String) {
        val radio = Radio(name = name, nameEn = name, profileImage = image, castTypeName = castType,
                castType = castType, chId = languageCode)
        val request = VolleyRequest(ApiHelper.getRadioSongs(), JSONObject::class.java, true)
        request.putParam("l", languageCode)
        request.putParam("cname", name)
        request.putParam("ct", castType)
        request.putParam("v", "2")
        request.putParam("lutf", PreferenceManager.getDisplayLanguageCode())
        request.putParam("userip", PreferenceManager.getPublicIPAddress())
        request.putParam("country", PreferenceManager.getUserCountryCode())
        request.listener(Response.Listener { response ->
            (context as? BaseActivity)?.hideLoadingDialog()
            playRadio(context, radio, parseTracks(response.optJSONArray("tracks")))
        })
        Helper.sendWithLoading(context, request, "API_RADIO_SONGS")
    }

    /**
     * Plays a star radio: the non-stop station built on the album.
     */
    @JvmStatic
    fun openStarRadio(context: Context, album: Album) {
        val name = if (TextUtils.isEmpty(album.albumNameEn)) album.albumName else album.albumNameEn
        val radio = Radio(id = album.albumId, name = album.albumName, nameEn = name, profileImage = album.albumArt,
                castTypeName = "star", castType = "star", chId = album.language)
        val request = VolleyRequest(ApiHelper.getRadioCategoryData(), JSONObject::class.java, true)
        request.putParam("id", album.albumId)
        request.putParam("l", album.language)
        request.putParam("v", "2")
        request.putParam("lutf", PreferenceManager.getDisplayLanguageCode())
        request.putParam("userip", PreferenceManager.getPublicIPAddress())
        request.putParam("country", PreferenceManager.getUserCountryCode())
        request.listener(Response.Listener { response ->
            (context as? BaseActivity)?.hideLoadingDialog()
            playRadio(context, radio, parseTracks(response.optJSONArray("tracks")))
        })
        Helper.sendWithLoading(context, request, "API_STAR_RADIO_SONGS")
    }

    private fun playRadio(context: Context, radio: Radio, songs: ArrayList<Song>) {
        if (songs.isNotEmpty()) {
            setCurrentRadio(radio)
            setRadioQueueAndPlay(songs, 0)
        } else {
            ToastHelper.showContentNotAvailableToast(context)
        }
    }

    /**
     * Replaces the radio queue with the songs and plays the one at index. The current radio is
     * set by the caller.
     */
    @JvmStatic
    fun setRadioQueueAndPlay(songs: ArrayList<Song>, index: Int) {
        if (showVideoAdIfReady(TYPE_RADIO, songs, index)) {
            return
        }
        QueueManager.getInstance().setRadioQueue(ArrayList(songs), index)
    }

    /**
     * Plays the songs as the "Shuffle" radio.
     */
    @JvmStatic
    fun setShuffleRadioQueueAndPlay(songs: ArrayList<Song>, index: Int) {
        setCurrentRadio(Radio(name = "Shuffle", nameEn = "Shuffle", castType = "shuffle",
                chId = PreferenceManager.getPreferredLanguageCode()))
        setRadioQueueAndPlay(songs, index)
    }

    /**
     * Plays a For You card (mix, instant mix, album card, mood or news item) as a mix radio. A
     * shared card (from a link) is looked up by its share code and tag.
     */
    @JvmStatic
    @JvmOverloads
    fun playForYou(data: ForYouData, isShared: Boolean = false) {
        val request = VolleyRequest(ApiHelper.getForYouDetails(), JSONObject::class.java, true)
        request.putParam("id", data.id)
        request.putParam("collectionid", data.collectionId)
        request.putParam("type", data.type)
        if (isShared) {
            request.putParam("sharecode", data.shareCode)
            request.putParam("tag", data.tag)
        }
        request.putParam("rguid", PreferenceManager.getRalrorixGuid())
        request.putParam("l", PreferenceManager.getSelectedLanguageCodes())
        request.putParam("lutf", PreferenceManager.getDisplayLanguageCode())
        request.listener(Response.Listener { response ->
            val songs = parseTracks(response.optJSONArray("tracks"))
            if (songs.isNotEmpty()) {
                setCurrentRadio(Radio(id = data.id, name = data.title, nameEn = data.title, profileImage = data.image,
                        castTypeName = data.type, castType = "smartmix", chId = data.chId))
                setRadioQueueAndPlay(songs, 0)
            } else {
                ToastHelper.showContentNotAvailableToast(App.getInstance())
            }
        })
        request.errorListener(Response.ErrorListener { error ->
            VolleyErrorHandler.handle(App.getInstance(), request, error, true)
        })
        RequestManager.getInstance().addToRequestQueue(request, "API_FOR_YOU_PLAY")
    }

    /**
     * Plays songs recommended for a song as a mix radio: for the tapped song of a mix (isMix), or
     * for the song that just ended when the queue has run out and auto-play is on. With nothing
     * recommended after a finished queue, playback stops.
     */
    @JvmStatic
    @JvmOverloads
    fun playRecommendedSongs(isMix: Boolean, songId: String = "") {
        val seedId = if (isMix) songId else QueueManager.getInstance().currentMediaId
        val request = VolleyRequest(ApiHelper.getSongRecommendations(), JSONObject::class.java, true)
        request.putParam("ip", if (PreferenceManager.isUserLoggedIn()) PreferenceManager.getRalrorixGuid() else "")
        request.putParam("ids", seedId)
        request.putParam("v", "1")
        request.putParam("userip", PreferenceManager.getPublicIPAddress())
        request.putParam("country", PreferenceManager.getUserCountryCode())
        request.listener(Response.Listener { response ->
            val songs = parseTracks(response.optJSONArray("tracks"))
            if (songs.isNotEmpty()) {
                val title = if (isMix) "Ralrorix Mix" else "Recommended Songs"
                setCurrentRadio(Radio(id = seedId, name = title, nameEn = title, castType = "smartmix",
                        chId = PreferenceManager.getPreferredLanguageCode()))
                setRadioQueueAndPlay(songs, 0)
            } else if (isMix) {
                ToastHelper.showContentNotAvailableToast(App.getInstance())
            } else {
                stopPlayback()
            }
        })
        request.errorListener(Response.ErrorListener { error ->
            VolleyErrorHandler.handle(App.getInstance(), request, error, isMix)
            if (!isMix) {
                stopPlayback()
            }
        })
        RequestManager.getInstance().addToRequestQueue(request, "API_PLAY_RECOMMENDED_SONGS")
    }

    private fun stopPlayback() {
        try {
            MediaBrowserHelper.getTransportControls().stop()
        } catch (e: Exception) {
            Logger.writeExceptionFile(e)
        }
    }

    /* LIVE RADIO */

    /**
     * Tunes in to the live station of the live language code at the item on air now. With
     * showAd, a video ad that is due is played first (ImAdActivity comes back here without it).
     */
    @JvmStatic
    @JvmOverloads
    fun openLiveRadio(context: Context, showAd: Boolean = true) {
        if (showAd && showVideoAdIfReady(TYPE_LIVE, ArrayList<Song>(), 0)) {
            return
        }
        val languageCode = getLiveLanguageCode()
        val request = VolleyRequest(ApiHelper.getLiveRadio(), JSONObject::class.java, true)
        request.putParam("l", languageCode)
        request.putParam("tz", TimeStampUtils.getTimeZoneOffset())
        request.putParam("time", TimeStampUtils.getCurrentTime())
        request.putParam("v", "1")
        request.putParam("userip", PreferenceManager.getPublicIPAddress())
        request.putParam("country", PreferenceManager.getUserCountryCode())
        request.listener(Response.Listener { response ->
            (context as? BaseActivity)?.hideLoadingDialog()
            val type = object : TypeToken<ArrayList<Song>>() {}.type
            val tracks = response.optJSONArray("tracks") ?: JSONArray()
            val songs: ArrayList<Song> = ArrayList(GsonBuilder().registerTypeAdapter(type, Song.LiveDeserializer())
                    .create().fromJson<List<Song>>(tracks.toString(), type))
            if (songs.isNotEmpty()) {
                setLiveQueueAndPlay(languageCode, songs, response.optInt("order", 0), response.optInt("seektime", 0))
            } else {
                ToastHelper.showContentNotAvailableToast(context)
            }
        })
        Helper.sendWithLoading(context, request, "API_LIVE_RADIO")
    }

    /**
     * Replaces the live queue with the station's items and plays the one at index, seekTime
     * seconds in.
     */
    @JvmStatic
    fun setLiveQueueAndPlay(languageCode: String, songs: ArrayList<Song>, index: Int, seekTime: Int) {
        setLiveLanguageCode(languageCode)
        setSeekTime(seekTime)
        QueueManager.getInstance().setLiveRadioQueue(ArrayList(songs), index)
    }

    /* TALK */

    /**
     * Plays the episodes from the tapped one. The list may hold other rows too; only its episodes
     * are queued, and position is the tapped row in it.
     */
    @JvmStatic
    fun setTalkQueueAndPlay(list: ArrayList<*>, position: Int) {
        val episodes = ArrayList(list.filterIsInstance<Episode>())
        if (episodes.isEmpty()) {
            return
        }
        val tapped = list.getOrNull(position)
        val index = if (tapped is Episode) episodes.indexOf(tapped) else 0
        if (showVideoAdIfReady(TYPE_TALK, episodes, index)) {
            return
        }
        setTalkQueue(episodes)
        QueueManager.getInstance().setTalkQueue(ArrayList(episodes), index)
    }

    /**
     * Plays an episode by its id, followed by its related episodes. The episode comes with the
     * user's resume position.
     */
    @JvmStatic
    fun getEpisodeDetailsByIdAndPlay(context: Context, episodeId: String) {
        val request = VolleyRequest(ApiHelper.getRelatedEpisodes(), JSONObject::class.java, true)
        request.putParam("podcast_id", episodeId)
        request.putParam("user_id", PreferenceManager.getRalrorixGuid())
        request.listener(Response.Listener { response ->
            (context as? BaseActivity)?.hideLoadingDialog()
            val episodeJson = response.optJSONObject("episode")
            if (episodeJson != null) {
                val gson = Gson()
                val episodes = ArrayList<Episode>()
                episodes.add(gson.fromJson(episodeJson.toString(), Episode::class.java))
                val related = response.optJSONArray("related")
                if (related != null) {
                    val relatedEpisodes: ArrayList<Episode> = gson.fromJson(related.toString(),
                            object : TypeToken<ArrayList<Episode>>() {}.type)
                    episodes.addAll(relatedEpisodes.filter { it.podcastId != episodes[0].podcastId })
                }
                setTalkQueueAndPlay(episodes, 0)
            } else {
                ToastHelper.showContentNotAvailableToast(context)
            }
        })
        Helper.sendWithLoading(context, request, "API_EPISODE_DETAILS_PLAY")
    }

    /* DOWNLOADS */

    /**
     * Makes the songs the download queue and plays the one at index; -1 only switches to it.
     * LocalPlayback plays the downloaded files for premium users.
     */
    @JvmStatic
    fun setDownloadQueueAndPlay(songs: ArrayList<Song>, index: Int) {
        setDownloadQueue(songs)
        QueueManager.getInstance().setDownloadsQueue(ArrayList(songs), index)
    }

    /**
     * setDownloadQueueAndPlay with the download queue, read off the main thread.
     */
    @JvmStatic
    fun setDownloadQueueAndPlayAsync(index: Int) {
        object : AsyncTask<Void, Void, ArrayList<Song>>() {
            override fun doInBackground(vararg params: Void?): ArrayList<Song> = ArrayList(getDownloadQueue())

            override fun onPostExecute(songs: ArrayList<Song>) {
                setDownloadQueueAndPlay(songs, index)
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Plays all downloaded songs shuffled, from index.
     */
    @JvmStatic
    fun setDownloadQueueAndShufflePlay(index: Int) {
        object : AsyncTask<Void, Void, ArrayList<Song>>() {
            override fun doInBackground(vararg params: Void?): ArrayList<Song> {
                val songs = OfflineDbHelper.getAllOfflineSongs()
                songs.shuffle()
                return songs
            }

            override fun onPostExecute(songs: ArrayList<Song>) {
                if (songs.isNotEmpty()) {
                    setDownloadQueueAndPlay(songs, index)
                } else {
                    ToastHelper.showShort(App.getInstance(), "No songs to play!")
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /* LOCAL FILES */

    /**
     * Makes the device songs the local queue and plays the song with the id songId.
     */
    @JvmStatic
    fun setLocalQueueAndPlay(songs: ArrayList<Song>, songId: Int) {
        localQueue = ArrayList(songs)
        QueueManager.getInstance().setLocalQueueAndPlay(ArrayList(songs), songId)
    }

    /* HELPERS */

    /**
     * Non-premium users get a video ad before playback every so often (the ready flag is raised
     * by a timer and by some screens). The ad screen starts the same playback when it closes.
     */
    private fun showVideoAdIfReady(playerType: Int, items: ArrayList<*>, position: Int): Boolean {
        if (!PreferenceManager.getVideoAdReadyStatus()) {
            return false
        }
        PreferenceManager.setVideoAdReadyStatus(false)
        IntentHelper.openImAdActivity(playerType, items, position)
        return true
    }

    private fun parseTracks(tracks: JSONArray?): ArrayList<Song> {
        if (tracks == null) return ArrayList()
        return Gson().fromJson(tracks.toString(), object : TypeToken<ArrayList<Song>>() {}.type)
    }
}
