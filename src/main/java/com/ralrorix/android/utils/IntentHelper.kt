/*
 * Builds and starts Intents for the app's screens from one stateless object. The generic launch
 * variants share the same steps: copy the Bundle into extras, optionally reset the task, then
 * start with or without a transition. The screen-specific openers add analytics events,
 * PreferenceManager checks for rating and login, single-top flags and request codes. Extras and
 * flags are always set before startActivity, since the Intent is read when the call is made.
 */
package com.ralrorix.android.utils

import android.app.Activity
import android.app.ActivityOptions
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import androidx.core.app.ActivityOptionsCompat
import androidx.core.util.Pair
import com.ralrorix.android.R
import com.ralrorix.android.activity.AppRaterActivity
import com.ralrorix.android.activity.AppRaterFeedbackActivity
import com.ralrorix.android.activity.AppRaterInAppRatingActivity
import com.ralrorix.android.activity.BaseActivity
import com.ralrorix.android.activity.ChooseBackGroundActivity
import com.ralrorix.android.activity.ContentDetailActivity
import com.ralrorix.android.activity.DedicationTabActivity
import com.ralrorix.android.activity.DownloadsActivity
import com.ralrorix.android.activity.PurchaseActivity
import com.ralrorix.android.activity.SignInActivity
import com.ralrorix.android.activity.SongInfoActivity
import com.ralrorix.android.adapter.DedicationSongAdapter
import com.ralrorix.android.ads.ImAdActivity
import com.ralrorix.android.constant.ApiHelper
import com.ralrorix.android.data.Album
import com.ralrorix.android.fragment.PlayerFragment
import com.ralrorix.android.fragment.SongCardFragment
import com.ralrorix.android.singleton.App
import java.io.Serializable
import java.util.Calendar
import kotlin.jvm.JvmStatic

/**
 * JvmStatic on each member lets Java callers write IntentHelper.launch(...) without going through
 * INSTANCE.
 */
object IntentHelper {

    /**
     * When clearTask is true, NEW_TASK together with CLEAR_TASK finishes every activity in the
     * existing task, so the target becomes its only root. JvmOverloads gives Java callers the
     * shorter signatures with these defaults.
     */
    @JvmStatic
    @JvmOverloads
    fun launch(context: Context, cls: Class<out Activity>, bundle: Bundle = Bundle(), clearTask: Boolean = false) {
        val intent = Intent(context, cls)
        intent.putExtras(bundle)
        if (clearTask) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        context.startActivity(intent)
    }

    /**
     * The context must be an Activity. overridePendingTransition(0, 0) runs right after
     * startActivity so it applies to that launch and removes its animation.
     */
    @JvmStatic
    @JvmOverloads
    fun launchNoAnimation(context: Context, cls: Class<out Activity>, bundle: Bundle = Bundle(), clearTask: Boolean = false) {
        val intent = Intent(context, cls)
        intent.putExtras(bundle)
        if (clearTask) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        context.startActivity(intent)
        (context as Activity).overridePendingTransition(0, 0)
    }

    /**
     * The enter and exit animation resources travel in the options Bundle from
     * makeCustomAnimation; both default to fades.
     */
    @JvmStatic
    @JvmOverloads
    fun launchWithAnimation(context: Context, cls: Class<out Activity>, bundle: Bundle = Bundle(), clearTask: Boolean = false, enterAnim: Int = R.anim.fade_in, exitAnim: Int = R.anim.fade_out) {
        val intent = Intent(context, cls)
        intent.putExtras(bundle)
        val options = ActivityOptions
                .makeCustomAnimation(context, enterAnim, exitAnim)
        if (clearTask) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        context.startActivity(intent, options.toBundle())
    }

    /**
     * Starts a shared-element transition for one view. The name should match the transitionName
     * the target gives its own view, and the context is cast to Activity.
     */
    @JvmStatic
    @JvmOverloads
    fun launchWithTransition(context: Context, cls: Class<out Activity>, bundle: Bundle = Bundle(), clearTask: Boolean = false, view: View, name: String) {
        val intent = Intent(context, cls)
        intent.putExtras(bundle)
        val options = ActivityOptionsCompat
                .makeSceneTransitionAnimation(context as Activity, view, name)
        if (clearTask) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        context.startActivity(intent, options.toBundle())
    }

    /**
     * Same as the single-view version, but each Pair maps one source view to its transition name
     * in the target.
     */
    @JvmStatic
    @JvmOverloads
    fun launchWithTransition(context: Context, cls: Class<out Activity>, bundle: Bundle = Bundle(), clearTask: Boolean = false, vararg sharedItems: Pair<View, String>) {
        val intent = Intent(context, cls)
        intent.putExtras(bundle)
        val options = ActivityOptionsCompat
                .makeSceneTransitionAnimation(context as Activity, *sharedItems)
        if (clearTask) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        context.startActivity(intent, options.toBundle())
    }

    /**
     * SINGLE_TOP means that if the target is already on top of the task, it receives onNewIntent
     * instead of a second instance being created.
     */
    @JvmStatic
    @JvmOverloads
    fun launchStandAlone(context: Context, cls: Class<out Activity>, bundle: Bundle = Bundle(), clearTask: Boolean = false) {
        val intent = Intent(context, cls)
        intent.putExtras(bundle)
        if (clearTask) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        context.startActivity(intent)
    }

    /**
     * The origin is logged before the launch. The result comes back to the caller's
     * onActivityResult with request code 13, which is why a BaseActivity is required.
     */
    @JvmStatic
    fun openPremiumScreen(context: BaseActivity,origin:String) {
        EventHelper.eventPremiumScreenVisited(origin)
        val intent = Intent(context, PurchaseActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        context.startActivityForResult(intent, 13)
    }

    /**
     * The prompt is skipped when the user opted out. Otherwise it needs at least one rating play,
     * or exactly one completed play, and a stored next-allowed time that has already passed.
     */
    @JvmStatic
    fun openRatingScreen(context: Context, origin: String) {
        if (PreferenceManager.getRatingDoNotShow()) {
            return
        }

        if (PreferenceManager.getRatingPlayCount() >= 1 || PreferenceManager.getCompletedPlayCount() == 1) {
            val c = Calendar.getInstance()
            // Both sides are epoch milliseconds. For example, if the prompt is shown at noon on
            // day 0, the stored time becomes noon on day 2, and calls before then return silently.
            if (PreferenceManager.getRatingSessionTimestamp() <= c.time.time) {
                // Next prompt no sooner than two days from now
                c.add(Calendar.DAY_OF_MONTH, 2)
                // The next-allowed time is saved before launching, so back-to-back calls cannot
                // open the screen twice.
                PreferenceManager.setRatingSessionTimestamp(c.time.time)

                EventHelper.logFBEvent("RALRORIX_APP_RATING", origin)
                val intent = Intent(context, AppRaterActivity::class.java)
                // NEW_TASK lets a non-Activity context, such as the application, start this
                // screen.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                context.startActivity(intent)
            }
        }
    }

    @JvmStatic
    fun openRatingFeedbackScreen(context: Context) {
        val intent = Intent(context, AppRaterFeedbackActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        context.startActivity(intent)
    }

    @JvmStatic
    fun openRatingInAppRatingScreen(context: Context) {
        val intent = Intent(context, AppRaterInAppRatingActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        context.startActivity(intent)
    }

    /**
     * The "from" extra is matched against the simple class names of known callers to pick an
     * analytics label. A missing or unmatched value logs "UNKNOWN". The whole bundle, including
     * "from", is then forwarded unchanged.
     */
    @JvmStatic
    fun openDedication(context :Context,bundle:Bundle){
        var page = "UNKNOWN"
        val from = bundle.getString("from", "UNKNOWN")
        if(from == DedicationTabActivity::class.java.simpleName || from ==  DedicationSongAdapter::class.java.simpleName){
            page = "Dedication Page"
        }else if(from == PlayerFragment::class.java.simpleName){
            page = "Player"
        }else if(from == SongCardFragment::class.java.simpleName){
            page = "Song Detail sheet"
        }else if(from ==SongInfoActivity::class.java.simpleName){
            page = "Song Info Page"
        }
        EventHelper.eventDedicationClicked(page)
        val intent = Intent(context,ChooseBackGroundActivity::class.java)
        intent.putExtras(bundle)
        context.startActivity(intent)
    }

    /**
     * "from" is added only for a non-empty fromAction. A BaseActivity gets the result under
     * request code 14, while other contexts start the screen with no result.
     */
    @JvmStatic
    @JvmOverloads
    fun openSignInScreen(context: Context, fromAction:String ="") {
        val intent = Intent(context, SignInActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        if(!TextUtils.isEmpty(fromAction)) intent.putExtra("from",fromAction)
        if (context is BaseActivity) context.startActivityForResult(intent, 14)
        else context.startActivity(intent)
    }

    /**
     * Logged-out users are sent to sign-in with no fromAction instead of to downloads, so the
     * downloads screen does not open after signing in unless the caller retries.
     */
    @JvmStatic
    @JvmOverloads
    fun openDownloads(context: Context, showAnimation: Boolean =true) {
        if (PreferenceManager.isUserLoggedIn()) {
            val intent = Intent(context, DownloadsActivity::class.java)
            if(showAnimation) {
                val options = ActivityOptionsCompat.makeCustomAnimation(context, R.anim.fade_in, R.anim.fade_out)
                context.startActivity(intent, options.toBundle())
            }else context.startActivity(intent)
        } else openSignInScreen(context)
    }

    /**
     * This starts from the application instance rather than a caller Activity, so NEW_TASK is
     * required. The list is passed as Serializable, so its elements must be serializable too.
     */
    @JvmStatic
    @JvmOverloads
    fun openImAdActivity(playerType: Int, songs: ArrayList<*>, playPosition:Int = 0){
        val intent = Intent(App.getInstance(), ImAdActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        intent.putExtra("type", playerType)
        intent.putExtra("Songs", songs as Serializable)
        intent.putExtra("selected_position", playPosition)
        App.getInstance().startActivity(intent)
    }

    /**
     * "from" holds the album id here rather than a class name, and content_origin is fixed to
     * "SongInfo". launch is used with a fresh task left untouched.
     */
    @JvmStatic
    fun openAlbum(context: BaseActivity,album :Album){
        val bundle = Bundle()
        bundle.putString("from",album.albumId)
        bundle.putString("load","album")
        bundle.putString("album_id",album.albumId)
        bundle.putString("album_title",album.albumName)
        bundle.putString("album_year",album.albumYear)
        bundle.putString("album_language",album.language)
        bundle.putString("album_image",album.albumArt)
        bundle.putString("content_origin", "SongInfo")
        launch(context,ContentDetailActivity::class.java,bundle)
    }

    /**
     * Tries the store app's market scheme first. NO_HISTORY drops the store from the back stack
     * once the user leaves it.
     */
    @JvmStatic
    fun openPlayStore(context: Context) {
        val uri = Uri.parse("market://details?id=" + context.packageName)
        val goToMarket = Intent(Intent.ACTION_VIEW, uri)
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
        try {
            context.startActivity(goToMarket)
        } catch (e: ActivityNotFoundException) {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(ApiHelper.playStoreLink)))
        }
    }
}
