/*
 * Builds the absolute URLs the app calls, for REST endpoints, web pages, share links, artwork and
 * audio streams. Most functions join one of four host strings to a fixed path. Many also append
 * query parameters that they read from PreferenceManager, Helper, TimeStampUtils or Build on every
 * call, so each result reflects the stored state at that moment. API_ONE_HOST is public and can be
 * reassigned through setApiOneUrl, and the functions built on it read the current value each time.
 * A few functions check the UI night mode to choose light or dark assets. getHlsURL and
 * getRegularURL rewrite a track source into a stream URL.
 */
package com.ralrorix.android.constant

import android.content.Context
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import com.ralrorix.android.singleton.App
import com.ralrorix.android.utils.Helper
import com.ralrorix.android.utils.Logger
import com.ralrorix.android.utils.MyMethod
import com.ralrorix.android.utils.PreferenceManager
import com.ralrorix.android.utils.TimeStampUtils
import java.net.URLEncoder

object ApiHelper {

    /**
     * Base for getCategoryIcon. The two prefixes below serve getTopCategoryIcon, which picks one
     * of them by night mode. All three are used by appending an icon key and ".png".
     */
    private const val CATEGORY_PREFIX = "https://cdn.music.example/images/discover/"
    private const val TOP_CATEGORY_DARK_PREFIX = "https://cdn.music.example/images/discover/top/dark/"
    private const val TOP_CATEGORY_LIGHT_PREFIX = "https://cdn.music.example/images/discover/top/light/"
    private const val RALRORIX_SERVICE_HOST = "https://ww2.music.example/svc/"
    @JvmField
    var API_ONE_HOST = "https://api1.music.example/"
    const val RALRORIX_HOST = "https://www.music.example/"
    /**
     * Base for getFbProfileLink and apiComments. No shown code reassigns it.
     */
    private var API_COMMENT_HOST = "https://comments.music.example/"

    @JvmStatic
    fun setApiOneUrl(url: String) {
        API_ONE_HOST = url
    }

    /**
     * A computed getter, so VariableHelper.FIRE_BASE_DOMAIN is read on each access rather than
     * once.
     */
    @JvmStatic
    val appURL: String
        get() = VariableHelper.FIRE_BASE_DOMAIN + "/getApp"

    /**
     * Reads the stored GUID on each access and appends it unencoded as the invitedBy value.
     */
    @JvmStatic
    val appInviteUrl: String
        get() = RALRORIX_HOST + "?invitedBy=" + PreferenceManager.getRalrorixGuid()

    @JvmStatic
    val addRefferer: String
        get() = API_ONE_HOST + "user-referral/"

    /**
     * Uses the package name of the App singleton, so build variants with different application ids
     * produce different store links.
     */
    @JvmStatic
    val playStoreLink: String
        get() = "https://play.google.com/store/apps/details?id=" + App.getInstance().packageName

    @JvmStatic
    fun registerUserAPI(): String {
        return """${RALRORIX_SERVICE_HOST}register_app.php"""
    }

    @JvmStatic
    fun userDetailsAPI(): String {
        return """${RALRORIX_SERVICE_HOST}ralrorix_user_app_in_details.php"""
    }

    @JvmStatic
    fun userDetailsRemoteAPI(): String {
        return """${API_ONE_HOST}user-preference"""
    }

    @JvmStatic
    fun userDetailsRemoteV2API(): String {
        return """${API_ONE_HOST}user-preference-v2"""
    }

    @JvmStatic
    fun navMenuAPI(): String {
        return """${API_ONE_HOST}menus"""
    }

    @JvmStatic
    fun getGeoIp(): String {
        return """${API_ONE_HOST}getIPLocation/"""
    }

    @JvmStatic
    fun userSignOutDetail(): String {
        return """${RALRORIX_SERVICE_HOST}logout_device.php"""
    }

    @JvmStatic
    fun userLastLoginDetail(): String {
        return """${RALRORIX_SERVICE_HOST}user_update_elastic.php"""
    }

    @JvmStatic
    fun sessionAPI(): String {
        return """${API_ONE_HOST}user_session/"""
    }

    @JvmStatic
    fun getFriendRequest(): String {
        return """${API_ONE_HOST}sendfriend-request/"""
    }

    @JvmStatic
    fun getFriendsDetailsAPI(): String {
        return """${API_ONE_HOST}friendslist"""
    }

    /**
     * All three arguments are inserted as given, between the stored GUID and a millisecond
     * timestamp. The rnd value differs for calls made in different milliseconds, so the full URL
     * changes and a cache keyed on the URL cannot return an earlier response.
     */
    @JvmStatic
    fun getFriendsDetails(
        userType: String,
        friendId: String,
        count: String
    ): String {
        return """${API_ONE_HOST}friendslist?userid=${PreferenceManager.getRalrorixGuid()}&users=${userType}&fuid=${friendId}&count=$count&rnd=${TimeStampUtils.getCurrentTimeMillis()}"""
    }

    @JvmStatic
    fun pendingFriendRequestsAPI(): String {
        return """${API_ONE_HOST}pendinglist/"""
    }

    @JvmStatic
    fun shareWithFriendsAPI(): String {
        return """${API_ONE_HOST}musicsharing-v2/"""
    }

    @JvmStatic
    fun getFbAutoFriendRequest(): String {
        return """${API_ONE_HOST}fbautofriends-v2"""
    }

    @JvmStatic
    fun getSuggestedUser(): String {
        return """${API_ONE_HOST}suggestlist"""
    }

    @JvmStatic
    fun getFriendsTracks(): String {
        return """${API_ONE_HOST}friendstracks-activity-track"""
    }

    @JvmStatic
    fun getUserTracks(): String {
        return """${API_ONE_HOST}trending-activity-track"""
    }

    @JvmStatic
    fun apiLikeDislike(): String {
        return """${API_ONE_HOST}vote"""
    }

    /**
     * Builds the URL from a literal host rather than the host constants, so setApiOneUrl has no
     * effect on it. The email is inserted as given.
     */
    @JvmStatic
    fun forgotPassword(email: String): String {
        return "https://www.music.example/userchk.php?Submit=reset&email=$email"
    }

    @JvmStatic
    fun getFeaturesUpdate(): String {
        return """${RALRORIX_SERVICE_HOST}json_php/featuresupdate.php"""
    }

    @JvmStatic
    fun getSignInAuthentication(): String {
        return """${RALRORIX_SERVICE_HOST}valid_v2.php"""
    }

    @JvmStatic
    fun getSignInAuthenticationV3(): String {
        return """${RALRORIX_SERVICE_HOST}valid_v3.php"""
    }

    /**
     * Requests a fixed 200 by 200 picture from API_COMMENT_HOST for the given id.
     */
    @JvmStatic
    fun getFbProfileLink(fbId: String): String {
        return """${API_COMMENT_HOST}${fbId}/picture?width=200&height=200"""
    }

    @JvmStatic
    fun getHomepageList(): String {
        return """${API_ONE_HOST}home-mobile-v4"""
    }

    /**
     * Paging is fixed at from=0 and size=50, so only the first 50 entries can be requested. The
     * user id, display language, public IP and country are each read from PreferenceManager when
     * the call is made.
     */
    @JvmStatic
    fun getHomeRecentPlayData(): String {
        return """${RALRORIX_HOST}elastic/ralrorix_user_recently_played_detail.php?"""
            .plus("user_id=" + PreferenceManager.getRalrorixGuid())
            .plus("&lutf=" + PreferenceManager.getDisplayLanguageCode())
            .plus(("&from=" + "0"))
            .plus(("&size=" + "50"))
            .plus("&userip=" + PreferenceManager.getPublicIPAddress())
            .plus("&country=" + PreferenceManager.getUserCountryCode())
    }

    /**
     * There are three outcomes. With the onboarding preference set, a logged-in user gets user_id
     * set to the GUID and a logged-out user gets device_id set to Helper.getDeviceMac(). With the
     * preference unset, the bare path is returned with no query. The empty initial value of url is
     * always overwritten.
     */
    @JvmStatic
    fun getTalkOnBoard(): String {
        var url: String = ""
        if (PreferenceManager.getOnBoardPreference()) {
            if (PreferenceManager.isUserLoggedIn()) {
                url = RALRORIX_HOST + "elastic/onboard_category_lang.php?" +
                        "user_id=" + PreferenceManager.getRalrorixGuid()
            } else {
                url = RALRORIX_HOST + "elastic/onboard_category_lang.php?" +
                        "device_id=" + Helper.getDeviceMac()
            }
        } else {
            url = RALRORIX_HOST + "elastic/onboard_category_lang.php"
        }
        return url
    }

    @JvmStatic
    fun getTalkOnBoardCategoryList(): String {
        return RALRORIX_HOST + "elastic/prefered_onboard_category.php"
    }

    @JvmStatic
    fun setTalkOnBoardPreference(): String {
        return RALRORIX_HOST + "elastic/add_ralrorix_talk_preference_app.php"
    }
    @JvmStatic
    fun getDedicationList(): String {
        return """${API_ONE_HOST}dedicate-suggestsong"""
    }

    @JvmStatic
    fun getVideoMenuList(): String {
        return """${API_ONE_HOST}videos-menu/"""
    }

    @JvmStatic
    fun getDedicationCard(): String {
        return """${API_ONE_HOST}dedicationcards"""
    }

    @JvmStatic
    fun getTalkCollection(): String {
        return """${API_ONE_HOST}getCollection"""
    }

    @JvmStatic
    fun getDedicationCardDetails(): String {
        return """${API_ONE_HOST}dedicationcards-detail"""
    }

    @JvmStatic
    fun getDedicationBG(): String {
        return """${API_ONE_HOST}dedication-bgcards"""
    }

    @JvmStatic
    fun getDevotionalHomepageList(): String {
        return """${API_ONE_HOST}homepage-by-genre-multi"""
    }

    @JvmStatic
    fun getAlbumDetails(): String {
        return """${API_ONE_HOST}album-v1"""
    }

    @JvmStatic
    fun getForYouDetails(): String {
        return """${API_ONE_HOST}foryou-v1"""
    }

    @JvmStatic
    fun getRelatedDetails(): String {
        return """${API_ONE_HOST}celeb-info"""
    }

    @JvmStatic
    fun getPublicPlaylistDetails(): String {
        return """${API_ONE_HOST}public-pldetail/"""
    }

    @JvmStatic
    fun sendReportAction(): String {
        // The returned string already ends in "?", so callers append their first parameter without
        // adding one.
        return """${API_ONE_HOST}report-action/?"""
    }

    @JvmStatic
    fun getMyPlaylistDetails(): String {
        return """${API_ONE_HOST}getmypl"""
    }

    @JvmStatic
    fun playlistModule(): String {
        return """${API_ONE_HOST}myplaylist-v2/"""
    }

    /**
     * Shares the path of searchDefaultAPI but carries no query string.
     */
    @JvmStatic
    fun removeSearchHistoryAPI(): String {
        return """${API_ONE_HOST}getSearchRecentTrending/"""
    }

    /**
     * Example: the key "jazz" gives CATEGORY_PREFIX + "jazz.png". The key is not encoded.
     */
    @JvmStatic
    fun getCategoryIcon(iconKey: String): String {
        return CATEGORY_PREFIX + iconKey + ".png"
    }

    /**
     * Resolves the top category icon prefix based on the current UI mode.
     *
     * @param context the application/ui context to check UI_MODE
     * @param iconKey key of the icon (appended to base url)
     */
    @JvmStatic
    fun getTopCategoryIcon(
        context: Context,
        iconKey: String
    ): String {
        val res = context.resources
        // Masking with UI_MODE_NIGHT_MASK (0x30) keeps only the night bits of uiMode. For example,
        // 0x21 (night yes with the normal type) masks to 0x20 and selects the dark prefix. Every
        // other value, including undefined, selects the light prefix.
        when (res.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
            Configuration.UI_MODE_NIGHT_NO -> return "$TOP_CATEGORY_LIGHT_PREFIX$iconKey.png"
            Configuration.UI_MODE_NIGHT_YES -> return "$TOP_CATEGORY_DARK_PREFIX$iconKey.png"
            Configuration.UI_MODE_NIGHT_UNDEFINED -> {
                return "$TOP_CATEGORY_LIGHT_PREFIX$iconKey.png"
            }

            else -> return "$TOP_CATEGORY_LIGHT_PREFIX$iconKey.png"
        }
    }

    /**
     * Uses the same night-mode test as getTopCategoryIcon, but returns one of the two
     * caller-supplied strings instead of building a URL. Only UI_MODE_NIGHT_YES yields imgDark.
     */
    @JvmStatic
    fun getForYouJumpTo(
        context: Context,
        imgDefault: String,
        imgDark: String
    ): String {
        val res = context.resources
        return when (res.configuration.uiMode and
                Configuration.UI_MODE_NIGHT_MASK) {
            Configuration.UI_MODE_NIGHT_NO -> imgDefault
            Configuration.UI_MODE_NIGHT_YES -> imgDark
            Configuration.UI_MODE_NIGHT_UNDEFINED -> imgDefault
            else -> imgDefault
        }
    }

    @JvmStatic
    fun getEditorsPick(): String {
        return """${API_ONE_HOST}getEditorsPick-v2"""
    }

    @JvmStatic
    fun getTalkHomepageList(): String {
        return """${API_ONE_HOST}talk-home-v1/"""
    }

    @JvmStatic
    fun updateTalkRadioDuration(): String {
        return """${RALRORIX_HOST}elastic/add_ralrorix_talk_radio_duration.php"""
    }

    @JvmStatic
    fun getTalkRadioDetails(): String {
        return """${RALRORIX_HOST}elastic/talk_radio_by_cat_lang_duration_v2.php"""
    }

    @JvmStatic
    fun getTalkProgramDetails(): String {
        return """${API_ONE_HOST}talk-program-details"""
    }

    @JvmStatic
    fun apiComments(): String {
        return """${API_COMMENT_HOST}content"""
    }

    @JvmStatic
    fun getVideoHitCount(): String {
        return """${RALRORIX_HOST}bigdata/ralrorix_video_daily_hit_count.php"""
    }

    @JvmStatic
    fun getTalkCategoryDetails(): String {
        return """${API_ONE_HOST}talk-category-details/"""
    }

    @JvmStatic
    fun getPlThemesAndSubThemes(): String {
        return """${API_ONE_HOST}plthemes"""
    }

    @JvmStatic
    fun getPlaylistDetailsUpdate(): String {
        return """${RALRORIX_SERVICE_HOST}json_php/editpl.php"""
    }

    @JvmStatic
    fun getPlaylistTracksUpdate(): String {
        return """${RALRORIX_SERVICE_HOST}json_php/updatePLReorder.php"""
    }

    /**
     * The Int arguments are turned into text by string concatenation. For example, curPage 2 and
     * segmentCount 20 give "&p=2&c=20". The channel, filter and themeId values are inserted
     * unencoded. The GUID, timestamp and selected language codes are read at call time.
     */
    @JvmStatic
    fun getPlDetails(
        channel: String, curPage: Int, segmentCount: Int,
        filter: String,
        themeId: String
    ): String {
        return API_ONE_HOST + "publicPlaylistUserFav/" +
                "?filterLang=" + channel +
                "&plFlt=" + filter +
                "&themeid=" + themeId +
                "&p=" + curPage +
                "&c=" + segmentCount +
                "&userid=" + PreferenceManager.getRalrorixGuid() +
                "&rnd=" + TimeStampUtils.getCurrentTimeMillis() +
                "&l=" + PreferenceManager.getSelectedLanguageCodes()
    }

    @JvmStatic
    fun getAlbumListByCategory(): String {
        return """${API_ONE_HOST}category-album-multi"""
    }

    @JvmStatic
    fun getBrowseAlbums(): String {
        return """${API_ONE_HOST}browse-v2"""
    }

    @JvmStatic
    fun getArtistHomeDetails(): String {
        return """${API_ONE_HOST}celebs-home-v2"""
    }

    /**
     * Combines the caller's language code and cast type with the display language, public IP and
     * country stored in PreferenceManager.
     */
    @JvmStatic
    fun getArtistTabDetails(
        selectedLanguageCode: String,
        castType: String
    ): String {
        return (API_ONE_HOST + "celebs-v2?" +
                "l=" + selectedLanguageCode +
                "&lutf=" + PreferenceManager.getDisplayLanguageCode() +
                "&ct=" + castType +
                "&userip=" + PreferenceManager.getPublicIPAddress() +
                "&country=" + PreferenceManager.getUserCountryCode())
    }

    /**
     * The page size is fixed at 50 and only the page number comes from the caller. cname and
     * groupName are appended unencoded, so the caller must supply text that is already safe for a
     * URL.
     */
    @JvmStatic
    fun apiArtistOverview(
        languageCode: String,
        castType: String,
        pageCurrentCount: String,
        cname: String,
        groupName: String
    ): String {
        return (API_ONE_HOST + "celeb-overview-v2/?"
                + "c=" + "50"
                + "&lutf=" + PreferenceManager.getDisplayLanguageCode()
                + "&p=" + pageCurrentCount
                + "&l=" + languageCode
                + "&ct=" + castType
                + "&cname=" + cname
                + "&group=" + groupName)
    }

    @JvmStatic
    fun getArtistSmartPl(): String {
        return """${API_ONE_HOST}celebs"""
    }

    @JvmStatic
    fun getYoutubeVideoList(): String {
        return """${API_ONE_HOST}videos/"""
    }

    @JvmStatic
    fun getGeneratedList(): String {
        return """${API_ONE_HOST}getGeneratedPlaylist"""
    }

    @JvmStatic
    fun getLanguageDetail(): String {
        return """${API_ONE_HOST}channels"""
    }

    @JvmStatic
    fun getRelatedArtist(): String {
        return """${API_ONE_HOST}getRelatedArtist-v2"""
    }

    @JvmStatic
    fun getMultiArtistCount(): String {
        return """${API_ONE_HOST}getMultiArtistCount"""
    }

    /**
     * Sends the fixed version v=1, the preferred language code, and the stored GUID as the ip
     * value.
     */
    @JvmStatic
    fun getDownloadSuggestion(): String {
        return """${API_ONE_HOST}downloadservice?"""
            .plus("v=" + "1")
            .plus("&l=" + PreferenceManager.getPreferredLanguageCode())
            .plus("&ip=" + PreferenceManager.getRalrorixGuid())
    }

    /**
     * Removes every run of whitespace from the model and device names with the regex "\\s+". For
     * example, "Phone A 5" becomes "PhoneA5", which keeps spaces out of the query. The SDK level
     * and the country code are read at call time.
     */
    @JvmStatic
    fun activatePremiumTrial(): String {
        val url = """${RALRORIX_SERVICE_HOST}cc_pay/trial_register_update.php?"""
            .plus(
                "rguid=" + PreferenceManager.getRalrorixGuid()
            )
            .plus("&devicetoken=" + Helper.getDeviceMac())
            .plus("&deviceversion=" + Build.VERSION.SDK_INT.toString())
            .plus("&devicemodel=" + Build.MODEL.replace("\\s+".toRegex(), ""))
            .plus("&devicename=" + Build.DEVICE.replace("\\s+".toRegex(), ""))
            .plus("&countrycode=" + PreferenceManager.getCountryCode())
            .plus("&appvers=" + "8.2.22")
            .plus("&dtype=" + "2")
        // The encoded device name is computed but not appended to the returned url.
        try {
            "&devicename=${
                URLEncoder.encode(
                    "Raa" + Build.DEVICE.replace("\\s+".toRegex(), ""),
                    "UTF-8"
                )
            }"
        } catch (e: Exception) {
            "&devicename=" + Build.DEVICE.replace("\\s+".toRegex(), "")
        }
        return url
    }

    /**
     * Every parameter apart from the GUID is a fixed literal, so the same device always produces
     * the same URL.
     */
    @JvmStatic
    fun cancelPremium(): String {
        return """${RALRORIX_SERVICE_HOST}cc_pay/ralrorix_cancel_renew_subscription.php?"""
            .plus(
                "rguid=" + PreferenceManager.getRalrorixGuid()
            )
            .plus("&appvers=" + "8.2.22")
            .plus("&account_status=" + "4")
            .plus("&dtype=" + "2")
    }

    @JvmStatic
    fun getArtistOverviewDetails(): String {
        return """${API_ONE_HOST}celeb-overview-v2"""
    }

    @JvmStatic
    fun getArtistOverviewMultiDetails(): String {
        return """${API_ONE_HOST}celeb-overview-multi/"""
    }

    @JvmStatic
    fun getArtistOverviewTabDetails(): String {
        return """${API_ONE_HOST}celeb-overview-v2"""
    }

    @JvmStatic
    fun getArtistSmartPlaylist(): String {
        return """${API_ONE_HOST}celeb-overview"""
    }

    /**
     * URLEncoder.encode with UTF-8 uses form encoding, so "Lord Shiva" becomes "Lord+Shiva". It is
     * the only value in this query that is encoded. The genre is fixed as g=D.
     */
    @JvmStatic
    fun getDevotionalTagDetails(devTag: String): String {
        return """${API_ONE_HOST}songs-by-tag-multi/?"""
            .plus("l=" + PreferenceManager.getPreferredLanguageCode())
            .plus("&tag=" + URLEncoder.encode(devTag, "UTF-8"))
            .plus("&lutf=" + PreferenceManager.getDisplayLanguageCode())
            .plus("&g=D")
    }

    /**
     * The caller chooses the content language. The display language still comes from
     * PreferenceManager.
     */
    @JvmStatic
    fun getTop10TrackDetails(selectedLanguageCode: String): String {
        return """${API_ONE_HOST}ralrorix-top10-multi/?"""
            .plus("l=" + selectedLanguageCode)
            .plus("&lutf=" + PreferenceManager.getDisplayLanguageCode())
    }

    @JvmStatic
    fun getTrendingDetailsAPI(): String {
        return """${API_ONE_HOST}ralrorix-trending"""
    }

    /**
     * Logs the id, then builds the string. Because .plus binds to songId before the host literal
     * is prepended, the text still reads host, "track/?id=", the id, then the remaining
     * parameters. For example, id "42" gives API_ONE_HOST + "track/?id=42&v=1&lutf=…".
     */
    @JvmStatic
    fun getTrackDetailsAPI(songId: String): String {
        Logger.e("songId", songId)
        return """${API_ONE_HOST}track/?id=""" + songId
            .plus("&v=" + "1")
            .plus("&lutf=" + PreferenceManager.getDisplayLanguageCode())
            .plus("&userip=" + PreferenceManager.getPublicIPAddress())
            .plus("&country=" + PreferenceManager.getUserCountryCode())
    }

    @JvmStatic
    fun getTrendingList(): String {
        return """${API_ONE_HOST}getTopics/"""
    }

    @JvmStatic
    fun getTrendingTrack(): String {
        return """${API_ONE_HOST}getTopicTracks/"""
    }

    @JvmStatic
    fun getSongRecommended(): String {
        return """${API_ONE_HOST}getRecommendation/"""
    }

    @JvmStatic
    fun getInstrumentsDetails(): String {
        return """${API_ONE_HOST}instruments/"""
    }

    @JvmStatic
    fun getTrendingFreindsDetails(): String {
        return """${API_ONE_HOST}friendstracks-activity"""
    }

    @JvmStatic
    fun getAlbumListByTag(): String {
        return """${API_ONE_HOST}albums-by-tag-multi"""
    }

    @JvmStatic
    fun getMusicCategory(): String {
        // Adds the preferred language code to the same "menus" path that navMenuAPI and
        // getBrosweMenus return without a query.
        return """${API_ONE_HOST}menus/?l=""" + PreferenceManager.getPreferredLanguageCode()
    }

    @JvmStatic
    fun getInboxMessages(): String {
        return """${API_ONE_HOST}getPushNotificationALL/"""
    }

    @JvmStatic
    fun saveNotificationReportAPI(): String {
        return """${API_ONE_HOST}saveReported/"""
    }

    @JvmStatic
    fun getDevotionalTabs(): String {
        return """${API_ONE_HOST}devotional-menus"""
    }

    @JvmStatic
    fun getBrosweTabs(): String {
        return """${API_ONE_HOST}genres"""
    }

    @JvmStatic
    fun getBrosweMenus(): String {
        return """${API_ONE_HOST}menus"""
    }

    @JvmStatic
    fun getRadioTabs(): String {
        return """${API_ONE_HOST}radio-tab"""
    }

    @JvmStatic
    fun getRadioHomeData(): String {
        return """${API_ONE_HOST}radiohome-v2"""
    }

    @JvmStatic
    fun getRadioCategoryData(): String {
        return """${API_ONE_HOST}nonstop-v2"""
    }

    @JvmStatic
    fun createDedication(): String {
        return """${RALRORIX_HOST}add_song_dedication_elastic.php"""
    }

    @JvmStatic
    fun getDedicationWebUrl(
        songId: String,
        dedicationId: String
    ): Uri {
        // As in `getTrackDetailsAPI`, the `.plus` calls bind to the "dedication/?" literal before
        // `RALRORIX_HOST` is prepended. The resulting text is still host, path, then parameters in
        // order. `Uri.parse` does not validate the string, so whatever is assembled here is
        // returned as a `Uri`.
        return Uri.parse(
            RALRORIX_HOST + "dedication/?"
                .plus("senderId=" + PreferenceManager.getRalrorixGuid())
                .plus("&senderName=" + PreferenceManager.getUserName())
                .plus("&senderImage=" + PreferenceManager.getProfileImage())
                .plus("&songId=" + songId)
                .plus("&dedicationId=" + dedicationId)
        )
    }

    /**
     * "fy/".plus(shareCode) is evaluated first and then prefixed with RALRORIX_HOST, which gives
     * host + "fy/" + code. The code is inserted as given, and Uri.parse does not reject malformed
     * input.
     */
    @JvmStatic
    fun getForYouShareUrl(shareCode: String): Uri {
        return Uri.parse(
            RALRORIX_HOST + "fy/"
                .plus(shareCode)
        )
    }

    @JvmStatic
    fun getPrivacyPolicy(): String {
        return """${RALRORIX_HOST}privacy_policy_app.php"""
    }

    @JvmStatic
    fun getTermsAndCondition(): String {
        return """${RALRORIX_HOST}termscondition_app.php"""
    }

    @JvmStatic
    fun getManageAccount(): String {
        // The `.plus` calls bind to the path literal before `RALRORIX_SERVICE_HOST` is prepended. The
        // result is still host, path, "rguid=", then the GUID.
        return RALRORIX_SERVICE_HOST + "cc_pay/profile.php?"
            .plus("rguid=")
            .plus("" + PreferenceManager.getRalrorixGuid())
    }

    @JvmStatic
    fun getAboutUs(): String {
        return """${RALRORIX_HOST}about_us_app.php"""
    }

    @JvmStatic
    fun getContactUs(): String {
        return """${RALRORIX_HOST}contact_us_app.php"""
    }

    /**
     * Reduces the source to a bare track path, then chooses a stream form. With Wi-Fi the choice
     * depends on casting and the Wi-Fi quality setting. Without Wi-Fi it depends on the cellular
     * quality setting. Quality 1 delegates to getRegularURL. Qualities 2 to 4 add a
     * quality-suffixed playlist file under the track path. Any other value, or casting on Wi-Fi,
     * gives the plain HLS URL.
     */
    @JvmStatic
    fun getHlsURL(source: String, isCasting: Boolean = false): String {
        var song = source
        // Each replace removes every occurrence anywhere in the string, not only at the start or
        // end. The calls run in sequence, so an earlier removal changes what a later one can
        // match. Because the normal and HLS prefixes and extensions are all removed, either form
        // of source reduces to the same path.
        song = song.replace("jdoe42", "")
        song = song.replace("jdoe42", "")
        song = song.replace(VariableHelper.MEDIA_PREFIX, "")
        song = song.replace(VariableHelper.MEDIA_EXTENSION, "")
        song = song.replace(VariableHelper.MEDIA_PREFIX_HLS, "")
        song = song.replace(VariableHelper.MEDIA_EXTENSION_HLS, "")
        // The index comes from the stripped `song` and is applied to `song`, so this picks out
        // its last path segment.
        val metadataUrl = song.substring(song.lastIndexOf("/") + 1)
        // If the path has no "/", lastIndexOf returns -1 and the substring starts at 0, so
        // metadataUrl is the whole path. Example: a stripped path "a/b/123" gives metadataUrl
        // "123".
        if (MyMethod.isWifiAvailable) {
            // Only reached on Wi-Fi, where casting skips the quality setting completely. On
            // cellular the isCasting flag has no effect.
            if (isCasting) {
                return VariableHelper.MEDIA_PREFIX_HLS + "" + song + VariableHelper.MEDIA_EXTENSION_HLS
            }

            // Continuing the example, quality 3 returns MEDIA_PREFIX_HLS + "a/b/123/123-q3" +
            // MEDIA_EXTENSION_HLS. Quality 1 passes the original source, not the stripped path, to
            // getRegularURL, which strips it again.
            when (PreferenceManager.getWifiStreamQuality()) {
                1 -> return getRegularURL(source)

                2 -> return VariableHelper.MEDIA_PREFIX_HLS + "" + song + "/" + metadataUrl + "-q2" + VariableHelper.MEDIA_EXTENSION_HLS

                3 -> return VariableHelper.MEDIA_PREFIX_HLS + "" + song + "/" + metadataUrl + "-q3" + VariableHelper.MEDIA_EXTENSION_HLS

                4 -> return VariableHelper.MEDIA_PREFIX_HLS + "" + song + "/" + metadataUrl + "-q4" + VariableHelper.MEDIA_EXTENSION_HLS
            }
        } else {
            // Uses the same mapping as the Wi-Fi branch but reads the cellular setting.
            when (PreferenceManager.getCellularStreamQuality()) {
                1 -> return getRegularURL(source)

                2 -> return VariableHelper.MEDIA_PREFIX_HLS + "" + song + "/" + metadataUrl + "-q2" + VariableHelper.MEDIA_EXTENSION_HLS

                3 -> return VariableHelper.MEDIA_PREFIX_HLS + "" + song + "/" + metadataUrl + "-q3" + VariableHelper.MEDIA_EXTENSION_HLS

                4 -> return VariableHelper.MEDIA_PREFIX_HLS + "" + song + "/" + metadataUrl + "-q4" + VariableHelper.MEDIA_EXTENSION_HLS
            }
        }
        // Reached when the stored quality is not 1 to 4. Returns the HLS form with no quality
        // suffix and no repeated segment, for example MEDIA_PREFIX_HLS + "a/b/123" +
        // MEDIA_EXTENSION_HLS.
        return VariableHelper.MEDIA_PREFIX_HLS + "" + song + VariableHelper.MEDIA_EXTENSION_HLS
    }

    /**
     * Removes the same markers as getHlsURL, so an HLS URL passed in comes back in the regular
     * form.
     */
    @JvmStatic
    fun getRegularURL(source: String): String {
        var song = source
        song = song.replace("jdoe42", "")
        song = song.replace("jdoe42", "")
        song = song.replace(VariableHelper.MEDIA_PREFIX, "")
        song = song.replace(VariableHelper.MEDIA_EXTENSION, "")
        song = song.replace(VariableHelper.MEDIA_PREFIX_HLS, "")
        song = song.replace(VariableHelper.MEDIA_EXTENSION_HLS, "")
        // Re-wraps the bare path with the regular media prefix and extension. For example, a
        // stripped "a/b/123" becomes MEDIA_PREFIX + "a/b/123" + MEDIA_EXTENSION.
        return VariableHelper.MEDIA_PREFIX + "" + song + "" + VariableHelper.MEDIA_EXTENSION
    }

    @JvmStatic
    fun addSongToUserQueue(): String {
        return RALRORIX_HOST + "elastic/add_ralrorix_user_player_queue.php"
    }

    @JvmStatic
    fun genericCarData(): String {
        return API_ONE_HOST + "service"
    }

    @JvmStatic
    fun getRadioSongs(): String {
        return API_ONE_HOST + "radio-v2"
    }

    @JvmStatic
    fun getSongDetails(): String {
        return API_ONE_HOST + "playhttp"
    }

    @JvmStatic
    fun createPlaylist(): String {
        return RALRORIX_SERVICE_HOST + "json_php/createpl.php"
    }

    @JvmStatic
    fun deletePlaylist(): String {
        return RALRORIX_SERVICE_HOST + "json_php/deletepl.php"
    }

    @JvmStatic
    fun addToPlaylistAPI(): String {
        return RALRORIX_SERVICE_HOST + "json_php/addtopl.php"
    }

    /**
     * Only the device token goes through URLEncoder. The GUID is inserted as given. dtype and
     * appvers are fixed literals in the query.
     */
    @JvmStatic
    fun getSubscriptionHome(): String {
        return RALRORIX_SERVICE_HOST + "cc_pay/subscription.php?" +
                "rguid=${PreferenceManager.getRalrorixGuid()}" +
                "&devicetoken=${
                    URLEncoder.encode(
                        Helper.getDeviceMac(),
                        "UTF-8"
                    )
                }" +
                "&dtype=2&appvers=260"
    }

    @JvmStatic
    fun getUserPlayerQueue(): String {
        return API_ONE_HOST + "user-history"
    }

    @JvmStatic
    fun getLiveRadio(): String {
        return API_ONE_HOST + "getRadio"
    }

    @JvmStatic
    fun getLiveRadiosList(): String {
        return API_ONE_HOST + "live-lang"
    }

    @JvmStatic
    fun getSongRecommendations(): String {
        return API_ONE_HOST + "userRecommendation"
    }

    @JvmStatic
    fun getRecommendedEpisodes(): String {
        return API_ONE_HOST + "episodelist"
    }

    @JvmStatic
    fun getRelatedEpisodes(): String {
        return RALRORIX_HOST + "elastic/ralrorix_episode_detail_relate_v2.php"
    }

    @JvmStatic
    fun addDownloadedSongsToServer(): String {
        return RALRORIX_HOST + "elastic/add_ralrorix_songs_download.php"
    }

    @JvmStatic
    fun deleteDownloadedSongs(): String {
        return RALRORIX_HOST + "elastic/download_song_delete_list.php"
    }

    /**
     * Adds the GUID and a millisecond timestamp, so repeated calls in different milliseconds give
     * distinct URLs.
     */
    @JvmStatic
    fun syncDownloadedSongsFromServer(): String {
        return RALRORIX_HOST + "elastic/user_album_song_download_list_newformat.php?" +
                "userId=${PreferenceManager.getRalrorixGuid()}" +
                "&rnd=${TimeStampUtils.getCurrentTimeMillis()}"
    }

    @JvmStatic
    fun apiOfflineMoodsArtists(): String {
        return API_ONE_HOST + "offline-onetouch-v2"
    }

    @JvmStatic
    fun getMyRalrorixHome(): String {
        return API_ONE_HOST + "myraaga-home-v2"
    }

    @JvmStatic
    fun getMyRalrorixSvc(): String {
        return API_ONE_HOST + "myraaga-page"
    }

    @JvmStatic
    fun removeLyricCard(): String {
        return API_ONE_HOST + "deletecard"
    }

    @JvmStatic
    fun getTalkShowAllEpisodes(): String {
        return RALRORIX_HOST + "elastic/ralrorix_episode_program_exclusive_user_latest_v2.php"
    }

    @JvmStatic
    fun getTalkShowAllPrograms(): String {
        return RALRORIX_HOST + "elastic/ralrorix_program_exclusive_user_data.php"
    }

    @JvmStatic
    fun getMyFavSongs(): String {
        return API_ONE_HOST + "mylibshuffle"
    }

    @JvmStatic
    fun getMoodList(): String {
        return API_ONE_HOST + "moodlist"
    }

    @JvmStatic
    fun getOnBoardMenuList(): String {
        return API_ONE_HOST + "onboard-menu"
    }

    @JvmStatic
    fun getOnBoardArtistsList(): String {
        return API_ONE_HOST + "onboard-artist/"
    }

    @JvmStatic
    fun getOnBoardSaveArtistList(): String {
        return API_ONE_HOST + "onboard-saveartist"
    }

    @JvmStatic
    fun getMoodTracks(): String {
        return API_ONE_HOST + "moodtracks"
    }

    @JvmStatic
    fun sendUserLangPreference(): String {
        return RALRORIX_HOST + "elastic/add_ralrorix_user_prefer_language.php"
    }

    /**
     * The song id appears twice, once as id and once as source_id. svc and v are fixed.
     */
    @JvmStatic
    fun apiSongDetails(
        songId: String,
        source: String
    ): String {
        //source - song , id - song_id, source_id= song_id,v=2
        return (API_ONE_HOST + "playhttp/?"
                + "svc=playhttp"
                + "&v=2"
                + "&id=" + songId
                + "&source=" + source
                + "&source_id=" + songId)
    }

    /**
     * The result size is fixed at usize=50, against 20 in apiSearch. The search text is appended
     * as given, so the caller must encode it.
     */
    @JvmStatic
    fun apiSearchPlayMix(
        selectedLanguageCode: String,
        srchtxt: String
    ): String {
        return (API_ONE_HOST + "getQueryBuilder/?"
                + "fser=1"
                + "&fsize=0"
                + "&usize=50"
                + "&l=" + selectedLanguageCode
                + "&lutf=" + PreferenceManager.getDisplayLanguageCode()
                + "&srchtxt=" + srchtxt
                + "&userip=" + PreferenceManager.getPublicIPAddress()
                + "&country=" + PreferenceManager.getUserCountryCode())
    }

    /**
     * lastParam is spliced in verbatim between deviceid and userip. To form its own parameter it
     * must begin with "&", or be empty to add nothing. The expression "" + "1" makes fser equal to
     * "1".
     */
    @JvmStatic
    fun apiSearch(
        searchQuery: String,
        lastParam: String
    ): String {
        //v=4,deviceid,platform=2,rguid
        return (API_ONE_HOST + "searchinstant-v3/?"
                + "lutf=" + PreferenceManager.getDisplayLanguageCode()
                + "&srchtxt=" + searchQuery
                + "&v=" + "4"
                + "&fser=" + "" + "1"
                + "&fsize=" + "0"
                + "&usize=" + "20"
                + "&platform=2"
                + "&rguid=" + PreferenceManager.getRalrorixGuid()
                + "&deviceid=" + Helper.getDeviceMac()
                + lastParam
                + "&userip=" + PreferenceManager.getPublicIPAddress()
                + "&country=" + PreferenceManager.getUserCountryCode())
    }

    /**
     * Unlike apiSearch, this takes no arguments. Every parameter is read from PreferenceManager or
     * Helper at call time.
     */
    @JvmStatic
    fun searchDefaultAPI(): String {
        return (API_ONE_HOST + "getSearchRecentTrending/?"
                + "l=" + PreferenceManager.getSelectedLanguageCodes()
                + "&ip=" + PreferenceManager.getRalrorixGuid()
                + "&deviceid=" + Helper.getDeviceMac()
                + "&v=2"
                + "&userip=" + PreferenceManager.getPublicIPAddress()
                + "&country=" + PreferenceManager.getUserCountryCode())
    }

    @JvmStatic
    fun getSearchInstant(): String {
        return API_ONE_HOST + "searchinstant-v2"
    }

    @JvmStatic
    fun getVoiceSearch(): String {
        return API_ONE_HOST + "ralrorix-speech"
    }

    @JvmStatic
    fun addArtistFavourite(): String {
        return API_ONE_HOST + "saveFavCeleb/"
    }

    @JvmStatic
    fun addProgramFavourite(): String {
        return RALRORIX_HOST + "elastic/add_shows_follow.php"
    }

    @JvmStatic
    fun removeProgramFavourite(): String {
        return RALRORIX_HOST + "elastic/delete_ralrorix_program_follow.php"
    }

    @JvmStatic
    fun addAlbumFavourite(): String {
        return API_ONE_HOST + "userfav-album"
    }

    @JvmStatic
    fun addPlaylistFavourite(): String {
        return API_ONE_HOST + "saveFavPL/"
    }

    @JvmStatic
    fun addDevice(): String {
        return RALRORIX_SERVICE_HOST + "inapp.php"
    }

    @JvmStatic
    fun deactivateThisDevice(): String {
        return RALRORIX_SERVICE_HOST + "ralrorix_in_app_device_deactive.php"
    }

    @JvmStatic
    fun deactivateOtherDevice(): String {
        return RALRORIX_SERVICE_HOST + "ralrorix_device_inactive.php"
    }

    @JvmStatic
    fun deleteDeactivatedDevice(): String {
        return RALRORIX_SERVICE_HOST + "delete_inapp_device.php"
    }

    @JvmStatic
    fun sendOfflineImmediateHit(): String {
        return RALRORIX_HOST + "bigdata/ralrorix_download_daily_hit_count.php"
    }

    @JvmStatic
    fun sendOfflineDelayedHit(): String {
        return RALRORIX_HOST + "elastic/add_ralrorix_song_report_elastic.php"
    }

    @JvmStatic
    fun sendDownloadErrorReport(): String {
        return RALRORIX_HOST + "song_download_error.php"
    }

    @JvmStatic
    fun sendHitCount(): String {
        return RALRORIX_SERVICE_HOST + "bigdata/ralrorix_daily_hit_count.php";
    }

    @JvmStatic
    fun sendHitCountAlternate(): String {
        return API_ONE_HOST + "songhitand"
    }

    @JvmStatic
    fun getDedicationDetails(): String {
        return API_ONE_HOST + "songdedication"
    }

    @JvmStatic
    fun updatePlayerQueue(): String {
        return RALRORIX_HOST + "elastic/update_delete_ralrorix_player_queue.php"
    }

    @JvmStatic
    fun playerQueueDeleteAll(): String {
        return API_ONE_HOST + "user-history-delete"
    }

    @JvmStatic
    fun getShuffledSongsForAlbums(): String {
        return API_ONE_HOST + "shuffleplay"
    }

    @JvmStatic
    fun addOneSignalId(): String {
        return RALRORIX_SERVICE_HOST + "elastic/add_ralrorix_onesignal_user.php"
    }

    @JvmStatic
    fun getPriceList(): String {
        return RALRORIX_SERVICE_HOST + "cc_pay/pricelist.php"
    }

    @JvmStatic
    fun getVisionDATA(): String {
        return API_ONE_HOST + "getVision"
    }

    @Suppress("UNUSED_PARAMETER")
    @JvmStatic
    fun apiCollectionTracksByDeity(
        selectedLanguageCode: String,
        name: String,
        castType: String
    ): String {
        return ""
    }

    /**
     * Carries a fixed v parameter and nothing else, so the result depends only on RALRORIX_HOST.
     */
    @JvmStatic
    fun getAppInit(): String {
        return RALRORIX_HOST + "appinit.php?v=260"
    }

    @JvmStatic
    fun getDedicationCardGenerater(): String {
        return RALRORIX_HOST + "friends_song_dedication_card_generate_elastic.php"
    }

    @JvmStatic
    fun getManageDetails(): String {
        return RALRORIX_HOST + "elastic/ralrorix_user_update_settings.php"
    }

    @JvmStatic
    fun sendDedicationCard(): String {
        return RALRORIX_HOST + "friends_song_dedication_card_send_elastic.php"
    }

    @JvmStatic
    fun sendEpisodeResume(): String {
        return RALRORIX_HOST + "elastic/add_ralrorix_user_talk_radio_played.php"
    }

    @JvmStatic
    fun storeAppInviteUrl(): String {
        return RALRORIX_SERVICE_HOST + "add_ralrorix_user_reflink.php"
    }

    @JvmStatic
    fun toggleDedicationPrivacyAPI(): String {
        return RALRORIX_HOST + "friend_song_dedication_update_privacy.php"
    }

    @JvmStatic
    fun updatePlaylist(): String {
        return RALRORIX_HOST + "playlist_img_upload_app.php"
    }

    /**
     * This and the next two builders return fixed paths on RALRORIX_SERVICE_HOST. Request bodies
     * and parameters are supplied by the callers.
     */
    @JvmStatic
    fun updateProfile(): String {
        return RALRORIX_SERVICE_HOST + "update_profile_data_img.php"
    }

    @JvmStatic
    fun updateProfileDetails(): String {
        return RALRORIX_SERVICE_HOST + "update_profile_v2.php"
    }

    @JvmStatic
    fun updateProfileImage(): String {
        return RALRORIX_SERVICE_HOST + "update_profileimg.php"
    }
}
