/*
 * Persists the app's settings and cached user data in Android SharedPreferences through one
 * singleton of paired store/get methods. Values go to two main files: an app-wide file named after
 * the package, and a user file with the USER_PREFERENCE suffix that clearUserCredentials wipes
 * wholesale. Invite data and shown tooltips use their own named files. Setters open an editor, put
 * one value and call apply(), which updates the in-memory map at once and writes to disk later, so
 * a getter called right after sees the new value. Getters return the stored value or a fixed
 * default. A few defaults depend on other stored state, and a few writes also change the locale or
 * call FirebaseHelper. Every method reaches storage through App.getInstance(), so the application
 * object must exist before any call.
 */
package com.ralrorix.android.utils

import android.content.Context
import android.content.SharedPreferences
import android.text.TextUtils
import com.ralrorix.android.singleton.App
import java.util.Locale

/**
 * This class saves preferences in shared preferences. Can store preferences based on user or
 * application context
 */
object PreferenceManager {

    /**
     * Suffix appended to the package name to form the user file name, "<package
     * name>.USER_PREFERENCE", which keeps user-scoped keys apart from the app-wide file of the
     * same package name.
     */
    private const val USER_PREFERENCE = ".USER_PREFERENCE"

    /* APP PREF */
    @JvmStatic
    fun setDarkModePreference(isEnabled: Boolean) {
        // Stored in the app file rather than the user file, so the choice survives
        // clearUserCredentials. getDarkModePreference reads the same key and defaults to false.
        val edit = getAppPreference().edit()
        edit.putBoolean("isNightModeEnabled", isEnabled)
        edit.apply()
    }

    @JvmStatic
    fun storeOnBoardPreference(isEnabled: Boolean) {
        // Kept in the user file, so clearUserCredentials resets it and getOnBoardPreference falls
        // back to false until it is stored again.
        val edit = getUserPreference().edit()
        edit.putBoolean("onBoard", isEnabled)
        edit.apply()
    }

    @JvmStatic
    fun getOnBoardPreference(): Boolean {
        return getUserPreference().getBoolean("onBoard", false)
    }

    @JvmStatic
    fun storeOnesignalPlayerId(playerId: String) {
        // App-file value, so it is kept across logout. The getter returns "" until something has
        // been stored.
        val edit = getAppPreference().edit()
        edit.putString("OnesignalPlayerId", playerId)
        edit.apply()
    }

    @JvmStatic
    fun getOnesignalPlayerId(): String {
        // getString returns a nullable String. toString() turns it into a non-null result, and a
        // null here would become the text "null" rather than "".
        return getAppPreference().getString("OnesignalPlayerId", "").toString()
    }

    @JvmStatic
    fun setSubscribedTimeZone(tzOffset: String) {
        // Stored exactly as passed; no parsing or validation of the offset text happens here.
        val edit = getAppPreference().edit()
        edit.putString("subscribedTimeZone", tzOffset)
        edit.apply()
    }

    @JvmStatic
    fun getSubscribedTimeZone(): String {
        return getAppPreference().getString("subscribedTimeZone", "").toString()
    }

    @JvmStatic
    fun setAppSessionID(sessionId: String) {
        // Both session ids live in the app file under separate keys, so setting one never changes
        // the other, and neither is cleared by clearUserCredentials.
        val edit = getAppPreference().edit()
        edit.putString("AppSessionID", sessionId)
        edit.apply()
    }

    @JvmStatic
    fun getAppSessionID(): String {
        return getAppPreference().getString("AppSessionID", "").toString()
    }

    @JvmStatic
    fun setPlayerSessionID(sessionId: String) {
        val edit = getAppPreference().edit()
        edit.putString("PlayerSessionID", sessionId)
        edit.apply()
    }

    @JvmStatic
    fun getPlayerSessionID(): String {
        return getAppPreference().getString("PlayerSessionID", "").toString()
    }

    @JvmStatic
    fun getDarkModePreference(): Boolean {
        return getAppPreference().getBoolean("isNightModeEnabled", false)!!
    }

    @JvmStatic
    fun isDownloadsFirstLaunch(): Boolean {
        // Reads true until setDownloadsFirstLaunch(false) has been called, because the absent key
        // yields the default true.
        return getAppPreference().getBoolean("isDownloadsFirstLaunch", true)
    }

    @JvmStatic
    fun setDownloadsFirstLaunch(b: Boolean) {
        val edit = getAppPreference().edit()
        edit.putBoolean("isDownloadsFirstLaunch", b)
        edit.apply()
    }

    @JvmStatic
    fun isFirstLaunch(): Boolean {
        // True on every call until clearFirstLaunch writes false. It is in the app file, so
        // logging out does not make it true again.
        return getAppPreference().getBoolean("isFirstLaunch", true)
    }

    @JvmStatic
    fun clearFirstLaunch() {
        val edit = getAppPreference().edit()
        edit.putBoolean("isFirstLaunch", false)
        edit.apply()
    }

    @JvmStatic
    fun isFirstRun(): Boolean {
        // Independent of isFirstLaunch: clearFirstRun and clearFirstLaunch write different keys,
        // so each flag must be cleared on its own.
        return getAppPreference().getBoolean("isFirstRun", true)
    }

    @JvmStatic
    fun clearFirstRun() {
        val edit = getAppPreference().edit()
        edit.putBoolean("isFirstRun", false)
        edit.apply()
    }

    @JvmStatic
    fun storePreferredLanguage(language: String) {
        val edit = getAppPreference().edit()
        edit.putString("preferredLanguage", language)
        edit.apply()
    }

    @JvmStatic
    fun setAlbumFavCount(favAlbumCount: Int) {
        // Favourite and playlist counts sit in the user file, so they return to their defaults
        // after clearUserCredentials. The value is stored as given, with no check against negative
        // numbers.
        val edit = getUserPreference().edit()
        edit.putInt("albumFav", favAlbumCount)
        edit.apply()
    }

    @JvmStatic
    fun setCelebFavCount(favCelebCount: Int) {
        val edit = getUserPreference().edit()
        edit.putInt("celebFav", favCelebCount)
        edit.apply()
    }

    @JvmStatic
    fun setMyPlaylistCount(playlistCount: Int) {
        val edit = getUserPreference().edit()
        edit.putInt("myPlaylistCount", playlistCount)
        edit.apply()
    }

    @JvmStatic
    fun setPlaylistFavCount(playlistCount: Int) {
        val edit = getUserPreference().edit()
        edit.putInt("playlistCount", playlistCount)
        edit.apply()
    }

    /**
     * Integer onboarding state in the user file. getOnBoardState returns 0 when nothing has been
     * stored or after a logout wipe.
     */
    @JvmStatic
    fun setOnBoardState(onBoard: Int) {
        val edit = getUserPreference().edit()
        edit.putInt("onBoardState", onBoard)
        edit.apply()
    }


    @JvmStatic
    fun setOnPromoImage(promoImg: String) {
        // The three promo strings go to the user file under separate keys. Their getters
        // (getOnPromoImg, getOnPromoTxt, getOnPromoTrialTxt) each default to "".
        val edit = getUserPreference().edit()
        edit.putString("promoImg", promoImg)
        edit.apply()
    }

    @JvmStatic
    fun setOnPromoBtnText(promoTxt: String) {
        val edit = getUserPreference().edit()
        edit.putString("promoTxt", promoTxt)
        edit.apply()
    }

    @JvmStatic
    fun setOnPromoTrialText(promoTrailTxt: String) {
        val edit = getUserPreference().edit()
        edit.putString("promoTrialTxt", promoTrailTxt)
        edit.apply()
    }

    /**
     * Stores the caller's Long unchanged. getOnBoardTimeStamp returns 0 until one is written, so 0
     * marks "never stored".
     */
    @JvmStatic
    fun setTimeStampForOnBoard(timeStamp: Long) {
        val edit = getUserPreference().edit()
        edit.putLong("onBoardTimeStamp", timeStamp)
        edit.apply()
    }

    @JvmStatic
    fun setTimeStampForPremiumPopUP(onBoard: Long) {
        val edit = getUserPreference().edit()
        edit.putLong("onPremiumTimeStamp", onBoard)
        edit.apply()
    }

    @JvmStatic
    fun setSelectedLanguageCodes(languageCode: String) {
        // Converts the code with Helper.convertCodeToLanguage before saving. The selectedLanguages
        // key therefore holds the converted form, and getSelectedLanguageCodes converts it back
        // with convertLanguageToCode.
        setSelectedLanguages(Helper.convertCodeToLanguage(languageCode))
    }

    @JvmStatic
    fun setSelectedLanguages(languages: String) {
        // Writes whatever text is passed. isMultiLanguageEnabled later splits this value on
        // commas, so a comma-joined list is what marks a multi-language selection.
        val edit = getAppPreference().edit()
        edit.putString("selectedLanguages", languages)
        edit.apply()
    }

    @JvmStatic
    fun setOnBoardPref(onBoard: String) {
        val edit = getAppPreference().edit()
        edit.putString("onBoardSelectedMenu", onBoard)
        edit.apply()
    }

    @JvmStatic
    fun setTalkSelectedLanguageCodes(languageCode: String) {
        // Unlike setSelectedLanguageCodes, the codes are stored with no conversion.
        // getTalkSelectedLanguagesCodes falls back to "en" when the key is absent.
        val edit = getAppPreference().edit()
        edit.putString("selectedTalkLanguages", languageCode)
        edit.apply()
    }

    @JvmStatic
    fun setTalkCategoryPref(categoryId: String) {

        // Category id stored as a plain string in the app file; the getter returns "" when unset.
        val edit = getAppPreference().edit()
        edit.putString("talkCategoryPref", categoryId)
        edit.apply()
    }

    @JvmStatic
    fun setDisplayLanguageCode(code: String) {
        // Saves the code and a derived isUTFEnabled flag in the same editor, so both land in one
        // apply().
        val edit = getAppPreference().edit()
        edit.putString("displayLanguageCode", code)
        // Only the exact text "en" turns the flag off. For example "en" gives false, while "EN",
        // "hi" or "" all give true.
        if (code == "en")
            edit.putBoolean("isUTFEnabled", false)
        else
            edit.putBoolean("isUTFEnabled", true)
        // The values are persisted before setLocale runs, so getDisplayLanguageCode already
        // returns the new code by the time the locale is switched.
        edit.apply()
        // Applies the code to the running process's resources and default Locale immediately, not
        // only on the next start.
        setLocale(code)
    }

    @JvmStatic
    fun getPreferredLanguage(): String {
        // Returns "" when no language was stored. getSelectedLanguages also uses this as its own
        // fallback.
        return getAppPreference().getString("preferredLanguage", "").toString()
    }

    @JvmStatic
    fun getAlbumFavCount(): Int {
        // Counts read back from the user file default to 0, including after clearUserCredentials.
        return getUserPreference().getInt("albumFav", 0)
    }

    @JvmStatic
    fun getMyPlaylistCount(): Int {
        return getUserPreference().getInt("myPlaylistCount", 0)
    }

    @JvmStatic
    fun getOnBoardState(): Int {
        return getUserPreference().getInt("onBoardState", 0)

    }

    @JvmStatic
    fun getOnPromoImg(): String {
        // Promo getters read the user file and return "" for anything not yet stored.
        return getUserPreference().getString("promoImg", "").toString()
    }

    @JvmStatic
    fun getOnPromoTxt(): String {
        return getUserPreference().getString("promoTxt", "").toString()
    }
    @JvmStatic
    fun getOnPromoTrialTxt(): String {
        return getUserPreference().getString("promoTrialTxt", "").toString()
    }

    @JvmStatic
    fun getOnBoardTimeStamp(): Long {
        // 0 when no onboarding timestamp was stored, which callers can compare against real epoch
        // values.
        return getUserPreference().getLong("onBoardTimeStamp", 0)

    }

    @JvmStatic
    fun getPremiumPopUpTimeStamp(): Long {
        // Same default-0 rule for the premium pop-up timestamp kept by
        // setTimeStampForPremiumPopUP.
        return getUserPreference().getLong("onPremiumTimeStamp", 0)

    }

    @JvmStatic
    fun getSelectedLanguages(): String {
        // Falls back to the preferred language when no selection was saved. Kotlin evaluates
        // getPreferredLanguage() on every call, even when the key exists.
        return getAppPreference().getString("selectedLanguages", getPreferredLanguage()).toString()
    }

    @JvmStatic
    fun isMultiLanguageEnabled(): Boolean {
        // A plain comma split: "A,B" gives two parts and returns true, "A" or "" gives one part
        // and returns false, and a trailing comma as in "A," also yields two parts.
        val selectedLanguages = getSelectedLanguages().split(",")
        return selectedLanguages.size > 1
    }

    @JvmStatic
    fun getTalkSelectedLanguagesCodes(): String {
        // Default "en" means a user who never picked talk languages is treated as having selected
        // that one code.
        return getAppPreference().getString("selectedTalkLanguages", "en").toString()
    }
    @JvmStatic
    fun getTalkCategoryPref(): String {
        return getAppPreference().getString("talkCategoryPref", "").toString()
    }

    @JvmStatic
    fun getOnBoardPref(): String {
        // Stored onboarding menu selection, "" when none.
        return getAppPreference().getString("onBoardSelectedMenu", "").toString()
    }

    @JvmStatic
    fun getDisplayLanguageCode(): String {
        // Defaults to "en", the same value setDisplayLanguageCode treats as the case with
        // isUTFEnabled off.
        return getAppPreference().getString("displayLanguageCode", "en").toString()
    }

    @JvmStatic
    fun getPreferredLanguageCode(): String {
        // Converts the stored preferred language through Helper.convertLanguageToCode each time;
        // nothing is cached.
        return Helper.convertLanguageToCode(getPreferredLanguage())
    }

    @JvmStatic
    fun storePreferredLanguageCode(languageCode: String) {
        // Mirror of getPreferredLanguageCode: the code is converted before storage so
        // preferredLanguage keeps one form.
        storePreferredLanguage(Helper.convertCodeToLanguage(languageCode))
    }

    /**
     * @return comma/space separated value of ISO language codes (user selected)
     */
    @JvmStatic
    fun getSelectedLanguageCodes(): String {
        // Built from getSelectedLanguages, so with no explicit selection it reflects the preferred
        // language instead.
        return Helper.convertLanguageToCode(getSelectedLanguages())
    }

    @JvmStatic
    fun storeBrowseSortBy(sortBy: String) {
        val edit = getAppPreference().edit()
        edit.putString("BrowseSortBy", sortBy)
        edit.apply()
    }

    @JvmStatic
    fun getBrowseSortBy(): String {
        // "AZ" is returned until storeBrowseSortBy writes another value.
        return getAppPreference().getString("BrowseSortBy", "AZ").toString()
    }

    /**
     * Set Display preference for Desi Languages
     *
     */
    private fun setLocale(langCode: String) {
        // Works on the application context's resources, so the change affects resources fetched
        // through the application rather than one screen.
        val context = App.getInstance()
        val locale = Locale(langCode)

        val resources = context.resources
        val configuration = resources.configuration

        // Setting the layout direction from the same locale makes right-to-left languages mirror
        // the layout along with the text.
        configuration.setLocale(locale)
        configuration.setLayoutDirection(locale)
        // Also changes the JVM default Locale, which affects any later Locale-dependent formatting
        // in the process.
        Locale.setDefault(locale)
        // Pushes the modified configuration back into the resources so later string lookups use
        // the new language.
        resources.updateConfiguration(configuration, resources.displayMetrics)
        App.getInstance().createConfigurationContext(configuration)
    }

    @JvmStatic
    fun storePromoTitle(title: String) {
        // Promo title, description, button text and action use the user-file keys "title", "desc",
        // "promoButton" and "action". Their getters default to "", and logout clears them.
        val edit = getUserPreference().edit()
        edit.putString("title", title)
        edit.apply()
    }

    @JvmStatic
    fun storePromoDesc(desc: String) {
        val edit = getUserPreference().edit()
        edit.putString("desc", desc)
        edit.apply()
    }

    @JvmStatic
    fun storePromoButtonText(promoButton: String) {
        val edit = getUserPreference().edit()
        edit.putString("promoButton", promoButton)
        edit.apply()
    }

    @JvmStatic
    fun storePromoAction(action: String) {
        val edit = getUserPreference().edit()
        edit.putString("action", action)
        edit.apply()
    }

    /* USER PREF */
    @JvmStatic
    fun isUserLoggedIn(): Boolean {
        // Logged-in status is derived only from the stored guid. "", "   " or a missing key all
        // count as logged out because isBlank() is true for them.
        return !getRalrorixGuid().isBlank()
    }

    @JvmStatic
    fun storeRalrorixGuid(rguid: String) {
        // Saving a non-blank guid is what makes isUserLoggedIn return true. clearUserCredentials
        // removes it along with the rest of the user file.
        val edit = getUserPreference().edit()
        edit.putString("rguid", rguid)
        edit.apply()
    }

    @JvmStatic
    fun getPromoTilte(): String {
        return getUserPreference().getString("title", "").toString()
    }

    @JvmStatic
    fun getPromoDesc(): String {
        return getUserPreference().getString("desc", "").toString()
    }

    @JvmStatic
    fun getPromoButton(): String {
        return getUserPreference().getString("promoButton", "").toString()
    }
    @JvmStatic
    fun getPromoAction(): String {
        return getUserPreference().getString("action", "").toString()

    }


    @JvmStatic
    fun getRalrorixGuid(): String {
        // Returns "" when no guid is stored, which isUserLoggedIn reads as logged out.
        return if (App.isDebug) getUserPreference().getString("rguid", "").toString() else getUserPreference().getString("rguid", "").toString()
    }

    /*
    *  store firebase token
    */
    @JvmStatic
    fun storeFToken(token: String) {
        val edit = getUserPreference().edit()
        // Kept in the user file, so a logout wipe also drops the token and getFToken returns "".
        edit.putString("firebase_token", token)
        edit.apply()
    }

    @JvmStatic
    fun getFToken(): String {
        return if (App.isDebug) getUserPreference().getString("firebase_token", "").toString() else getUserPreference().getString("firebase_token", "").toString()
    }


    @JvmStatic
    fun storeRalrorixUserId(userId: String) {
        val edit = getUserPreference().edit()
        edit.putString("userId", userId)
        edit.apply()
    }

    @JvmStatic
    fun getRalrorixUserId(): String {
        return getUserPreference().getString("userId", "").toString()
    }
    @JvmStatic
    fun getRalrorixGuidOrToken(): String {
        // Logged-in users get their stored guid. Otherwise the value comes from
        // Helper.getDeviceMac(), and toString() converts a null from either branch into the text
        // "null".
        return (if (isUserLoggedIn()) getUserPreference().getString("rguid", "") else Helper.getDeviceMac()).toString()
    }

    @JvmStatic
    fun storeProfileImage(profileImage: String) {
        // Profile image, email, phone, birth date, location and the name fields are all user-file
        // strings that default to "" and are cleared together on logout.
        val edit = getUserPreference().edit()
        edit.putString("profileImage", profileImage)
        edit.apply()
    }

    @JvmStatic
    fun getProfileImage(): String {
        return getUserPreference().getString("profileImage", "").toString()
    }

    @JvmStatic
    fun storeUserEmail(userEmail: String) {
        val edit = getUserPreference().edit()
        edit.putString("userEmail", userEmail)
        edit.apply()
    }

    @JvmStatic
    fun storeUserPhoneNum(userPhNo: String) {
        val edit = getUserPreference().edit()
        edit.putString("userPhoneNum", userPhNo)
        edit.apply()
    }

    @JvmStatic
    fun storeUserDob(userDob: String) {
        val edit = getUserPreference().edit()
        edit.putString("userDob", userDob)
        edit.apply()
    }
    @JvmStatic
    fun storeUserLocation(userLocation: String) {
        val edit = getUserPreference().edit()
        edit.putString("userLocation", userLocation)
        edit.apply()
    }
    @JvmStatic
    fun getUserEmail(): String {
        return getUserPreference().getString("userEmail", "").toString()
    }
    @JvmStatic
    fun getUserPhoneNum(): String {
        return getUserPreference().getString("userPhoneNum", "").toString()
    }
    @JvmStatic
    fun getUserDob(): String {
        return getUserPreference().getString("userDob", "").toString()
    }
    @JvmStatic
    fun getUserLocation(): String {
        return getUserPreference().getString("userLocation", "").toString()
    }
    @JvmStatic
    fun storeUserName(userName: String) {
        val edit = getUserPreference().edit()
        edit.putString("userName", userName)
        edit.apply()
    }

    @JvmStatic
    fun getUserName(): String {
        return getUserPreference().getString("userName", "").toString()
    }

    @JvmStatic
    fun storeFullName(fullName: String) {
        val edit = getUserPreference().edit()
        edit.putString("fullName", fullName)
        edit.apply()
    }

    @JvmStatic
    fun getFullName(): String {
        return getUserPreference().getString("fullName", "").toString()
    }

    @JvmStatic
    fun storeDisplayName(displayName: String) {
        val edit = getUserPreference().edit()
        edit.putString("displayName", displayName)
        edit.apply()
    }

    @JvmStatic
    fun getDisplayName(): String {
        return getUserPreference().getString("displayName", "").toString()
    }

    @JvmStatic
    fun storeTrialUsed(userId: String) {
        val edit = getUserPreference().edit()
        // The passed string is stored under isTrialUsed as-is. getTrialUsed returns the text "0"
        // when nothing was stored.
        edit.putString("isTrialUsed", userId)
        edit.apply()
    }

    @JvmStatic
    fun getTrialUsed(): String {
        return getUserPreference().getString("isTrialUsed", "0").toString()
    }

    @JvmStatic
    fun storeTrialDuration(userId: String) {
        val edit = getUserPreference().edit()
        edit.putString("trialDuration", userId)
        edit.apply()
    }


    @JvmStatic
    fun getTrialDuration(): String {
        // Returns the text "15" until storeTrialDuration writes a value; callers parse it
        // themselves if they need a number.
        return getUserPreference().getString("trialDuration", "15").toString()
    }


    @JvmStatic
    fun storeAccountType(accountType: String) {
        val edit = getUserPreference().edit()
        edit.putString("accountType", accountType)
        edit.apply()
    }


    @JvmStatic
    fun getAccountType(): String {
        // Defaults to the text "0" when no account type was stored.
        return getUserPreference().getString("accountType", "0").toString()
    }



    @JvmStatic
    fun storeUserType(userType: String) {
        // The old type must be read before the write: unsubscribeFromTopic gets the previous value
        // ("" if none was stored), then the new one is saved.
        FirebaseHelper.unsubscribeFromTopic(getUserType())
        val edit = getUserPreference().edit()
        edit.putString("userType", userType)
        edit.apply()
        // Because apply() updates the in-memory map immediately, getUserType() here already
        // returns the new value, so subscribeToTopic receives the type just stored.
        FirebaseHelper.subscribeToTopic(getUserType())
    }


    @JvmStatic
    fun getUserType(): String {
        return getUserPreference().getString("userType", "").toString()
    }

    @JvmStatic
    fun storePremiumState(isPremium: Boolean) {
        val edit = getUserPreference().edit()
        // This flag is read by getWifiStreamQuality, getCellularStreamQuality and
        // getVideoAdReadyStatus, so changing it alters their results without any other call.
        edit.putBoolean("premiumState", isPremium)
        edit.apply()
    }

    @JvmStatic
    fun getPremiumState(): Boolean {
        return getUserPreference().getBoolean("premiumState", false)!!
    }

    @JvmStatic
    fun storeSubscrptionState(hasbox: Boolean) {
        val edit = getUserPreference().edit()
        // The subscription state is kept under the key "hasBox", and getSubscrptionState reads
        // that key with default false.
        edit.putBoolean("hasBox", hasbox)
        edit.apply()
    }

    @JvmStatic
    fun storeSubscrptionTitle(title: String) {
        val edit = getUserPreference().edit()
        // Subscription title, subtitle and button text are separate user-file strings, each ""
        // until stored.
        edit.putString("subscrptiontitle", title)
        edit.apply()
    }
    @JvmStatic
    fun storeSubscrptionSubTitle(title: String) {
        val edit = getUserPreference().edit()
        edit.putString("subscrptionsubtitle", title)
        edit.apply()
    }
    @JvmStatic
    fun storeSubscrptionButton(title: String) {
        val edit = getUserPreference().edit()
        edit.putString("subscrptionbutton", title)
        edit.apply()
    }


    @JvmStatic
    fun getSubscrptionState(): Boolean {
        return getUserPreference().getBoolean("hasBox", false)!!
    }

    @JvmStatic
    fun getSubscrptionTitle(): String {
        return getUserPreference().getString("subscrptiontitle", "").toString()
    }
    @JvmStatic
    fun getSubscrptionSubTitle(): String {
        return getUserPreference().getString("subscrptionsubtitle", "").toString()
    }
    @JvmStatic
    fun getSubscrptionButton(): String {
        return getUserPreference().getString("subscrptionbutton", "").toString()
    }

    @JvmStatic
    fun storeTrialStatus(isPremium: Boolean) {
        // Trial status boolean in the user file; it defaults to false and is reset by logout.
        val edit = getUserPreference().edit()
        edit.putBoolean("trialStatus", isPremium)
        edit.apply()
    }
    @JvmStatic
    fun getTrialStatus(): Boolean {
        return getUserPreference().getBoolean("trialStatus", false)!!
    }

    @JvmStatic
    fun storePaymentUrl(pUrl: String) {
        // Stored as plain text; no URL validation happens here.
        val edit = getUserPreference().edit()
        edit.putString("paymentUrl", pUrl)
        edit.apply()
    }


    @JvmStatic
    fun getPaymentUrl(): String {
        return getUserPreference().getString("paymentUrl", "").toString()
    }

    @JvmStatic
    fun storeCountryCode(countryCode: String) {
        // Country, city, region and coordinates go to the app file, so they outlive logout, unlike
        // storeUserCountryCode and storeUserCountryName, which use the user file.
        val edit = getAppPreference().edit()
        edit.putString("countryCode", countryCode)
        edit.apply()
    }

    @JvmStatic
    fun storeCountryName(countryName: String) {
        val edit = getAppPreference().edit()
        edit.putString("countryName", countryName)
        edit.apply()
    }

    @JvmStatic
    fun getCountryCode(): String {
        return getAppPreference().getString("countryCode", "").toString()
    }

    @JvmStatic
    fun getCountryName(): String {
        return getAppPreference().getString("countryName", "").toString()
    }

    @JvmStatic
    fun storeCityName(cityName: String) {
        val edit = getAppPreference().edit()
        edit.putString("cityName", cityName)
        edit.apply()
    }

    @JvmStatic
    fun getCityName(): String {
        return getAppPreference().getString("cityName", "").toString()
    }

    @JvmStatic
    fun storeLatitude(latitude: String) {
        // Latitude and longitude are kept as strings; callers must parse them, and an unset value
        // comes back as "".
        val edit = getAppPreference().edit()
        edit.putString("latitude", latitude)
        edit.apply()
    }

    @JvmStatic
    fun getLatitude(): String {
        return getAppPreference().getString("latitude", "").toString()
    }

    @JvmStatic
    fun storeLongitude(longitude: String) {
        val edit = getAppPreference().edit()
        edit.putString("longitude", longitude)
        edit.apply()
    }

    @JvmStatic
    fun getLongitude(): String {
        return getAppPreference().getString("longitude", "").toString()
    }

    @JvmStatic
    fun storeRegionName(regionName: String) {
        val edit = getAppPreference().edit()
        edit.putString("regionName", regionName)
        edit.apply()
    }

    @JvmStatic
    fun getRegionName(): String {
        return getAppPreference().getString("regionName", "").toString()
    }

    @JvmStatic
    fun setSyncOverCellularState(isEnabled: Boolean) {
        // Sync settings live in the user file and both default to false, including right after a
        // logout wipe.
        val edit = getUserPreference().edit()
        edit.putBoolean("isSyncOverCellularEnabled", isEnabled)
        edit.apply()
    }

    @JvmStatic
    fun getSyncOverCellularState(): Boolean {
        return getUserPreference().getBoolean("isSyncOverCellularEnabled", false)
    }

    @JvmStatic
    fun setAutoSyncState(isEnabled: Boolean) {
        val edit = getUserPreference().edit()
        edit.putBoolean("isAutoSyncEnabled", isEnabled)
        edit.apply()
    }

    @JvmStatic
    fun getAutoSyncState(): Boolean {
        return getUserPreference().getBoolean("isAutoSyncEnabled", false)
    }

    @JvmStatic
    fun setAutoPlayRecommendationState(isEnabled: Boolean) {
        val edit = getUserPreference().edit()
        edit.putBoolean("isAutoPlayRecommendationEnabled", isEnabled)
        edit.apply()
    }

    @JvmStatic
    fun getAutoPlayRecommendationState(): Boolean {
        // Auto-play recommendations default to enabled, unlike the sync flags above.
        return getUserPreference().getBoolean("isAutoPlayRecommendationEnabled", true)
    }

    @JvmStatic
    fun isInOfflineMode(): Boolean {
        // Offline mode is per user: clearUserCredentials turns it back to false.
        return getUserPreference().getBoolean("isInOfflineMode", false)
    }

    @JvmStatic
    fun switchOfflineMode(isEnabled: Boolean) {
        val edit = getUserPreference().edit()
        edit.putBoolean("isInOfflineMode", isEnabled)
        edit.apply()
    }

    @JvmStatic
    fun getLastListenSongId(): String {
        return getUserPreference().getString("lastListenId", "").toString()
    }

    @JvmStatic
    fun setLastListenSongId(songId: String) {
        val edit = getUserPreference().edit()
        // Last listened song id in the user file; the getter returns "" when none is stored.
        edit.putString("lastListenId", songId)
        edit.apply()
    }

    fun setDeviceStatus(isActive: Boolean) {
        val edit = getUserPreference().edit()
        edit.putBoolean("isDeviceActive", isActive)
        edit.apply()
    }

    fun getDeviceStatus(): Boolean {
        return getUserPreference().getBoolean("isDeviceActive", false)
    }

    @JvmStatic
    fun setQueueSyncVersion(versionCode: Long) {
        // Stored Long version; getQueueSyncVersion returns 0 before the first write.
        val edit = getUserPreference().edit()
        edit.putLong("playerQueueSyncVersion", versionCode)
        edit.apply()
    }

    @JvmStatic
    fun getQueueSyncVersion(): Long {
        return getUserPreference().getLong("playerQueueSyncVersion", 0)
    }

    @JvmStatic
    fun setDefaultStreamQuality(premiumFlag: Boolean) {
        val edit = getUserPreference().edit()
        // Premium users get Wi-Fi 4 and cellular 0, others 1 and 1. These match the defaults the
        // two getters use for the same cases, so explicit and implicit values agree.
        if (premiumFlag) {
            setWifiStreamQuality(4)
            setCellularStreamQuality(0)
        } else {
            setWifiStreamQuality(1)
            setCellularStreamQuality(1)
        }
        edit.apply()
    }

    @JvmStatic
    fun getWifiStreamQuality(): Int {
        val userPreference = getUserPreference()
        // The stored value wins whenever one exists. Only the default varies: logged in and
        // premium gives 4, and logged in but not premium or logged out gives 1.
        return if (isUserLoggedIn()) {
            if (getPremiumState()) {
                userPreference.getInt("wifiStreamQuality", 4)
            } else {
                userPreference.getInt("wifiStreamQuality", 1)
            }!!
        } else {
            userPreference.getInt("wifiStreamQuality", 1)!!
        }

    }

    @JvmStatic
    fun setWifiStreamQuality(state: Int) {
        val edit = getUserPreference().edit()
        edit.putInt("wifiStreamQuality", state)
        edit.apply()
    }

    @JvmStatic
    fun setCellularStreamQuality(state: Int) {
        val edit = getUserPreference().edit()
        edit.putInt("cellularStreamQuality", state)
        edit.apply()
    }

    @JvmStatic
    fun getCellularStreamQuality(): Int {
        val userPreference = getUserPreference()
        // Same pattern for cellular: the default is 0 for a logged-in premium user and 1
        // otherwise, and a stored value overrides both.
        return if (isUserLoggedIn()) {
            if (getPremiumState()) {
                userPreference.getInt("cellularStreamQuality", 0)!!
            } else {
                userPreference.getInt("cellularStreamQuality", 1)!!
            }
        } else {
            userPreference.getInt("cellularStreamQuality", 1)
        }
    }

    @JvmStatic
    fun setDownloadQuality(state: Int) {
        val edit = getUserPreference().edit()
        edit.putInt("downloadQuality", state)
        edit.apply()
    }

    @JvmStatic
    fun getDownloadQuality(): Int {
        // Download quality has a flat default of 0, with no dependence on login or premium state.
        return getUserPreference().getInt("downloadQuality", 0)
    }

    @JvmStatic
    fun isDownloadUsed(): Boolean {
        // Per-user flag, false until setDownloadUsed(true) and again after logout.
        return getUserPreference().getBoolean("isDownloadUsed", false)
    }

    @JvmStatic
    fun setDownloadUsed(isEnabled: Boolean) {
        val edit = getUserPreference().edit()
        edit.putBoolean("isDownloadUsed", isEnabled)
        edit.apply()
    }


    /*
    isDrawerUsed
     */
    @JvmStatic
    fun isDrawerUsed(): Boolean {
        // The drawer and first-download flags are app-wide, so they persist across different
        // logged-in users.
        return getAppPreference().getBoolean("isDrawerUsed", false)
    }

    @JvmStatic
    fun setDrawerUsed(isEnabled: Boolean) {
        val edit = getAppPreference().edit()
        edit.putBoolean("isDrawerUsed", isEnabled)
        edit.apply()
    }


    /*
    first download complete watcher
     */
    @JvmStatic
    fun isFirstDownloadCompleted(): Boolean {
        return getAppPreference().getBoolean("isFirstDownloadCompleted", false)
    }

    @JvmStatic
    fun setFirstDownloadCompleted(isEnabled: Boolean) {
        val edit = getAppPreference().edit()
        edit.putBoolean("isFirstDownloadCompleted", isEnabled)
        edit.apply()
    }


    /*
   first vibe created  watcher
   */
    @JvmStatic
    fun getPlaylistCreatedCount(): Int {
        // The caller supplies the new total; there is no increment helper for this counter, so the
        // read and the write happen outside this object.
        return getAppPreference().getInt("playlistCreatedCount", 0)
    }

    @JvmStatic
    fun setPlaylistCreatedCount(count: Int) {
        val edit = getAppPreference().edit()
        edit.putInt("playlistCreatedCount", count)
        edit.apply()
    }


    /*
  Sharing count watcher
   */
    @JvmStatic
    fun getShareCount(): Int {
        // Share count lives in the app file and defaults to 0.
        return getAppPreference().getInt("shareCount", 0)
    }

    @JvmStatic
    fun setShareCount(count: Int) {
        val edit = getAppPreference().edit()
        edit.putInt("shareCount", count)
        edit.apply()
    }


    /*
first song listen  watcher
 */
    @JvmStatic
    fun isFirstListenCompleted(): Boolean {
        // App-wide first-listen flag that stays true once set, across logouts.
        return getAppPreference().getBoolean("isFirstListenCompleted", false)
    }

    @JvmStatic
    fun setFirstListenCompleted(isEnabled: Boolean) {
        val edit = getAppPreference().edit()
        edit.putBoolean("isFirstListenCompleted", isEnabled)
        edit.apply()
    }


    /*
Podcast first song listen  watcher
 */

    @JvmStatic
    fun getPodcastListenCount(): Int {
        // Podcast listen count is set by the caller, like playlistCreatedCount.
        return getAppPreference().getInt("podcastListenCount", 0)
    }

    @JvmStatic
    fun setPodcastListenCount(count: Int) {
        val edit = getAppPreference().edit()
        edit.putInt("podcastListenCount", count)
        edit.apply()
    }

    @JvmStatic
    fun clearUserCredentials() {
        // Removes every key in the user file, including rguid, premium state, stream and privacy
        // settings. The app file and the APP_INVITE and TOOLTIPS files are left untouched.
        val edit = getUserPreference().edit()
        edit.clear()
        edit.apply()
    }

    @JvmStatic
    fun storeAppInviteURL(url: String) {
        // Invite link stored in the user file, separate from the APP_INVITE file used by
        // setAppInviteValue.
        val edit = getUserPreference().edit()
        edit.putString("app_invite_link", url)
        edit.apply()
    }

    @JvmStatic
    fun getAppInviteURL(): String {
        return getUserPreference().getString("app_invite_link", "").toString()
    }


  @JvmStatic
    fun setSleepTimerDuration(timerDuration: Int) {
        val edit = getUserPreference().edit()
        // Duration stored as given; getSleepTimerDuration returns 0 when none was stored.
        edit.putInt("sleepTimerDuration", timerDuration)
        edit.apply()
    }

    @JvmStatic
    fun getSleepTimerDuration(): Int {
       return getUserPreference().getInt("sleepTimerDuration", 0)
    }

    @JvmStatic
    fun setVideoAdReadyStatus(adStatus: Boolean) {
        val edit = getUserPreference().edit()
        edit.putBoolean("imAdStatus", adStatus)
        edit.apply()
    }

    @JvmStatic
    fun getVideoAdReadyStatus(): Boolean {
        // All three must hold. For example a stored true, a non-premium user and no car UI gives
        // true, while a premium user gets false whatever the stored flag says.
        return (getUserPreference().getBoolean("imAdStatus", true) && !getPremiumState()) && !MyMethod.isCarUiMode()
    }

    @JvmStatic
    fun setManageSettingsPrivacy(showMain: Boolean) {
        val edit = getUserPreference().edit()
        // The privacy switches are user-file booleans defaulting to false, and the show-settings
        // are ints defaulting to 0.
        edit.putBoolean("showMain", showMain)
        edit.apply()
    }

    @JvmStatic
    fun setDedicationCardPrivacy(showCard: Boolean) {
        val edit = getUserPreference().edit()
        edit.putBoolean("showCard", showCard)
        edit.apply()
    }

    @JvmStatic
    fun setManageSettingsShowPl(showPl: Int) {
        val edit = getUserPreference().edit()
        edit.putInt("showPl", showPl)
        edit.apply()
    }

    @JvmStatic
    fun setPlaylistPrivacySettings(showPl: Int) {
        val edit = getUserPreference().edit()
        edit.putInt("showPlaylistPrivacy", showPl)
        edit.apply()
    }

    @JvmStatic
    fun setManageSettingsShowFav(showFav: Int) {
        val edit = getUserPreference().edit()
        edit.putInt("showFav", showFav)
        edit.apply()
    }

    @JvmStatic
    fun setManageSettingsShowListen(showListen: Int) {
        val edit = getUserPreference().edit()
        edit.putInt("showListen", showListen)
        edit.apply()
    }

    @JvmStatic
    fun getManageSettingsPrivacy(): Boolean {
        return getUserPreference().getBoolean("showMain", false)
    }

    @JvmStatic
    fun getDedicationCardPrivacy(): Boolean {
        return getUserPreference().getBoolean("showCard", false)
    }

    @JvmStatic
    fun getManageSettingsShowPl(): Int {
        return getUserPreference().getInt("showPl", 0)
    }
    @JvmStatic
    fun getPlaylistPrivacySettings(): Int {
        // Playlist privacy defaults to 1, unlike the neighbouring show-settings that default to 0.
        return getUserPreference().getInt("showPlaylistPrivacy", 1)
    }

    @JvmStatic
    fun getManageSettingsShowFav(): Int {
        return getUserPreference().getInt("showFav", 0)
    }

    @JvmStatic
    fun getManageSettingsShowListen(): Int {
        return getUserPreference().getInt("showListen", 0)
    }

    @JvmStatic
    fun setMusicHomeSelectedTab(tabPos: Int) {
        val edit = getUserPreference().edit()
        // Selected tab positions are per user and fall back to 0 after a logout.
        edit.putInt("musicHomeSelectedTab", tabPos)
        edit.apply()
    }
    @JvmStatic
    fun getMusicHomeSelectedTab(): Int {
        return getUserPreference().getInt("musicHomeSelectedTab", 0)
    }
    @JvmStatic
    fun setDevotionalHomeSelectedTab(tabPos: Int) {
        val edit = getUserPreference().edit()
        edit.putInt("DevotionalHomeSelectedTab", tabPos)
        edit.apply()
    }
    @JvmStatic
    fun getDevotionalHomeSelectedTab(): Int {
        return getUserPreference().getInt("DevotionalHomeSelectedTab", 0)
    }
    @JvmStatic
    fun storeUserEndDate(endDate: String?) {
        // Lives in the app file and accepts null. Android treats putString with a null value as
        // removing the key, so getUserEndDate then returns "".
        val edit = getAppPreference().edit()
        edit.putString("endDate", endDate)
        edit.apply()
    }
    @JvmStatic
    fun getUserEndDate(): String {
        return getAppPreference().getString("endDate", "").toString()
    }
    @JvmStatic
    fun setAppUpdated(flag: Boolean) {
        // App-updated, rating and session markers are app-wide flags and counters that logout does
        // not reset.
        val edit = getAppPreference().edit()
        edit.putBoolean("isAppUpdated", flag)
        edit.apply()
    }
    @JvmStatic
    fun isAppUpdated(): Boolean {
        return getAppPreference().getBoolean("isAppUpdated", false)
    }
    @JvmStatic
    fun setRatingDoNotShow(flag: Boolean) {
        val edit = getAppPreference().edit()
        edit.putBoolean("RatingDoNotShow", flag)
        edit.apply()
    }
    @JvmStatic
    fun getRatingDoNotShow(): Boolean {
        return getAppPreference().getBoolean("RatingDoNotShow", false)
    }
    @JvmStatic
    fun setRatingSessionTimestamp(timestamp: Long) {
        // The caller supplies the timestamp; getRatingSessionTimestamp returns 0 when none is
        // stored.
        val edit = getAppPreference().edit()
        edit.putLong("ratingSessionTimestamp", timestamp)
        edit.apply()
    }
    @JvmStatic
    fun getRatingSessionTimestamp(): Long {
        return getAppPreference().getLong("ratingSessionTimestamp", 0)
    }
    @JvmStatic
    fun setRatingPlayCount(count: Int) {
        // Play count for the rating logic, set wholesale by the caller rather than incremented
        // here.
        val edit = getAppPreference().edit()
        edit.putInt("ratingPlayCount", count)
        edit.apply()
    }
    @JvmStatic
    fun getRatingPlayCount(): Int {
        return getAppPreference().getInt("ratingPlayCount", 0)
    }


    @JvmStatic
    fun isMigrationNeeded():Boolean{
        // A missing key reads as 0, which is outside 1..199, so a value that was never stored
        // means no migration. 150 returns true, while 0 and 200 return false.
        val version = getAppPreference().getInt("lastAppVersion",0)
        if(version in 1..199)
            return true
        return false
    }
    @JvmStatic
    fun getLastAppVersion():Int{
        // Returns the same stored version that isMigrationNeeded checks, 0 when never stored.
        return getAppPreference().getInt("lastAppVersion",0)
    }

    @JvmStatic
    fun setMigrationSuccessful(){
        val edit = getAppPreference().edit()
        // Writes the fixed value 260, which lies above the 1..199 range, so isMigrationNeeded
        // returns false from then on.
        edit.putInt("lastAppVersion",260)
        edit.apply()
    }

    @JvmStatic
    fun getAppInviteKeys():MutableSet<String>?{
        // The APP_INVITE file keeps an index set of every key written by setAppInviteValue,
        // alongside the values themselves. The default is an empty set when none was stored.
        return getAppPreference("APP_INVITE").getStringSet("appInviteKeys", setOf())
    }

    @JvmStatic
    fun getAppInviteValue(key : String):String{

        // Looks up a single invite value in the same file; unknown keys give "".
        return getAppPreference("APP_INVITE").getString(key,"").toString()
    }
    @JvmStatic
    fun setAppInviteValue(key : String, value : String){
        // Empty keys are ignored entirely: nothing is added to the index and no value is written.
        if(!TextUtils.isEmpty(key)){
            // The set returned by getStringSet must not be modified in place, so it is copied
            // before the new key is added. A repeated key leaves the set unchanged.
            val keySet = HashSet(getAppInviteKeys())
            keySet.add(key)
            val edit = getAppPreference("APP_INVITE").edit()
            // Index and value go through one editor and one apply(), so both become visible
            // together.
            edit.putStringSet("appInviteKeys",keySet)
            edit.putString(key,value)
            edit.apply()
        }
    }
    @JvmStatic
    fun clearAppInviteValues(){
        // Clears the whole APP_INVITE file, removing the index set and every stored value at once.
        val edit = getAppPreference("APP_INVITE").edit()
        edit.clear()
        edit.apply()
    }

    @JvmStatic
    fun getShownTooltips(): MutableSet<String>? {
        // Tooltips use their own TOOLTIPS file; an empty set is returned when none was recorded.
        return getAppPreference("TOOLTIPS").getStringSet("TooltipSet", HashSet())
    }

    @JvmStatic
    fun storeToolTip(value: String) {
        // Copies the returned set before changing it, for the same reason as in setAppInviteValue.
        val shownTooltips = HashSet(getShownTooltips())
        // Trims characters at or below the space character from both ends, so " tip " and "tip"
        // become one entry, and re-adding an existing id has no effect.
        shownTooltips.add(value.trim { it <= ' ' })
        val edit = getAppPreference("TOOLTIPS").edit()
        edit.putStringSet("TooltipSet", shownTooltips)
        edit.apply()
    }


    @JvmStatic
    fun getSessionPlayCount(reset : Boolean):Int{
        // Reads the count before any reset, so the previous value is returned. With 5 stored,
        // getSessionPlayCount(true) returns 5 and leaves 0 stored.
        var count = getAppPreference().getInt("sessionPlayCount",0)
        if(reset){
            val edit = getAppPreference().edit()
            edit.putInt("sessionPlayCount",0)
            // A reset of the play count also starts a new session by stamping sessionStart with
            // the current time.
            edit.putLong("sessionStart",TimeStampUtils.getCurrentTimeMillis().toLong())
            edit.apply()
        }
        return count
    }

    @JvmStatic
    fun getSessionStart(reset: Boolean): Long {
        // When the key is absent, the current time is returned. The default is computed on every
        // call, even when a value exists.
        val value = getAppPreference().getLong("sessionStart",TimeStampUtils.getCurrentTimeMillis().toLong())
        if(reset){
            val edit = getAppPreference().edit()
            // After this reset the key holds 0, and later reads return 0 rather than the current
            // time. Whichever of this method and getSessionPlayCount resets last decides the
            // stored start.
            edit.putLong("sessionStart",0)
            edit.apply()
        }
        return value
    }

    @JvmStatic
    fun increaseSessionPlayCount(){
        val edit = getAppPreference().edit()
        // Uses getSessionPlayCount(false), so incrementing never triggers the reset path.
        edit.putInt("sessionPlayCount",getSessionPlayCount(false)+1)
        edit.apply()
    }

    @JvmStatic
    fun increaseAppPlayCount(){
        val edit = getAppPreference().edit()
        // Read-then-write increment; at Int.MAX_VALUE, adding 1 wraps to Int.MIN_VALUE.
        edit.putInt("appPlayCount",getAppPlayCount()+1)
        edit.apply()
    }
    @JvmStatic
    fun getAppPlayCount():Int = getAppPreference().getInt("appPlayCount", 0)

    @JvmStatic
    fun increaseCompletedPlayCount(){
        val edit = getAppPreference().edit()
        edit.putInt("completedPlayCount",getCompletedPlayCount()+1)
        edit.apply()
    }
    @JvmStatic
    fun getCompletedPlayCount():Int = getAppPreference().getInt("completedPlayCount", 0)

    @JvmStatic
    fun setAppSessionDate(date:String){
        val edit = getAppPreference().edit()
        edit.putString("appSessionDate",date)
        edit.apply()
    }
    @JvmStatic
    fun getAppSessionDate():String = getAppPreference().getString("appSessionDate", "").toString()

    @JvmStatic
    fun setAppSessionCount(count:Int){
        val edit = getAppPreference().edit()
        // The key name includes the digits as written; setter and getter must keep the same
        // literal to share the value.
        edit.putInt("appSessionCount8218",count)
        edit.apply()
    }
    @JvmStatic
    fun getAppSessionCount():Int = getAppPreference().getInt("appSessionCount8218", 0)

    @JvmStatic
    fun increaseForYouClickCount(){
        val edit = getAppPreference().edit()
        // For-you clicks and app downloads use the same read-plus-one pattern, each with default
        // 0.
        edit.putInt("forYouClickCount",getForYouClickCount()+1)
        edit.apply()
    }
    @JvmStatic
    fun getForYouClickCount():Int = getAppPreference().getInt("forYouClickCount", 0)

    @JvmStatic
    fun increaseAppDownloadCount(){
        val edit = getAppPreference().edit()
        edit.putInt("appDownloadCount",getAppDownloadCount()+1)
        edit.apply()
    }
    @JvmStatic
    fun getAppDownloadCount():Int = getAppPreference().getInt("appDownloadCount", 0)


    @JvmStatic
    fun clearSwipeGesture(){
        val edit  = getAppPreference().edit()
        // Writes false to hide the gesture; showSwipeGesture returns true until this runs.
        edit.putBoolean("showSwipeGesture",false)
        edit.apply()
    }
    @JvmStatic
    fun showSwipeGesture(): Boolean {
        return getAppPreference().getBoolean("showSwipeGesture",true)
    }
    @JvmStatic
    fun setEqualizerState(isEnabled : Boolean){
        val edit = getAppPreference().edit()
        edit.putBoolean("equalizerState",isEnabled)
        edit.apply()
    }
    @JvmStatic
    fun getEqualizerState():Boolean{
        // Equalizer state is app-wide, defaulting to off.
        return getAppPreference().getBoolean("equalizerState",false)
    }
    @JvmStatic
    fun setEqualizerPresetPosition(value:Int){
        val edit = getAppPreference().edit()
        edit.putInt("equalizerPresetPosition", value)
        edit.apply()
    }

    @JvmStatic
    fun getEqualizerPresetPosition():Int{
        // Returns Int.MAX_VALUE rather than 0 when no position was stored, so an unset value never
        // equals position 0.
        return getAppPreference().getInt("equalizerPresetPosition", Int.MAX_VALUE)
    }
    @JvmStatic
    fun setEqualizerSeek(key:Int,value:Int){
        val edit = getAppPreference().edit()
        // The key is built from the integer, so for example key 3 is stored as "equalizer_seek_3".
        edit.putInt("equalizer_seek_$key",value)
        edit.apply()
    }
    @JvmStatic
    fun getEqualizerSeek(key: Int):Int{
        // The default 1500 applies to each band key until it is written.
        return getAppPreference().getInt("equalizer_seek_$key",1500)
    }

    @JvmStatic
    fun setBassBoost(value: Int) {
        val edit = getAppPreference().edit()
        // This is the same key setEqualizerSeek(99, ...) writes, so both methods share the value.
        // The fallback differs by reader: 500 here, 1500 through getEqualizerSeek(99).
        edit.putInt("equalizer_seek_99",value)
        edit.apply()
    }
    @JvmStatic
    fun getBassBoost(): Int {
     return getAppPreference().getInt("equalizer_seek_99",500)
    }

    @JvmStatic
    fun setSurroundSound(value: Int) {
        val edit = getAppPreference().edit()
        // Likewise shares "equalizer_seek_100" with setEqualizerSeek(100, ...), with the same
        // 500-versus-1500 default split.
        edit.putInt("equalizer_seek_100",value)
        edit.apply()
    }

    @JvmStatic
    fun getSurroundSound(): Int {
        return getAppPreference().getInt("equalizer_seek_100",500)
    }
    @JvmStatic
    fun isAppPreviewShown(): Boolean {
        return getAppPreference().getBoolean("isAppPreviewShown",false)
    }
    @JvmStatic
    fun clearAppPreviewShown(){
        val edit = getAppPreference().edit()
        // Despite the name, this writes true; isAppPreviewShown is false until it runs.
        edit.putBoolean("isAppPreviewShown", true)
        edit.apply()
    }
    @JvmStatic
    fun setSmartPlaylistSurvey(surveyCode: String) {
        val edit = getAppPreference().edit()
        // Both survey codes are app-file strings that default to "".
        edit.putString("Survey_SmartPlaylist",surveyCode)
        edit.apply()
    }
    @JvmStatic
    fun getSmartPlaylistSurvey(): String {
        return getAppPreference().getString("Survey_SmartPlaylist","").toString()
    }
    @JvmStatic
    fun setForYouUsageSurvey(surveyCode: String) {
        val edit = getAppPreference().edit()
        edit.putString("Survey_ForYouUsage",surveyCode)
        edit.apply()
    }
    @JvmStatic
    fun getForYouUsageSurvey(): String {
        return getAppPreference().getString("Survey_ForYouUsage","").toString()
    }

    @JvmStatic
    fun toggleNotificationSubscriptionState(key: String, state: Boolean) {
        val edit = getAppPreference().edit()
        // The caller chooses the key, and it lives in the same app file as every other app key, so
        // a name already used elsewhere would share that entry.
        edit.putBoolean(key,state)
        edit.apply()
    }
    @JvmStatic
    fun getNotificationSubscriptionState(key: String): Boolean {
        // Any topic key that was never written reads as subscribed (true).
        return getAppPreference().getBoolean(key,true)
    }

    @JvmStatic
    fun getPlayerType(): Int {
        // Player type, repeat and shuffle modes are stored ints defaulting to 0; no range check is
        // made on the values written.
        return getAppPreference().getInt("player_type",0)
    }
    @JvmStatic
    fun setPlayerType(value: Int) {
        val edit = getAppPreference().edit()
        edit.putInt("player_type",value)
        edit.apply()
    }
    @JvmStatic
    fun getRepeatMode(): Int {
        return getAppPreference().getInt("repeat_mode",0)
    }

    @JvmStatic
    fun setRepeatMode(value: Int) {
        val edit = getAppPreference().edit()
        edit.putInt("repeat_mode",value)
        edit.apply()
    }

    @JvmStatic
    fun getShuffleMode(): Int {
        return getAppPreference().getInt("shuffle_mode",0)
    }
    @JvmStatic
    fun setShuffleMode(value: Int) {
        val edit = getAppPreference().edit()
        edit.putInt("shuffle_mode",value)
        edit.apply()
    }
    @JvmStatic
    fun setSleepReminderEnabled(isEnabled: Boolean) {
        val edit = getAppPreference().edit()
        edit.putBoolean("SleepMusicHourEnabled",isEnabled)
        edit.apply()
    }

    @JvmStatic
    fun isSleepReminderEnabled(): Boolean {
        // The sleep reminder is on by default, at hour 22 minute 0 per the getters below, while
        // the work and wakeup reminders default to off.
        return getAppPreference().getBoolean("SleepMusicHourEnabled",true)
    }

    @JvmStatic
    fun setSleepReminderHour(hr: Int) {
        val edit = getAppPreference().edit()
        edit.putInt("SleepMusicHour",hr)
        edit.apply()
    }

    @JvmStatic
    fun getSleepReminderHour(): Int {
        return getAppPreference().getInt("SleepMusicHour",22)
    }

    @JvmStatic
    fun setSleepReminderMin(min: Int) {
        val edit = getAppPreference().edit()
        edit.putInt("SleepMusicMin",min)
        edit.apply()
    }

    @JvmStatic
    fun getSleepReminderMin(): Int {
        return getAppPreference().getInt("SleepMusicMin",0)
    }
    @JvmStatic
    fun setWorkReminderEnabled(isEnabled: Boolean) {
        val edit = getAppPreference().edit()
        edit.putBoolean("WorkMusicHourEnabled",isEnabled)
        edit.apply()
    }

    @JvmStatic
    fun isWorkReminderEnabled(): Boolean {
        // Work reminder: off by default, hour 8, minute 0.
        return getAppPreference().getBoolean("WorkMusicHourEnabled",false)
    }

    @JvmStatic
    fun setWorkReminderHour(hr: Int) {
        val edit = getAppPreference().edit()
        edit.putInt("WorkMusicHour",hr)
        edit.apply()
    }

    @JvmStatic
    fun getWorkReminderHour(): Int {
        return getAppPreference().getInt("WorkMusicHour",8)
    }

    @JvmStatic
    fun setWorkReminderMin(min: Int) {
        val edit = getAppPreference().edit()
        edit.putInt("WorkMusicMin",min)
        edit.apply()
    }

    @JvmStatic
    fun getWorkReminderMin(): Int {
        return getAppPreference().getInt("WorkMusicMin",0)
    }

    @JvmStatic
    fun setWakeupReminderEnabled(isEnabled: Boolean) {
        val edit = getAppPreference().edit()
        edit.putBoolean("WakeupMusicHourEnabled",isEnabled)
        edit.apply()
    }

    @JvmStatic
    fun isWakeupReminderEnabled(): Boolean {
        // Wakeup reminder: off by default, hour 10, minute 0.
        return getAppPreference().getBoolean("WakeupMusicHourEnabled",false)
    }

    @JvmStatic
    fun setWakeupReminderHour(hr: Int) {
        val edit = getAppPreference().edit()
        edit.putInt("WakeupMusicHour",hr)
        edit.apply()
    }

    @JvmStatic
    fun getWakeupReminderHour(): Int {
        return getAppPreference().getInt("WakeupMusicHour",10)
    }

    @JvmStatic
    fun setWakeupReminderMin(min: Int) {
        val edit = getAppPreference().edit()
        edit.putInt("WakeupMusicMin",min)
        edit.apply()
    }

    @JvmStatic
    fun getWakeupReminderMin(): Int {
        return getAppPreference().getInt("WakeupMusicMin",0)
    }


    /********************PRIVATE METHODS*********************/
    private fun getAppPreference(fileName: String = App.getInstance().packageName): SharedPreferences {
        // With no argument the file name is the package name, giving the main app file.
        // "APP_INVITE" and "TOOLTIPS" select the separate files. Android caches instances per
        // name, so repeated calls are cheap.
        return App.getInstance().getSharedPreferences(fileName, Context.MODE_PRIVATE)
    }

    private fun getUserPreference(): SharedPreferences {
        // Same mode and context as getAppPreference, with the USER_PREFERENCE suffix; this is the
        // only file clearUserCredentials empties.
        return App.getInstance().getSharedPreferences(App.getInstance().packageName + USER_PREFERENCE, Context.MODE_PRIVATE)
    }

    @JvmStatic
    fun getExpiredLastShownTime():Long{
        // Last-shown times are user-file Longs that read 0 before the first write and after
        // logout.
        return getUserPreference().getLong("expiredLastShownTime",0)
    }

    @JvmStatic
    fun setExpiredLastShownTime(timeStamp: Long) {
        val edit = getUserPreference().edit()
        edit.putLong("expiredLastShownTime", timeStamp)
        edit.apply()
    }

    @JvmStatic
    fun getRefreshLastShownTime():Long{
        return getUserPreference().getLong("refreshLastShownTime",0)
    }

    @JvmStatic
    fun setRefreshLastShownTime(timeStamp: Long) {
        val edit = getUserPreference().edit()
        edit.putLong("refreshLastShownTime", timeStamp)
        edit.apply()
    }
    @JvmStatic
    fun storeSubscriptionOffer(percentage: Int) {
        val edit = getUserPreference().edit()
        // Offer percentage stored as an int, 0 when unset.
        edit.putInt("subscriptionOffer", percentage)
        edit.apply()
    }
    @JvmStatic
    fun getSubscriptionOffer(): Int {
        return getUserPreference().getInt("subscriptionOffer", 0)
    }
    @JvmStatic
    fun setSelectedDevicePos(pos: Int) {
        val edit = getAppPreference().edit()
        // Device position is app-wide, defaulting to 0.
        edit.putInt("selectedDevicePos",pos)
        edit.apply()
    }

    @JvmStatic
    fun getSelectedDevicePos(): Int {
        return getAppPreference().getInt("selectedDevicePos",0)
    }

    @JvmStatic
    fun storeRefreshButtonPreference(isEnabled: Boolean) {
        val edit = getUserPreference().edit()
        // Refresh button flag in the user file, default false.
        edit.putBoolean("refresh", isEnabled)
        edit.apply()
    }
    @JvmStatic
    fun getRefreshButtonPreference(): Boolean {
        return getUserPreference().getBoolean("refresh", false)
    }

    @JvmStatic
    fun setThemePreference(theme: String) {
        val edit = getAppPreference().edit()
        edit.putString("theme_pref", theme)
        edit.apply()
    }

    @JvmStatic
    fun getThemePreference(): String {
        // Returns "default" until setThemePreference stores another value.
        return getAppPreference().getString("theme_pref", "default").toString()
    }

    @JvmStatic
    fun setAppChannelsArray(channels:String){
        val edit = getAppPreference().edit()
        // The channel list is kept as a raw string; no parsing happens in this object.
        edit.putString("appChannelsArray",channels)
        edit.apply()
    }

    @JvmStatic
    fun getAppChannelsArray(): String {
        return getAppPreference().getString("appChannelsArray", "").toString()
    }

    @JvmStatic
    fun setPublicIPAddress(ip:String){
        val edit = getAppPreference().edit()
        edit.putString("publicIP",ip)
        edit.apply()
    }
    @JvmStatic
    fun getPublicIPAddress(): String? {
        // The fallback from Helper.getDeviceIPAddress is computed on every call, even when a value
        // is stored. The result stays nullable and is passed through unconverted.
        return getAppPreference().getString("publicIP", Helper.getDeviceIPAddress(App.getInstance()))
    }
    @JvmStatic
    fun storeUserCountryCode(countryCode: String) {
        val edit = getUserPreference().edit()
        // User country code and name are per user and cleared on logout, while countryCode and
        // countryName in the app file are not.
        edit.putString("UserCountryCode", countryCode)
        edit.apply()
    }

    @JvmStatic
    fun getUserCountryCode(): String {
        return getUserPreference().getString("UserCountryCode", "").toString()
    }

    @JvmStatic
    fun storeUserCountryName(countryName: String) {
        val edit = getUserPreference().edit()
        edit.putString("UserCountryName", countryName)
        edit.apply()
    }

    @JvmStatic
    fun getUserCountryName(): String {
        return getUserPreference().getString("UserCountryName", "").toString()
    }

    @JvmStatic
    fun getPinnedPlaylist(): String {
        return ""
    }






}
