/*
 * Keeps per-install session flags in a private SharedPreferences file named after the package plus
 * ".SESSION_PREFERENCE". Each feature has a setter and getter pair that must use the same literal
 * key; keys are case-sensitive, and some differ from their method names. Writes go through the
 * core-ktx edit block, which applies asynchronously, while reads come from the in-memory
 * preferences, so a get right after a set already sees the new value. Most flags default to false
 * when never set, but the tap-target flags default to true and the start date defaults to the
 * current time.
 */
package com.ralrorix.android.utils

import android.content.Context
import android.content.SharedPreferences

import androidx.core.content.edit

import com.ralrorix.android.singleton.App

object SessionManager {

    /**
     * This suffix is appended to the package name, which keeps session data apart from the file
     * that uses the bare package name.
     */
    private const val SESSION_PREFERENCE = ".SESSION_PREFERENCE"
    /**
     * Kotlin prefers a candidate that needs no default arguments, so calls with no argument
     * resolve to the parameterless overload below; this overload is reached only when a file name
     * is given.
     */
    private fun getSessionPreference(fileName: String = App.getInstance().packageName): SharedPreferences {
        return App.getInstance().getSharedPreferences(fileName, Context.MODE_PRIVATE)
    }

    private fun getSessionPreference(): SharedPreferences {
        return App.getInstance().getSharedPreferences(
            App.getInstance().getPackageName() + SESSION_PREFERENCE,
            Context.MODE_PRIVATE,
        )
    }

    //////////////////////////////////////////////////////////////////
    /// Splash screen session
    //////////////////////////////////////////////////////////////////
    @JvmStatic
    fun setSplashScreenSession(count: Int) {
        // Stores the count as given; the getter returns 0 until the first write.
        getSessionPreference().edit() {
            putInt("splashScreenSession", count)
        }
    }

    @JvmStatic
    fun getSplashScreenSession(): Int {
        return getSessionPreference().getInt("splashScreenSession", 0)
    }

    @JvmStatic
    fun setPlayerOpenSession(isEnabled: Boolean) {
        getSessionPreference().edit() {
            putBoolean("playerOpenSession", isEnabled)
        }
    }

    @JvmStatic
    fun isPlayerOpenSession(): Boolean {
        return getSessionPreference().getBoolean("playerOpenSession", false)
    }

    //////////////////////////////////////////////////////////////////
    /// Login reminder session
    //////////////////////////////////////////////////////////////////
    @JvmStatic
    fun setLoginReminderSession(isEnabled: Boolean) {
        getSessionPreference().edit() {
            putBoolean("loginReminderSession", isEnabled)
        }
    }

    @JvmStatic
    fun isLoginReminderSession(): Boolean {
        return getSessionPreference().getBoolean(
            "loginReminderSession",
            false,
        )
    }

    //////////////////////////////////////////////////////////////////
    /// Sync & Resume session
    //////////////////////////////////////////////////////////////////
    @JvmStatic
    fun setSyncAndResumeCheckSession(isEnabled: Boolean) {
        getSessionPreference().edit() {
            putBoolean("syncAndResumeCheckSession", isEnabled)
        }
    }

    /** Use to sync & Resume session */
    @JvmStatic
    fun getSyncAndResumeCheckSession(): Boolean {
        return getSessionPreference().getBoolean("syncAndResumeCheckSession", false)
    }

    //////////////////////////////////////////////////////////////////
    /// Premium expired prompt session
    //////////////////////////////////////////////////////////////////
    @JvmStatic
    fun setPremiumExpiredPromptSession(isEnabled: Boolean) {
        getSessionPreference().edit() {
            // The key is "subscriptionExpiredPromptSession", not a premium-named key, so the
            // getter and any stored data must keep this spelling.
            putBoolean("subscriptionExpiredPromptSession", isEnabled)
        }
    }

    @JvmStatic
    fun getPremiumExpiredPromptSession(): Boolean {
        return getSessionPreference().getBoolean("subscriptionExpiredPromptSession", false)
    }

    //////////////////////////////////////////////////////////////////
    /// On Boarding prompt session
    //////////////////////////////////////////////////////////////////
    @JvmStatic
    fun setOnBoardingdPromptSession(isEnabled: Boolean) {
        getSessionPreference().edit() {
            putBoolean("OnBoardPromptSession", isEnabled)
        }
    }

    @JvmStatic
    fun getOnBoardingdPromptSession(): Boolean {
        return getSessionPreference().getBoolean("OnBoardPromptSession", false)
    }

    /// On Refresh session
    @JvmStatic
    fun getRefreshSession(): Boolean {
        // This key is shared with setRefreshSession below; changing one literal alone would make
        // this getter always return false.
        return getSessionPreference().getBoolean("OnRefreshSession", false)
    }

    @JvmStatic
    fun setRefreshSession(isEnabled: Boolean) {
        getSessionPreference().edit() {
            putBoolean("OnRefreshSession", isEnabled)
        }
    }
    //////////////////////////////////////////////////////////////////
    /// On Premium prompt session
    //////////////////////////////////////////////////////////////////

    @JvmStatic
    fun setOnPremiumPromptSession(isEnabled: Boolean) {
        getSessionPreference().edit() {
            putBoolean("OnPremiumPromptSession", isEnabled)
        }
    }

    @JvmStatic
    fun getOnPremiumPromptSession(): Boolean {
        return getSessionPreference().getBoolean("OnPremiumPromptSession", false)
    }

    //////////////////////////////////////////////////////////////////
    /// Home menu tap target session
    //////////////////////////////////////////////////////////////////
    @JvmStatic
    fun setTapTargetHomeMenuSession(isEnabled: Boolean) {
        getSessionPreference().edit() {
            putBoolean("TapTargetHomeMenu", isEnabled)
        }
    }

    @JvmStatic
    fun getTapTargetHomeMenuSession(): Boolean {
        // Defaults to true, so the home menu tap target counts as pending until false is stored;
        // clearAllAppSessions brings it back to true.
        return getSessionPreference().getBoolean("TapTargetHomeMenu", true)
    }

    //////////////////////////////////////////////////////////////////
    /// Player menu tap target session
    //////////////////////////////////////////////////////////////////
    @JvmStatic
    fun setTapTargetPlayerMenuSession(isEnabled: Boolean) {
        getSessionPreference().edit() {
            putBoolean("TapTargetPlayerMenu", isEnabled)
        }
    }

    @JvmStatic
    fun getTapTargetPlayerMenuSession(): Boolean {
        return getSessionPreference().getBoolean("TapTargetPlayerMenu", true)
    }

    //////////////////////////////////////////////////////////////////
    /// Clear All session Preference
    //////////////////////////////////////////////////////////////////
    @JvmStatic
    fun clearAllAppSessions() {
        getSessionPreference().edit() {
            // Clears only the session file, not the package-named one; afterwards every getter
            // returns its default, for example 0 for the splash count.
            clear()
        }
    }

    //////////////////////////////////////////////////////////////////
    /// Session start date
    //////////////////////////////////////////////////////////////////
    @JvmStatic
    fun setStartSessionDate(startTimeMillis: Long){
        getSessionPreference().edit {
            putLong("startSessionDate", startTimeMillis)
        }
    }

    @JvmStatic
    fun getStartSessionDate(): Long{
        // When no date is set, the current time is returned but not stored, so two calls before
        // setStartSessionDate give different values.
        return getSessionPreference().getLong("startSessionDate", System.currentTimeMillis())
    }


}
