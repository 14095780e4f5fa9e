package com.ralrorix.android.utils

import android.os.Bundle
import com.facebook.appevents.AppEventsLogger
import com.google.android.gms.analytics.HitBuilders
import com.ralrorix.android.singleton.App

/**
 * Helper class for sending all Event/Statistical data to FB and GA.
 */
object EventHelper {

    // Analytics Event Names
    const val EVENT_LIVE_CLICKED = "RALRORIX_LIVE_CLICKED"
    /**
     * The string values, not the constant names, are what FB receives. Changing a value starts a
     * new event series in reports.
     */
    const val EVENT_PROMOTION_CLICKED = "RALRORIX_PROMOTION_CLICKED"
    const val EVENT_SLIDE_CLICKED = "RALRORIX_SLIDE_CLICKED"

    const val EVENT_ONETOUCH_CLICKED = "RALRORIX_ONETOUCH_CLICKED"
    const val EVENT_HOME_TRENDING_CLICKED = "RALRORIX_HOME_TRENDING_CLICKED"
    const val EVENT_HOME_FAV_MENU_CLICKED = "RALRORIX_HOME_FAV_MENU_CLICKED"

    const val EVENT_DOWNLOAD = "RALRORIX_DOWNLOAD"
    const val EVENT_CREATE_PLAYLIST = "RALRORIX_CREATE_PLAYLIST"
    const val EVENT_ADD_PLAYLIST = "RALRORIX_ADD_PLAYLIST"
    const val EVENT_PLAY_RADIO_CLICKED = "RALRORIX_PLAY_RADIO_CLICKED"
    const val EVENT_CONTENT_LEFT_MENU_CLICKED = "RALRORIX_CONTENT_LEFT_MENU_CLICKED"
    const val EVENT_TALK_RADIO_CLICKED = "RALRORIX_TALK_RADIO_CLICKED"
    const val EVENT_PLAYER_VOTE = "RALRORIX_PLAYER_VOTE"
    const val EVENT_SMARTMIX_CLICKED = "RALRORIX_SMARTMIX_CLICKED"
    const val EVENT_PREMIUM_BOOST = "RALRORIX_PREMIUM_BOOST"
    const val EVENT_INBOX_ITEM_CLICKED = "RALRORIX_INBOX_ITEM_CLICKED"
    const val EVENT_INBOX_ACTIVITY_ITEM_CLICKED = "RALRORIX_INBOX_ACTIVITY_ITEM_CLICKED"
    const val EVENT_CONTENT_ARTIST_VIEWED = "RALRORIX_CONTENT_ARTIST_VIEWED"
    const val EVENT_CONTENT_PLAYLIST_VIEWED = "RALRORIX_CONTENT_PLAYLIST_VIEWED"
    const val EVENT_CONTENT_PROGRAM_VIEWED = "RALRORIX_CONTENT_PROGRAM_VIEWED"
    const val EVENT_CONTENT_ALBUM_VIEWED = "RALRORIX_CONTENT_ALBUM_VIEWED"
    const val EVENT_SMART_PLAYLIST = "RALRORIX_SMART_PLAYLIST"
    const val EVENT_APP_RATING = "RALRORIX_APP_RATING"
    const val EVENT_TRIAL = "RALRORIX_TRIAL"
    const val EVENT_PREMIUM_PAYMENT_FAILED = "RALRORIX_PREMIUM_PAYMENT_FAILED"
    const val EVENT_PREMIUM_PAYMENT_SUCCESS = "RALRORIX_PREMIUM_PAYMENT_SUCCESS"

    const val EVENT_FORYOU_ALBUM_CLICKED = "RALRORIX_FORYOU_ALBUM_CLICKED"
    const val EVENT_FORYOU_PREMIUM_PROMO = "RALRORIX_FORYOU_PREMIUM_PROMO"
    const val EVENT_FORYOU_ITEM_CLICKED_TYPE = "RALRORIX_FORYOU_ITEM_CLICKED_TYPE"
    const val EVENT_FORYOU_ITEM_CLICKED_ID = "RALRORIX_FORYOU_ITEM_CLICKED_ID"
    const val EVENT_FORYOU_ACTION_CLICKED_TYPE = "RALRORIX_FORYOU_ACTION_CLICKED_TYPE"
    const val EVENT_FORYOU_ACTION_CLICKED_ID = "RALRORIX_FORYOU_ACTION_CLICKED_ID"

    /**
     * Private names are reachable only through the dedicated methods in this object. The public
     * const names can also be passed as eventKey to logFBEvent or eventContentType.
     */
    private val EVENT_APP_INTRO = "RALRORIX_APP_INTRO"
    private val EVENT_CONTENT_HOME_VIEWED = "RALRORIX_CONTENT_HOME_VIEWED"
    private val EVENT_RALRORIX_DEDICATION_VISITED = "RALRORIX_DEDICATION_VISITED"
    private val EVENT_RALRORIX_PREMIUM_VISITED = "RALRORIX_PREMIUM_VISITED"
    private val EVENT_RALRORIX_FOLLOW_CLICKED = "RALRORIX_FOLLOW_CLICKED"
    private val EVENT_RALRORIX_LOGIN = "RALRORIX_LOGIN"
    private val EVENT_RALRORIX_REGISTRATION = "RALRORIX_REGISTRATION"
    /**
     * The name sent is "RALRORIX_PLAYER", not the constant's name.
     */
    private val EVENT_RALRORIX_PLAYBACK = "RALRORIX_PLAYER"
    private val EVENT_RALRORIX_TAB_PLAYER = "RALRORIX_TAB_PLAYER_CLICKED"
    const val EVENT_TAB_MUSIC_CATEGORY = "RALRORIX_TAB_MUSIC_CATEGORY"
    const val EVENT_TAB_MYRAAGA = "RALRORIX_TAB_MYRAAGA"
    const val EVENT_TAB_RADIO = "RALRORIX_TAB_RADIO"
    const val EVENT_TAB_TALK = "RALRORIX_TAB_TALK"
    const val EVENT_TAB_DEVOTIONAL = "RALRORIX_TAB_DEVOTIONAL"
    const val EVENT_TAB_ARTISTS = "RALRORIX_TAB_ARTISTS"
    const val EVENT_TAB_PLAYLISTS = "RALRORIX_TAB_PLAYLISTS"
    const val EVENT_TAB_SEARCH = "RALRORIX_TAB_SEARCH"
    const val EVENT_TAB_SONGS = "RALRORIX_TAB_SONGS"
    private val EVENT_RALRORIX_PLAYER_BROWSER_CLICKED = "RALRORIX_PLAYER_BROWSER_CLICKED"

    private val EVENT_RALRORIX_SELECTED_LANGUAGES = "RALRORIX_SELECTED_LANGUAGES"
    private val EVENT_RALRORIX_DISPLAY_LANGUAGE = "RALRORIX_DISPLAY_LANGUAGE"
    private val EVENT_RALRORIX_DOWNLOAD_QUALITY = "RALRORIX_DOWNLOAD_QUALITY"
    private val EVENT_RALRORIX_STREAM_QUALITY = "RALRORIX_STREAM_QUALITY"
    private val EVENT_RALRORIX_LANGUAGES_SCREEN_VISITED = "RALRORIX_LANGUAGES_SCREEN_VISITED"
    private val EVENT_RALRORIX_FEATURE_USED = "RALRORIX_FEATURE_USED"
    private val EVENT_RALRORIX_DOWNLOAD_CLICKED = "RALRORIX_DOWNLOAD_CLICKED"
    private val EVENT_RALRORIX_SHARE_CLICKED = "RALRORIX_SHARE_CLICKED"
    private val EVENT_RALRORIX_PLAYER_RECOMMENDATION_TOGGLE =
            "RALRORIX_PLAYER_RECOMMENDATION_TOGGLE"
    private val EVENT_RALRORIX_PLAYER_TRACK_RECOMMENDATION =
            "RALRORIX_PLAYER_TRACK_RECOMMENDATION"

    private val EVENT_RALRORIX_PLAYER_SESSION_START = "RALRORIX_PLAYER_SESSION_START"
    /**
     * The name sent ends in "_CHANGE", not "_CHANGED".
     */
    private val EVENT_FRIENDS_STATUS_CHANGED = "RALRORIX_FRIENDS_STATUS_CHANGE"
    private val EVENT_RALRORIX_PLAYER_SESSION_COUNT = "RALRORIX_PLAYER_SESSION_COUNT"

    /**
     * These two names are not sent by any method in this object.
     */
    const val EVENT_RALRORIX_PLAYBACK_MODE = "RALRORIX_PLAYER_HIT_MODE"
    const val EVENT_RALRORIX_PLAYBACK_TYPE = "RALRORIX_PLAYER_HIT_TYPE"


    // Features available in Ralrorix.
    const val FEATURE_NAV_HEADER = "Nav Header"
    /**
     * These values are sent verbatim through eventFeatureUsed. Spacing, case and underscores
     * differ between entries and must stay as they are to match earlier reports.
     */
    const val FEATURE_NIGHT_MODE = "Night Mode"
    const val FEATURE_QUEUE_MANAGE = "Queue Manage"
    const val FEATURE_DOWNLOAD_QUEUE_MANAGE = "Downloading Queue Manage"
    const val FEATURE_OFFLINE_MANAGE = "Downloads Manage"
    const val FEATURE_GO_OFFLINE = "Go offline"
    const val FEATURE_INBOX = "Inbox"
    const val FEATURE_CHROME_CAST = "Chromecast"
    const val FEATURE_SLEEP_TIMER = "Sleep timer"
    const val FEATURE_LOCAL_SONG_EXTERNAL_PLAYED = "Local Song External Played"
    const val FEATURE_PINNED_PLAYLIST = "PINNED_PLAYLIST"
    const val FEATURE_EQUALIZER_ON = "Equalizer_ON"
    const val FEATURE_EQUALIZER_OFF = "Equalizer_OFF"

    const val FEATURE_EDITPL_DETAILS = "EditPlaylist Details"
    const val FEATURE_EDITPL_TRACKS = "EditPlaylist Tracks"

    /**
     * Only PLAYBACK_START has extra handling in playbackEvent, and it is compared by string
     * equality. The other stages are sent as plain values.
     */
    const val PLAYBACK_START = "TRACK_INITIATE"
    const val PLAYBACK_5_SEC = "TRACK_5_SEC"
    const val PLAYBACK_15_SEC = "TRACK_15_SEC"
    const val PLAYBACK_COMPLETED = "TRACK_COMPLETED"




    /** Send Home Screen Loaded Data datapoint */
    @JvmStatic
    fun eventContentHomeViewed(eventValue: String) {

        // Send data to FB. Data will be sent only in Release APKs.
        val fbBundle = Bundle()
        // Every FB event here carries its value under the single key "RALRORIX_EVENT_VALUE". The
        // local Logger.d always runs, and only the FB send is skipped in debug builds.
        fbBundle.putString("RALRORIX_EVENT_VALUE", eventValue)
        Logger.d(EVENT_CONTENT_HOME_VIEWED, eventValue)
        if (!App.isDebug) {
            // A new AppEventsLogger is created on every call, and nothing is cached in this
            // object.
            AppEventsLogger.newLogger(App.getInstance()).logEvent(EVENT_CONTENT_HOME_VIEWED, fbBundle)
        }
    }

    /** Log an event with the given key and value to FB. */
    @JvmStatic
     fun logFBEvent(eventKey: String, eventValue: String) {

        // Send data to FB. Data will be sent only in Release APKs.
        val fbBundle = Bundle()
        // eventKey is used directly as the FB event name, so it must be one of the event-name
        // constants to group with existing reports.
        fbBundle.putString("RALRORIX_EVENT_VALUE", eventValue)
        Logger.d(eventKey, eventValue)
        if (!App.isDebug) {
            AppEventsLogger.newLogger(App.getInstance()).logEvent(eventKey, fbBundle)
        }
    }

    /** Send Content Type Viewed by a User. [Song/Artist/Playlist/Album] */
    @JvmStatic
     fun eventContentType(eventKey: String, eventValue: String) {

        // Send data to FB. Data will be sent only in Release APKs.
        val fbBundle = Bundle()
        // This does exactly the same as logFBEvent, with eventKey as the FB event name.
        fbBundle.putString("RALRORIX_EVENT_VALUE", eventValue)
        Logger.d(eventKey, eventValue)
        if (!App.isDebug) {
            AppEventsLogger.newLogger(App.getInstance()).logEvent(eventKey, fbBundle)
        }
    }

    /** Event to track share button clicked an any content. */
    @JvmStatic
    fun eventShareClicked(type: String) {

        // Log FB
        val fbBundle = Bundle()
        // The type string is sent as-is, so the same content type must always use the same
        // spelling to be counted together.
        fbBundle.putString("RALRORIX_EVENT_VALUE", type)
        Logger.d(EVENT_RALRORIX_SHARE_CLICKED, type)
        if (!App.isDebug) {
            AppEventsLogger.newLogger(App.getInstance()).logEvent(EVENT_RALRORIX_SHARE_CLICKED, fbBundle)
        }
    }

    /** Event to track follow button clicked on any content. */
    @JvmStatic
    fun eventFollowClicked(type: String) {

        // Log FB
        val fbBundle = Bundle()
        fbBundle.putString("RALRORIX_EVENT_VALUE", type)
        Logger.d(EVENT_RALRORIX_FOLLOW_CLICKED, type)
        if (!App.isDebug) {
            AppEventsLogger.newLogger(App.getInstance()).logEvent(EVENT_RALRORIX_FOLLOW_CLICKED, fbBundle)
        }
    }

    /** Event to track user logins.*/
    @JvmStatic
    fun eventLoginSuccess(type: String) {

        // Log FB
        val fbBundle = Bundle()
        fbBundle.putString("RALRORIX_EVENT_VALUE", type)
        Logger.d(EVENT_RALRORIX_LOGIN, type)
        if (!App.isDebug) {
            AppEventsLogger.newLogger(App.getInstance()).logEvent(EVENT_RALRORIX_LOGIN, fbBundle)
        }
    }

    /** Event to track user registrations.*/
    @JvmStatic
    fun eventRegistrationSuccess(type: String) {

        // Log FB
        val fbBundle = Bundle()
        fbBundle.putString("RALRORIX_EVENT_VALUE", type)
        Logger.d(EVENT_RALRORIX_REGISTRATION, type)
        if (!App.isDebug) {
            AppEventsLogger.newLogger(App.getInstance()).logEvent(EVENT_RALRORIX_REGISTRATION, fbBundle)
        }
    }

    /** Event to track language selection flow.*/
    @JvmStatic
    fun eventLanguageSelected(type: String) {

        // Log FB
        val fbBundle = Bundle()
        // The selection is sent as one string, so a caller sending several languages must join
        // them itself.
        fbBundle.putString("RALRORIX_EVENT_VALUE", type)
        Logger.d(EVENT_RALRORIX_SELECTED_LANGUAGES, type)
        if (!App.isDebug) {
            AppEventsLogger.newLogger(App.getInstance()).logEvent(
                    EVENT_RALRORIX_SELECTED_LANGUAGES,
                    fbBundle
            )
        }
    }

    /** Event to track seperate display selection flow.*/
    @JvmStatic
    fun eventDisplayLanguageSelected(type: String) {

        // Log FB
        val fbBundle = Bundle()
        fbBundle.putString("RALRORIX_EVENT_VALUE", type)
        Logger.d(EVENT_RALRORIX_DISPLAY_LANGUAGE, type)
        if (!App.isDebug) {
            AppEventsLogger.newLogger(App.getInstance()).logEvent(
                    EVENT_RALRORIX_DISPLAY_LANGUAGE,
                    fbBundle
            )
        }
    }

    /** Event to track how many users visiting dedication.*/
    @JvmStatic
     fun eventDedicationClicked(origin: String) {

        // Log FB
        val fbBundle = Bundle()
        fbBundle.putString("RALRORIX_EVENT_VALUE", origin)
        Logger.d(EVENT_RALRORIX_DEDICATION_VISITED, origin)
        if (!App.isDebug) {
            AppEventsLogger.newLogger(App.getInstance()).logEvent(
                    EVENT_RALRORIX_DEDICATION_VISITED,
                    fbBundle
            )
        }
    }

    /** Event to track premium screen or its tabs are visited which includes premium, TOS, etc. */
    @JvmStatic
   fun eventPremiumScreenVisited(origin: String) {

        // Log FB
        val fbBundle = Bundle()
        // origin identifies the screen or tab, and every origin is counted under the same event
        // name.
        fbBundle.putString("RALRORIX_EVENT_VALUE", origin)
        Logger.d(EVENT_RALRORIX_PREMIUM_VISITED, origin)
        if (!App.isDebug) {
            AppEventsLogger.newLogger(App.getInstance()).logEvent(
                    EVENT_RALRORIX_PREMIUM_VISITED,
                    fbBundle
            )
        }
    }

    /** Event to track features used by the user. */
    @JvmStatic
    fun eventFeatureUsed(feature: String) {

        // Log FB
        val fbBundle = Bundle()
        // feature is expected to be one of the FEATURE_ constants, although any string is passed
        // through.
        fbBundle.putString("RALRORIX_EVENT_VALUE", feature)
        Logger.d(EVENT_RALRORIX_FEATURE_USED, feature)
        if (!App.isDebug) {
            AppEventsLogger.newLogger(App.getInstance()).logEvent(EVENT_RALRORIX_FEATURE_USED, fbBundle)
        }
    }

    /** Event to track how many times download clicked before download action. */
    @JvmStatic
    fun eventDownloadClicked(origin: String) {

        // Log FB
        val fbBundle = Bundle()
        fbBundle.putString("RALRORIX_EVENT_VALUE", origin)
        Logger.d(EVENT_RALRORIX_DOWNLOAD_CLICKED, origin)
        if (!App.isDebug) {
            AppEventsLogger.newLogger(App.getInstance()).logEvent(
                    EVENT_RALRORIX_DOWNLOAD_CLICKED,
                    fbBundle
            )
        }
    }

    /** Event to track visits to the languages screen. */
    @JvmStatic
    fun eventLanguageScreenVisited(origin: String) {

        // Log FB
        val fbBundle = Bundle()
        fbBundle.putString("RALRORIX_EVENT_VALUE", origin)
        Logger.d(EVENT_RALRORIX_LANGUAGES_SCREEN_VISITED, origin)
        if (!App.isDebug) {
            AppEventsLogger.newLogger(App.getInstance()).logEvent(
                    EVENT_RALRORIX_LANGUAGES_SCREEN_VISITED,
                    fbBundle
            )
        }
    }


    /**
     * Event to track the no of times user switches this toggle and what action user does.
     */
    @JvmStatic
    fun eventRecommendationToggle(state: String) {

        // Log FB
        val fbBundle = Bundle()
        fbBundle.putString("RALRORIX_EVENT_VALUE", state)
        Logger.d(EVENT_RALRORIX_PLAYER_RECOMMENDATION_TOGGLE, state)
        if (!App.isDebug) {
            AppEventsLogger.newLogger(App.getInstance()).logEvent(
                    EVENT_RALRORIX_PLAYER_RECOMMENDATION_TOGGLE,
                    fbBundle
            )
        }
    }

    /** Event to track the preferred(Download) quality of audio user selected. */
    @JvmStatic
    fun eventDownloadQuality(qualityCode: Int) {
        // Every code other than 2 or 3 reports "Regular", including 1, 4, 0 and negatives.
        var quality = "Regular"
        when (qualityCode) {
            2 -> quality = "Medium"
            3 -> quality = "High"
        }

        // Log FB
        val fbBundle = Bundle()
        fbBundle.putString("RALRORIX_EVENT_VALUE", quality)
        Logger.d(EVENT_RALRORIX_DOWNLOAD_QUALITY, quality)
        if (!App.isDebug) {
            AppEventsLogger.newLogger(App.getInstance()).logEvent(
                    EVENT_RALRORIX_DOWNLOAD_QUALITY,
                    fbBundle
            )
        }
    }

    /** Event to track the preferred(Stream) quality of audio user selected. */
    @JvmStatic
    fun eventStreamQuality(mQuality: Int, wQuality: Int) {
        var quality = "Auto"
        val quality_w = when (wQuality) {
            1 -> "Regular"
            2 -> "Medium"
            3 -> "High"
            4 -> "HD"

            else -> "Auto"
        }

        // Any mQuality outside 1..4 leaves quality at "Auto", the same fallback used for wQuality.
        when (mQuality) {
            1 -> quality = "Regular"
            2 -> quality = "Medium"
            3 -> quality = "High"

            4 -> quality = "HD"
        }

        // Log FB
        val fbBundle = Bundle()
        // The value joins the mQuality label and the wQuality label with a comma. For example,
        // mQuality 2 and wQuality 4 give "Medium,HD", and 0 and 9 give "Auto,Auto".
        fbBundle.putString("RALRORIX_EVENT_VALUE", "$quality,$quality_w")
        Logger.d(EVENT_RALRORIX_STREAM_QUALITY, "$quality,$quality_w")
        if (!App.isDebug) {
            AppEventsLogger.newLogger(App.getInstance()).logEvent(
                    EVENT_RALRORIX_STREAM_QUALITY,
                    fbBundle
            )
        }

    }

    /**
     * Event to track Playback statistics.
     * @param type - the playback stage.
     * @see PLAYBACK_START
     * @see PLAYBACK_5_SEC
     * @see PLAYBACK_15_SEC
     * @see PLAYBACK_COMPLETED
     * */
    @JvmStatic
    fun playbackEvent(type: String) {

        // Log FB
        val fbBundle = Bundle()
        // The RALRORIX_PLAYER event is sent for every stage, before and independent of the
        // session-start check below. So a PLAYBACK_START call can send two events.
        fbBundle.putString("RALRORIX_EVENT_VALUE", type)
        Logger.d(EVENT_RALRORIX_PLAYBACK, type)
        if (!App.isDebug) {
            AppEventsLogger.newLogger(App.getInstance()).logEvent(EVENT_RALRORIX_PLAYBACK, fbBundle)
        }
        // Logging Playback Session start only when session is new
        if (type == PLAYBACK_START && PreferenceManager.getSessionPlayCount(false) == 0 && PreferenceManager.getSessionStart(
                false
            ) != 0L
        ) {
            // Runs only on the first PLAYBACK_START of a session: the play count must still be 0
            // and a session start must already be stored (non-zero). The value is the time since
            // the stored start in seconds, as Int; both values are already whole seconds, so now
            // minus start = 9000 gives 9000. The start is read with false in the condition and
            // with true here.
            val sessionStart =
                (TimeStampUtils.getCurrentTimeMillis().toLong() - PreferenceManager.getSessionStart(true)).toInt()
            val fbBundle2 = Bundle()
            // Sent as an Int, unlike every other event here, which sends a String. Changing the
            // type changes how the value arrives in FB.
            fbBundle2.putInt("RALRORIX_EVENT_VALUE", sessionStart)
            Logger.d(EVENT_RALRORIX_PLAYER_SESSION_START, sessionStart)
            if (!App.isDebug) {
                AppEventsLogger.newLogger(App.getInstance())
                        .logEvent(EVENT_RALRORIX_PLAYER_SESSION_START, fbBundle2)
            }
        }
    }

    /** Send the number of tracks played in the current session. */
    @JvmStatic
    fun sendSessionPlayCount(count: Int) {
        val fbBundle = Bundle()
        // The count is converted to a String to match the other string-valued events. A count of 0
        // is still sent, as "0".
        fbBundle.putString("RALRORIX_EVENT_VALUE", count.toString())
        Logger.d(EVENT_RALRORIX_PLAYER_SESSION_COUNT, count)
        if (!App.isDebug) {
            AppEventsLogger.newLogger(App.getInstance()).logEvent(
                    EVENT_RALRORIX_PLAYER_SESSION_COUNT,
                    fbBundle
            )
        }
    }

    /**
     * Event to track how user is navigating across tabs in player.
     */
    @JvmStatic
     fun playerTabClicked(typeCode: Int) {
        // Codes 1..5 have labels, and every other code, including 0 and negatives, reports
        // "Queue".
        val type = when (typeCode) {
            1 -> "Radio"
            2 -> "Live"
            3 -> "Talk"
            4 -> "Downloads"
            5 -> "Local"

            else -> "Queue"
        }

        // Log FB
        val fbBundle = Bundle()
        fbBundle.putString("RALRORIX_EVENT_VALUE", type)
        Logger.d(EVENT_RALRORIX_TAB_PLAYER, type)
        if (!App.isDebug) {
            AppEventsLogger.newLogger(App.getInstance()).logEvent(EVENT_RALRORIX_TAB_PLAYER, fbBundle)
        }
    }

    /** Event to track which items users is browsing through player. */
    @JvmStatic
     fun playerTabContent(type: String) {
        // Log FB
        val fbBundle = Bundle()
        fbBundle.putString("RALRORIX_EVENT_VALUE", type)
        Logger.d(EVENT_RALRORIX_PLAYER_BROWSER_CLICKED, type)
        if (!App.isDebug) {
            AppEventsLogger.newLogger(App.getInstance()).logEvent(
                    EVENT_RALRORIX_PLAYER_BROWSER_CLICKED,
                    fbBundle
            )
        }
    }

    /** * Event to track which recommendation tab user is interacting with player track. */
    @JvmStatic
     fun playerRecommendation(typeCode: Int) {
        // Unlike playerTabClicked, there is no case for 5 here, so 5 reports "Queue".
        val type = when (typeCode) {
            1 -> "Radio"
            2 -> "Live"
            3 -> "Talk"
            4 -> "Downloads"

            else -> "Queue"
        }

        // Log FB
        val fbBundle = Bundle()
        fbBundle.putString("RALRORIX_EVENT_VALUE", type)
        Logger.d(EVENT_RALRORIX_PLAYER_TRACK_RECOMMENDATION, type)
        if (!App.isDebug) {
            AppEventsLogger.newLogger(App.getInstance()).logEvent(
                    EVENT_RALRORIX_PLAYER_TRACK_RECOMMENDATION,
                    fbBundle
            )
        }
    }

    /** Send GA Data for a visited page. */
    @JvmStatic
     fun pageViewed(name: String?) {
        // A null name logs as an empty string locally. The tracker, however, still receives the
        // null as given.
        Logger.d("PAGE_VIEWED", name ?: "")
        if (!App.isDebug) {
            // The GA tracker is only fetched in non-debug builds, so debug builds never touch it.
            val tracker = App.getGoogleTracker()
            tracker.setScreenName(name)
            tracker.send(HitBuilders.ScreenViewBuilder().build())
        }
    }

    /** Send Events data to FB specific to App Intro */
    @JvmStatic
    fun appIntroEvent(action: String?) {
        val fbBundle = Bundle()
        // action may be null, and the null is stored as the bundle value unchanged.
        fbBundle.putString("RALRORIX_EVENT_VALUE", action)
        Logger.d(EVENT_APP_INTRO, action)
        if (!App.isDebug) {
            AppEventsLogger.newLogger(App.getInstance()).logEvent(EVENT_APP_INTRO, fbBundle)
        }
    }

    /** Send Events data to FB specific to friend status changes */
    @JvmStatic
    fun eventFriendRequest(status: String) {
        val fbBundle = Bundle()
        fbBundle.putString("RALRORIX_EVENT_VALUE", status)
        Logger.d(EVENT_FRIENDS_STATUS_CHANGED, status)
        if (!App.isDebug) {
            AppEventsLogger.newLogger(App.getInstance()).logEvent(EVENT_FRIENDS_STATUS_CHANGED, fbBundle)
        }

    }

}
