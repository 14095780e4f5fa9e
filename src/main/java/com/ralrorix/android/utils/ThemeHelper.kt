/*
 * Maps a stored theme string to an AppCompat night mode and shows a bottom sheet for choosing it.
 * Every box or row tap in the sheet writes the choice to PreferenceManager at once. The Continue
 * button then reads that stored value back, applies it and recreates the activity. The context
 * passed in must be a BaseActivity.
 */
package com.ralrorix.android.utils

import android.app.Activity
import android.content.Context
import android.os.Build
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.widget.CheckBox
import android.widget.TextView

import androidx.appcompat.app.AppCompatDelegate

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.ralrorix.android.R
import com.ralrorix.android.activity.BaseActivity

object ThemeHelper {

    // Theme constants
    const val DEFAULT_MODE = "default"
    const val LIGHT_MODE = "light"
    const val DARK_MODE = "dark"
    private val isAtLeastL = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
    private val isAtLeastP = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P


    @JvmStatic
    fun applyTheme(theme: String) {
        // Unknown strings fall to the else branch, which follows the system on API 28 and up, uses
        // battery-based night mode on 21 to 27, and stays light before 21.
        val mode = when (theme) {
            LIGHT_MODE -> AppCompatDelegate.MODE_NIGHT_NO
            DARK_MODE -> AppCompatDelegate.MODE_NIGHT_YES
            else ->   if (isAtLeastP) AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
                        else if (isAtLeastL) AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY
                        else AppCompatDelegate.MODE_NIGHT_NO
        }
        Logger.d("setDefaultNightMode", mode)
        AppCompatDelegate.setDefaultNightMode(mode)
    }

    @JvmStatic
    fun openThemeSettings(mContext: Context) {
        val promptView =
            LayoutInflater.from(mContext).inflate(R.layout.bottom_sheet_theme_settings, null)

        val dialogue =
            BottomSheetDialog(mContext, R.style.BottomSheetTheme_Transparent)
        dialogue.setContentView(promptView)
        dialogue.setCancelable(false)
        dialogue.setCanceledOnTouchOutside(false)
        // The sheet is shown only for a live Activity, yet the views below are wired either way.
        if (mContext is Activity) {
            if (!mContext.isFinishing && !mContext.isDestroyed)
                dialogue.show()
        }
        // The BaseActivity cast below throws ClassCastException for any other context; it also
        // smart-casts mContext, which lets recreate() be called in the Continue handler.
        val displaymetrics = DisplayMetrics()
        (mContext as BaseActivity).windowManager.defaultDisplay.getMetrics(displaymetrics)

        val cb_light = promptView.findViewById<CheckBox>(R.id.cb_light)
        val cb_dark = promptView.findViewById<CheckBox>(R.id.cb_dark)
        val cb_default = promptView.findViewById<CheckBox>(R.id.cb_default)

        val btnContinue = promptView.findViewById<TextView>(R.id.btn_continue)
        btnContinue.setOnClickListener {
            dialogue.dismiss()
            // This reads the preference that the taps already saved, so a choice takes visible
            // effect only when Continue is pressed.
            applyTheme(PreferenceManager.getThemePreference())
            mContext.recreate()
        }
        val theme =PreferenceManager.getThemePreference()
        // The boxes are set before any change listener is attached, so this initial state writes
        // nothing.
        when (theme) {
            LIGHT_MODE -> {
                cb_light.isChecked = true
                cb_dark.isChecked = false
                cb_default.isChecked = false
            }
            DARK_MODE -> {
                cb_light.isChecked = false
                cb_dark.isChecked = true
                cb_default.isChecked = false
            }
            else -> {
                cb_light.isChecked = false
                cb_dark.isChecked = false
                cb_default.isChecked = true
            }
        }

        // Unchecking the other boxes fires their listeners first. For example, choosing light over
        // default makes the default listener write DEFAULT_MODE, and then this line writes
        // LIGHT_MODE, so LIGHT_MODE is what remains.
        cb_light.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                cb_dark.isChecked = false
                cb_default.isChecked = false
                PreferenceManager.setThemePreference(LIGHT_MODE)
            }

        }
        cb_dark.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                cb_light.isChecked = false
                cb_default.isChecked = false
                PreferenceManager.setThemePreference(DARK_MODE)
            }
        }
        // Unlike the other two listeners, this one also writes DEFAULT_MODE on uncheck, which is
        // why the light and dark listeners must write their own value last.
        cb_default.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                cb_dark.isChecked = false
                cb_light.isChecked = false
                PreferenceManager.setThemePreference(DEFAULT_MODE)
            }else{
                PreferenceManager.setThemePreference(DEFAULT_MODE)
            }

        }
        // A row tap sets the boxes, which also fires their listeners; the explicit write at the
        // end leaves the row's value stored.
        promptView.findViewById<View>(R.id.lay_light).setOnClickListener {
            cb_light.isChecked = true
            cb_dark.isChecked = false
            cb_default.isChecked = false
            PreferenceManager.setThemePreference(LIGHT_MODE)
        }
        promptView.findViewById<View>(R.id.lay_dark).setOnClickListener {
            cb_light.isChecked = false
            cb_dark.isChecked = true
            cb_default.isChecked = false
            PreferenceManager.setThemePreference(DARK_MODE)
        }
        promptView.findViewById<View>(R.id.lay_default).setOnClickListener {
            cb_light.isChecked = false
            cb_dark.isChecked = false
            cb_default.isChecked = true
            PreferenceManager.setThemePreference(DEFAULT_MODE)
        }
    }
}
