/*
 * Collects app-wide helpers in one singleton: connectivity checks, dp-to-pixel and margin
 * conversion, text decoding and hashing, album list ordering, download file names, a bottom sheet
 * for choosing download quality, storage of account responses, and a few network, chat-id and URL
 * helpers. The object holds no fields of its own, so shared state lives in PreferenceManager. The
 * quality chosen in the sheet is later read by getDownloadingMediaUrl. The premium state written
 * by parseUserDetails, parseRemoteUserDetails or offlineValidation decides whether the sheet opens
 * at all. Network calls are queued through RequestManager and handled in callbacks, with
 * parseUserDetails chained after a successful trial activation. Several methods cast their Context
 * to Activity or BaseActivity, so callers must pass an activity there.
 */
package com.ralrorix.android.utils

import android.app.Activity
import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.os.Build
import android.text.Html
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView

import androidx.annotation.ColorInt
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.graphics.drawable.DrawableCompat
import androidx.mediarouter.app.MediaRouteButton

import com.android.volley.Request
import com.android.volley.Response
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.iid.FirebaseInstanceId
import com.instabug.library.Instabug
import com.ralrorix.android.R
import com.ralrorix.android.activity.BaseActivity
import com.ralrorix.android.constant.ApiHelper
import com.ralrorix.android.constant.VariableHelper.DOWNLOAD_PREFIX
import com.ralrorix.android.constant.VariableHelper.SONGS_STORAGE_EXTENSION
import com.ralrorix.android.data.Album
import com.ralrorix.android.data.Playlist
import com.ralrorix.android.data.Song
import com.ralrorix.android.network.RequestManager
import com.ralrorix.android.network.VolleyErrorHandler
import com.ralrorix.android.network.VolleyRequest
import com.ralrorix.android.singleton.App
import com.tonyodev.fetch2.Status

import org.json.JSONObject

import java.io.UnsupportedEncodingException
import java.math.BigInteger
import java.net.NetworkInterface
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.regex.Pattern

object MyMethod {

    /**
     * True while the active network is connected or still connecting. With no active network the
     * null check gives false. The service is looked up from the App instance on each read, so the
     * value is never cached.
     */
    @JvmStatic
    val isNetworkAvailable: Boolean
        get() {
            val connectivityManager = App.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetworkInfo = connectivityManager.activeNetworkInfo
            return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting
        }

    /**
     * From API 21 only the active network's type is checked, so Wi-Fi counts only when it is the
     * network in use. Below 21 the Wi-Fi network's own connected flag is read. Any exception is
     * printed and yields false, including one raised by reading the type of a null network info
     * inside the try.
     */
    @JvmStatic
    val isWifiAvailable: Boolean
        get() {
            var isWifiAvailable = false
            try {
                val connManager = App.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                if (Build.VERSION.SDK_INT >= 21) {
                    val networkInfo = connManager.activeNetworkInfo
                    if (networkInfo.type == ConnectivityManager.TYPE_WIFI)
                        isWifiAvailable = true
                } else {
                    val mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
                    isWifiAvailable = mWifi.isConnected
                }

            } catch (e: Exception) {
                e.printStackTrace()
                isWifiAvailable = false
            }

            return isWifiAvailable
        }


    @JvmStatic
    @JvmOverloads
    fun dpToPx(context: Context, dpOrId: Int, isResource: Boolean = false): Int {
        val resources = context.resources
        val px: Int
        if (isResource) {
            // The dimension from getDimension is already in pixels, so it is only rounded.
            px = Math.round(resources.getDimension(dpOrId))
        } else {
            px = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpOrId.toFloat(), resources.displayMetrics))
        }
        return px
    }

    /**
     * Follows the application/x-www-form-urlencoded rules in UTF-8, so a space becomes '+' rather
     * than %20. Java callers must handle the declared UnsupportedEncodingException.
     */
    @JvmStatic
    @Throws(UnsupportedEncodingException::class)
    fun urlEncode(param: String): String {
        return URLEncoder.encode(param, "utf-8")
    }

    /**
     * Hashes the UTF-8 bytes of the string, which is Kotlin's default charset for toByteArray, and
     * prints the 128-bit digest in lowercase hexadecimal. If MD5 is unavailable, the exception is
     * printed and the input string itself is returned.
     */
    fun generateMD5Hash(string: String): String {
        var hash = string
        try {
            val hashType = "MD5"
            val md5Digest = MessageDigest.getInstance(hashType)
            val bytes = string.toByteArray()
            md5Digest.update(bytes, 0, bytes.size)
            // Signum 1 makes the digest a non-negative number, so toString(16) never prints a
            // minus sign for digests whose top bit is set.
            hash = BigInteger(1, md5Digest.digest()).toString(16)
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        }

        return hash
    }

    /**
     * Switches the process-wide AppCompat night mode and stores the same flag through
     * PreferenceManager. simpleName is used only in the log line, to show which caller asked.
     */
    @JvmStatic
    fun setNightMode(flag: Boolean, simpleName: String) {
        Logger.d("setNightMode from : $simpleName ", flag)
        if (flag) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            PreferenceManager.setDarkModePreference(true)
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            PreferenceManager.setDarkModePreference(false)
        }
    }

    /**
     * Null gives empty text. Otherwise the HTML is first turned into plain text, then URL-decoded
     * twice, so doubly escaped input is fully unwrapped: a%2520b becomes a%20b after the first
     * pass and a b after the second. If the first decode fails, the second runs on the original
     * raw string. If the second fails, the original raw string is returned, not the once-decoded
     * one, because response starts as passString.
     */
    @JvmStatic
    fun getDecodedString(passString: String?): String {
        if (passString == null) {
            return ""
        } else {
            var response: String = passString
            var decodedString: String
            val cleanString: String
            // FROM_HTML_MODE_LEGACY exists from API 24. Older versions use the single-argument
            // form, which parses in the same legacy mode.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                cleanString = Html.fromHtml(passString, Html.FROM_HTML_MODE_LEGACY).toString()
            } else {
                cleanString = Html.fromHtml(passString).toString()
            }
            try {
                // A malformed escape, such as a lone % or a % followed by non-hex characters,
                // makes decode throw IllegalArgumentException, which the catch turns into the
                // raw-string fallback.
                decodedString = URLDecoder.decode(cleanString, "UTF-8")
            } catch (e: Exception) {
                decodedString = passString
            }
            try {
                // The one-argument decode uses the platform default charset instead of naming
                // UTF-8.
                response = URLDecoder.decode(decodedString)
            } catch (e: Exception) {
                // fall back to the original text
            }

            return response
        }
    }

    /**
     * left and right are dp values converted through dpToPx, while the current top and bottom
     * margins are kept. The params object is changed in place. When the view's layout params are
     * not margin params, the cast throws. The raw values are then applied as left and right
     * padding in pixels, and top and bottom padding are set to zero.
     */
    @JvmStatic
    fun setMarginLeftRight(v: View, context: Context, left: Int, right: Int) {
        try {
            val param = v.layoutParams as ViewGroup.MarginLayoutParams
            param.setMargins(dpToPx(context, left), param.topMargin, dpToPx(context, right), param.bottomMargin)
        } catch (e: ClassCastException) {
            v.setPadding(left, 0, right, 0)
        }

    }

    /**
     * All four values are dp, converted to pixels and written into the existing params object in
     * place. When the params have no margins, only left and right are used: they are applied as
     * padding without dp conversion, and top and bottom padding become zero.
     */
    @JvmStatic
    fun setMargins(v: View, context: Context, left: Int, top: Int, right: Int, bottom: Int) {
        try {
            val param = v.layoutParams as ViewGroup.MarginLayoutParams
            param.setMargins(dpToPx(context, left), dpToPx(context, top), dpToPx(context, right), dpToPx(context, bottom))
        } catch (e: ClassCastException) {
            v.setPadding(left, 0, right, 0)
        }

    }

    /**
     * Orders albums by albumYear, ascending. groupBy keeps the sorted order inside each group, and
     * toSortedMap then orders the groups by year. sortedWith is stable, so albums that share a
     * year keep their input order. Example: years B, A, B in that order come out as the A album,
     * then both B albums in their original relative order.
     */
    @JvmStatic
    fun getDecadeSorted(list: ArrayList<Album>): ArrayList<Album> {
        val albums = ArrayList<Album>()

        val sortedList = list.sortedWith(Comparator { p1, p2 -> compareValues(p1.albumYear, p2.albumYear) })
        val sortedMap = sortedList.groupBy { it.albumYear }

        for (item in sortedMap.toSortedMap()) {
            albums.addAll(item.value)
        }

        return albums
    }

    /**
     * Sorts by favCount, descending, then groups by the first character of albumName and emits the
     * groups in character order. The result is ordered by first letter and, within one letter,
     * most favourited first. Characters compare by UTF-16 code unit, so uppercase letters come
     * before lowercase ones, and Latin letters before most other scripts.
     */
    @JvmStatic
    fun getAlbumPopularSorted(list: ArrayList<Album>): ArrayList<Album> {
        val albums = ArrayList<Album>()

        val sortedList = list.sortedWith(Comparator { p1, p2 -> compareValues(p2.favCount, p1.favCount) })
        val sortedMap = sortedList.groupBy { it.albumName[0] }

        for (item in sortedMap.toSortedMap()) {
            albums.addAll(item.value)
        }

        return albums
    }

    /**
     * Groups by albumYear like getDecadeSorted, but the earlier sort is by albumNameEn. Within
     * each year, albums therefore appear in English-name order. Example: names C and A in year Y,
     * plus B in an earlier year, give B, then A, then C.
     */
    @JvmStatic
    fun getDecadeDefaultSorted(list: ArrayList<Album>): ArrayList<Album> {
        val albums = ArrayList<Album>()

        val sortedList = list.sortedWith(Comparator { p1, p2 -> compareValues(p1.albumNameEn, p2.albumNameEn) })
        val sortedMap = sortedList.groupBy { it.albumYear }

        for (item in sortedMap.toSortedMap()) {
            albums.addAll(item.value)
        }
        return albums
    }

    /**
     * Uses albumName as the key when it is non-empty and albumNameEn otherwise, both for sorting
     * and for the first-character group, so the two stay consistent. Grouping an already sorted
     * list by its key's first character and ordering the groups by that character cannot change
     * the order. The result is simply the list sorted by that key.
     */
    @JvmStatic
    fun getAlbumDefaultSorted(list: ArrayList<Album>): ArrayList<Album> {
        val albums = ArrayList<Album>()

        val sortedList = list.sortedWith(Comparator { p1, p2 ->
            compareValues(
                    if (p1.albumName.isNotEmpty()) p1.albumName else p1.albumNameEn,
                    if (p2.albumName.isNotEmpty()) p2.albumName else p2.albumNameEn
            )
        })

        val sortedMap = sortedList.groupBy {
            if (it.albumName.isNotEmpty()) it.albumName[0] else it.albumNameEn[0]
        }

        for (item in sortedMap.toSortedMap()) {
            albums.addAll(item.value)
        }
        return albums
    }

    /**
     * Builds the stored download name from a media id. A value that already contains
     * DOWNLOAD_PREFIX only gets SONGS_STORAGE_EXTENSION appended when it is missing, and is
     * returned unchanged when it has both. Otherwise, with enc true the stored quality picks a
     * suffix: 3 adds _256, 2 adds _128, and 1, 0 or any other value adds none. With enc false no
     * suffix is added. Example: media m, enc true and quality 2 give DOWNLOAD_PREFIX + m_128 +
     * SONGS_STORAGE_EXTENSION.
     */
    @JvmStatic
    fun getDownloadingMediaUrl(media: String, enc: Boolean): String {
        var mediaUrl = media
        if (!media.contains(DOWNLOAD_PREFIX)) {
            if (enc) {
                mediaUrl = when {
                    PreferenceManager.getDownloadQuality() == 3 ->
                        // High Quality Download
                        DOWNLOAD_PREFIX + media + "_256" + SONGS_STORAGE_EXTENSION
                    PreferenceManager.getDownloadQuality() == 2 ->
                        // Medium Quality Download
                        DOWNLOAD_PREFIX + media + "_128" + SONGS_STORAGE_EXTENSION
                    else -> DOWNLOAD_PREFIX + media + SONGS_STORAGE_EXTENSION
                }
            } else mediaUrl = DOWNLOAD_PREFIX + media + SONGS_STORAGE_EXTENSION
        } else if (!media.contains(SONGS_STORAGE_EXTENSION))
            mediaUrl = media + SONGS_STORAGE_EXTENSION
        return mediaUrl
    }

    /**
     * Applies the same prefix and extension rules as getDownloadingMediaUrl, but never adds a
     * quality suffix, which matches that method's enc false path.
     */
    @JvmStatic
    fun getDownloadingMediaRegularUrl(media: String): String {
        var mediaUrl = media
        if (!media.contains(DOWNLOAD_PREFIX))
            mediaUrl = DOWNLOAD_PREFIX + media + SONGS_STORAGE_EXTENSION
        else if (!media.contains(SONGS_STORAGE_EXTENSION))
            mediaUrl = media + SONGS_STORAGE_EXTENSION
        return mediaUrl
    }

    /**
     * Works like getDownloadingMediaUrl with quality fixed at 2, without reading the stored
     * preference. With enc true, _128 goes between the id and the extension.
     */
    @JvmStatic
    fun getDownloadingMediaMediumUrl(media: String, enc: Boolean): String {
        var mediaUrl = media
        if (!media.contains(DOWNLOAD_PREFIX)) {
            if (enc) {
                mediaUrl = DOWNLOAD_PREFIX + media + "_128" + SONGS_STORAGE_EXTENSION
            } else mediaUrl = DOWNLOAD_PREFIX + media + SONGS_STORAGE_EXTENSION
        } else if (!media.contains(SONGS_STORAGE_EXTENSION))
            mediaUrl = media + SONGS_STORAGE_EXTENSION
        return mediaUrl
    }

    /**
     * Works like getDownloadingMediaUrl with quality fixed at 3, without reading the stored
     * preference. With enc true, _256 goes between the id and the extension.
     */
    @JvmStatic
    fun getDownloadingMediaHDUrl(media: String, enc: Boolean): String {
        var mediaUrl = media
        if (!media.contains(DOWNLOAD_PREFIX)) {
            if (enc) {
                mediaUrl = DOWNLOAD_PREFIX + media + "_256" + SONGS_STORAGE_EXTENSION
            } else mediaUrl = DOWNLOAD_PREFIX + media + SONGS_STORAGE_EXTENSION
        } else if (!media.contains(SONGS_STORAGE_EXTENSION))
            mediaUrl = media + SONGS_STORAGE_EXTENSION
        return mediaUrl
    }

    /**
     * Premium users get a bottom sheet for picking the download quality, stored as 1 regular, 2
     * medium or 3 high, with 0 meaning none is picked. Other users go to the premium screen when
     * logged in, or to sign-in otherwise. mContext must be a BaseActivity, because it is cast to
     * both Activity and BaseActivity. syncResponse defaults to an empty JSONObject and reaches
     * OfflineHelper.syncSongFromServer only on the first confirmed choice.
     */
    @JvmStatic
    @JvmOverloads
    fun openDownloadQuality(mContext: Context, syncResponse: JSONObject = JSONObject()) {
        if (PreferenceManager.getPremiumState()) {

            val contentView = LayoutInflater.from(mContext).inflate(R.layout.bottom_sheet_download_quality, null)
            val bottomSheetDownloadQuality = BottomSheetDialog(mContext)
            bottomSheetDownloadQuality.setContentView(contentView)
            // Back presses and outside taps cannot close the sheet. It therefore ends only through
            // the continue button, which needs a chosen quality.
            bottomSheetDownloadQuality.setCancelable(false)
            // The sheet is shown only when the activity is not finishing, but the setup below runs
            // in either case.
            if (!(mContext as Activity).isFinishing)
                bottomSheetDownloadQuality.show()

            val displaymetrics = DisplayMetrics()
            (mContext as BaseActivity).windowManager.defaultDisplay.getMetrics(displaymetrics)

            // Sizes the sheet to three quarters of the screen height. With heightPixels 2000,
            // space is 500, so the peek height and the root view height both become 1500 and the
            // collapsed sheet already shows the whole content. Integer division happens first: a
            // height of 2001 still gives a space of 500.
            val space = (displaymetrics.heightPixels / 4).toFloat()

            val rootView = contentView.findViewById<View>(R.id.root_view)
            // BottomSheetBehavior.from needs the view that carries the behavior in its layout
            // params. The parent of root_view is used for that, which depends on setContentView
            // having placed the content in the dialog first.
            val parentView = rootView.parent as View
            BottomSheetBehavior.from(parentView).peekHeight = (displaymetrics.heightPixels - space).toInt()
            rootView.layoutParams.height = (displaymetrics.heightPixels - space).toInt()

            val cbRegular = rootView.findViewById<CheckBox>(R.id.cb_regular)
            val cbMedium = rootView.findViewById<CheckBox>(R.id.cb_medium)
            val cbHigh = rootView.findViewById<CheckBox>(R.id.cb_high)
            val btnContinue = rootView.findViewById<TextView>(R.id.btn_continue)
            // With quality 0 the button only shows a toast. Otherwise it logs the chosen quality
            // and closes the sheet. Only the first confirmation ever marks downloads as used and
            // starts the song sync. Later confirmations just close the sheet, because the checkbox
            // handlers have already stored the choice.
            btnContinue.setOnClickListener {
                if (PreferenceManager.getDownloadQuality() == 0) {
                    // IF USER DIDN'T SELECT ANY QUALITY
                    ToastHelper.showShort(mContext, mContext.getString(R.string.download_quality_title))
                } else {
                    EventHelper.eventDownloadQuality(PreferenceManager.getDownloadQuality())
                    bottomSheetDownloadQuality.dismiss()
                    if (!PreferenceManager.isDownloadUsed()) {
                        PreferenceManager.setDownloadUsed(true)
                        OfflineHelper.syncSongFromServer(mContext as BaseActivity, syncResponse)
                    }
                }
            }

            // The checkboxes start from the stored quality. This runs before the change listeners
            // are attached, so these assignments store nothing. An unknown stored value is reset
            // to 0, which disables continue.
            when (PreferenceManager.getDownloadQuality()) {
                1 -> {
                    cbRegular.isChecked = true
                    cbMedium.isChecked = false
                    cbHigh.isChecked = false
                    updateContinueButton(mContext, btnContinue)
                }
                2 -> {
                    cbRegular.isChecked = false
                    cbMedium.isChecked = true
                    cbHigh.isChecked = false
                    updateContinueButton(mContext, btnContinue)
                }
                3 -> {
                    cbRegular.isChecked = false
                    cbMedium.isChecked = false
                    cbHigh.isChecked = true
                    updateContinueButton(mContext, btnContinue)
                }
                else -> {
                    cbRegular.isChecked = false
                    cbMedium.isChecked = false
                    cbHigh.isChecked = false
                    PreferenceManager.setDownloadQuality(0)
                    updateContinueButton(mContext, btnContinue)
                }
            }

            // The three checkboxes act as a radio group. Unchecking the other two fires their own
            // listeners, which store 0, and only then is 1 stored here, so the final value is 1.
            // Unchecking this box directly leaves 0 and disables continue.
            cbRegular.setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {
                    cbMedium.isChecked = false
                    cbHigh.isChecked = false
                    PreferenceManager.setDownloadQuality(1)
                } else {
                    PreferenceManager.setDownloadQuality(0)
                }
                updateContinueButton(mContext, btnContinue)
            }
            // Uses the same ordering as the regular box: the other two are unchecked first and
            // their listeners store 0, so the 2 written afterwards is what remains.
            cbMedium.setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {
                    cbRegular.isChecked = false
                    cbHigh.isChecked = false
                    PreferenceManager.setDownloadQuality(2)
                } else {
                    PreferenceManager.setDownloadQuality(0)
                }
                updateContinueButton(mContext, btnContinue)
            }
            // Uses the same ordering as the regular box: the other two are unchecked first and
            // their listeners store 0, so the 3 written afterwards is what remains.
            cbHigh.setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {
                    cbMedium.isChecked = false
                    cbRegular.isChecked = false
                    PreferenceManager.setDownloadQuality(3)
                } else {
                    PreferenceManager.setDownloadQuality(0)
                }
                updateContinueButton(mContext, btnContinue)
            }

            // Tapping the row checks its box, and that box's listener unchecks the others and
            // stores 1. The explicit store and button update here repeat the result, so row taps
            // and checkbox taps end in the same state.
            rootView.findViewById<View>(R.id.lay_regular).setOnClickListener {
                cbRegular.isChecked = true
                cbMedium.isChecked = false
                cbHigh.isChecked = false
                PreferenceManager.setDownloadQuality(1)
                updateContinueButton(mContext, btnContinue)
            }
            rootView.findViewById<View>(R.id.lay_medium).setOnClickListener {
                cbRegular.isChecked = false
                cbMedium.isChecked = true
                cbHigh.isChecked = false
                PreferenceManager.setDownloadQuality(2)
                updateContinueButton(mContext, btnContinue)
            }
            rootView.findViewById<View>(R.id.lay_high).setOnClickListener {
                cbRegular.isChecked = false
                cbMedium.isChecked = false
                cbHigh.isChecked = true
                PreferenceManager.setDownloadQuality(3)
                updateContinueButton(mContext, btnContinue)
            }

        } else {
            if (PreferenceManager.isUserLoggedIn())
                IntentHelper.openPremiumScreen(mContext as BaseActivity, "Song download")
            else
                IntentHelper.openSignInScreen(mContext as BaseActivity)
        }
    }

    @JvmStatic
    @JvmOverloads
    fun openDownloadQuality(mContext: Context, mSongList: ArrayList<Song> = ArrayList(), mPlData: Playlist = Playlist(), syncFlag: Boolean) {
        if (PreferenceManager.getPremiumState()) {

            val contentView = LayoutInflater.from(mContext).inflate(R.layout.bottom_sheet_download_quality, null)
            val bottomSheetDownloadQuality = BottomSheetDialog(mContext)
            bottomSheetDownloadQuality.setContentView(contentView)
            bottomSheetDownloadQuality.setCancelable(false)
            if (!(mContext as Activity).isFinishing)
                bottomSheetDownloadQuality.show()

            val displayMetrics = DisplayMetrics()
            (mContext as BaseActivity).windowManager.defaultDisplay.getMetrics(displayMetrics)
            val space = (displayMetrics.heightPixels / 4).toFloat()

            val rootView = contentView.findViewById<View>(R.id.root_view)
            val parentView = rootView.parent as View
            BottomSheetBehavior.from(parentView).peekHeight = (displayMetrics.heightPixels - space).toInt()
            rootView.layoutParams.height = (displayMetrics.heightPixels - space).toInt()

            val cbRegular = rootView.findViewById<CheckBox>(R.id.cb_regular)
            val cbMedium = rootView.findViewById<CheckBox>(R.id.cb_medium)
            val cbHigh = rootView.findViewById<CheckBox>(R.id.cb_high)
            val btnContinue = rootView.findViewById<TextView>(R.id.btn_continue)
            btnContinue.setOnClickListener {
                if (PreferenceManager.getDownloadQuality() == 0) {
                    // IF USER DIDN'T SELECT ANY QUALITY
                    ToastHelper.showShort(mContext, mContext.getString(R.string.download_quality_title))
                } else {
                    EventHelper.eventDownloadQuality(PreferenceManager.getDownloadQuality())
                    bottomSheetDownloadQuality.dismiss()
                    if (!PreferenceManager.isDownloadUsed()) {
                        PreferenceManager.setDownloadUsed(true)
                        // Runs only on the first confirmation ever, guarded by the download-used
                        // flag like the sync in the other overload. Later confirmations start no
                        // download from here.
                        OfflineHelper.startDownloadService(mContext as BaseActivity, mSongList, mPlData, Status.NONE, syncFlag)
                    }
                }
            }

            // Applied before the listeners are attached, so only the reset to 0 in the else branch
            // writes a preference.
            when (PreferenceManager.getDownloadQuality()) {
                1 -> {
                    cbRegular.isChecked = true
                    cbMedium.isChecked = false
                    cbHigh.isChecked = false
                    updateContinueButton(mContext, btnContinue)
                }
                2 -> {
                    cbRegular.isChecked = false
                    cbMedium.isChecked = true
                    cbHigh.isChecked = false
                    updateContinueButton(mContext, btnContinue)
                }
                3 -> {
                    cbRegular.isChecked = false
                    cbMedium.isChecked = false
                    cbHigh.isChecked = true
                    updateContinueButton(mContext, btnContinue)
                }
                else -> {
                    cbRegular.isChecked = false
                    cbMedium.isChecked = false
                    cbHigh.isChecked = false
                    PreferenceManager.setDownloadQuality(0)
                    updateContinueButton(mContext, btnContinue)
                }
            }

            // Uses the same radio-group ordering as the other overload: the boxes being unchecked
            // store 0 through their own listeners before this one stores its value.
            cbRegular.setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {
                    cbMedium.isChecked = false
                    cbHigh.isChecked = false
                    PreferenceManager.setDownloadQuality(1)
                } else {
                    PreferenceManager.setDownloadQuality(0)
                }
                updateContinueButton(mContext, btnContinue)
            }
            cbMedium.setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {
                    cbRegular.isChecked = false
                    cbHigh.isChecked = false
                    PreferenceManager.setDownloadQuality(2)
                } else {
                    PreferenceManager.setDownloadQuality(0)
                }
                updateContinueButton(mContext, btnContinue)
            }
            cbHigh.setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {
                    cbMedium.isChecked = false
                    cbRegular.isChecked = false
                    PreferenceManager.setDownloadQuality(3)
                } else {
                    PreferenceManager.setDownloadQuality(0)
                }
                updateContinueButton(mContext, btnContinue)
            }

            // Row taps drive the checkboxes and then store the matching value again, as in the
            // other overload.
            rootView.findViewById<View>(R.id.lay_regular).setOnClickListener {
                cbRegular.isChecked = true
                cbMedium.isChecked = false
                cbHigh.isChecked = false
                PreferenceManager.setDownloadQuality(1)
                updateContinueButton(mContext, btnContinue)
            }
            rootView.findViewById<View>(R.id.lay_medium).setOnClickListener {
                cbRegular.isChecked = false
                cbMedium.isChecked = true
                cbHigh.isChecked = false
                PreferenceManager.setDownloadQuality(2)
                updateContinueButton(mContext, btnContinue)
            }
            rootView.findViewById<View>(R.id.lay_high).setOnClickListener {
                cbRegular.isChecked = false
                cbMedium.isChecked = false
                cbHigh.isChecked = true
                PreferenceManager.setDownloadQuality(3)
                updateContinueButton(mContext, btnContinue)
            }

        } else {
            if (PreferenceManager.isUserLoggedIn())
                IntentHelper.openPremiumScreen(mContext as BaseActivity, "Song download")
            else
                IntentHelper.openSignInScreen(mContext as BaseActivity)
        }
    }


    /**
     * Reflects the stored quality rather than the checkboxes. A value of 0 disables the button,
     * with the separator fill and secondary text color. Any other value enables it, with the
     * filled background and white text. Every quality change in the sheet calls this after
     * storing, so the button follows the last stored value. From API 23 the theme-aware getColor
     * is used, and older versions use the single-argument form.
     */
    fun updateContinueButton(mContext: Context, btnContinue: TextView) {
        if (PreferenceManager.getDownloadQuality() == 0) {
            btnContinue.isEnabled = false
            btnContinue.setBackgroundResource(R.drawable.shape_card_list_separator_fill)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                btnContinue.setTextColor(mContext.resources.getColor(R.color.text_secondary, mContext.theme))
            else
                btnContinue.setTextColor(mContext.resources.getColor(R.color.text_secondary))
        } else {
            btnContinue.isEnabled = true
            btnContinue.setBackgroundResource(R.drawable.shape_card_btn_bg_fill)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                btnContinue.setTextColor(mContext.resources.getColor(R.color.white, mContext.theme))
            else
                btnContinue.setTextColor(mContext.resources.getColor(R.color.white))
        }
    }

    /**
     * Splits the list into consecutive chunks of size elements. Each subList is copied into its
     * own ArrayList, so later changes to the source list do not reach the chunks. The last chunk
     * holds the remainder: 5 items with size 2 give [0,1], [2,3] and [4]. An empty list gives no
     * chunks, and size must be positive for i to advance.
     */
    @JvmStatic
    fun <T> getChoppedList(list: List<T>, size: Int): ArrayList<ArrayList<T>> {
        val chunks = ArrayList<ArrayList<T>>()
        val originalListSize = list.size
        var i = 0
        while (i < originalListSize) {
            chunks.add(ArrayList(list.subList(i, Math.min(originalListSize, i + size))))
            i += size
        }
        return chunks
    }

    /**
     * Sends a GET to the trial activation endpoint and reads istrial from the JSON response. A
     * value of 0 shows the trial-exceeded view. A value of 1 first stores the returned account
     * data through parseUserDetails and then shows the success view, so that view sees the updated
     * premium state. A missing istrial counts as 1, and any other value does nothing. Errors go to
     * VolleyErrorHandler, and the request is queued under its tag.
     */
    @JvmStatic
    fun activatePremiumTrialRequest(mContext: BaseActivity) {
        val volleyRequest = VolleyRequest(Request.Method.GET, ApiHelper.activatePremiumTrial(), JSONObject::class.java, true)
        volleyRequest.listener(Response.Listener { response ->
            val isTrialSuccess = response.optInt("istrial", 1)

            if (isTrialSuccess == 0) {
                // TRIAL EXCEEDS
                mContext.trialExceedsBottomView()
            } else if (isTrialSuccess == 1) {
                // TRIAL SUCCESS
                parseUserDetails(mContext, response)
                mContext.trialSuccessBottomView()
            }
        })
        volleyRequest.errorListener(Response.ErrorListener { error ->
            VolleyErrorHandler.handle(mContext, volleyRequest, error, true)
        })
        RequestManager.getInstance().addToRequestQueue(volleyRequest, "API_ACTIVATE_PREMIUM_TRIAL_REQUEST")
    }


    /**
     * Resolves the MediaRouteButton styleable through a context themed with Theme_MediaRouter and
     * the mediaRouteButtonStyle attribute, then tints the drawable at index 2 and sets it on the
     * button. The TypedArray is recycled once the drawable has been fetched, and the drawable
     * stays usable after that. Any exception, including a null drawable at !!, is printed and
     * leaves the button unchanged.
     */
    @JvmStatic
    @Throws(Throwable::class)
    fun changeMediaRouterColor(context: Context, mMediaRouteButton: MediaRouteButton, @ColorInt color: Int) {
        try {
            val wrapper = ContextThemeWrapper(context, R.style.Theme_MediaRouter)
            val array = wrapper.obtainStyledAttributes(null, androidx.mediarouter.R.styleable.MediaRouteButton,
                    R.attr.mediaRouteButtonStyle, 0)
            // remote indicator drawable of the styled MediaRouteButton
            val drawable = array.getDrawable(2)
            array.recycle()
            assert(drawable != null)
            DrawableCompat.setTint(drawable!!, color)

            mMediaRouteButton.setRemoteIndicatorDrawable(drawable)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Copies a server account response into PreferenceManager and into the crash, feedback and
     * analytics tools. The user, subscription and promo sections are each optional; an absent
     * section is skipped and its stored values are kept. optString returns empty text for a
     * missing key, so an absent field inside a present section overwrites the stored value with
     * empty text. The closing steps run in every case.
     */
    @JvmStatic
    fun parseUserDetails(mContext: Context, response: JSONObject) {
        // USER DETAILS
        val userObject = response.optJSONObject("user")
        if (userObject != null) {
            val rguid: String = userObject.optString("rguid")
            PreferenceManager.storeRalrorixGuid(rguid)

            val userId: String = userObject.optString("userid")
            PreferenceManager.storeRalrorixUserId(userId)

            val profileImage: String = userObject.optString("profileImg")
            PreferenceManager.storeProfileImage(profileImage)

            val userEmail: String = userObject.optString("email")
            PreferenceManager.storeUserEmail(userEmail)

            val userName: String = userObject.optString("username")
            PreferenceManager.storeUserName(userName)

            val name: String = userObject.optString("name")
            PreferenceManager.storeFullName(name)

            val displayName: String = userObject.optString("displayname")
            PreferenceManager.storeDisplayName(displayName)

            val trialUsed: String = userObject.optString("trialUsed")
            PreferenceManager.storeTrialUsed(trialUsed)

            val trialPeriod: String = userObject.optString("trialperiod")
            PreferenceManager.storeTrialDuration(trialPeriod)

            val appInviteUrl: String = userObject.optString("reflink", "")
            PreferenceManager.storeAppInviteURL(appInviteUrl)

            // The crash keys and the Instabug identity are read back from preferences after
            // storing, so they carry exactly the values just written.
            val crashlytics = FirebaseCrashlytics.getInstance()
            crashlytics.setCustomKey("UserIdentifier", PreferenceManager.getRalrorixGuid())
            crashlytics.setCustomKey("UserName", PreferenceManager.getUserName())
            crashlytics.setCustomKey("UserEmail", PreferenceManager.getUserEmail())
            Instabug.identifyUser(PreferenceManager.getUserName(), PreferenceManager.getUserEmail())
            Instabug.setUserAttribute("userid", userObject.optString("userid"))
            Instabug.setUserAttribute("rguid", userObject.optString("rguid"))
            Instabug.setUserAttribute("username", userObject.optString("username"))
            Instabug.setUserAttribute("profileImg", userObject.optString("profileImg"))
            Instabug.setUserAttribute("email", userObject.optString("email"))
            Instabug.setUserAttribute("name", userObject.optString("name"))
            Instabug.setUserAttribute("gender", userObject.optString("gender"))
            Instabug.setUserAttribute("dob", userObject.optString("dob"))
            Instabug.setUserAttribute("country", userObject.optString("country"))
            Instabug.setUserAttribute("zip", userObject.optString("zip"))
            Instabug.setUserAttribute("registerDate", userObject.optString("registerDate"))
            Instabug.setUserAttribute("reflink", userObject.optString("reflink"))
            Instabug.setUserAttribute("displayname", userObject.optString("displayname"))
            Instabug.setUserAttribute("trialUsed", userObject.optString("trialUsed"))
            Instabug.setUserAttribute("trialperiod", userObject.optString("trialperiod"))

            FirebaseHelper.setUserProperty("FU_username", userObject.optString("username"))
            FirebaseHelper.setUserProperty("FU_email", userObject.optString("email"))
            FirebaseHelper.setUserProperty("FU_image", userObject.optString("profileImg"))
            FirebaseHelper.setUserProperty("FU_rguid", userObject.optString("rguid"))
        }

        val subscriptionObject = response.optJSONObject("subscription")
        if (subscriptionObject != null) {
            val usertype: String = subscriptionObject.optString("usertype")
            PreferenceManager.storeUserType(usertype)

            // An account_type of 0, or none at all, means not premium, and the account type, trial
            // status and payment url are left as stored. For other account types, account_status
            // decides. Status 0 is premium, with trialStatus 1 meaning a trial. Statuses 1 and 4
            // are not premium and are recorded as the account type. Any other status changes
            // nothing here.
            if (subscriptionObject.optString("account_type", "0") == "0")
                PreferenceManager.storePremiumState(false)
            else when (subscriptionObject.optString("account_status")) {
                "0" -> {
                    PreferenceManager.storePremiumState(true)
                    PreferenceManager.storeAccountType("0")

                    if (subscriptionObject.optString("trialStatus", "0") == "1")
                        PreferenceManager.storeTrialStatus(true)
                    else
                        PreferenceManager.storeTrialStatus(false)

                    val payment_url: String = subscriptionObject.optString("payment_url", "")
                    PreferenceManager.storePaymentUrl(payment_url)
                }

                "1" -> {
                    PreferenceManager.storePremiumState(false)
                    PreferenceManager.storeAccountType("1")
                }
                "4" -> {
                    PreferenceManager.storePremiumState(false)
                    PreferenceManager.storeAccountType("4")
                }
            }

            // end_date is stored only when the key exists; otherwise offlineValidation keeps
            // comparing against the previous end date.
            if (subscriptionObject.has("end_date")) {
                val endDate: String = subscriptionObject.optString("end_date")
                PreferenceManager.storeUserEndDate(endDate)
            }

            // A missing or non-numeric offer_percentage is stored as 0.
            PreferenceManager.storeSubscriptionOffer(subscriptionObject.optInt("offer_percentage", 0))

            Instabug.setUserAttribute("subscription_start_date", subscriptionObject.optString("start_date"))
            Instabug.setUserAttribute("subscription_end_date", subscriptionObject.optString("end_date"))
            Instabug.setUserAttribute("subscription_no_months", subscriptionObject.optString("no_months"))
            Instabug.setUserAttribute("subscription_price", subscriptionObject.optString("price"))
            Instabug.setUserAttribute("usertype", subscriptionObject.optString("usertype"))

            FirebaseHelper.setUserProperty("FS_sub_no_months", subscriptionObject.optString("no_months"))
            FirebaseHelper.setUserProperty("FS_price", subscriptionObject.optString("price"))
            FirebaseHelper.setUserProperty("FS_account_type", subscriptionObject.optString("account_type", "0"))
            FirebaseHelper.setUserProperty("FS_account_status", subscriptionObject.optString("account_status"))
            FirebaseHelper.setUserProperty("FS_trial_status", subscriptionObject.optString("trialStatus", "0"))
            FirebaseHelper.setUserProperty("FU_usertype", subscriptionObject.optString("usertype"))

            Logger.d("parseUserDetails", subscriptionObject.toString())

            // The navigation menu is refreshed only after a subscription section has been stored,
            // so it shows the new premium state. This step is skipped for any context that is not
            // a BaseActivity.
            if (mContext is BaseActivity)
                mContext.setLeftNavigation()
        }

        val promoObject = response.optJSONObject("promo")
        if (promoObject != null) {
            val title: String = promoObject.optString("title")
            PreferenceManager.storePromoTitle(title)

            val desc: String = promoObject.optString("desc")
            PreferenceManager.storePromoDesc(desc)

            val buttonText: String = promoObject.optString("buttontext")
            PreferenceManager.storePromoButtonText(buttonText)

            val action: String = promoObject.optString("action")
            PreferenceManager.storePromoAction(action)
        }

        // Both values are read from preferences, so without a subscription section they report the
        // state stored earlier.
        Instabug.setUserAttribute("AccountType", PreferenceManager.getAccountType())
        Instabug.setUserAttribute("PremiumState", PreferenceManager.getPremiumState().toString())

        // Passes empty text as the source tag, while parseRemoteUserDetails passes REMOTE for the
        // same call.
        OfflineHelper.processDeviceState(mContext, "", response, true)
        ShareHelper.getAppInviteLink(mContext)
    }


    /**
     * Mirrors parseUserDetails for the other response shape. The user and subscription data come
     * from user_detail and subscription_detail, while promo keeps its key. It also stores the
     * birth year and sets up the invite link inside the user section, and it never refreshes the
     * navigation menu. Missing sections and missing fields are handled as in parseUserDetails.
     */
    @JvmStatic
    fun parseRemoteUserDetails(mContext: Context, response: JSONObject) {
        // USER DETAILS
        val userObject = response.optJSONObject("user_detail")
        if (userObject != null) {
            val rguid: String = userObject.optString("rguid")
            PreferenceManager.storeRalrorixGuid(rguid)

            val userId: String = userObject.optString("userid")
            PreferenceManager.storeRalrorixUserId(userId)

            val profileImage: String = userObject.optString("profileImg")
            PreferenceManager.storeProfileImage(profileImage)

            val userEmail: String = userObject.optString("email")
            PreferenceManager.storeUserEmail(userEmail)

            val userName: String = userObject.optString("username")
            PreferenceManager.storeUserName(userName)

            val name: String = userObject.optString("name")
            PreferenceManager.storeFullName(name)

            val displayName: String = userObject.optString("displayname")
            PreferenceManager.storeDisplayName(displayName)

            val trialUsed: String = userObject.optString("trialUsed")
            PreferenceManager.storeTrialUsed(trialUsed)

            val trialPeriod: String = userObject.optString("trialperiod")
            PreferenceManager.storeTrialDuration(trialPeriod)

            val appInviteUrl: String = userObject.optString("reflink", "")
            PreferenceManager.storeAppInviteURL(appInviteUrl)

            val usrDob: String = userObject.optString("dob")
            // A value of four or more characters keeps only its first four, taken as the year.
            // Shorter values, including empty text, are stored unchanged. Example: a ten-character
            // date that starts with a four-digit year stores just those four digits.
            if (usrDob.length > 3) {
                val yearOfDob = usrDob.substring(0, 4)
                PreferenceManager.storeUserDob(yearOfDob)
            } else PreferenceManager.storeUserDob(usrDob)
            Logger.d("parseRemoteUserDetails Dob", PreferenceManager.getUserDob())

            val crashlytics = FirebaseCrashlytics.getInstance()
            crashlytics.setCustomKey("UserIdentifier", PreferenceManager.getRalrorixGuid())
            crashlytics.setCustomKey("UserName", PreferenceManager.getUserName())
            crashlytics.setCustomKey("UserEmail", PreferenceManager.getUserEmail())
            Instabug.identifyUser(PreferenceManager.getUserName(), PreferenceManager.getUserEmail())
            Instabug.setUserAttribute("userid", userObject.optString("userid"))
            Instabug.setUserAttribute("rguid", userObject.optString("rguid"))
            Instabug.setUserAttribute("username", userObject.optString("username"))
            Instabug.setUserAttribute("profileImg", userObject.optString("profileImg"))
            Instabug.setUserAttribute("email", userObject.optString("email"))
            Instabug.setUserAttribute("name", userObject.optString("name"))
            Instabug.setUserAttribute("gender", userObject.optString("gender"))
            Instabug.setUserAttribute("dob", userObject.optString("dob"))
            Instabug.setUserAttribute("country", userObject.optString("country"))
            Instabug.setUserAttribute("zip", userObject.optString("zip"))
            Instabug.setUserAttribute("registerDate", userObject.optString("registerDate"))
            Instabug.setUserAttribute("reflink", userObject.optString("reflink"))
            Instabug.setUserAttribute("displayname", userObject.optString("displayname"))
            Instabug.setUserAttribute("trialUsed", userObject.optString("trialUsed"))
            Instabug.setUserAttribute("trialperiod", userObject.optString("trialperiod"))

            FirebaseHelper.setUserProperty("FU_username", userObject.optString("username"))
            FirebaseHelper.setUserProperty("FU_email", userObject.optString("email"))
            FirebaseHelper.setUserProperty("FU_image", userObject.optString("profileImg"))
            FirebaseHelper.setUserProperty("FU_rguid", userObject.optString("rguid"))

            // Runs right after reflink is stored. getAppInviteLink is still called at the end for
            // every response.
            ShareHelper.setupAppInviteLink(mContext)
        }

        val subscriptionObject = response.optJSONObject("subscription_detail")
        if (subscriptionObject != null) {
            val usertype: String = subscriptionObject.optString("usertype")
            PreferenceManager.storeUserType(usertype)

            // Applies the same account_type and account_status rules as parseUserDetails, read
            // from subscription_detail.
            if (subscriptionObject.optString("account_type", "0") == "0")
                PreferenceManager.storePremiumState(false)
            else when (subscriptionObject.optString("account_status")) {
                "0" -> {
                    PreferenceManager.storePremiumState(true)
                    PreferenceManager.storeAccountType("0")

                    if (subscriptionObject.optString("trialStatus", "0") == "1")
                        PreferenceManager.storeTrialStatus(true)
                    else
                        PreferenceManager.storeTrialStatus(false)

                    val payment_url: String = subscriptionObject.optString("payment_url", "")
                    PreferenceManager.storePaymentUrl(payment_url)
                }

                "1" -> {
                    PreferenceManager.storePremiumState(false)
                    PreferenceManager.storeAccountType("1")
                }
                "4" -> {
                    PreferenceManager.storePremiumState(false)
                    PreferenceManager.storeAccountType("4")
                }
            }

            // As in parseUserDetails, a missing end_date keeps the stored one.
            if (subscriptionObject.has("end_date")) {
                val endDate: String = subscriptionObject.optString("end_date")
                PreferenceManager.storeUserEndDate(endDate)
            }

            PreferenceManager.storeSubscriptionOffer(subscriptionObject.optInt("offer_percentage", 0))

            Instabug.setUserAttribute("subscription_start_date", subscriptionObject.optString("start_date"))
            Instabug.setUserAttribute("subscription_end_date", subscriptionObject.optString("end_date"))
            Instabug.setUserAttribute("subscription_no_months", subscriptionObject.optString("no_months"))
            Instabug.setUserAttribute("subscription_price", subscriptionObject.optString("price"))
            Instabug.setUserAttribute("usertype", subscriptionObject.optString("usertype"))

            FirebaseHelper.setUserProperty("FS_sub_no_months", subscriptionObject.optString("no_months"))
            FirebaseHelper.setUserProperty("FS_price", subscriptionObject.optString("price"))
            FirebaseHelper.setUserProperty("FS_account_type", subscriptionObject.optString("account_type", "0"))
            FirebaseHelper.setUserProperty("FS_account_status", subscriptionObject.optString("account_status"))
            FirebaseHelper.setUserProperty("FS_trial_status", subscriptionObject.optString("trialStatus", "0"))
            FirebaseHelper.setUserProperty("FU_usertype", subscriptionObject.optString("usertype"))

            Logger.d("parseUserDetails Remote", subscriptionObject.toString())
        }

        val promoObject = response.optJSONObject("promo")
        if (promoObject != null) {
            val title: String = promoObject.optString("title")
            PreferenceManager.storePromoTitle(title)

            val desc: String = promoObject.optString("desc")
            PreferenceManager.storePromoDesc(desc)

            val buttonText: String = promoObject.optString("buttontext")
            PreferenceManager.storePromoButtonText(buttonText)

            val action: String = promoObject.optString("action")
            PreferenceManager.storePromoAction(action)
        }

        Instabug.setUserAttribute("AccountType", PreferenceManager.getAccountType())
        Instabug.setUserAttribute("PremiumState", PreferenceManager.getPremiumState().toString())

        OfflineHelper.processDeviceState(mContext, "REMOTE", response, true)
        ShareHelper.getAppInviteLink(mContext)
    }


    /**
     * Checks the stored subscription end date against today's date in UTC, at day precision. Today
     * is formatted and parsed back to drop the time of day, and the end date goes through the same
     * pattern, so both become midnight UTC of their day. The account counts as expired only on a
     * day after the end date: that clears the stored premium state and returns false. The end day
     * itself still returns true.
     */
    @JvmStatic
    fun offlineValidation(): Boolean {
        try {
            val timeZone = TimeZone.getTimeZone("UTC")
            val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            dateFormat.timeZone = timeZone

            val strCurrentDate = dateFormat.format(Date())
            val systemDate = dateFormat.parse(strCurrentDate)

            // The stored end date must be text in yyyy-MM-dd form. Empty or unparsable text throws
            // into the catch, which logs it and returns false without changing the stored premium
            // state.
            val date = dateFormat.parse(PreferenceManager.getUserEndDate())
            val c = Calendar.getInstance()
            c.time = date
            val strEndDate = dateFormat.format(c.time)
            val endDate = dateFormat.parse(strEndDate)

            if (systemDate.after(endDate)) {
                // Account Expired
                PreferenceManager.storePremiumState(false)
                return false
            }
        } catch (e: Exception) {
            Logger.writeExceptionFile(e)
            return false
        }

        return true
    }

    /**
     * Runs only when app-invite keys are stored. It posts each key with its stored value to the
     * referrer endpoint, together with the user guid, country code and device details.
     */
    @JvmStatic
    fun triggerLoginEvent() {
        val appInviteKeys = PreferenceManager.getAppInviteKeys()
        if (appInviteKeys != null && !appInviteKeys.isEmpty()) {

            val volleyRequest = VolleyRequest(ApiHelper.addRefferer, JSONObject::class.java, true)
            for (param in appInviteKeys)
                volleyRequest.putParam(param, PreferenceManager.getAppInviteValue(param))

            volleyRequest.putParam("rguid", PreferenceManager.getRalrorixGuid())
            try {
                // A failed package lookup only leaves out appversion; the request is still sent.
                val pInfo = App.getInstance().packageManager.getPackageInfo(App.getInstance().packageName, 0)
                volleyRequest.putParam("appversion", pInfo.versionName)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            volleyRequest.putParam("countrycode", PreferenceManager.getCountryCode())
            volleyRequest.putParam("platform", "2")
            // Whitespace is stripped from the device name and model before they are sent.
            volleyRequest.putParam("devicename", Build.DEVICE.replace("\\s+".toRegex(), ""))
            volleyRequest.putParam("devicemodel", Build.MODEL.replace("\\s+".toRegex(), ""))
            volleyRequest.putParam("deviceversion", Build.VERSION.SDK_INT.toString())
            volleyRequest.putParam("devicetoken", Helper.getDeviceMac())

            // the response is not used
            volleyRequest.listener(Response.Listener { })
            volleyRequest.errorListener(Response.ErrorListener { error ->
                VolleyErrorHandler.handle(App.getInstance(), volleyRequest, error, false)
                ToastHelper.showShort(App.getInstance(), "Resolving referral failed!")
            })

            RequestManager.getInstance().addToRequestQueue(volleyRequest, "API_TRIGGER_LOGIN_EVENT")
            // The stored invite values are cleared as soon as the request is queued, before any
            // response arrives, so each stored set is sent only once. A failure shows a toast and
            // leaves nothing to resend.
            PreferenceManager.clearAppInviteValues()
        }
    }

    /**
     * True only when the UI mode manager reports the car mode type. If the nullable cast finds no
     * service, the result is false. Each call logs the result under CAR_MODE.
     */
    @JvmStatic
    fun isCarUiMode(): Boolean {
        val uiModeManager = App.getInstance().getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
        if (uiModeManager != null && uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_CAR) {
            Logger.d("CAR_MODE", true)
            return true
        }
        Logger.d("CAR_MODE", false)
        return false
    }

    /**
     * Returns the first non-loopback address of the requested family, taking interfaces and their
     * addresses in enumeration order. No match, or any exception, gives empty text.
     */
    @JvmStatic
    fun getIPAddress(useIPv4: Boolean): String {
        //used to get device's IP address
        try {
            val interfaces = Collections.list(NetworkInterface.getNetworkInterfaces())
            for (intf in interfaces) {
                val addrs = Collections.list(intf.inetAddresses)
                for (addr in addrs) {
                    if (!addr.isLoopbackAddress) {
                        val sAddr = addr.hostAddress
                        // A host string with no ':' counts as IPv4, since IPv6 text always
                        // contains colons.
                        val isIPv4 = sAddr.indexOf(':') < 0

                        if (useIPv4) {
                            if (isIPv4)
                                return sAddr
                        } else {
                            if (!isIPv4)
                                // For IPv6, everything from '%' on, the scope part, is removed and
                                // the rest is uppercased.
                                return if (sAddr.indexOf('%') < 0) sAddr.toUpperCase() else sAddr.substring(0, sAddr.indexOf('%')).toUpperCase()
                        }
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return ""
    }

    /**
     * Gives both users of a chat the same id. The two guids are ordered case-insensitively and
     * joined smaller first with an underscore, keeping their original case. Example: user abc with
     * friend xyz gives abc_xyz, and user xyz with friend abc gives the same abc_xyz. Ids that
     * compare equal give friend_user.
     */
    @JvmStatic
    fun getChatId(friendId: String): String {
        val userId = PreferenceManager.getRalrorixGuid()
        return if (friendId.compareTo(userId, true) > 0)
            userId + "_" + friendId
        else
            friendId + "_" + userId
    }

    /**
     * Reverses getChatId. When the user's guid appears after position 0, it is the second half and
     * _guid is removed. Otherwise guid_ is removed from the front. Example: guid abc with chat id
     * xyz_abc gives xyz, and with abc_xyz also gives xyz. A chat id without the guid comes back
     * unchanged, and replace removes every occurrence, not only the first.
     */
    @JvmStatic
    fun getFriendIdFromChatId(chatId: String): String {
        val userId = PreferenceManager.getRalrorixGuid()
        return if (chatId.indexOf(userId) > 0)
            chatId.replace("_$userId", "")
        else
            chatId.replace("$userId" + "_", "")
    }

    /**
     * True only when the entire string has the shape of a URL. It must start with http, https, ftp
     * or file followed by ://, continue with characters from the first set, and end with a
     * character from the narrower second set, which leaves out '.', ',', ';', '!', '?', ':' and
     * braces. Only the shape is checked; nothing is fetched.
     */
    @JvmStatic
    fun isImageUrl(string: String): Boolean {
        return Pattern.compile("^(https?|ftp|file)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;{}]*[-a-zA-Z0-9+&@#/%=~_|]").matcher(string).matches()
    }

    @JvmStatic
    fun getUrlFromText(string: String): String {
        val urlPattern = Pattern.compile("\\(?\\b(https?://|www[.]|ftp://)[-A-Za-z0-9+&@#/%?=~_()|!:,.;]*[-A-Za-z0-9+&@#/%=~_()|]")
        val matcher = urlPattern.matcher(string)
        if (matcher.find()) {
            var matchedText = matcher.group()
            if (matchedText.startsWith("(") && matchedText.endsWith(")"))
                matchedText = matchedText.substring(1, matchedText.length - 1)
            return matchedText
        }
        return ""
    }

    /**
     * Fetches the Firebase instance token asynchronously, so all work happens in the completion
     * callback, and nothing is done when the task fails or has no result. With sendToServer the
     * token is posted to the server, with deviceid added only for logged-out users and the
     * timezone offset prefixed by tz. For logged-in users the token is also written as true under
     * users/guid/tokens/token in the Realtime Database, one child per token, so tokens from
     * several devices can exist side by side.
     */
    @JvmStatic
    fun registerFCMToken(sendToServer: Boolean) {
        var firebaseToken = ""
        val firebaseInstanceId = FirebaseInstanceId.getInstance()
        firebaseInstanceId.instanceId.addOnCompleteListener { task ->
            if (task.isSuccessful && task.result != null) {
                firebaseToken = task.result!!.token
                Logger.d("FirebaseToken ", firebaseToken)
                if (sendToServer) {
                    // The response is requested as a String and no success listener is set, so
                    // only errors are handled.
                    val volleyRequest = VolleyRequest(ApiHelper.addOneSignalId(), String::class.java, true)
                    if (!PreferenceManager.isUserLoggedIn())
                        volleyRequest.putParam("deviceid", Helper.getDeviceMac())
                    volleyRequest.putParam("rguid", PreferenceManager.getRalrorixGuid())
                    volleyRequest.putParam("playerId", firebaseToken)
                    volleyRequest.putParam("dtype", "2")
                    volleyRequest.putParam("tokentype", "firebase")
                    volleyRequest.putParam("timezone", "tz" + TimeStampUtils.getTimeZoneOffset())
                    volleyRequest.errorListener(Response.ErrorListener { error ->
                        VolleyErrorHandler.handle(App.getInstance(), volleyRequest, error, false)
                    })
                    RequestManager.getInstance().addToRequestQueue(volleyRequest, "API_SEND_FIREBASE_TOKEN_TO_SERVER")
                }

                if (PreferenceManager.isUserLoggedIn()) {
                    FirebaseDatabase.getInstance().reference
                            .child("users/" + PreferenceManager.getRalrorixGuid())
                            .child("tokens")
                            .child(firebaseToken)
                            .setValue(true)
                }

            }
        }
    }

    @JvmStatic
    fun sendTagToOS(@Suppress("UNUSED_PARAMETER") tag: String, @Suppress("UNUSED_PARAMETER") value: String) {
    }

    @JvmStatic
    fun setLocalNotification() {
    }

}
