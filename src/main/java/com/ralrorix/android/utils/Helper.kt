/*
 * Holds the app's shared operations as one object whose functions Java can call statically. Most
 * server operations follow one pattern: a VolleyRequest is built, filled with parameters from
 * PreferenceManager and the device id, given a listener that updates local databases, preferences,
 * FavoritesHelper's in-memory lists or the player, and queued on RequestManager under a tag.
 * sendWithLoading is the variant that also shows BaseActivity's loading dialog and supplies the
 * error path. More menus are built as label and action pairs, which showActionSheet shows in
 * order. App and player session ids are kept in PreferenceManager between calls, so
 * startAppSessionCall's response has to arrive before startPlayerSessionCall can send a real app
 * session id.
 */
package com.ralrorix.android.utils

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.StatFs
import android.provider.Settings
import android.text.TextUtils
import android.text.format.Formatter
import android.util.Patterns
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.PopupMenu
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.android.volley.Request
import com.android.volley.Response
import com.bumptech.glide.Glide
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.firebase.FirebaseApp
import com.google.firebase.dynamiclinks.DynamicLink
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.ralrorix.android.R
import com.ralrorix.android.activity.BaseActivity
import com.ralrorix.android.activity.ContentDetailActivity
import com.ralrorix.android.activity.HomeActivity
import com.ralrorix.android.activity.ManageMyPlaylistActivity
import com.ralrorix.android.activity.SongInfoActivity
import com.ralrorix.android.adapter.BottomSheetPlaylistAdapter
import com.ralrorix.android.adapter.FilterLanguageAdapter
import com.ralrorix.android.async.RemoteUserPrefAsyncTask
import com.ralrorix.android.async.RemoteUserPrefV2AsyncTask
import com.ralrorix.android.constant.ApiHelper
import com.ralrorix.android.constant.VariableHelper
import com.ralrorix.android.data.Album
import com.ralrorix.android.data.AlbumGSON
import com.ralrorix.android.data.Comment
import com.ralrorix.android.data.DedicationCard
import com.ralrorix.android.data.Episode
import com.ralrorix.android.data.FilterLanguage
import com.ralrorix.android.data.ForYouData
import com.ralrorix.android.data.InboxMessage
import com.ralrorix.android.data.Language
import com.ralrorix.android.data.Playlist
import com.ralrorix.android.data.PlaylistResponse
import com.ralrorix.android.data.Program
import com.ralrorix.android.data.Radio
import com.ralrorix.android.data.Song
import com.ralrorix.android.db.InboxDbHelper
import com.ralrorix.android.db.PlayerQueueDbHelper
import com.ralrorix.android.db.PlaylistDbHelper
import com.ralrorix.android.fragment.SmartPlCreatePlaylistFragment
import com.ralrorix.android.interfaces.AlertDialogListener
import com.ralrorix.android.interfaces.DeleteListener
import com.ralrorix.android.interfaces.FollowListener
import com.ralrorix.android.network.RequestManager
import com.ralrorix.android.network.VolleyErrorHandler
import com.ralrorix.android.network.VolleyRequest
import com.ralrorix.android.playback.mediasource.QueueManager
import com.ralrorix.android.singleton.App
import com.ralrorix.android.tooltip.Tooltip

import org.json.JSONArray
import org.json.JSONObject

import ralrorix.devotional.android.data.ListenMix

import java.io.File
import java.io.FileWriter
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.Locale

/**
 * Shared app logic called from everywhere: the user's remote preferences, inbox and sessions,
 * sign-out, playlist and content sheets, comments, shortcuts, language names and small device
 * utilities. Every server call goes through VolleyRequest and RequestManager.
 */
object Helper {

    /**
     * The recipient that sendFeedbackEmail puts into EXTRA_EMAIL; it appears nowhere else in this
     * object.
     */
    private const val FEEDBACK_EMAIL = "support@melodia.example"
    /**
     * Serves both whatsAppInstalledOrNot's package lookup and setPackage on the direct song share,
     * so that intent can only resolve to this one app.
     */
    private const val WHATSAPP_PACKAGE = "com.whatsapp"

    /**
     * Receives the outcome of a comment vote. Java callers pass a lambda.
     */
    fun interface CommentVoteListener {
        fun onVoteResult(success: Boolean, message: String)
    }

    /**
     * Receives the outcome of a comment option. action is "edit", "delete" or "report" on success
     * and the server message on failure; comment is the comment after the change.
     */
    fun interface CommentOptionListener {
        fun onOptionResult(success: Boolean, action: String, comment: Comment)
    }

    /* LANGUAGES AND TEXT */

    /**
     * Converts a comma separated list of channel codes to language names, e.g. "T,H" gives
     * "Tamil,Hindi". Codes not in the channel list are kept as given.
     */
    @JvmStatic
    fun convertCodeToLanguage(codes: String?): String {
        // Null, empty and whitespace-only input all return "" before the channel list is loaded or
        // read.
        if (codes.isNullOrBlank()) return ""
        // Read once per call, so every code in the list is matched against the same list.
        val channels = getChannels()
        // The result is always joined with a bare comma, so an input of "T, H" comes back as
        // "Tamil,Hindi" without the space.
        return codes.split(",").joinToString(",") { code ->
            val trimmed = code.trim()
            // Keys are compared ignoring case and the first matching channel wins; an unknown code
            // passes through trimmed, so "t,Z" gives "Tamil,Z".
            channels.firstOrNull { it.key.equals(trimmed, true) }?.value ?: trimmed
        }
    }

    /**
     * The reverse of convertCodeToLanguage. Names match ignoring case, so URL segments such as
     * "tamil" resolve too.
     */
    @JvmStatic
    fun convertLanguageToCode(languages: String?): String {
        // Null, empty and whitespace-only input return "" at once, as in convertCodeToLanguage.
        if (languages.isNullOrBlank()) return ""
        val channels = getChannels()
        return languages.split(",").joinToString(",") { name ->
            val trimmed = name.trim()
            // Compares each trimmed name with the channel value and returns its key, so "hindi,
            // Tamil" gives "H,T"; unmatched names are kept as written.
            channels.firstOrNull { it.value.equals(trimmed, true) }?.key ?: trimmed
        }
    }

    /**
     * The channel list fetched at start; after a process restart it is read back from the copy
     * Splash stored in preferences.
     */
    private fun getChannels(): ArrayList<Language> {
        // The stored copy is read only while the in-memory list is empty, so once the list is
        // filled, a newer copy in preferences is not picked up here.
        if (FavoritesHelper.allChannelsList.isEmpty() && PreferenceManager.getAppChannelsArray().isNotEmpty()) {
            try {
                // Assigns FavoritesHelper's shared field itself, so every other reader of
                // allChannelsList sees the restored channels as well.
                FavoritesHelper.allChannelsList = Gson().fromJson(PreferenceManager.getAppChannelsArray(),
                        object : TypeToken<ArrayList<Language>>() {}.type)
            } catch (e: Exception) {
                // A parse failure is logged and the list stays as it was, so both converters then
                // return codes or names unchanged.
                Logger.writeExceptionFile(e)
            }
        }
        // The shared list itself is returned, not a copy; showFilterBottomSheet iterates it
        // directly.
        return FavoritesHelper.allChannelsList
    }

    /**
     * Upper-cases the first letter of every word and lower-cases the rest: "SAMSUNG galaxy"
     * gives "Samsung Galaxy". Spacing is kept.
     */
    @JvmStatic
    fun toCamelCase(text: String?): String {
        // Null and "" return "" without building anything.
        if (text.isNullOrEmpty()) return ""
        val builder = StringBuilder(text.length)
        // Starts true so the first character is raised even when the text has no leading space.
        var startOfWord = true
        for (ch in text) {
            // Any whitespace character ends a word and is copied as is, so "  mi  A2" gives "  Mi
            // A2" with both double spaces kept.
            if (Character.isWhitespace(ch)) {
                startOfWord = true
                builder.append(ch)
            } else if (startOfWord) {
                builder.append(Character.toUpperCase(ch))
                startOfWord = false
            } else {
                builder.append(Character.toLowerCase(ch))
            }
        }
        return builder.toString()
    }

    /**
     * Used when a comment cannot be URL-decoded as a whole: "+" becomes a space and every valid
     * %XX sequence is decoded, while a stray "%" stays as it is.
     */
    @JvmStatic
    fun specialCharactersReplacer(text: String?): String {
        // Null and "" return "" before any replacement.
        if (text.isNullOrEmpty()) return ""
        // "+" is replaced before decoding, so an encoded plus ("%2B") still ends up as a literal
        // plus. A run of escapes is decoded as a whole, so a multi-byte sequence such as "%C3%A9"
        // becomes one character; "a+b%20c%" gives "a b c%".
        return Regex("(%[0-9A-Fa-f]{2})+").replace(text.replace("+", " ")) { match ->
            try {
                URLDecoder.decode(match.value, "UTF-8")
            } catch (e: Exception) {
                // If the decoder throws for a run, that run stays exactly as written and the rest
                // of the text is still processed.
                match.value
            }
        }
    }

    @JvmStatic
    fun isValidEmail(email: String?): Boolean {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email!!.trim()).matches()
    }

    @JvmStatic
    fun getDecodedString(text: String?): String {
        return MyMethod.getDecodedString(text)
    }

    @JvmStatic
    fun <T> getChoppedList(list: List<T>, size: Int): ArrayList<ArrayList<T>> {
        return MyMethod.getChoppedList(list, size)
    }

    /* DEVICE */

    /**
     * The device identifier sent as deviceid / devicetoken: the secure Android id.
     */
    @JvmStatic
    fun getDeviceMac(): String {
        // ANDROID_ID from the secure settings; a null from the resolver becomes "", so request
        // parameters built from it are never null.
        return Settings.Secure.getString(App.getInstance().contentResolver, Settings.Secure.ANDROID_ID) ?: ""
    }

    /**
     * The Wi-Fi address when connected to Wi-Fi, otherwise the first IPv4 address of any
     * interface.
     */
    @JvmStatic
    fun getDeviceIPAddress(context: Context): String {
        val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // A missing connection info is treated like an address of 0, which sends the lookup to the
        // interface fallback below.
        val ip = wifiManager.connectionInfo?.ipAddress ?: 0
        if (ip != 0) {
            return String.format(Locale.US, "%d.%d.%d.%d", ip and 0xff, ip shr 8 and 0xff, ip shr 16 and 0xff, ip shr 24 and 0xff)
        }
        // Reached when Wi-Fi reports no address, for example on mobile data.
        return MyMethod.getIPAddress(true)
    }

    @JvmStatic
    fun isPlayServicesSupport(context: Context): Boolean {
        // Any result other than SUCCESS, including one that only needs an update of the services,
        // counts as not supported.
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
    }

    @JvmStatic
    fun whatsAppInstalledOrNot(context: Context): Boolean {
        return try {
            // Only whether the lookup succeeds matters; NameNotFoundException is the not-installed
            // signal caught below.
            context.packageManager.getPackageInfo(WHATSAPP_PACKAGE, PackageManager.GET_ACTIVITIES)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    /**
     * A folder under the app's private files directory, created when missing.
     */
    @JvmStatic
    fun getInternalAppPath(path: String): File {
        // The File is returned whether or not mkdirs succeeded; its result is not checked.
        val folder = File(App.getInstance().filesDir, path)
        if (!folder.exists()) folder.mkdirs()
        return folder
    }

    /**
     * A folder under the shared external storage root, created when missing.
     */
    @JvmStatic
    fun getExternalStoragePath(path: String): File {
        // As with the internal path, the folder is created on demand and the File is returned
        // whatever mkdirs reports.
        val folder = File(Environment.getExternalStorageDirectory(), path)
        if (!folder.exists()) folder.mkdirs()
        return folder
    }

    @JvmStatic
    fun externalMemoryAvailable(): Boolean {
        // Only MEDIA_MOUNTED counts; a read-only mount gives false.
        return Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED
    }

    @JvmStatic
    fun convertBytesToMegaBytes(bytes: Long): Double {
        // Binary megabytes: 5,242,880 bytes give 5.0.
        return bytes / (1024.0 * 1024.0)
    }

    /**
     * With inMegaBytes the size is whole megabytes as plain digits (for analytics), otherwise a
     * readable size such as "12.34 GB".
     */
    @JvmStatic
    fun getAvailableInternalMemorySize(inMegaBytes: Boolean): String {
        // The data partition's statistics stand for internal storage.
        val stat = StatFs(Environment.getDataDirectory().path)
        // Free space is free blocks times block size: 3,000,000 blocks of 4096 bytes are
        // 12,288,000,000 bytes.
        return formatSize(stat.availableBlocksLong * stat.blockSizeLong, inMegaBytes)
    }

    @JvmStatic
    fun getTotalInternalMemorySize(inMegaBytes: Boolean): String {
        val stat = StatFs(Environment.getDataDirectory().path)
        return formatSize(stat.blockCountLong * stat.blockSizeLong, inMegaBytes)
    }

    @JvmStatic
    fun getAvailableExternalMemorySize(inMegaBytes: Boolean): String {
        val stat = StatFs(Environment.getExternalStorageDirectory().path)
        return formatSize(stat.availableBlocksLong * stat.blockSizeLong, inMegaBytes)
    }

    @JvmStatic
    fun getTotalExternalMemorySize(inMegaBytes: Boolean): String {
        val stat = StatFs(Environment.getExternalStorageDirectory().path)
        return formatSize(stat.blockCountLong * stat.blockSizeLong, inMegaBytes)
    }

    private fun formatSize(bytes: Long, inMegaBytes: Boolean): String {
        // toLong truncates, so 12,288,000,000 bytes (11718.75 MB) give "11718"; the readable form
        // comes from the platform Formatter with the device locale.
        return if (inMegaBytes) convertBytesToMegaBytes(bytes).toLong().toString()
        else Formatter.formatFileSize(App.getInstance(), bytes)
    }

    private fun getAppVersionName(): String {
        return try {
            // A missing package or a null version name both give "", so feedback, logs, session
            // and playlist requests always get a string.
            App.getInstance().packageManager.getPackageInfo(App.getInstance().packageName, 0).versionName ?: ""
        } catch (e: PackageManager.NameNotFoundException) {
            ""
        }
    }

    /* MESSAGES AND SCREENS */

    /**
     * The message shown for a failed request (VolleyErrorHandler).
     */
    @JvmStatic
    fun errorMessage(context: Context) {
        // The text is fixed; the context is only needed to show the toast.
        ToastHelper.showShort(context, "Something went wrong. Please try again...")
    }

    @JvmStatic
    fun openChromeTab(context: Context, url: String) {
        // The tab toolbar uses colorPrimary and shows the page title instead of the URL.
        val customTabsIntent = CustomTabsIntent.Builder()
                .setToolbarColor(ContextCompat.getColor(context, R.color.colorPrimary))
                .setShowTitle(true)
                .build()
        // The url is parsed as given; no scheme is added.
        customTabsIntent.launchUrl(context, Uri.parse(url))
    }

    /**
     * A low rating's feedback: what the user wrote goes to a mail app addressed to support, with the
     * rating and device details; with nothing written, the feedback screen (AppRaterFeedbackActivity)
     * offers the in-app feedback instead.
     */
    @JvmStatic
    fun sendFeedbackEmail(context: Context, feedback: String, rating: Float) {
        // isBlank also catches whitespace-only text, which goes to the feedback screen and builds
        // no mail.
        if (feedback.isBlank()) {
            IntentHelper.openRatingFeedbackScreen(context)
            return
        }
        // The device details follow the user's text under a dashed divider; the manufacturer is
        // camel-cased ("SAMSUNG" gives "Samsung") while the model is kept as reported.
        val body = feedback +
                "\n\n----------------------------" +
                "\nRating: " + rating +
                "\nApp version: " + getAppVersionName() +
                "\nDevice: " + toCamelCase(Build.MANUFACTURER) + " " + Build.MODEL +
                "\nAndroid: " + Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")" +
                "\nUser: " + PreferenceManager.getRalrorixGuidOrToken()
        // SENDTO with a bare mailto: matches mail handlers only; the recipient comes from
        // EXTRA_EMAIL.
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
        intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(FEEDBACK_EMAIL))
        // toInt truncates: a rating of 2.5 gives the subject "Feedback (2/5)", while the body
        // keeps 2.5.
        intent.putExtra(Intent.EXTRA_SUBJECT, "Feedback (" + rating.toInt() + "/5)")
        intent.putExtra(Intent.EXTRA_TEXT, body)
        try {
            // A missing handler surfaces as ActivityNotFoundException and is reported by a toast
            // instead.
            context.startActivity(Intent.createChooser(intent, "Send feedback"))
        } catch (e: ActivityNotFoundException) {
            ToastHelper.showShort(context, "No email app found")
        }
    }

    /**
     * Writes the current logcat of this process into log.txt next to the debug log.
     */
    @JvmStatic
    fun writeSystemLog() {
        try {
            // The same path shareSystemLogs reads back.
            val logFile = File(getInternalAppPath("/MusicApp/logs/"), "log.txt")
            // -d dumps the current buffer and exits instead of following it, so the copy below
            // ends; -v time puts a timestamp on each line.
            val process = Runtime.getRuntime().exec(arrayOf("logcat", "-d", "-v", "time"))
            // use closes the reader and the writer even when the copy throws; FileWriter with
            // false overwrites the previous log.
            process.inputStream.bufferedReader().use { reader ->
                FileWriter(logFile, false).use { writer -> reader.copyTo(writer) }
            }
        } catch (e: Exception) {
            // Any failure, including a failed exec, is only logged; log.txt then keeps whatever it
            // held before.
            Logger.writeExceptionFile(e)
        }
    }

    /**
     * Refreshes log.txt and shares its last part as text.
     */
    @JvmStatic
    fun shareSystemLogs(context: Context) {
        // Runs on the caller's thread, so this call waits until the whole logcat dump is written.
        writeSystemLog()
        val logFile = File(getInternalAppPath("/MusicApp/logs/"), "log.txt")
        // takeLast keeps the newest 100,000 characters and bounds the text placed in the intent; a
        // missing file sends an empty text.
        val logs = if (logFile.exists()) logFile.readText().takeLast(100000) else ""
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_SUBJECT, "System logs " + getAppVersionName() + " " + Build.MODEL)
        intent.putExtra(Intent.EXTRA_TEXT, logs)
        // The subject carries the version name and model so shared logs can be told apart.
        context.startActivity(Intent.createChooser(intent, "Share logs"))
    }

    /**
     * A hint bubble at the anchor, shown once per text (the shown texts are kept in preferences).
     */
    @JvmStatic
    fun showTooltip(context: Context, anchor: View, text: String, gravity: Tooltip.Gravity) {
        // Shown texts are compared trimmed; a null set means no hint was shown yet.
        if (PreferenceManager.getShownTooltips()?.contains(text.trim()) == true) return
        // A finishing or destroyed activity gets no hint; contexts that are not activities pass
        // this check.
        if (context is Activity && (context.isFinishing || context.isDestroyed)) return
        // Recorded before it is shown, so the hint counts as shown even if it is dismissed at
        // once.
        PreferenceManager.storeToolTip(text)
        Tooltip.Builder(anchor)
                .setText(text)
                .setGravity(gravity)
                .show()
    }

    /**
     * Pins a launcher shortcut opening intentUri in this app. The icon is the image at imageUrl,
     * or the app icon when there is none or it fails to load.
     */
    @JvmStatic
    fun createShortcut(context: Context, id: String, title: String?, imageUrl: String?, intentUri: String) {
        // Checked before anything is built or loaded; an unsupported launcher only gets the toast.
        if (!ShortcutManagerCompat.isRequestPinShortcutSupported(context)) {
            ToastHelper.showShort(context, "Your launcher does not support shortcuts")
            return
        }
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(intentUri))
        // setPackage keeps the view intent inside this app even if other apps handle the same URI.
        intent.setPackage(context.packageName)
        // A null or empty title falls back to the app name.
        val label = if (TextUtils.isEmpty(title)) context.getString(R.string.app_name) else title!!

        // Without an image the app icon is used and the pin is requested at once on the caller's
        // thread.
        if (TextUtils.isEmpty(imageUrl)) {
            pinShortcut(context, id, label, intent, IconCompat.createWithResource(context, R.mipmap.ic_launcher))
        } else {
            val appContext = context.applicationContext
            // The icon bitmap is requested as a 108 dp square in pixels.
            val size = MyMethod.dpToPx(context, 108)
            // Glide's submit().get() blocks until the image is loaded, so the load runs on a new
            // thread rather than the caller's.
            Thread {
                val bitmap: Bitmap? = try {
                    // Any load failure yields null, which falls back to the app icon below.
                    Glide.with(appContext).asBitmap().load(imageUrl).submit(size, size).get()
                } catch (e: Exception) {
                    Logger.writeExceptionFile(e)
                    null
                }
                // The icon is built and the pin requested back on the main thread.
                Handler(Looper.getMainLooper()).post {
                    val icon = if (bitmap != null) IconCompat.createWithBitmap(bitmap)
                    else IconCompat.createWithResource(context, R.mipmap.ic_launcher)
                    pinShortcut(context, id, label, intent, icon)
                }
            }.start()
        }
    }

    private fun pinShortcut(context: Context, id: String, label: String, intent: Intent, icon: IconCompat) {
        // The same label serves as short and long label.
        val shortcut = ShortcutInfoCompat.Builder(context, id)
                .setShortLabel(label)
                .setLongLabel(label)
                .setIcon(icon)
                .setIntent(intent)
                .build()
        // The null callback means no result is reported back; the launcher itself handles the
        // request.
        ShortcutManagerCompat.requestPinShortcut(context, shortcut, null)
    }

    /* LETTER AVATARS */

    /**
     * A round avatar in the accent colour with the given letters; size is its diameter in dp.
     */
    @JvmStatic
    @JvmOverloads
    fun profileLetterGenerator(letters: String?, size: Int = 30): Drawable {
        // With the default size the circle is 30 dp across and the text is 40% of the drawn
        // circle.
        return LetterDrawable(letters ?: "", dpToPx(size), 0.4f,
                ContextCompat.getColor(App.getInstance(), R.color.colorAccent))
    }

    /**
     * Like profileLetterGenerator, with the colour picked from the card palette by the letters,
     * so one friend keeps one colour.
     */
    @JvmStatic
    fun profileLetterGeneratorForFriends(letters: String?, size: Int): Drawable {
        // Eight palette colours; the index below always falls in 0..7.
        val palette = intArrayOf(R.color.card_color1, R.color.card_color2, R.color.card_color3, R.color.card_color4,
                R.color.card_color5, R.color.card_color6, R.color.card_color7, R.color.card_color8)
        val text = letters ?: ""
        // The remainder is taken before abs, so a negative hash still gives 0..7. "AB" hashes to
        // 2081, 2081 % 8 is 1, so it gets card_color2 every time.
        val color = palette[Math.abs(text.hashCode() % palette.size)]
        return LetterDrawable(text, dpToPx(size), 0.4f, ContextCompat.getColor(App.getInstance(), color))
    }

    /**
     * For small thumbnails: the letter takes a larger share of the circle.
     */
    @JvmStatic
    fun profileLetterGeneratorForSmallImages(letters: String?, size: Int): Drawable {
        // Primary colour with a 50% text ratio, so the letters stay readable in small thumbnails.
        return LetterDrawable(letters ?: "", dpToPx(size), 0.5f,
                ContextCompat.getColor(App.getInstance(), R.color.colorPrimary))
    }

    private fun dpToPx(dp: Int): Int {
        // The result is truncated: 30 dp at density 2.75 is 82.5 px, giving 82.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), App.getInstance().resources.displayMetrics).toInt()
    }

    /**
     * A filled circle with centred white text. It scales to the view's bounds; the intrinsic size
     * is the requested diameter.
     */
    private class LetterDrawable(private val letters: String, private val diameter: Int,
                                 private val textRatio: Float, fillColor: Int) : Drawable() {
        /**
         * Both paints live with the drawable and are reused on every draw; only the text size
         * changes per draw.
         */
        private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG)

        init {
            fillPaint.color = fillColor
            fillPaint.style = Paint.Style.FILL
            textPaint.color = Color.WHITE
            textPaint.textAlign = Paint.Align.CENTER
            // Fake bold thickens the strokes without needing a bold typeface.
            textPaint.isFakeBoldText = true
        }

        override fun draw(canvas: Canvas) {
            val b = bounds
            // The smaller side is used so the circle fits non-square bounds, centred on both axes.
            val side = Math.min(b.width(), b.height()).toFloat()
            canvas.drawCircle(b.exactCenterX(), b.exactCenterY(), side / 2f, fillPaint)
            // The text follows the drawn size, not the intrinsic one: a 60 px circle with ratio
            // 0.4 gets 24 px text.
            textPaint.textSize = side * textRatio
            // Centres the glyphs vertically: ascent is negative, so with ascent -28 and descent 8
            // the baseline sits 10 px below the centre.
            val baseline = b.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2f
            // Every letter passed in is drawn; how many letters to show is up to the caller.
            canvas.drawText(letters, b.exactCenterX(), baseline, textPaint)
        }

        /**
         * The intrinsic size matters when the image view wraps its content; otherwise draw scales
         * to the bounds.
         */
        override fun getIntrinsicWidth(): Int = diameter

        override fun getIntrinsicHeight(): Int = diameter

        /**
         * Both paints take the given alpha, replacing any alpha in the fill colour.
         */
        override fun setAlpha(alpha: Int) {
            fillPaint.alpha = alpha
            textPaint.alpha = alpha
        }

        override fun setColorFilter(colorFilter: ColorFilter?) {
            fillPaint.colorFilter = colorFilter
            textPaint.colorFilter = colorFilter
        }

        @Suppress("OverridingDeprecatedMember")
        override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
    }

    /**
     * Sends the request with BaseActivity's loading dialog shown; the listener hides it, as does an
     * error, which goes to VolleyErrorHandler.
     */
    @JvmStatic
    fun sendWithLoading(context: Context, request: VolleyRequest<*>, tag: String) {
        // Replaces any error listener the caller set, so callers attach only the success listener
        // and hide the dialog there themselves.
        request.errorListener(Response.ErrorListener { error ->
            (context as? BaseActivity)?.hideLoadingDialog()
            VolleyErrorHandler.handle(context, request, error, true)
        })
        (context as? BaseActivity)?.showLoadingDialog(true)
        RequestManager.getInstance().addToRequestQueue(request, tag)
    }

    /* USER PREFERENCES, INBOX, SESSIONS */

    /**
     * Signed-out users: the device's preferences (languages, onboarding) from user-preference,
     * applied by RemoteUserPrefAsyncTask.
     */
    @JvmStatic
    fun getRemoteUserPreferences(context: Context, from: String) {
        // Sends deviceid as well as rguid, since a signed-out user is known by the device.
        val request = VolleyRequest(ApiHelper.userDetailsRemoteAPI(), JSONObject::class.java, true)
        request.putParam("deviceid", getDeviceMac())
        request.putParam("rguid", PreferenceManager.getRalrorixGuid())
        // rnd carries the current time.
        request.putParam("rnd", TimeStampUtils.getCurrentTimeMillis())
        // The listener only hands the JSON to RemoteUserPrefAsyncTask; applying it happens there.
        request.listener(Response.Listener { response ->
            RemoteUserPrefAsyncTask(context, response).execute()
        })
        request.errorListener(Response.ErrorListener { error ->
            VolleyErrorHandler.handle(context, request, error, false)
        })
        // from becomes part of the tag, so calls from different places get different tags.
        RequestManager.getInstance().addToRequestQueue(request, "API_USER_REMOTE_PREFERENCE_$from")
    }

    /**
     * Signed-in users: profile, subscription, favourites, playlists and device state from
     * user-preference-v2, applied by RemoteUserPrefV2AsyncTask (MyMethod.parseRemoteUserDetails).
     */
    @JvmStatic
    fun getRemoteUserPreferencesV2(context: Context, from: String) {
        // The V2 call sends the same device id under devicetoken instead of deviceid.
        val request = VolleyRequest(ApiHelper.userDetailsRemoteV2API(), JSONObject::class.java, true)
        request.putParam("rguid", PreferenceManager.getRalrorixGuid())
        request.putParam("devicetoken", getDeviceMac())
        request.putParam("rnd", TimeStampUtils.getCurrentTimeMillis())
        // from is passed on to RemoteUserPrefV2AsyncTask together with the response.
        request.listener(Response.Listener { response ->
            RemoteUserPrefV2AsyncTask(context, from, response).execute()
        })
        request.errorListener(Response.ErrorListener { error ->
            VolleyErrorHandler.handle(context, request, error, false)
        })
        // As in the signed-out call, the tag names the caller.
        RequestManager.getInstance().addToRequestQueue(request, "API_USER_REMOTE_PREFERENCE_V2_$from")
    }

    /**
     * Fetches both inbox sections and stores them, tagged 1 (beamernotifylist) and 2
     * (targetnotifylist) as InboxFragment reads them back.
     */
    @JvmStatic
    fun getInboxMessageList(context: Context) {
        // A GET request whose query carries the selected languages, the user guid and the time
        // zone offset.
        val request = VolleyRequest(Request.Method.GET, ApiHelper.getInboxMessages(), JSONObject::class.java, true)
        request.putParam("l", PreferenceManager.getSelectedLanguageCodes())
        request.putParam("userid", PreferenceManager.getRalrorixGuid())
        request.putParam("tz", TimeStampUtils.getTimeZoneOffset())
        request.listener(Response.Listener { response ->
            val inboxDbHelper = InboxDbHelper()
            inboxDbHelper.open()
            try {
                // Both sections go through the same parsing; only the section name and the stored
                // type differ.
                for ((section, notificationType) in listOf("beamernotifylist" to 1, "targetnotifylist" to 2)) {
                    // optString gives "" for a missing section and Gson returns null for empty
                    // input, which the ?. below skips.
                    val messages: ArrayList<InboxMessage>? = GsonBuilder().create().fromJson(response.optString(section),
                            object : TypeToken<ArrayList<InboxMessage>>() {}.type)
                    // The type is set on each message before it is stored, so it is saved with the
                    // row.
                    messages?.forEach { message ->
                        message.notificationType = notificationType
                        inboxDbHelper.insertNotification(message)
                    }
                }
            } catch (e: Exception) {
                // The try wraps the whole loop, so a failure in the first section also skips the
                // second; the database is still closed below.
                Logger.writeExceptionFile(e)
            }
            inboxDbHelper.close()
        })
        request.errorListener(Response.ErrorListener { error ->
            VolleyErrorHandler.handle(context, request, error, false)
        })
        RequestManager.getInstance().addToRequestQueue(request, "API_INBOX_MESSAGES")
    }

    /**
     * Sends the selected, preferred and display languages chosen on the channels screen; once the
     * server has them, Home starts afresh so its content comes in the new languages.
     */
    @JvmStatic
    fun sendUserLangPreference(context: Context) {
        // The response is read as plain text and only logged.
        val request = VolleyRequest(ApiHelper.sendUserLangPreference(), String::class.java, true)
        request.putParam("user_id", PreferenceManager.getRalrorixGuid())
        request.putParam("device_id", getDeviceMac())
        // The three language codes are read when the request is built, so ChannelsActivity must
        // store the choice before calling this.
        request.putParam("lang", PreferenceManager.getSelectedLanguageCodes())
        request.putParam("pref_lang", PreferenceManager.getPreferredLanguageCode())
        request.putParam("display_lang", PreferenceManager.getDisplayLanguageCode())
        request.listener(Response.Listener { response ->
            Logger.d("sendUserLangPreference", response)
            // ChannelsActivity stores the choice and calls this, and nothing else leaves it: Home
            // (which it replaced, or which Settings sits on) is started again in the new languages.
            IntentHelper.launchStandAlone(context, HomeActivity::class.java, Bundle.EMPTY, true)
        })
        request.errorListener(Response.ErrorListener { error ->
            VolleyErrorHandler.handle(context, request, error, false)
        })
        RequestManager.getInstance().addToRequestQueue(request, "API_SEND_USER_LANGUAGE_PREFERENCE")
    }

    /**
     * Opens an app session; the id the server returns is kept as AppSessionID.
     */
    @JvmStatic
    fun startAppSessionCall() {
        // Shares its device and version fields with the other session calls through
        // sessionRequest.
        val request = sessionRequest("app", "start")
        // optString gives "" when session_id is missing, so the stored id is then empty.
        request.listener(Response.Listener { response ->
            PreferenceManager.setAppSessionID(response.optString("session_id"))
        })
        RequestManager.getInstance().addToRequestQueue(request, "API_APP_SESSION_START")
    }

    /**
     * Closes the app session. The stored id is cleared at once, so coming back to the
     * foreground opens a new session.
     */
    @JvmStatic
    fun endAppSessionCall() {
        val request = sessionRequest("app", "end")
        // The id is read into the request here, before it is cleared below.
        request.putParam("session_id", PreferenceManager.getAppSessionID())
        request.listener(Response.Listener { response ->
            Logger.d("endAppSessionCall", response)
        })
        // Cleared before the end request completes; the request already holds the old id.
        PreferenceManager.setAppSessionID("")
        RequestManager.getInstance().addToRequestQueue(request, "API_APP_SESSION_END")
    }

    /**
     * Opens a player session inside the current app session; its id is kept as PlayerSessionID.
     */
    @JvmStatic
    fun startPlayerSessionCall() {
        val request = sessionRequest("player", "start")
        // Reads the id stored by startAppSessionCall; if that response has not arrived yet, "" is
        // sent.
        request.putParam("app_session_id", PreferenceManager.getAppSessionID())
        request.listener(Response.Listener { response ->
            PreferenceManager.setPlayerSessionID(response.optString("session_id"))
        })
        RequestManager.getInstance().addToRequestQueue(request, "API_PLAYER_SESSION_START")
    }

    /**
     * Reports "playing" or "pause". A pause closes the player session: the id is cleared, so the
     * app session can end in the background and the next play opens a new player session.
     */
    @JvmStatic
    fun updatePlayerSessionCall(state: String) {
        val request = sessionRequest("player", "update")
        request.putParam("app_session_id", PreferenceManager.getAppSessionID())
        // The current player session id goes with every update.
        request.putParam("session_id", PreferenceManager.getPlayerSessionID())
        request.putParam("state", state)
        request.listener(Response.Listener { response ->
            Logger.d("updatePlayerSessionCall", response)
        })
        // Compared ignoring case, so "Pause" also clears the id; "playing" keeps it.
        if (state.equals("pause", true)) {
            PreferenceManager.setPlayerSessionID("")
        }
        RequestManager.getInstance().addToRequestQueue(request, "API_PLAYER_SESSION_UPDATE")
    }

    private fun sessionRequest(sessionType: String, action: String): VolleyRequest<JSONObject> {
        // Built but not queued: each caller adds its own parameters and listener, then queues it.
        val request = VolleyRequest(ApiHelper.sessionAPI(), JSONObject::class.java, true)
        request.putParam("session_type", sessionType)
        request.putParam("action", action)
        request.putParam("rguid", PreferenceManager.getRalrorixGuid())
        request.putParam("deviceid", getDeviceMac())
        request.putParam("dtype", "2")
        request.putParam("appversion", getAppVersionName())
        // All whitespace is removed: "Pixel 7 Pro" is sent as "Pixel7Pro".
        request.putParam("devicemodel", Build.MODEL.replace("\\s+".toRegex(), ""))
        request.putParam("deviceversion", Build.VERSION.SDK_INT.toString())
        // The offset is prefixed with "tz".
        request.putParam("timezone", "tz" + TimeStampUtils.getTimeZoneOffset())
        request.putParam("time", TimeStampUtils.getCurrentTimeMillis())
        // The application context is used because session calls have no caller context; the error
        // path is set here, so callers attach only a listener.
        request.errorListener(Response.ErrorListener { error ->
            VolleyErrorHandler.handle(App.getInstance(), request, error, false)
        })
        return request
    }

    @JvmStatic
    fun saveNotificationReport(context: Context, id: String?, msgId: String?, status: String) {
        val request = VolleyRequest(ApiHelper.saveNotificationReportAPI(), String::class.java, true)
        // Null ids are sent as empty strings.
        request.putParam("id", id ?: "")
        request.putParam("msgid", msgId ?: "")
        request.putParam("status", status)
        request.putParam("userid", PreferenceManager.getRalrorixGuid())
        request.putParam("deviceid", getDeviceMac())
        request.putParam("dtype", "2")
        request.listener(Response.Listener { response ->
            Logger.d("saveNotificationReport $status", response)
        })
        request.errorListener(Response.ErrorListener { error ->
            VolleyErrorHandler.handle(context, request, error, false)
        })
        RequestManager.getInstance().addToRequestQueue(request, "API_SAVE_NOTIFICATION_REPORT")
    }

    /**
     * Sends the Facebook friend ids found at login so the server can link them as friends.
     */
    @JvmStatic
    fun fbAutoFriend(friendIds: StringBuilder) {
        val request = VolleyRequest(ApiHelper.getFbAutoFriendRequest(), JSONObject::class.java, true)
        request.putParam("userid", PreferenceManager.getRalrorixGuid())
        // The builder's text is sent as it is, with whatever separators the caller put in.
        request.putParam("fbids", friendIds.toString())
        request.listener(Response.Listener { response ->
            Logger.d("fbAutoFriend", response)
        })
        // Uses the application context, since no caller context is passed in.
        request.errorListener(Response.ErrorListener { error ->
            VolleyErrorHandler.handle(App.getInstance(), request, error, false)
        })
        RequestManager.getInstance().addToRequestQueue(request, "API_FB_AUTO_FRIEND")
    }

    /* ACCOUNT */

    /**
     * Shown to signed-out users once per app session (Splash resets the flag).
     */
    @JvmStatic
    fun loginReminderSheet(context: Context) {
        // The flag is checked and cleared only here; Splash sets it again.
        if (!SessionManager.isLoginReminderSession()) return
        if (context is Activity && (context.isFinishing || context.isDestroyed)) return
        // Cleared before the sheet is shown, so dismissing it also uses up this session's
        // reminder; the finishing-activity return above leaves the flag set.
        SessionManager.setLoginReminderSession(false)

        val dialog = BottomSheetDialog(context, R.style.BottomSheetTheme_Transparent)
        // Inflated without a parent; the dialog supplies the container.
        val sheetView = LayoutInflater.from(context).inflate(R.layout.bottom_sheet_login_reminder, null)
        dialog.setContentView(sheetView)
        dialog.setCanceledOnTouchOutside(true)
        // !! throws if the layout lacks the button.
        sheetView.findViewById<View>(R.id.btn_login_reminder_sign_in)!!.setOnClickListener {
            dialog.dismiss()
            // The sheet is closed before the sign-in screen opens.
            IntentHelper.openSignInScreen(context)
        }
        sheetView.findViewById<View>(R.id.btn_login_reminder_later)!!.setOnClickListener { dialog.dismiss() }
        dialog.show()
    }

    /**
     * Asks for confirmation, then signs out on the server and clears this user's local data.
     */
    @JvmStatic
    fun showSignOutMessage(context: Context) {
        AlertHelper.showMessage(context, 107, "Are you sure you want to sign out?", "Sign out", "Sign out",
                object : AlertDialogListener {
                    override fun onAlertDialogInteraction(requestCode: Int, which: Int, mDialog: DialogInterface) {
                        mDialog.dismiss()
                        // Only which == 1 signs out; the other button just closes the dialog.
                        if (which == 1) signOut(context)
                    }
                }, context.getString(R.string.cancel), "")
    }

    private fun signOut(context: Context) {
        (context as? BaseActivity)?.showLoadingDialog(false)
        val request = VolleyRequest(ApiHelper.userSignOutDetail(), String::class.java, true)
        request.putParam("rguid", PreferenceManager.getRalrorixGuid())
        request.putParam("devicetoken", getDeviceMac())
        request.putParam("dtype", "2")
        // The body is ignored: any successful response signs the user out locally.
        request.listener(Response.Listener { _ ->
            (context as? BaseActivity)?.hideLoadingDialog()
            // Local data is cleared only after the server answered; on an error nothing is
            // cleared.
            clearUserData()
            EventHelper.logFBEvent("RALRORIX_SIGN_OUT", "Settings")
            ToastHelper.showShort(context, "You have signed out")
            // Home is launched after the data is gone, so it loads in the signed-out state.
            IntentHelper.launch(context, HomeActivity::class.java, Bundle(), true)
        })
        request.errorListener(Response.ErrorListener { error ->
            (context as? BaseActivity)?.hideLoadingDialog()
            // The error path only hides the dialog and reports; the user stays signed in.
            VolleyErrorHandler.handle(context, request, error, true)
        })
        RequestManager.getInstance().addToRequestQueue(request, "API_USER_SIGN_OUT")
    }

    /**
     * Everything kept for the signed-in user: the user preference file, playlists, player queue,
     * inbox and the in-memory favourite and vote lists. Downloads stay on the device.
     */
    private fun clearUserData() {
        // The persisted queue and the in-memory queue are both cleared, so playback cannot resume
        // the old user's queue.
        val playerQueueDbHelper = PlayerQueueDbHelper()
        playerQueueDbHelper.clearPlayerQueue()
        QueueManager.getInstance().clearPlayerQueue(true)

        val playlistDbHelper = PlaylistDbHelper()
        // The playlist table is opened and closed around its delete.
        playlistDbHelper.open()
        playlistDbHelper.deletePlTable()
        playlistDbHelper.close()

        // Removes the whole inbox, both sections.
        InboxDbHelper().deleteAllNotifications()

        // The favourite and vote lists are cleared in place, so holders of these list objects see
        // them empty.
        FavoritesHelper.favAlbumList.clear()
        FavoritesHelper.favPlaylistList.clear()
        FavoritesHelper.favShowList.clear()
        FavoritesHelper.favArtistList.clear()
        FavoritesHelper.songUpVoteList.clear()
        FavoritesHelper.songDownVoteList.clear()
        FavoritesHelper.episodeUpVoteList.clear()
        FavoritesHelper.episodeDownVoteList.clear()

        // The player session id is dropped; the app session id is kept.
        PreferenceManager.setPlayerSessionID("")
        // Credentials go last, after everything above has been cleared.
        PreferenceManager.clearUserCredentials()
    }

    /* PLAYLISTS */

    /**
     * The playlist picker: the user's playlists from the local table plus "create new". With
     * isAlbum the whole album albumId is added instead of songIds.
     */
    @JvmStatic
    fun showAddToPlaylist(context: Context, songIds: String, albumId: String, origin: String, isAlbum: Boolean) {
        val dialog = BottomSheetDialog(context, R.style.BottomSheetTheme_Transparent)
        val sheetView = LayoutInflater.from(context).inflate(R.layout.bottom_sheet_add_to_playlist, null)
        dialog.setContentView(sheetView)
        dialog.setCanceledOnTouchOutside(true)

        // Read once when the sheet opens; positions from the adapter index this list.
        val playlists = PlaylistDbHelper().allPlaylist

        sheetView.findViewById<View>(R.id.tv_create_new_playlist)!!.setOnClickListener {
            dialog.dismiss()
            // An album's song ids are fetched only after a choice is made, so closing the sheet
            // sends no request; songIds is ignored for albums.
            if (isAlbum) {
                fetchAlbumSongIds(context, albumId) { ids -> openCreatePlaylist(context, ids, origin) }
            } else {
                openCreatePlaylist(context, songIds, origin)
            }
        }

        val recyclerView = sheetView.findViewById<RecyclerView>(R.id.rv_bottom_sheet_playlists)!!
        // A vertical list of the user's playlists.
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.adapter = BottomSheetPlaylistAdapter(context, playlists, object : BottomSheetPlaylistAdapter.OnItemClick {
            override fun onClick(position: Int) {
                dialog.dismiss()
                // The id comes from the list read when the sheet opened.
                val playlistId = playlists[position].id
                if (isAlbum) {
                    fetchAlbumSongIds(context, albumId) { ids -> addToPlaylist(context, playlistId, ids, origin) }
                } else {
                    addToPlaylist(context, playlistId, songIds, origin)
                }
            }

            override fun onLongClick(position: Int) {
                // A long press opens the playlist to look at it before adding.
                dialog.dismiss()
                openMyPlaylist(context, playlists[position], origin)
            }
        })
        dialog.show()
    }

    private fun openCreatePlaylist(context: Context, songIds: String, origin: String) {
        // Hands the songs and the origin to the create screen through intent extras.
        val intent = Intent(context, ManageMyPlaylistActivity::class.java)
        intent.putExtra("songId", songIds)
        intent.putExtra("from", origin)
        context.startActivity(intent)
    }

    private fun openMyPlaylist(context: Context, playlist: Playlist, origin: String) {
        val bundle = Bundle()
        // from and playlist_id both carry the playlist id.
        bundle.putString("from", playlist.id)
        bundle.putString("load", "myplaylist")
        // The whole playlist goes as a parcel alongside the separate title, image and id fields.
        bundle.putParcelable("data", playlist)
        bundle.putString("playlist_id", playlist.id)
        bundle.putString("playlist_title", playlist.plName)
        bundle.putString("playlist_image", playlist.plImage)
        bundle.putString("content_origin", origin)
        IntentHelper.launch(context, ContentDetailActivity::class.java, bundle)
    }

    private fun fetchAlbumSongIds(context: Context, albumId: String, onLoaded: (String) -> Unit) {
        // The album's song ids are joined with commas; an album with no songs gives "".
        fetchAlbum(context, albumId) { album ->
            onLoaded(album.songs.joinToString(",") { it.getSongId() })
        }
    }

    /**
     * Adds songIds (comma separated) to the playlist on the server, then to the local copy of
     * that playlist. onDone runs after a successful add.
     */
    @JvmStatic
    @JvmOverloads
    fun addToPlaylist(context: Context, playlistId: String, songIds: String, origin: String, onDone: (() -> Unit)? = null) {
        val request = VolleyRequest(ApiHelper.addToPlaylistAPI(), PlaylistResponse::class.java, true)
        // ip carries the user's guid.
        request.putParam("ip", PreferenceManager.getRalrorixGuid())
        request.putParam("plid", playlistId)
        request.putParam("songs", songIds)
        request.putParam("deviceid", getDeviceMac())
        request.putParam("dtype", "2")
        request.putParam("appversion", getAppVersionName())
        request.listener(Response.Listener { response ->
            if (response.status == 1) {
                // The local copy changes only after the server confirmed the add.
                addSongsToLocalPlaylist(playlistId, songIds)
                EventHelper.logFBEvent("RALRORIX_ADD_TO_PLAYLIST", origin)
                ToastHelper.showShort(context, response.statusMessage)
                // onDone runs only on success; a failed status or an error never calls it.
                onDone?.invoke()
            } else {
                (context as? BaseActivity)?.hideLoadingDialog()
                ToastHelper.showShort(context, response.statusMessage)
            }
        })
        request.errorListener(Response.ErrorListener { error ->
            (context as? BaseActivity)?.hideLoadingDialog()
            VolleyErrorHandler.handle(context, request, error, true)
        })
        RequestManager.getInstance().addToRequestQueue(request, "API_ADD_TO_PLAYLIST")
    }

    private fun addSongsToLocalPlaylist(playlistId: String, songIds: String) {
        val playlistDbHelper = PlaylistDbHelper()
        // Reads the playlist row from the local table.
        val playlist = playlistDbHelper.getPlaylistById(playlistId)
        // An empty id means the playlist is not in the local table; then nothing is written
        // locally.
        if (!TextUtils.isEmpty(playlist.id)) {
            // Blank entries are dropped, so an empty song list starts with no tracks.
            val tracks = ArrayList(playlist.plSongs.split(",").map { it.trim() }.filter { it.isNotEmpty() })
            for (songId in songIds.split(",").map { it.trim() }.filter { it.isNotEmpty() }) {
                // Duplicates are skipped and order is kept: "a,b" plus "b, c" gives "a,b,c", with
                // a count of 3.
                if (!tracks.contains(songId)) tracks.add(songId)
            }
            // Written back with the merged list and its size; name, date and image stay as they
            // were.
            playlistDbHelper.addPlaylist(playlist.id, playlist.plName, playlist.plDate, playlist.plImage,
                    tracks.size, tracks.joinToString(","))
        }
    }

    /**
     * Last step of a smart playlist (my choice, moods, artists): the name and theme screen, with
     * the chosen songs and the pltype / tvalue that describe how they were picked.
     */
    @JvmStatic
    fun showCreatePlaylist(activity: ManageMyPlaylistActivity, songIds: String?, type: String, tValue: String) {
        val fragment = SmartPlCreatePlaylistFragment()
        val bundle = Bundle()
        bundle.putString("songId", songIds ?: "")
        // from is forwarded from the activity's own intent.
        bundle.putString("from", activity.intent.getStringExtra("from"))
        bundle.putString("type", type)
        bundle.putString("fromSource", "smartpl")
        bundle.putString("tvalue", tValue)
        fragment.arguments = bundle
        // replace plus a back stack entry named like the tag, so Back returns to the previous
        // step.
        activity.supportFragmentManager.beginTransaction()
                .replace(R.id.create_playlist_container, fragment, fragment.javaClass.simpleName)
                .addToBackStack(fragment.javaClass.simpleName)
                .commit()
    }

    /**
     * The more menu of a playlist. With a delete listener the playlist is the user's own: it can
     * be edited and deleted; otherwise it can be added to or removed from favourites.
     */
    @JvmStatic
    fun showPlaylistMoreMenu(context: Context, playlist: Playlist, deleteListener: DeleteListener?, origin: String) {
        // The order of this list is the order of the sheet.
        val actions = ArrayList<Pair<String, () -> Unit>>()
        // Play passes true and Add to queue false; both fetch the songs by the playlist's ids.
        actions.add("Play" to { PlaybackHelper.fetchAndPlayBySongIds(playlist.plSongs, "Playlist", playlist.id, true) })
        actions.add("Add to queue" to { PlaybackHelper.fetchAndPlayBySongIds(playlist.plSongs, "Playlist", playlist.id, false) })
        actions.add("Download" to { downloadPlaylist(context, playlist) })
        // A delete listener marks the playlist as the user's own; only then are the edit and
        // delete items added.
        if (deleteListener != null) {
            // Both edit items open ManageMyPlaylistActivity, naming the fragment to load by class
            // name.
            actions.add("Edit playlist details" to { editPlaylist(context, playlist, "com.ralrorix.android.fragment.EditPlaylistDetailsFragment", origin) })
            actions.add("Edit tracks" to { editPlaylist(context, playlist, "com.ralrorix.android.fragment.EditPlaylistTracksFragment", origin) })
            actions.add("Delete playlist" to { confirmDeletePlaylist(context, playlist, deleteListener) })
        } else {
            // Other playlists get a favourite toggle instead.
            actions.add(playlistFavouriteAction(context, playlist))
        }
        actions.add("Share" to { ShareHelper.share(context, playlist) })
        showActionSheet(context, actions)
    }

    /**
     * The more menu of a public playlist in the playlist feed.
     */
    @JvmStatic
    fun showPlaylistFeedMoreMenu(context: Context, playlist: Playlist, origin: String) {
        val actions = ArrayList<Pair<String, () -> Unit>>()
        // Feed playback reports the caller's origin as its source instead of "Playlist".
        actions.add("Play" to { PlaybackHelper.fetchAndPlayBySongIds(playlist.plSongs, origin, playlist.id, true) })
        actions.add("Add to queue" to { PlaybackHelper.fetchAndPlayBySongIds(playlist.plSongs, origin, playlist.id, false) })
        actions.add(playlistFavouriteAction(context, playlist))
        actions.add("Share" to { ShareHelper.share(context, playlist) })
        // Report is only offered in the feed menu.
        actions.add("Report playlist" to { reportPlaylist(context, playlist) })
        showActionSheet(context, actions)
    }

    private fun playlistFavouriteAction(context: Context, playlist: Playlist): Pair<String, () -> Unit> {
        // The listener only shows the server's message as a toast.
        val listener = object : FollowListener {
            override fun onFollowCompleted(success: Boolean, message: String) {
                ToastHelper.showShort(context, message)
            }
        }
        // The favourite state is read when the menu is built, so the label matches that moment.
        return if (FavoritesHelper.isPlaylistFav(playlist.id)) {
            "Remove from favorites" to {
                // Signed-out users are sent to sign-in instead of changing the favourite.
                if (PreferenceManager.isUserLoggedIn()) FavoritesHelper.removePlaylistFav(playlist.id, listener)
                else IntentHelper.openSignInScreen(context)
            }
        } else {
            "Add to favorites" to {
                if (PreferenceManager.isUserLoggedIn()) FavoritesHelper.addPlaylistFav(playlist.id, listener)
                else IntentHelper.openSignInScreen(context)
            }
        }
    }

    private fun downloadPlaylist(context: Context, playlist: Playlist) {
        // Non-premium users are redirected before anything is fetched.
        if (!canDownload(context)) return
        EventHelper.eventDownloadClicked("Playlist")
        // Loaded tracks go straight to the download service; otherwise the songs are fetched by
        // their ids first.
        if (playlist.plTracks.size > 0) {
            OfflineHelper.startDownloadService(context as BaseActivity, playlist.plTracks, playlist)
        } else {
            fetchAndDownloadBySongIds(context, playlist.plSongs, "Playlist", playlist.id, playlist)
        }
    }

    private fun editPlaylist(context: Context, playlist: Playlist, load: String, origin: String) {
        val intent = Intent(context, ManageMyPlaylistActivity::class.java)
        // load names the fragment class ManageMyPlaylistActivity opens.
        intent.putExtra("load", load)
        intent.putExtra("playlist", playlist)
        intent.putExtra("from", origin)
        context.startActivity(intent)
    }

    private fun confirmDeletePlaylist(context: Context, playlist: Playlist, deleteListener: DeleteListener) {
        AlertHelper.showMessage(context, 108, "This playlist will be deleted permanently.", "Delete playlist", "Delete",
                object : AlertDialogListener {
                    override fun onAlertDialogInteraction(requestCode: Int, which: Int, mDialog: DialogInterface) {
                        mDialog.dismiss()
                        // Only the confirm button deletes.
                        if (which == 1) deletePlaylist(context, playlist, deleteListener)
                    }
                }, context.getString(R.string.cancel), "")
    }

    private fun deletePlaylist(context: Context, playlist: Playlist, deleteListener: DeleteListener) {
        (context as? BaseActivity)?.showLoadingDialog(false)
        val request = VolleyRequest(ApiHelper.deletePlaylist(), PlaylistResponse::class.java, true)
        request.putParam("ip", PreferenceManager.getRalrorixGuid())
        request.putParam("plid", playlist.id)
        request.putParam("deviceid", getDeviceMac())
        // The message is shown for every server reply, success or not.
        request.listener(Response.Listener { response ->
            (context as? BaseActivity)?.hideLoadingDialog()
            ToastHelper.showShort(context, response.statusMessage)
            // Only status 1 deletes the local row and lowers the count.
            if (response.status == 1) {
                val playlistDbHelper = PlaylistDbHelper()
                playlistDbHelper.open()
                playlistDbHelper.deletePL(playlist.id)
                playlistDbHelper.close()
                // Guarded so the stored count never drops below 0.
                if (PreferenceManager.getMyPlaylistCount() > 0) {
                    PreferenceManager.setMyPlaylistCount(PreferenceManager.getMyPlaylistCount() - 1)
                }
                // The listener is told the result so the list can drop the playlist.
                deleteListener.onDeleteCompleted(true, response.statusMessage)
            } else {
                deleteListener.onDeleteCompleted(false, response.statusMessage)
            }
        })
        request.errorListener(Response.ErrorListener { error ->
            (context as? BaseActivity)?.hideLoadingDialog()
            VolleyErrorHandler.handle(context, request, error, true)
            // After the error handler, the listener still hears of the failure.
            deleteListener.onDeleteCompleted(false, "Something went wrong. Please try again...")
        })
        RequestManager.getInstance().addToRequestQueue(request, "API_DELETE_PLAYLIST")
    }

    private fun reportPlaylist(context: Context, playlist: Playlist) {
        // Signed-out users go to sign-in and nothing is sent.
        if (!PreferenceManager.isUserLoggedIn()) {
            IntentHelper.openSignInScreen(context)
            return
        }
        val request = VolleyRequest(ApiHelper.sendReportAction(), String::class.java, true)
        request.putParam("rguid", PreferenceManager.getRalrorixGuid())
        request.putParam("source", "playlist")
        request.putParam("action", "report")
        // The report always carries the same fixed attribute.
        request.putParam("attr", "inappropriate")
        request.putParam("id", playlist.id)
        // The body is ignored; any successful response thanks the user.
        request.listener(Response.Listener { _ ->
            ToastHelper.showShort(context, "Thanks, we will review this playlist")
        })
        request.errorListener(Response.ErrorListener { error ->
            VolleyErrorHandler.handle(context, request, error, true)
        })
        RequestManager.getInstance().addToRequestQueue(request, "API_REPORT_PLAYLIST")
    }

    /* CONTENT MENUS */

    /**
     * The more menu of an album. In offline mode only sharing and the home screen shortcut are
     * offered.
     */
    @JvmStatic
    fun showAlbumMoreMenu(context: Context, album: Album, origin: String) {
        val actions = ArrayList<Pair<String, () -> Unit>>()
        // Offline mode is checked when the menu is built.
        if (!PreferenceManager.isInOfflineMode()) {
            actions.add("Play" to { PlaybackHelper.fetchAndPlayByAlbumId(album.albumId, false, true, context) })
            actions.add("Add to playlist" to {
                // The album goes in by id with empty songIds, so the picker fetches its songs
                // after a playlist is chosen.
                if (PreferenceManager.isUserLoggedIn()) showAddToPlaylist(context, "", album.albumId, origin, true)
                else IntentHelper.openSignInScreen(context)
            })
            // The listener only shows the server's message as a toast.
            val listener = object : FollowListener {
                override fun onFollowCompleted(success: Boolean, message: String) {
                    ToastHelper.showShort(context, message)
                }
            }
            // The label follows the favourite state when the menu is built.
            if (FavoritesHelper.isAlbumFav(album.albumId)) {
                actions.add("Remove from favorites" to {
                    if (PreferenceManager.isUserLoggedIn()) FavoritesHelper.removeAlbumFav(album.albumId, listener)
                    else IntentHelper.openSignInScreen(context)
                })
            } else {
                actions.add("Add to favorites" to {
                    if (PreferenceManager.isUserLoggedIn()) FavoritesHelper.addAlbumFav(album.albumId, listener)
                    else IntentHelper.openSignInScreen(context)
                })
            }
            actions.add("Download" to {
                // Logged before the premium check inside fetchAndDownloadByAlbumId, so taps by
                // non-premium users are counted too.
                EventHelper.eventDownloadClicked(origin)
                fetchAndDownloadByAlbumId(context, album.albumId)
            })
        }
        actions.add("Share" to { ShareHelper.share(context, album) })
        // The shortcut item is offered only when the launcher supports pinning.
        if (ShortcutManagerCompat.isRequestPinShortcutSupported(context)) {
            actions.add("Add to home screen" to {
                // The "album" prefix and the album id make the shortcut id, so the same album
                // always uses the same shortcut id.
                createShortcut(context, "album" + album.albumId, album.albumName, album.albumArt, "ralrorix://music/" + album.albumId)
            })
        }
        showActionSheet(context, actions)
    }

    /**
     * The more menu of a radio station (or of the live radio tile). In offline mode only sharing
     * and the home screen shortcut are offered.
     */
    @JvmStatic
    fun showRadioMoreMenu(context: Context, radio: Radio) {
        // "live" is compared ignoring case.
        val isLive = radio.castTypeName.equals("live", true)
        val actions = ArrayList<Pair<String, () -> Unit>>()
        if (!PreferenceManager.isInOfflineMode()) {
            actions.add("Play" to {
                if (isLive) {
                    // The live language is set before the live radio opens.
                    PlaybackHelper.setLiveLanguageCode(radio.chId)
                    PlaybackHelper.openLiveRadio(context)
                } else {
                    PlaybackHelper.openRadio(context, radio.chId, radio.name, radio.castTypeName, radio.profileImage)
                }
            })
        }
        actions.add("Share" to { ShareHelper.share(context, radio) })
        if (ShortcutManagerCompat.isRequestPinShortcutSupported(context)) {
            actions.add("Add to home screen" to {
                if (isLive) {
                    // Live shortcuts use the language name: a chId of "T" gives the id
                    // "liveTamil".
                    val language = convertCodeToLanguage(radio.chId)
                    createShortcut(context, "live$language", "Ralrorix Live - $language", "",
                            context.getString(R.string.shortcut_intent_live, language))
                } else {
                    // The radio code from the cast type name is upper-cased with the device
                    // locale.
                    val code = ShareHelper.getRadioCodeFromName(radio.castTypeName).uppercase(Locale.getDefault())
                    // The station name is URI-encoded in the deep link, and the code plus the
                    // English name forms the shortcut id.
                    createShortcut(context, "radio" + code + radio.nameEn, radio.name, radio.profileImage,
                            "ralrorix://radio/player/" + code + "/" + Uri.encode(radio.name))
                }
            })
        }
        showActionSheet(context, actions)
    }

    /**
     * The programme sheet for an episode of a list: open, share or follow its programme.
     */
    @JvmStatic
    fun getProgramMoreMenu(context: Context, episodes: ArrayList<Episode>, position: Int) {
        // position must be valid for episodes; the lookup throws otherwise.
        val episode = episodes[position]
        val dialog = BottomSheetDialog(context, R.style.BottomSheetTheme_Transparent)
        val sheetView = LayoutInflater.from(context).inflate(R.layout.bottom_sheet_program_more_action, null)
        dialog.setContentView(sheetView)
        dialog.setCanceledOnTouchOutside(true)

        val tvProgramTitle = sheetView.findViewById<TextView>(R.id.tv_program_title)!!
        tvProgramTitle.text = MyMethod.getDecodedString(episode.programName)
        sheetView.findViewById<TextView>(R.id.tv_program_episode_count)!!.text = episode.podcastTitleDecoded
        // The programme's 250 thumbnail is preferred, then the episode's 150 thumbnail; with
        // neither, the layout's own image stays.
        val programImage = if (episode.programThumb250.isNotEmpty()) episode.programThumb250 else episode.podcastThumb150
        if (programImage.isNotEmpty()) {
            Glide.with(context).load(programImage)
                    .placeholder(R.drawable.img_default_square)
                    .error(R.drawable.img_default_square)
                    .into(sheetView.findViewById<ImageView>(R.id.iv_program_thumb)!!)
        }

        val followView = sheetView.findViewById<TextView>(R.id.action_follow_program)!!
        // The label shows the favourite state when the sheet opens.
        followView.setText(if (FavoritesHelper.isProgramFav(episode.programId)) R.string.remove_program_favorites else R.string.add_program_favorites)

        // Shared by the title and the open action, so both open the programme and close the sheet.
        val openProgram = View.OnClickListener {
            val bundle = Bundle()
            bundle.putString("from", episode.programId)
            bundle.putString("load", "program")
            bundle.putString("program_id", episode.programId)
            bundle.putString("program_title", episode.programName)
            bundle.putString("program_image", episode.programThumb250)
            IntentHelper.launch(context, ContentDetailActivity::class.java, bundle)
            dialog.dismiss()
        }
        tvProgramTitle.setOnClickListener(openProgram)
        sheetView.findViewById<View>(R.id.action_open_program)!!.setOnClickListener(openProgram)

        sheetView.findViewById<View>(R.id.action_share_program)!!.setOnClickListener {
            val program = Program()
            program.programName = episode.programName
            // The same raw name fills both the name and the decoded name.
            program.programNameDecoded = episode.programName
            program.programId = episode.programId
            program.programThumb150 = episode.programThumb150
            program.programThumb250 = episode.programThumb250
            ShareHelper.share(context, program)
            dialog.dismiss()
        }

        followView.setOnClickListener {
            if (PreferenceManager.isUserLoggedIn()) {
                val listener = object : FollowListener {
                    override fun onFollowCompleted(success: Boolean, message: String) {
                        ToastHelper.showShort(context, message)
                    }
                }
                // The state is checked again at the tap, so the toggle matches the current state.
                if (FavoritesHelper.isProgramFav(episode.programId)) {
                    FavoritesHelper.removeProgramFav(episode.programId, listener)
                } else {
                    FavoritesHelper.addProgramFav(episode.programId, listener)
                }
            } else {
                IntentHelper.openSignInScreen(context)
            }
            // The sheet closes on both branches, signed in or not.
            dialog.dismiss()
        }
        dialog.show()
    }

    /**
     * A list sheet of actions; a tap closes the sheet and runs the action.
     */
    private fun showActionSheet(context: Context, actions: List<Pair<String, () -> Unit>>) {
        val dialog = BottomSheetDialog(context, R.style.BottomSheetTheme_Transparent)
        val sheetView = LayoutInflater.from(context).inflate(R.layout.bottom_sheet_subtheme, null)
        dialog.setContentView(sheetView)
        dialog.setCanceledOnTouchOutside(true)
        val listView = sheetView.findViewById<ListView>(R.id.category_list)!!
        // The labels are mapped in list order, so an item's position indexes actions directly.
        listView.adapter = ArrayAdapter<String>(context, R.layout.adapter_bottomsheet, R.id.item_title, actions.map { action -> action.first })
        listView.setOnItemClickListener { _, _, position, _ ->
            dialog.dismiss()
            actions[position].second.invoke()
        }
        dialog.show()
    }

    /**
     * Language filter for listen mixes and search results. The selection is kept on the items of
     * FavoritesHelper.filterChannelsList, which starts from the user's selected languages.
     */
    @JvmStatic
    fun showFilterBottomSheet(context: Context) {
        // Built only while empty, so later opens keep the user's toggles; a sign-out leaves it as
        // it is.
        if (FavoritesHelper.filterChannelsList.isEmpty()) {
            // Selected languages are matched by name, not code.
            val selected = PreferenceManager.getSelectedLanguages().split(",").map { it.trim() }
            for (channel in getChannels()) {
                // Each channel starts selected when its name is among the user's selected
                // languages.
                FavoritesHelper.filterChannelsList.add(FilterLanguage(channel.key, channel.value, selected.contains(channel.value)))
            }
        }
        val dialog = BottomSheetDialog(context, R.style.BottomSheetTheme_Transparent)
        val sheetView = LayoutInflater.from(context).inflate(R.layout.layout_recycler_view, null)
        dialog.setContentView(sheetView)
        dialog.setCanceledOnTouchOutside(true)
        // Refresh is turned off in this shared list layout.
        sheetView.findViewById<SwipeRefreshLayout>(R.id.swipe)!!.isEnabled = false
        val recyclerView = sheetView.findViewById<RecyclerView>(R.id.item_recycler_view)!!
        recyclerView.layoutManager = LinearLayoutManager(context)
        // The adapter changes the items' selection itself; the callback only logs.
        // fetchAndPlayListenMix reads the selection.
        recyclerView.adapter = FilterLanguageAdapter(context, FavoritesHelper.filterChannelsList) { language ->
            Logger.d("FilterLanguage toggled", language)
        }
        dialog.show()
    }

    /**
     * Song info cards for the tapped row. Ad rows are left out of songsOnlyList, and at most 50
     * songs around the tapped one are passed on, as SongRowHolder does.
     */
    @JvmStatic
    fun navigateSongInfoCarousal(context: Context, songsOnlyList: ArrayList<Song>, songs: ArrayList<Song>, position: Int) {
        // Stays 0 when the tapped row is an ad or has no type, so the cards then open at the first
        // song.
        var selected = 0
        for ((index, song) in songs.withIndex()) {
            // Rows with a null type are dropped as well as ad rows.
            if (song.songType != null && !song.songType.equals("AD_LARGE_DYNAMIC", true)) {
                // The filtered index is taken before the add, so it is the tapped song's index in
                // songsOnlyList.
                if (index == position) selected = songsOnlyList.size
                songsOnlyList.add(song)
            }
        }
        var startIndex = 0
        var endIndex = songsOnlyList.size
        // Longer lists keep a 50-song window: with 120 songs and the tapped one at 100, the window
        // is 75 to 120 (45 songs) and the position is 25; at 10 it is 0 to 50 with position 10.
        if (songsOnlyList.size > 50) {
            startIndex = Math.max(selected - 25, 0)
            endIndex = Math.min(startIndex + 50, songsOnlyList.size)
        }
        val bundle = Bundle()
        // The window is copied into a new list before it goes into the bundle.
        bundle.putParcelableArrayList("data", ArrayList(songsOnlyList.subList(startIndex, endIndex)))
        bundle.putInt("selected_position", selected - startIndex)
        IntentHelper.launch(context, SongInfoActivity::class.java, bundle)
    }

    /* COMMENTS */

    /**
     * Up- or down-votes a comment ("upvote" / "downvote"). The comment itself is not changed;
     * callers update their views from the result.
     */
    @JvmStatic
    fun voteComment(context: Context, action: String, token: String, comment: Comment, listener: CommentVoteListener) {
        // Signed-out users are sent to sign-in and no request is made.
        if (!PreferenceManager.isUserLoggedIn()) {
            IntentHelper.openSignInScreen(context)
            // The listener still hears of the failure, so the caller can reset its vote UI.
            listener.onVoteResult(false, "Please sign in to vote")
            return
        }
        // action is the service name, "upvote" or "downvote".
        val request = commentRequest(context, action, comment)
        request.putParam("token", token)
        // optBoolean gives false when "success" is missing, and optString gives "" for a missing
        // message.
        request.listener(Response.Listener { response ->
            listener.onVoteResult(response.optBoolean("success"), response.optString("msg"))
        })
        request.errorListener(Response.ErrorListener { error ->
            VolleyErrorHandler.handle(context, request, error, false)
            // After the error handler, the listener is told the vote failed.
            listener.onVoteResult(false, "Vote failed")
        })
        RequestManager.getInstance().addToRequestQueue(request, "API_COMMENT_VOTE")
    }

    /**
     * The comment's option menu: edit and delete for the user's own comment, report for others.
     */
    @JvmStatic
    fun commentsMoreOption(context: Context, comment: Comment, anchor: View, listener: CommentOptionListener) {
        // Signed-out users go to sign-in and no menu appears.
        if (!PreferenceManager.isUserLoggedIn()) {
            IntentHelper.openSignInScreen(context)
            return
        }
        val popupMenu = PopupMenu(context, anchor)
        // A comment is the user's own when its userid equals the stored guid; the ids 1 to 3 are
        // matched below.
        if (comment.userid == PreferenceManager.getRalrorixGuid()) {
            popupMenu.menu.add(0, 1, 0, "Edit")
            popupMenu.menu.add(0, 2, 1, "Delete")
        } else {
            popupMenu.menu.add(0, 3, 0, "Report")
        }
        // Returning true consumes the click.
        popupMenu.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                1 -> editComment(context, comment, listener)
                2 -> AlertHelper.showMessage(context, 109, "Delete this comment?", "Delete comment", "Delete",
                        object : AlertDialogListener {
                            override fun onAlertDialogInteraction(requestCode: Int, which: Int, mDialog: DialogInterface) {
                                mDialog.dismiss()
                                // Only the confirm button deletes.
                                if (which == 1) sendCommentOption(context, "deleteComment", "delete", comment, null, listener)
                            }
                        }, context.getString(R.string.cancel), "")
                // A report is sent at once, without a confirmation.
                3 -> sendCommentOption(context, "reportComment", "report", comment, null, listener)
            }
            true
        }
        popupMenu.show()
    }

    private fun editComment(context: Context, comment: Comment, listener: CommentOptionListener) {
        val editText = EditText(context)
        // Comments are stored URL-encoded; when the whole text cannot be decoded, the partial
        // decoder is used.
        editText.setText(try {
            URLDecoder.decode(comment.comments, "UTF-8")
        } catch (e: Exception) {
            specialCharactersReplacer(comment.comments)
        })
        // The cursor goes to the end of the text.
        editText.setSelection(editText.text.length)
        AlertDialog.Builder(context)
                .setTitle("Edit comment")
                .setView(editText)
                .setPositiveButton(R.string.save) { dialog, _ ->
                    val text = editText.text.toString()
                    // Blank text is refused with a toast and nothing is sent.
                    if (text.trim().isEmpty()) {
                        ToastHelper.showShort(context, "please enter the text")
                    } else {
                        // The text is encoded again, so the server gets it in the same form
                        // comments are stored.
                        sendCommentOption(context, "editComment", "edit", comment, URLEncoder.encode(text, "UTF-8"), listener)
                        dialog.dismiss()
                    }
                }
                .setNegativeButton(R.string.cancel) { dialog, _ -> dialog.dismiss() }
                .show()
    }

    private fun sendCommentOption(context: Context, service: String, action: String, comment: Comment,
                                  encodedText: String?, listener: CommentOptionListener) {
        val request = commentRequest(context, service, comment)
        // Only an edit sends text.
        if (encodedText != null) request.putParam("txt", encodedText)
        request.listener(Response.Listener { response ->
            if (response.optBoolean("success")) {
                // The comment object changes only after the server confirmed, and it keeps the
                // encoded text, as loaded comments have.
                if (encodedText != null) comment.comments = encodedText
                if (action == "report") ToastHelper.showShort(context, "Thanks, we will review this comment")
                listener.onOptionResult(true, action, comment)
            } else {
                // On failure the action slot carries the server's message, or a default when msg
                // is missing.
                listener.onOptionResult(false, response.optString("msg", "Something went wrong"), comment)
            }
        })
        request.errorListener(Response.ErrorListener { error ->
            VolleyErrorHandler.handle(context, request, error, false)
            listener.onOptionResult(false, "Something went wrong. Please try again...", comment)
        })
        // The tag names the action, e.g. API_COMMENT_EDIT; Locale.ROOT keeps upper-casing free of
        // locale rules.
        RequestManager.getInstance().addToRequestQueue(request, "API_COMMENT_" + action.uppercase(Locale.ROOT))
    }

    /**
     * The comment service call for one comment, with the same identity fields the comment and
     * reply screens send.
     */
    private fun commentRequest(context: Context, service: String, comment: Comment): VolleyRequest<JSONObject> {
        // A GET request; the comment and user fields go into its query.
        val request = VolleyRequest(Request.Method.GET, ApiHelper.apiComments(), JSONObject::class.java, true)
        request.putParam("svc", service)
        request.putParam("commentid", comment.id)
        request.putParam("postid", comment.postid)
        request.putParam("userid", PreferenceManager.getRalrorixGuid())
        request.putParam("username", PreferenceManager.getUserName())
        request.putParam("userimg", PreferenceManager.getProfileImage())
        request.putParam("deviceid", getDeviceMac())
        request.putParam("platform", "2")
        // The service id comes from the app's resources.
        request.putParam("serviceId", context.resources.getString(R.string.comment_service_id))
        request.putParam("rnd", TimeStampUtils.getCurrentTimeMillis())
        return request
    }

    /* FETCH AND PLAY / DOWNLOAD / SHARE */

    /**
     * Songs by comma separated ids from the song service ("tracks").
     */
    private fun fetchSongs(context: Context, songIds: String, source: String, sourceId: String, tag: String,
                           onLoaded: (ArrayList<Song>) -> Unit) {
        // A GET request with ids, version and source fields.
        val request = VolleyRequest(Request.Method.GET, ApiHelper.getSongDetails(), JSONObject::class.java, true)
        request.putParam("id", songIds)
        request.putParam("v", "2")
        request.putParam("source", source)
        request.putParam("source_id", sourceId)
        request.putParam("lutf", PreferenceManager.getDisplayLanguageCode())
        // The listener hides the dialog itself; sendWithLoading supplies the error path.
        request.listener(Response.Listener { response ->
            (context as? BaseActivity)?.hideLoadingDialog()
            onLoaded(parseTracks(response.optJSONArray("tracks")))
        })
        // Queued only here, so the listener above must already be attached.
        sendWithLoading(context, request, tag)
    }

    private fun parseTracks(tracks: JSONArray?): ArrayList<Song> {
        // A missing array gives an empty list, never null.
        if (tracks == null) return ArrayList()
        return Gson().fromJson(tracks.toString(), object : TypeToken<ArrayList<Song>>() {}.type)
    }

    private fun fetchAlbum(context: Context, albumId: String, onLoaded: (Album) -> Unit) {
        // Parsed directly into AlbumGSON.
        val request = VolleyRequest(ApiHelper.getAlbumDetails(), AlbumGSON::class.java, false)
        request.putParam("aId", albumId)
        request.putParam("lutf", PreferenceManager.getDisplayLanguageCode())
        // The guid is sent only for signed-in users.
        if (PreferenceManager.isUserLoggedIn()) {
            request.putParam("rGuid", PreferenceManager.getRalrorixGuid())
        }
        request.putParam("userip", PreferenceManager.getPublicIPAddress())
        request.listener(Response.Listener { result ->
            (context as? BaseActivity)?.hideLoadingDialog()
            // result.album is passed on as it is.
            onLoaded(result.album)
        })
        sendWithLoading(context, request, "API_ALBUM_DETAILS_$albumId")
    }

    /**
     * Shares the first of the songs: through WhatsApp as the song link, otherwise through the
     * share sheet with image as its picture.
     */
    @JvmStatic
    fun fetchAndShareBySongIds(context: Context, songIds: String, image: String?, isWhatsApp: Boolean) {
        // The ids also serve as source_id, under the source "share".
        fetchSongs(context, songIds, "share", songIds, "API_FETCH_SONGS_TO_SHARE") { songs ->
            if (songs.isNotEmpty()) {
                // Only the first returned song is shared.
                val song = songs[0]
                // A given image replaces the song's album art for the share.
                if (!TextUtils.isEmpty(image)) song.albumArt = image
                if (isWhatsApp) {
                    if (whatsAppInstalledOrNot(context)) {
                        // The link is built from a string resource with the song's language name
                        // and song id.
                        val link = context.getString(R.string.shortcut_intent_song, convertCodeToLanguage(song.language), song.getSongId())
                        val intent = Intent(Intent.ACTION_SEND)
                        intent.type = "text/plain"
                        intent.putExtra(Intent.EXTRA_TEXT, song.songTitle + " - " + song.albumName + "\n" + link)
                        // Restricts the text share to that one app.
                        intent.setPackage(WHATSAPP_PACKAGE)
                        EventHelper.eventShareClicked("Song")
                        context.startActivity(intent)
                    } else {
                        ToastHelper.showShort(context, "Please Install WhatsApp Messenger")
                    }
                } else {
                    ShareHelper.share(context, song)
                }
            } else {
                ToastHelper.showContentNotAvailableToast(context)
            }
        }
    }

    /**
     * Shares an episode by id, with image as its thumbnail when the episode has none.
     */
    @JvmStatic
    fun getEpisodeDetailsByIdAndShare(context: Context, episodeId: String, image: String?, isWhatsApp: Boolean) {
        val request = VolleyRequest(ApiHelper.getRelatedEpisodes(), JSONObject::class.java, true)
        request.putParam("podcast_id", episodeId)
        request.putParam("user_id", PreferenceManager.getRalrorixGuid())
        request.listener(Response.Listener { response ->
            (context as? BaseActivity)?.hideLoadingDialog()
            // A missing "episode" object leads to the not-available toast.
            val episodeJson = response.optJSONObject("episode")
            if (episodeJson != null) {
                val episode = Gson().fromJson(episodeJson.toString(), Episode::class.java)
                if (!TextUtils.isEmpty(image)) {
                    // Only empty thumbnails are filled from image.
                    if (episode.podcastThumb150.isEmpty()) episode.podcastThumb150 = image!!
                    if (episode.podcastThumb250.isEmpty()) episode.podcastThumb250 = image!!
                }
                if (isWhatsApp) ShareHelper.whatsappDirectShare(context, episode)
                else ShareHelper.share(context, episode)
            } else {
                ToastHelper.showContentNotAvailableToast(context)
            }
        })
        // sendWithLoading shows the dialog and handles errors.
        sendWithLoading(context, request, "API_EPISODE_DETAILS_SHARE")
    }

    /**
     * Downloads the songs of a playlist that has only its id list loaded.
     */
    @JvmStatic
    fun fetchAndDownloadBySongIds(context: Context, songIds: String, source: String, sourceId: String, playlist: Playlist) {
        // Non-premium users are redirected before anything is fetched.
        if (!canDownload(context)) return
        fetchSongs(context, songIds, source, sourceId, "API_FETCH_SONGS_TO_DOWNLOAD") { songs ->
            if (songs.isNotEmpty()) {
                OfflineHelper.startDownloadService(context as BaseActivity, songs, playlist)
            } else {
                ToastHelper.showContentNotAvailableToast(context)
            }
        }
    }

    @JvmStatic
    fun fetchAndDownloadByAlbumId(context: Context, albumId: String) {
        if (!canDownload(context)) return
        fetchAlbum(context, albumId) { album ->
            if (album.availStatus && album.songs.isNotEmpty()) {
                OfflineHelper.startDownloadService(context as BaseActivity, album.songs)
            } else {
                ToastHelper.showContentNotAvailableToast(context)
            }
        }
    }

    /**
     * Downloads the tracks of a For You card (album card, mix or instant mix).
     */
    @JvmStatic
    fun fetchAndDownloadByForYouId(context: Context, data: ForYouData) {
        // Non-premium users are redirected before the request is built.
        if (!canDownload(context)) return
        val request = VolleyRequest(ApiHelper.getForYouDetails(), JSONObject::class.java, true)
        request.putParam("id", data.id)
        request.putParam("collectionid", data.collectionId)
        request.putParam("type", data.type)
        request.putParam("rguid", PreferenceManager.getRalrorixGuid())
        request.putParam("l", PreferenceManager.getSelectedLanguageCodes())
        request.putParam("lutf", PreferenceManager.getDisplayLanguageCode())
        request.listener(Response.Listener { response ->
            (context as? BaseActivity)?.hideLoadingDialog()
            val songs = parseTracks(response.optJSONArray("tracks"))
            if (songs.isNotEmpty()) {
                // Logged only once tracks were found.
                EventHelper.eventDownloadClicked("ForYou")
                OfflineHelper.startDownloadService(context as BaseActivity, songs)
            } else {
                ToastHelper.showContentNotAvailableToast(context)
            }
        })
        sendWithLoading(context, request, "API_FOR_YOU_DOWNLOAD")
    }

    /**
     * Downloads are for premium users: others go to the premium screen, or to sign-in when
     * signed out, before anything is fetched.
     */
    private fun canDownload(context: Context): Boolean {
        // Premium users pass; others go to the premium screen when signed in, or to sign-in when
        // not.
        if (PreferenceManager.getPremiumState()) return true
        if (PreferenceManager.isUserLoggedIn()) IntentHelper.openPremiumScreen(context as BaseActivity, "Song download")
        else IntentHelper.openSignInScreen(context)
        return false
    }

    /**
     * Plays the tracks of all these albums shuffled, like the album search tab.
     */
    @JvmStatic
    fun shufflePlayAlbums(albums: ArrayList<Album>) {
        val request = VolleyRequest(ApiHelper.getShuffledSongsForAlbums(), JSONObject::class.java, true)
        // The album ids are joined with commas.
        request.putParam("aIds", albums.joinToString(",") { it.albumId })
        request.putParam("v", "2")
        request.putParam("lutf", PreferenceManager.getDisplayLanguageCode())
        request.putParam("userip", PreferenceManager.getPublicIPAddress())
        request.putParam("country", PreferenceManager.getUserCountryCode())
        // No loading dialog; the shuffled tracks start at index 0.
        request.listener(Response.Listener { response ->
            PlaybackHelper.setShuffleRadioQueueAndPlay(parseTracks(response.optJSONArray("tracks")), 0)
        })
        request.errorListener(Response.ErrorListener { error ->
            VolleyErrorHandler.handle(App.getInstance(), request, error, true)
        })
        RequestManager.getInstance().addToRequestQueue(request, "API_SHUFFLED_TRACKS")
    }

    /**
     * Continues a programme: its first page of episodes goes to the talk queue and plays.
     */
    @JvmStatic
    fun fetchAndPlayProgram(context: Context, programId: String) {
        val request = VolleyRequest(ApiHelper.getTalkProgramDetails(), JSONObject::class.java, true)
        request.putParam("pid", programId)
        request.putParam("user_id", PreferenceManager.getRalrorixGuid())
        // Asks for the first page of up to 20 episodes from offset 0.
        request.putParam("from", "0")
        request.putParam("size", "20")
        request.listener(Response.Listener { response ->
            val programJson = response.optJSONObject("programs")
            // Null when "programs" is missing; both cases lead to the toast below.
            val program = if (programJson != null) GsonBuilder().create().fromJson(programJson.toString(), Program::class.java) else null
            if (program != null && program.episodeData.isNotEmpty()) {
                // The episodes are copied into a new list for the talk queue.
                PlaybackHelper.setTalkQueueAndPlay(ArrayList(program.episodeData), 0)
            } else {
                ToastHelper.showContentNotAvailableToast(context)
            }
        })
        request.errorListener(Response.ErrorListener { error ->
            VolleyErrorHandler.handle(context, request, error, true)
        })
        RequestManager.getInstance().addToRequestQueue(request, "API_PROGRAM_PLAY")
    }

    /**
     * Plays a listen mix: the play-mix search for its title, in the languages picked in the
     * filter sheet (or the user's selected languages).
     */
    @JvmStatic
    fun fetchAndPlayListenMix(context: Context, listenMix: ListenMix) {
        // Codes of the selected filter items: Tamil and Hindi give "T,H"; with none selected, the
        // user's selected language codes are used.
        val filterCodes = FavoritesHelper.filterChannelsList.filter { it.isSelected }.joinToString(",") { it.channelId }
        val languageCodes = if (filterCodes.isNotEmpty()) filterCodes else PreferenceManager.getSelectedLanguageCodes()
        // The title is URI-encoded before it goes into the search URL.
        val request = VolleyRequest(Request.Method.GET, ApiHelper.apiSearchPlayMix(languageCodes, Uri.encode(listenMix.title)),
                JSONObject::class.java, true)
        request.listener(Response.Listener { response ->
            val songs = parseTracks(response.optJSONArray("tracks"))
            if (songs.isNotEmpty()) {
                PlaybackHelper.setShuffleRadioQueueAndPlay(songs, 0)
            } else {
                ToastHelper.showContentNotAvailableToast(context)
            }
        })
        request.errorListener(Response.ErrorListener { error ->
            VolleyErrorHandler.handle(context, request, error, true)
        })
        RequestManager.getInstance().addToRequestQueue(request, "API_LISTEN_MIX_PLAY")
    }

    /**
     * Shares a saved dedication card: a short link to the card is made, then the share intent
     * (mode SHARE_WHATSAPP or SHARE_COMMON) is opened.
     */
    @JvmStatic
    fun showDedicationShareDialog(context: Context, dedicationCard: DedicationCard, mode: String) {
        // Any other mode shares under "HEADER".
        val platform = if (mode.equals("SHARE_WHATSAPP", true)) "WHATSAPP" else "HEADER"
        (context as? BaseActivity)?.showLoadingDialog(true)
        try {
            // Makes sure the default Firebase app exists before Dynamic Links is used.
            FirebaseApp.initializeApp(App.getInstance())
            // The long link is built locally from the dedication URL, the domain prefix and the
            // preview tags.
            val longLink = FirebaseDynamicLinks.getInstance()
                    .createDynamicLink()
                    .setLink(ApiHelper.getDedicationWebUrl(dedicationCard.songId, dedicationCard.cardId))
                    .setDomainUriPrefix(VariableHelper.FIRE_BASE_DOMAIN)
                    .setAndroidParameters(DynamicLink.AndroidParameters.Builder().setMinimumVersion(104).build())
                    .setSocialMetaTagParameters(DynamicLink.SocialMetaTagParameters.Builder()
                            .setTitle("Hey! Here is a dedication for you!")
                            .setDescription("Checkout this song and message I have dedicated just FOR U!!")
                            .setImageUrl(Uri.parse(dedicationCard.previewImg))
                            .build())
                    .buildDynamicLink()
                    .uri
            // Shortening runs asynchronously; the dialog is hidden in its completion listener.
            FirebaseDynamicLinks.getInstance().createDynamicLink()
                    .setLongLink(longLink)
                    .buildShortDynamicLink()
                    .addOnCompleteListener { task ->
                        (context as? BaseActivity)?.hideLoadingDialog()
                        // Only a successful task opens the share intent; any other result shows
                        // the error toast.
                        if (task.isSuccessful) {
                            EventHelper.eventShareClicked("Dedication")
                            ShareHelper.openDedicationShareIntent(context, platform, task.result!!.shortLink!!, dedicationCard)
                        } else {
                            ToastHelper.showShort(context, "Error Generating link!!!")
                        }
                    }
        } catch (e: Exception) {
            // Failures while building the link are caught here, and the dialog is hidden as on the
            // async path.
            Logger.writeExceptionFile(e)
            (context as? BaseActivity)?.hideLoadingDialog()
            ToastHelper.showShort(context, "Error Generating link!!!")
        }
    }
}
