/*
 * Keeps the user's followed albums, playlists, shows and artists, and their song and episode
 * votes, as shared mutable id lists on one singleton, and sends follow and unfollow requests
 * through the Volley queue. Each add call records the id locally before queuing its request, so
 * the UI sees the follow at once; a network error removes the id again, and a server response is
 * parsed into a FollowListener callback. Album and playlist replies go through parseResponse,
 * artist replies through parseArtistResponse, and program replies are parsed inline, where they
 * also subscribe to or unsubscribe from a "show-<id>" topic. Album, playlist and artist removals
 * only edit the local list, while program removal also calls the server. Vote helpers never touch
 * the network.
 */
package com.ralrorix.android.utils

import com.android.volley.Response
import com.ralrorix.android.constant.ApiHelper
import com.ralrorix.android.data.Artist
import com.ralrorix.android.data.FilterLanguage
import com.ralrorix.android.data.Language
import com.ralrorix.android.interfaces.FollowListener
import com.ralrorix.android.network.RequestManager
import com.ralrorix.android.network.VolleyRequest

import org.json.JSONException
import org.json.JSONObject

object FavoritesHelper {

    /**
     * Channel lists are only held here for other code to read and replace; no method in this
     * object reads or writes them.
     */
    @JvmStatic var allChannelsList = ArrayList<Language>()
    @JvmStatic var filterChannelsList = ArrayList<FilterLanguage>()
    /**
     * The four favourite lists are the local record that the is*Fav checks read. They are
     * ArrayLists, so adding the same id twice stores it twice, and one remove call drops only the
     * first copy.
     */
    @JvmStatic var favAlbumList = ArrayList<String>()
    @JvmStatic var favPlaylistList = ArrayList<String>()
    @JvmStatic var favShowList = ArrayList<String>()
    @JvmStatic var favArtistList = ArrayList<String>()
    /**
     * Vote lists are independent of each other: nothing here stops an id from being in both the up
     * and down list of the same kind.
     */
    @JvmStatic var songUpVoteList = ArrayList<String>()
    @JvmStatic var songDownVoteList = ArrayList<String>()
    @JvmStatic var episodeUpVoteList = ArrayList<String>()
    @JvmStatic var episodeDownVoteList = ArrayList<String>()

    @JvmStatic var recentPlayedRadio = "Illayaraja"
    @JvmStatic var recentPlayedSong = "Vachindhey"
    @JvmStatic var recentPlayedAlbum = "Kaala"

    @JvmStatic
    @JvmOverloads
    fun addAlbumFav(albumId: String, mListener: FollowListener = object : FollowListener {
        override fun onFollowCompleted(success: Boolean, message: String) {}
    }) {

        // The id is added before the request goes out, so isAlbumFav is true while the call is in
        // flight; only the error listener below undoes it.
        favAlbumList.add(albumId)

        val request = VolleyRequest<String>(ApiHelper.addAlbumFavourite(), String::class.java, false).apply {
            putParam("aId", albumId)
            putParam("ip", PreferenceManager.getRalrorixGuid())
            // The current time in milliseconds is sent with each request, so two follows of the
            // same item never carry identical parameters.
            putParam("rnd", TimeStampUtils.getCurrentTimeMillis())
            listener(Response.Listener {
                EventHelper.eventFollowClicked("Album")
                parseResponse(it, mListener)
            })
            // Only a transport or HTTP failure rolls the list back. A reply that parses but
            // reports failure leaves the id in the list.
            errorListener(Response.ErrorListener {
                favAlbumList.remove(albumId)
                mListener.onFollowCompleted(false, "Failed")
            })
        }

        // The request is only queued here, and the listener fires later from the Volley callbacks,
        // not before this method returns.
        RequestManager.getInstance().addToRequestQueue(request, "API_ADD_ALBUM_TO_FAVOURITE")

    }

    /**
     * Follows the same add, queue and roll-back-on-error sequence as addAlbumFav, with the id sent
     * as "plId".
     */
    @JvmStatic
    @JvmOverloads
    fun addPlaylistFav(plId: String, mListener: FollowListener = object : FollowListener {
        override fun onFollowCompleted(success: Boolean, message: String) {}
    }) {

        favPlaylistList.add(plId)

        val request = VolleyRequest<String>(ApiHelper.addPlaylistFavourite(), String::class.java, false).apply {
            putParam("plId", plId)
            putParam("ip", PreferenceManager.getRalrorixGuid())
            putParam("rnd", TimeStampUtils.getCurrentTimeMillis())
            listener(Response.Listener {
                EventHelper.eventFollowClicked("Playlist")
                parseResponse(it, mListener)
            })
            errorListener(Response.ErrorListener {
                favPlaylistList.remove(plId)
                mListener.onFollowCompleted(false, "Failed")
            })
        }

        RequestManager.getInstance().addToRequestQueue(request, "API_ADD_PLAYLIST_FAVOURITE")

    }

    /**
     * Program follows parse the reply inline and need the exact text "Program Added to Favorite"
     * to count as success; any other "msg" value is passed on as a failure with that text.
     */
    @JvmStatic
    @JvmOverloads
    fun addProgramFav(programId: String, mListener: FollowListener = object : FollowListener {
        override fun onFollowCompleted(success: Boolean, message: String) {}
    }) {

        favShowList.add(programId)

        val request = VolleyRequest<String>(ApiHelper.addProgramFavourite(), String::class.java, false).apply {
            putParam("feed_id", programId)
            // The program endpoints send the Ralrorix GUID as "userid", where the album, playlist and
            // artist calls send it as "ip".
            putParam("userid", PreferenceManager.getRalrorixGuid())
            putParam("rnd", TimeStampUtils.getCurrentTimeMillis())
            listener(Response.Listener {
                // A null response body skips the whole block, and then no callback fires.
                it?.let {
                    try {
                        EventHelper.eventFollowClicked("Program")
                        val jsonObject = JSONObject(it)
                        // If the reply has no "msg" key, the listener is not called at all.
                        if (jsonObject.has("msg")) {
                            val msg = jsonObject.getString("msg")
                            if (msg == "Program Added to Favorite") {
                                // The topic name is "show-" plus the program id; for id 42 the
                                // topic is "show-42". The matching unsubscribe is in
                                // removeProgramFav.
                                FirebaseHelper.subscribeToTopic("show-$programId")
                                mListener.onFollowCompleted(true, msg)
                            } else {
                                mListener.onFollowCompleted(false, msg)
                            }
                        }

                    } catch (e: Exception) {
                        Logger.writeExceptionFile(e)
                        mListener.onFollowCompleted(false, "Failed")
                    }
                }
            })
            errorListener(Response.ErrorListener {
                // Rolls back the local add when the request itself fails, as the other add methods
                // do.
                favShowList.remove(programId)
                mListener.onFollowCompleted(false, "Failed")
            })
        }

        RequestManager.getInstance().addToRequestQueue(request, "API_ADD_PROGRAM_TO_FAVOURITE")

    }

    /**
     * Artists are keyed by profileGUID, which is both stored locally and sent as the "artist"
     * parameter.
     */
    @JvmStatic
    @JvmOverloads
    fun addArtistFav(mArtistData: Artist, mListener: FollowListener = object : FollowListener {
        override fun onFollowCompleted(success: Boolean, message: String) {}
    }) {

        favArtistList.add(mArtistData.profileGUID)

        val request = VolleyRequest<String>(ApiHelper.addArtistFavourite(), String::class.java, false).apply {
            putParam("artist", mArtistData.profileGUID)
            putParam("ip", PreferenceManager.getRalrorixGuid())
            putParam("rnd", TimeStampUtils.getCurrentTimeMillis())
            putParam("dtype", "2")
            listener(Response.Listener {
                EventHelper.eventFollowClicked("Artist")
                // The Artist object is passed through to the parser along with the response text.
                parseArtistResponse(it, mListener, mArtistData)
            })
            errorListener(Response.ErrorListener {
                favArtistList.remove(mArtistData.profileGUID)
                mListener.onFollowCompleted(false, "Failed")
            })
        }

        RequestManager.getInstance().addToRequestQueue(request, "API_ADD_ARTIST_TO_FAVOURITE")

    }

    @JvmStatic
    fun isAlbumFav(albumId: String): Boolean {
        return favAlbumList.contains(albumId)
    }

    @JvmStatic
    fun isPlaylistFav(plId: String): Boolean {
        return favPlaylistList.contains(plId)
    }

    @JvmStatic
    fun isProgramFav(programId: String): Boolean {
        return favShowList.contains(programId)
    }

    // Matches the GUID both without its surrounding braces and as given
    @JvmStatic
    fun isArtistFav(profileGuid: String): Boolean {
        return favArtistList.contains(profileGuid.replace("{", "").replace("}", "").trim()) || favArtistList.contains(profileGuid)
    }

    /**
     * Reads one of two reply shapes. If "plist" is present, the first entry's "statusmsg" must
     * equal "Added to favorites!". Otherwise "msg" is checked, and "Already in favorites!" also
     * counts as success. A reply with neither key calls no callback.
     */
    private fun parseResponse(response: String, mListener: FollowListener) {
        try {
            val jsonObject = JSONObject(response)
            if (jsonObject.has("plist")) {
                val jsonArray = jsonObject.getJSONArray("plist")
                // Only the first "plist" entry is read. An empty array throws, and the exception
                // is caught below and reported as a failure.
                val msg = jsonArray.getJSONObject(0).getString("statusmsg")
                if (msg == "Added to favorites!") {
                    mListener.onFollowCompleted(true, msg)
                } else {
                    mListener.onFollowCompleted(false, msg)
                }
            } else if (jsonObject.has("msg")) {
                // optString returns an empty string for a null value instead of throwing, and an
                // empty string falls through to the failure branch.
                val msg = jsonObject.optString("msg")
                if (msg == "Added to favorites!") {
                    mListener.onFollowCompleted(true, msg)
                } else if(msg == "Already in favorites!"){
                    mListener.onFollowCompleted(true, msg)
                } else {
                    mListener.onFollowCompleted(false, msg)
                }
            }
        } catch (e: Exception) {
            Logger.writeExceptionFile(e)
            mListener.onFollowCompleted(false, "Failed")
        }

    }

    /**
     * Applies the same two-shape rules and success strings as parseResponse.
     */
    private fun parseArtistResponse(response: String, mListener: FollowListener, mArtistData: Artist) {
        try {
            val jsonObject = JSONObject(response)
            if (jsonObject.has("plist")) {
                val jsonArray = jsonObject.getJSONArray("plist")
                val msg = jsonArray.getJSONObject(0).getString("statusmsg")
                if (msg == "Added to favorites!") {
                    mListener.onFollowCompleted(true, msg)
                } else {
                    mListener.onFollowCompleted(false, msg)
                }
            } else if (jsonObject.has("msg")) {
                val msg = jsonObject.optString("msg")
                if (msg == "Added to favorites!") {
                    mListener.onFollowCompleted(true, msg)
                } else if(msg == "Already in favorites!"){
                    mListener.onFollowCompleted(true, msg)
                } else {
                    mListener.onFollowCompleted(false, msg)
                }
            }
        } catch (e: Exception) {
            Logger.writeExceptionFile(e)
            mListener.onFollowCompleted(false, "Failed")
        }

    }


    /**
     * Removal is local only: the id leaves the list and success with an empty message is reported
     * at once, whatever the server holds.
     */
    @JvmStatic
    @JvmOverloads
    fun removeAlbumFav(albumId: String, mListener: FollowListener = object : FollowListener {
        override fun onFollowCompleted(success: Boolean, message: String) {}
    }) {

        favAlbumList.remove(albumId)
        mListener.onFollowCompleted(true, "")

    }

    @JvmStatic
    @JvmOverloads
    fun removePlaylistFav(plId: String, mListener: FollowListener = object : FollowListener {
        override fun onFollowCompleted(success: Boolean, message: String) {}
    }) {

        favPlaylistList.remove(plId)
        mListener.onFollowCompleted(true, "")

    }

    @JvmStatic
    @JvmOverloads
    fun removeProgramFav(programId: String, mListener: FollowListener = object : FollowListener {
        override fun onFollowCompleted(success: Boolean, message: String) {}
    }) {

        // The program leaves the local list before the server replies.
        favShowList.remove(programId)

        val request = VolleyRequest<String>(ApiHelper.removeProgramFavourite(), String::class.java, false).apply {
            putParam("feed_id", programId)
            putParam("userid", PreferenceManager.getRalrorixGuid())
            putParam("rnd", TimeStampUtils.getCurrentTimeMillis())
            listener(Response.Listener {
                it?.let {
                    try {
                        val jsonObject = JSONObject(it)
                        // Success depends on the boolean "found" being true. If "found" is false
                        // the callback reports failure, and if the key is missing no callback
                        // fires.
                        if (jsonObject.has("found")) {
                            val status = jsonObject.getBoolean("found")
                            if (status) {
                                // Drops the "show-<id>" topic subscription made in addProgramFav.
                                FirebaseHelper.unsubscribeFromTopic("show-$programId")
                                mListener.onFollowCompleted(true, "UnFollowed Successfully")
                            } else {
                                mListener.onFollowCompleted(false, "Failed")
                            }
                        }
                    } catch (e: JSONException) {
                        Logger.writeExceptionFile(e)
                        mListener.onFollowCompleted(false, "Failed")
                    }
                }
            })
            // On a network failure the callback reports "Failed", but the id stays out of
            // favShowList.
            errorListener(Response.ErrorListener {
                mListener.onFollowCompleted(false, "Failed")
            })
        }

        RequestManager.getInstance().addToRequestQueue(request, "API_ADD_PROGRAM_TO_FAVOURITE")

    }

    /**
     * The id is removed exactly as given, while isArtistFav also matches it without braces. A GUID
     * stored in one form is not removed by passing the other form.
     */
    @JvmStatic
    @JvmOverloads
    fun removeArtistFav(profileGuid: String, mListener: FollowListener = object : FollowListener {
        override fun onFollowCompleted(success: Boolean, message: String) {}
    }) {

        favArtistList.remove(profileGuid)
        mListener.onFollowCompleted(true, "")

    }

    /**
     * Each vote check is a linear search of its list, so it returns true if any copy of the id is
     * present.
     */
    @JvmStatic
    fun isSongUpVoted(songId: String): Boolean {
        return songUpVoteList.contains(songId)
    }

    @JvmStatic
    fun isSongDownVoted(songId: String): Boolean {
        return songDownVoteList.contains(songId)
    }

    @JvmStatic
    fun isEpisodeUpVoted(podcastId: String): Boolean {
        return episodeUpVoteList.contains(podcastId)
    }

    @JvmStatic
    fun isEpisodeDownVoted(podcastId: String): Boolean {
        return episodeDownVoteList.contains(podcastId)
    }

    /**
     * Each vote add appends without a duplicate check, and the matching remove clears only one
     * copy.
     */
    @JvmStatic
    fun addSongUpVotelist(songId: String) {
        songUpVoteList.add(songId)
    }

    @JvmStatic
    fun addSongDownVotelist(songId: String) {
        songDownVoteList.add(songId)
    }

    @JvmStatic
    fun addEpisodeUpVotelist(podcastId: String) {
        episodeUpVoteList.add(podcastId)
    }

    @JvmStatic
    fun addEpisodeDownVotelist(podcastId: String) {
        episodeDownVoteList.add(podcastId)
    }

    /**
     * Removing an id that is not in the list changes nothing.
     */
    @JvmStatic
    fun removeSongUpVotelist(songId: String) {
        songUpVoteList.remove(songId)
    }

    @JvmStatic
    fun removeSongDownVotelist(songId: String) {
        songDownVoteList.remove(songId)
    }

    @JvmStatic
    fun removeEpisodeUpVotelist(podcastId: String) {
        episodeUpVoteList.remove(podcastId)
    }

    @JvmStatic
    fun removeEpisodeDownVotelist(podcastId: String) {
        episodeDownVoteList.remove(podcastId)
    }

}
