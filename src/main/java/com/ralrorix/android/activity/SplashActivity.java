/*
 * Runs the app's launch sequence. onCreate starts background setup (the channel list, analytics
 * user properties, push topic subscriptions and device tags), then either hands off to data
 * migration or requests the app-init config, geo data and remote user preferences. The app-init
 * outcome (success, error or no network) is the only thing here that calls proceedToNextScreen.
 * That method waits two seconds, resolves any invite deep link, then processValidation and
 * proceedHomeScreen pick the next activity from offline mode, first launch, premium, network and
 * profile state. App-init values are written into static VariableHelper fields that other code
 * reads.
 */
package com.ralrorix.android.activity;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.instabug.library.Instabug;
import com.ralrorix.android.R;
import com.ralrorix.android.constant.ApiHelper;
import com.ralrorix.android.constant.VariableHelper;
import com.ralrorix.android.data.Language;
import com.ralrorix.android.db.OfflineDbHelper;
import com.ralrorix.android.fragment.RegistrationHomeFragment;
import com.ralrorix.android.network.RequestManager;
import com.ralrorix.android.network.VolleyErrorHandler;
import com.ralrorix.android.network.VolleyRequest;
import com.ralrorix.android.singleton.App;
import com.ralrorix.android.utils.AlertHelper;
import com.ralrorix.android.utils.EventHelper;
import com.ralrorix.android.utils.FavoritesHelper;
import com.ralrorix.android.utils.FirebaseHelper;
import com.ralrorix.android.utils.Helper;
import com.ralrorix.android.utils.IntentHelper;
import com.ralrorix.android.utils.Logger;
import com.ralrorix.android.utils.MigrationHelper;
import com.ralrorix.android.utils.MyMethod;
import com.ralrorix.android.utils.PreferenceManager;
import com.ralrorix.android.utils.SessionManager;
import com.ralrorix.android.utils.ThemeHelper;
import com.ralrorix.android.utils.TimeStampUtils;
import com.ralrorix.android.widget.RippleLayout;
import com.scottyab.rootbeer.RootBeer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Launcher screen. Other requests complete on Volley callbacks in no fixed order, but navigation
 * always waits for app-init handling, except in the migration branch, where this class starts no
 * navigation of its own.
 */
public class SplashActivity extends AppCompatActivity {
    private static final String TAG = SplashActivity.class.getSimpleName();
    /**
     * Delay in milliseconds before routing runs (2000 ms = 2 s). It starts only after app init is
     * handled, so the total splash time is app-init latency plus two seconds.
     */
    private final int SPLASH_DISPLAY_LENGTH = 2000;
    private RippleLayout mRippleLayout;
    /**
     * Replaced on every proceedToNextScreen call. It only carries the delayed routing runnable.
     */
    private Handler mHandler;

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // super is not called, so pressing back only writes a log entry and cannot leave the
        // splash screen.
        Logger.method("SplashActivity", "onBackPressed");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_new);
        // The log file is cleared before the session marker is written, so each launch's log
        // starts with that marker.
        Logger.deleteLogFile(); //delete logger file
        Logger.i("Logger", "*****************************************SESSION STARTED*****************************************");
        setPulseView();

        // Queued first, but its response only changes topic subscriptions and the stored channel
        // list. It never affects navigation.
        getLanguageDetail();
        // Must run before processProperties, which reports the session count this call has just
        // incremented. proceedHomeScreen's every-fifth-session check also reads the incremented
        // value.
        setFirebaseUserProperties();
        processProperties();
        // While a migration is pending, app init, geo lookup, remote preferences and the session
        // flags in initAppSessionComponents are all skipped. MigrationHelper gets the activity,
        // and nothing in this class navigates in that branch.
        if (PreferenceManager.isMigrationNeeded()) {
            MigrationHelper.migrateData(this);
        } else {
            getAppInitDetails();

            // Logged-in users get the V2 preference sync plus an inbox fetch. Guests only get the
            // older preference call.
            if (PreferenceManager.isUserLoggedIn()) {
                // Get Remote User Preferences v2
                Helper.getRemoteUserPreferencesV2(this, "SPLASH");

                //getInboxMessageList
                new AsyncTask<Void, Void, Void>() {
                    // Runs on the shared thread pool so the inbox request stays off the main
                    // thread. It is passed the application instance rather than this activity.
                    @Override
                    protected Void doInBackground(Void... voids) {
                        Logger.d("SplashActivity", "getInboxMessageList");
                        Helper.getInboxMessageList(App.getInstance());
                        return null;
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                Helper.getRemoteUserPreferences(this, "SPLASH");
            }
            getGeoAPI();
            initAppSessionComponents();
        }

        // requesting public ip
        new RemoteIpAddressAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // The pattern gives a 12-hour clock with an AM/PM marker, so 14:07:09 is written as
        // 02:07:09 PM.
        Instabug.setUserAttribute("LastSession", new SimpleDateFormat("dd-MM-yyyy hh:mm:ss aa", Locale.getDefault()).format(Calendar.getInstance().getTime()));
        // setting app session
        SessionManager.setLoginReminderSession(true);
        // These session flags and the music home tab index are reset on every launch, crash
        // resumes included.
        SessionManager.setPlayerOpenSession(true);
        PreferenceManager.storeRefreshButtonPreference(true);
        PreferenceManager.setMusicHomeSelectedTab(0);
        // A launch whose "from" extra equals CRASH_RESUME, ignoring case, does not add to the
        // splash screen session counter. Every other launch adds one.
        if (getIntent() != null && getIntent().hasExtra("from") && getIntent().getStringExtra("from").equalsIgnoreCase("CRASH_RESUME")) {
            Logger.d("SplashActivity SessionManager", "CRASH_RESUME");
        } else {
            SessionManager.setSplashScreenSession(SessionManager.getSplashScreenSession() + 1);
            Logger.d("SplashActivity SessionManager", "setSplashScreenSession");
        }
        FirebaseHelper.logEvent("FE_" + TAG, "PAGE_VISIT");
        // Applied last, after the layout is set and all requests are queued.
        ThemeHelper.applyTheme(PreferenceManager.getThemePreference());
    }

    /**
     * Bumps the stored app session count, records internal storage figures, and subscribes to the
     * app-wide topic. It then brings the time-zone topic and the eight per-channel topics in line
     * with the current device settings.
     */
    private void setFirebaseUserProperties() {
        PreferenceManager.setAppSessionCount(PreferenceManager.getAppSessionCount() + 1);
        FirebaseHelper.setUserProperty("FD_avail_space", Helper.getAvailableInternalMemorySize(true));
        FirebaseHelper.setUserProperty("FD_total_space", Helper.getTotalInternalMemorySize(true));

        FirebaseHelper.subscribeToTopic("ralrorix-android");
        boolean isDebug = App.isDebug;
        //Update time zone information in Firebase for remote notification
        String timeZoneOffsetLable = ("tz" + TimeStampUtils.getTimeZoneOffset());
        // The topic label is "tz" plus the current offset. If it matches the stored label, the
        // same topic is subscribed again. If the offset has changed, the old topic is dropped, the
        // new one joined, and the new label stored, so the device stays in only one time-zone
        // topic.
        if (PreferenceManager.getSubscribedTimeZone().equalsIgnoreCase(timeZoneOffsetLable)) {
            FirebaseHelper.subscribeToTopic(timeZoneOffsetLable);
        } else {
            FirebaseHelper.unsubscribeFromTopic(PreferenceManager.getSubscribedTimeZone());
            FirebaseHelper.subscribeToTopic(timeZoneOffsetLable);
            PreferenceManager.setSubscribedTimeZone(timeZoneOffsetLable);
        }

        // Each of the eight channel-to-topic pairs follows the same rule: subscribed when the
        // channel is enabled, unsubscribed otherwise. Turning a channel off in system settings
        // therefore removes its topic on the next launch.
        if (isChannelEnabled("channel.remote.music.recommendation")) {
            FirebaseHelper.subscribeToTopic("music_recommendation");
        } else {
            FirebaseHelper.unsubscribeFromTopic("music_recommendation");
        }
        if (isChannelEnabled("channel.remote.latest.music")) {
            FirebaseHelper.subscribeToTopic("new_music_alert");
        } else {
            FirebaseHelper.unsubscribeFromTopic("new_music_alert");
        }
        if (isChannelEnabled("channel.remote.latest.episode")) {
            FirebaseHelper.subscribeToTopic("new_episode_alert");
        } else {
            FirebaseHelper.unsubscribeFromTopic("new_episode_alert");
        }
        if (isChannelEnabled("channel.remote.friends.activity")) {
            FirebaseHelper.subscribeToTopic("friends_activity");
        } else {
            FirebaseHelper.unsubscribeFromTopic("friends_activity");
        }
        if (isChannelEnabled("channel.remote.follows.me")) {
            FirebaseHelper.subscribeToTopic("someone_follows_me");
        } else {
            FirebaseHelper.unsubscribeFromTopic("someone_follows_me");
        }
        if (isChannelEnabled("channel.remote.favorites.mypl")) {
            FirebaseHelper.subscribeToTopic("someone_favorites_my_playlist");
        } else {
            FirebaseHelper.unsubscribeFromTopic("someone_favorites_my_playlist");
        }
        if (isChannelEnabled("channel.remote.artist")) {
            FirebaseHelper.subscribeToTopic("artist_updates");
        } else {
            FirebaseHelper.unsubscribeFromTopic("artist_updates");
        }
        if (isChannelEnabled("channel.remote.product")) {
            FirebaseHelper.subscribeToTopic("product_updates");
        } else {
            FirebaseHelper.unsubscribeFromTopic("product_updates");
        }
    }

    /**
     * On Android O and later, a channel is enabled unless its system importance is
     * IMPORTANCE_NONE, which is what the user blocking it yields. On older versions, which have no
     * channels, the stored subscription flag under the same id is used instead.
     */
    private boolean isChannelEnabled(String channelId) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        boolean isChannelEnabled;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = notificationManager.getNotificationChannel(channelId);
            isChannelEnabled = (notificationChannel.getImportance() != NotificationManager.IMPORTANCE_NONE);
        } else {
            isChannelEnabled = PreferenceManager.getNotificationSubscriptionState(channelId);
        }
        return isChannelEnabled;
    }

    /**
     * Registers the FCM token and, on first run only, blanks the identity and subscription user
     * properties and starts the app session record. Every launch then reports the session count,
     * the preferred language and the notification tags.
     */
    private void processProperties() {
        MyMethod.registerFCMToken(true);
        // On first run these properties are set to empty strings so they start blank. The session
        // start time is stored right after the session call.
        if (PreferenceManager.isFirstRun()) {
            FirebaseHelper.setUserProperty("FU_username", "");
            FirebaseHelper.setUserProperty("FU_email", "");
            FirebaseHelper.setUserProperty("FU_image", "");
            FirebaseHelper.setUserProperty("FU_rguid", "");
            FirebaseHelper.setUserProperty("FU_channel", "");
            FirebaseHelper.setUserProperty("FU_usertype", "");
            FirebaseHelper.setUserProperty("FS_sub_no_months", "");
            FirebaseHelper.setUserProperty("FS_price", "");
            FirebaseHelper.setUserProperty("FS_account_type", "");
            FirebaseHelper.setUserProperty("FS_account_status", "");
            FirebaseHelper.setUserProperty("FS_trial_status", "");
            Helper.startAppSessionCall();
            SessionManager.setStartSessionDate(System.currentTimeMillis());
        }
        // Concatenating with an empty string turns the int count into the string value the
        // property expects. A count of 7, for example, is sent as "7".
        FirebaseHelper.setUserProperty("FA_SessionCount", PreferenceManager.getAppSessionCount() + "");
        MyMethod.sendTagToOS("Channel", PreferenceManager.getPreferredLanguageCode());
        initializeNotificationPreference();
    }

    /**
     * Sends device and notification tags. Each notification preference is sent as "1" when
     * subscribed and "0" otherwise, so every key is written on each launch.
     */
    private void initializeNotificationPreference() {
        // If the camel-case conversion throws, an empty tag is sent instead. The remaining tags
        // are still sent.
        try {
            MyMethod.sendTagToOS("Device Manufacturer", Helper.toCamelCase(Build.MANUFACTURER));
        } catch (Exception e) {
            MyMethod.sendTagToOS("Device Manufacturer", "");
        }
        try {
            MyMethod.sendTagToOS("Device Model", Helper.toCamelCase(Build.MODEL));
        } catch (Exception e) {
            MyMethod.sendTagToOS("Device Model", "");
        }

        MyMethod.sendTagToOS("notify_music_recommendation", PreferenceManager.getNotificationSubscriptionState("notify_music_recommendation") ? "1" : "0");
        MyMethod.sendTagToOS("notify_new_album", PreferenceManager.getNotificationSubscriptionState("notify_new_album") ? "1" : "0");
        MyMethod.sendTagToOS("notify_radio_suggestion", PreferenceManager.getNotificationSubscriptionState("notify_radio_suggestion") ? "1" : "0");
        MyMethod.sendTagToOS("notify_new_show", PreferenceManager.getNotificationSubscriptionState("notify_new_show") ? "1" : "0");
        MyMethod.sendTagToOS("notify_show_recommendation", PreferenceManager.getNotificationSubscriptionState("notify_show_recommendation") ? "1" : "0");
        MyMethod.sendTagToOS("notify_fav_episode_release", PreferenceManager.getNotificationSubscriptionState("notify_fav_episode_release") ? "1" : "0");
        MyMethod.sendTagToOS("notify_friends_like", PreferenceManager.getNotificationSubscriptionState("notify_friends_like") ? "1" : "0");
        MyMethod.sendTagToOS("notify_friends_follow", PreferenceManager.getNotificationSubscriptionState("notify_friends_follow") ? "1" : "0");
        MyMethod.sendTagToOS("notify_playlist_updates", PreferenceManager.getNotificationSubscriptionState("notify_playlist_updates") ? "1" : "0");
        MyMethod.sendTagToOS("notify_mutual_interests", PreferenceManager.getNotificationSubscriptionState("notify_mutual_interests") ? "1" : "0");
    }

    /**
     * Called once per launch, and only when no migration ran. These flags arm the session prompts
     * and checks, and the session play count is reported alongside.
     */
    private void initAppSessionComponents() {
        // setting app session
        SessionManager.setSyncAndResumeCheckSession(true);
        SessionManager.setPremiumExpiredPromptSession(true);
        SessionManager.setOnBoardingdPromptSession(true);
        SessionManager.setRefreshSession(true);
        SessionManager.setOnPremiumPromptSession(true);
        EventHelper.sendSessionPlayCount(PreferenceManager.getSessionPlayCount(true));
    }

    /**
     * App init gates navigation. A response goes to parseAppInitData, which proceeds itself. An
     * error is handled and then proceeds without a forced upgrade. With no network the code
     * proceeds at once, so the splash never waits on a request that cannot be sent.
     */
    private void getAppInitDetails() {
        if (MyMethod.isNetworkAvailable()) {
            VolleyRequest<JSONObject> mRequestAppInit = new VolleyRequest<>(ApiHelper.getAppInit(), JSONObject.class, true);
            mRequestAppInit.listener(this::parseAppInitData);
            mRequestAppInit.errorListener(error -> {
                VolleyErrorHandler.handle(SplashActivity.this, mRequestAppInit, error, false);
                proceedToNextScreen(false);
            });
            RequestManager.getInstance().addToRequestQueue(mRequestAppInit, "API_APP_INIT_DETAILS");
        } else {
            proceedToNextScreen(false);
        }
    }

    /**
     * Fetches geo data only when a network is available; offline, the stored location fields keep
     * their earlier values. Only the first entry of the "geo" array is read, and missing fields
     * are stored as empty strings. Parse errors are only logged and never affect navigation.
     */
    private void getGeoAPI() {
        if (MyMethod.isNetworkAvailable()) {
            VolleyRequest<JSONObject> mRequestGetGeo = new VolleyRequest<>(ApiHelper.getGeoIp(), JSONObject.class, true);
            mRequestGetGeo.listener(response -> {
                try {
                    JSONObject geoResult = response.getJSONArray("geo").getJSONObject(0);
                    PreferenceManager.storeCountryCode(geoResult.optString("country_code", ""));
                    PreferenceManager.storeCountryName(geoResult.optString("country_name", ""));
                    PreferenceManager.storeRegionName(geoResult.optString("region_name", ""));
                    PreferenceManager.storeCityName(geoResult.optString("city", ""));
                    PreferenceManager.storeLatitude(geoResult.optString("latitude", ""));
                    PreferenceManager.storeLongitude(geoResult.optString("longitude", ""));
                } catch (Exception mException) {
                    Logger.writeExceptionFile(mException);
                }
            });
            mRequestGetGeo.errorListener(error -> VolleyErrorHandler.handle(SplashActivity.this, mRequestGetGeo, error, false));
            RequestManager.getInstance().addToRequestQueue(mRequestGetGeo, "API_GEO_IP");
        }
    }

    /**
     * Waits SPLASH_DISPLAY_LENGTH on the main thread and then resolves the launch deep link.
     * processValidation runs only after that, inside the link callback on the non-rooted path, so
     * routing always follows link handling.
     */
    private void proceedToNextScreen(final boolean isForceUpgrade) {
        mHandler = new Handler();
        mHandler.postDelayed(() -> {
            // The root check picks where the link comes from. Non-rooted devices go through
            // Firebase Dynamic Links. Rooted devices use only the raw intent data.
            final RootBeer rootBeer = new RootBeer(SplashActivity.this);
            if (!rootBeer.isRooted()) {
                // It's NOT rooted!!
                FirebaseAnalytics.getInstance(App.getInstance());
                // The listener is registered with the activity, so the task library drops it if
                // the activity stops before the lookup completes.
                FirebaseDynamicLinks.getInstance().getDynamicLink(getIntent())
                        .addOnCompleteListener(SplashActivity.this, task -> {
                            Uri deepLink = null;
                            // A resolved dynamic link takes precedence. Raw intent data is used
                            // only when the task failed or its result is null.
                            if (task.isSuccessful() && task.getResult() != null) {
                                PendingDynamicLinkData pendingLinkData = task.getResult();
                                if (pendingLinkData != null)
                                    deepLink = pendingLinkData.getLink();
                            } else if (getIntent().getData() != null) {
                                deepLink = getIntent().getData();
                            }
                            // getBooleanQueryParameter treats any invitedBy value except "false"
                            // or "0" as true, and an absent parameter as false. For
                            // invitedBy=abc&campaign=x, the code stores freshinstall, firstRun,
                            // invitedBy="abc" and campaign="x". A query key named like one of the
                            // first two overwrites it.
                            if (deepLink != null && deepLink.getBooleanQueryParameter("invitedBy", false)) {
                                // Read before processValidation, which clears the first-launch
                                // flag. This captures the value as it stood when the app opened.
                                PreferenceManager.setAppInviteValue("freshinstall", String.valueOf(PreferenceManager.isFirstLaunch()));
                                PreferenceManager.setAppInviteValue("firstRun", String.valueOf(PreferenceManager.isFirstRun()));
                                for (String key : deepLink.getQueryParameterNames()) {
                                    PreferenceManager.setAppInviteValue(key, deepLink.getQueryParameter(key));
                                }
                                // For users already logged in, the login event fires right away,
                                // so the invite values just stored go out with it.
                                if (PreferenceManager.isUserLoggedIn())
                                    MyMethod.triggerLoginEvent();
                            }
                            processValidation(isForceUpgrade);
                        });
            } else {
                // Same invite handling as above, but only from the intent's data URI, since the
                // dynamic-link lookup is skipped on rooted devices.
                Uri deepLink = null;
                if (getIntent().getData() != null) {
                    deepLink = getIntent().getData();
                }
                if (deepLink != null && deepLink.getBooleanQueryParameter("invitedBy", false)) {
                    PreferenceManager.setAppInviteValue("freshinstall", String.valueOf(PreferenceManager.isFirstLaunch()));
                    PreferenceManager.setAppInviteValue("firstRun", String.valueOf(PreferenceManager.isFirstRun()));
                    for (String key : deepLink.getQueryParameterNames()) {
                        PreferenceManager.setAppInviteValue(key, deepLink.getQueryParameter(key));
                    }
                    if (PreferenceManager.isUserLoggedIn())
                        MyMethod.triggerLoginEvent();
                }
                processValidation(isForceUpgrade);
            }
            mHandler.removeCallbacks(null);
        }, SPLASH_DISPLAY_LENGTH);
    }

    /**
     * Sets the video-ad-ready flag immediately (initial delay 0) and then again after each
     * interval. With the default of 15 minutes, that is at launch, then 15 and 30 minutes later,
     * and so on. The interval is read once when scheduling, so later changes to the static field
     * do not change this schedule.
     */
    private void setupVideoAd() {
        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
        // With a fixed delay, each interval is counted from the end of the previous run, not from
        // its start.
        scheduler.scheduleWithFixedDelay(() -> {
            PreferenceManager.setVideoAdReadyStatus(true);
            Logger.d("IM_ADS", "ACTIVATED");
        }, 0L, VariableHelper.VIDEO_AD_INTERVAL_IN_MINUTES, TimeUnit.MINUTES);
    }

    /**
     * Offline mode comes first. With a network, premium users go to downloads and others to the
     * offline toggle screen. Without a network, passing offline validation opens downloads.
     * Otherwise a message is shown whose button opens home if the connection has returned and
     * closes the app if not. Outside offline mode, first launch and normal launches are handled
     * below.
     */
    private void processValidation(final boolean isForceUpgrade) {
        if (PreferenceManager.isInOfflineMode()) {
            if (MyMethod.isNetworkAvailable()) {
                if (PreferenceManager.getPremiumState()) {
                    IntentHelper.openDownloads(SplashActivity.this, false);
                } else {
                    startActivity(new Intent(SplashActivity.this, OfflineToggleActivity.class));
                }
                finish();
            } else {
                if (MyMethod.offlineValidation()) {
                    IntentHelper.openDownloads(SplashActivity.this, false);
                    finish();
                } else {
                    AlertHelper.showMessage(SplashActivity.this, 104,
                            "Please connect to internet to continue using all the premium features", "Tunebox", "Got it", (dialog, targetResource, playlistId) -> {
                                if (MyMethod.isNetworkAvailable()) {
                                    Intent mIntent = new Intent(SplashActivity.this, HomeActivity.class);
                                    mIntent.putExtra("isForceUpgrade", isForceUpgrade);
                                    mIntent.putExtra("isAppLaunch", true);
                                    startActivity(mIntent);
                                    finish();
                                } else {
                                    finish();
                                }
                            }, "", "", false);
                }
            }
        } else if (PreferenceManager.isFirstLaunch()) {
            // On first launch the usage counters are reported as zero and the first-launch flag is
            // cleared, so this branch runs only once. Guests are sent to sign-in with the
            // registration fragment. Logged-in users continue to the home routing.
            FirebaseHelper.setUserProperty("FA_DownloadCount", "0");
            FirebaseHelper.setUserProperty("FA_PlaylistCreatedCount", "0");
            FirebaseHelper.setUserProperty("FA_ListenCount", "0");
            FirebaseHelper.setUserProperty("FA_PodcastListenCount", "0");
            FirebaseHelper.setUserProperty("FA_ShareCount", "0");
            PreferenceManager.clearFirstLaunch();
            if (!PreferenceManager.isUserLoggedIn()) {
                Bundle mBundle = new Bundle();
                mBundle.putString("load", RegistrationHomeFragment.class.getSimpleName());
                IntentHelper.launchWithAnimation(SplashActivity.this, SignInActivity.class, mBundle);
            } else {
                proceedHomeScreen(isForceUpgrade);
            }
        } else {
            proceedHomeScreen(isForceUpgrade);
        }
    }

    /**
     * Reads the "android" object and copies its settings into VariableHelper, using the defaults
     * shown when a key is absent; for example, a missing video_interval gives 15 minutes. Any
     * exception, such as a missing "android" object or language array, lands in the catch, which
     * logs it and proceeds without a forced upgrade. Fields assigned before the failure keep their
     * new values.
     */
    private void parseAppInitData(JSONObject response) {
        try {
            JSONObject jsonObjectAndroid = response.optJSONObject("android");
            ApiHelper.setApiOneUrl(jsonObjectAndroid.optString("api_path_1", ApiHelper.API_ONE_HOST));
            VariableHelper.VIDEO_AD_INTERVAL_IN_MINUTES = jsonObjectAndroid.optInt("video_interval", 15);
            VariableHelper.INTERSTITIAL_AD_INTERVAL_COUNT = jsonObjectAndroid.optInt("banner_interval", 5);
            VariableHelper.MEDIA_PREFIX = jsonObjectAndroid.optString("stream_path", "https://stream.media.example/mp4/");
            VariableHelper.MEDIA_PREFIX_HLS = jsonObjectAndroid.optString("hls_path", "https://hls.media.example/");
            VariableHelper.DOWNLOAD_PREFIX = jsonObjectAndroid.optString("download_path", "https://download.media.example/");
            VariableHelper.FIRE_BASE_DOMAIN = jsonObjectAndroid.optString("firebase", "https://links.app.example");
            VariableHelper.MEDIA_EXTENSION = jsonObjectAndroid.optString("stream_ext", ".m4a");
            VariableHelper.MEDIA_EXTENSION_HLS = jsonObjectAndroid.optString("hls_ext", ".m3u8");
            VariableHelper.SONGS_STORAGE_EXTENSION = jsonObjectAndroid.optString("download_ext", ".m4a");
            VariableHelper.PREMIUM_TRIAL_DAYS = jsonObjectAndroid.optInt("trial_duration", 15);
            VariableHelper.MAX_DEVICE_LIMIT = jsonObjectAndroid.optInt("max_device_count", 6);

            JSONArray mVideoLanguageArray = jsonObjectAndroid.optJSONArray("video");
            // Each language list is cleared before it is refilled, so it holds only the entries
            // from the latest response.
            VariableHelper.VIDEO_SUPPORTED_LANGUAGES.clear();
            for (int index = 0; index < mVideoLanguageArray.length(); index++) {
                VariableHelper.VIDEO_SUPPORTED_LANGUAGES.add(mVideoLanguageArray.getString(index));
            }

            JSONArray mForYouArray = jsonObjectAndroid.optJSONArray("for_you");
            VariableHelper.FOR_YOU_SUPPORTED_LANGUAGES.clear();
            for (int index = 0; index < mForYouArray.length(); index++) {
                VariableHelper.FOR_YOU_SUPPORTED_LANGUAGES.add(mForYouArray.getString(index));
            }

            JSONArray mOnBoardArray = jsonObjectAndroid.optJSONArray("onboard");
            VariableHelper.ON_BOARD_SUPPORTED_LANGUAGES.clear();
            for (int index = 0; index < mOnBoardArray.length(); index++) {
                VariableHelper.ON_BOARD_SUPPORTED_LANGUAGES.add(mOnBoardArray.getString(index));
            }

            JSONArray mMoodAvailableLanguageArray = jsonObjectAndroid.optJSONArray("mood_available_languages");
            VariableHelper.MOOD_SUPPORTED_LANGUAGES.clear();
            for (int index = 0; index < mMoodAvailableLanguageArray.length(); index++) {
                VariableHelper.MOOD_SUPPORTED_LANGUAGES.add(mMoodAvailableLanguageArray.getString(index));
            }

            // The survey block is optional. When it is absent, the stored survey values are left
            // untouched.
            if(jsonObjectAndroid.has("survey")) {
                JSONObject jsonObjectSurvey = jsonObjectAndroid.getJSONObject("survey");
                PreferenceManager.setSmartPlaylistSurvey(jsonObjectSurvey.optString("smartplaylist", ""));
                PreferenceManager.setForYouUsageSurvey(jsonObjectSurvey.optString("foryou", ""));
            }

            // Scheduled after the interval is assigned, so the schedule uses the server value or
            // the default of 15.
            setupVideoAd();

            // Below Lollipop, prompt_upgrade shows a non-cancelable dialog. A forced upgrade drops
            // the remind-later button. Button type 1 opens the Play Store and leaves the splash
            // where it is, while any other button proceeds. On Lollipop and later no dialog is
            // shown; force_upgrade is instead passed to HomeActivity as the isForceUpgrade extra.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                if (jsonObjectAndroid.optBoolean("prompt_upgrade", false)) {
                    AlertHelper.Builder builder = new AlertHelper.Builder(SplashActivity.this);
                    builder.setTitle(getResources().getString(R.string.update_alert));
                    if (jsonObjectAndroid.optBoolean("force_upgrade", false)) {
                        builder.setMessage(getResources().getString(R.string.update_app));
                    } else {
                        builder.setMessage(getResources().getString(R.string.newer_version));
                        builder.setNegativeBtnText(getResources().getString(R.string.remind_later));
                    }
                    builder.setPositiveBtnText(getResources().getString(R.string.update));
                    builder.setListener((requestCode, buttonType, dialog) -> {
                        if (buttonType == 1) {
                            IntentHelper.openPlayStore(SplashActivity.this);
                        } else {
                            proceedToNextScreen(false);
                        }
                    });
                    builder.setCancelable(false);
                    builder.show();
                } else {
                    proceedToNextScreen(false);
                }
            } else {
                if (jsonObjectAndroid.optBoolean("force_upgrade", false)) {
                    proceedToNextScreen(true);
                } else {
                    proceedToNextScreen(false);
                }
            }

        } catch (Exception mException) {
            Logger.writeExceptionFile(mException);
            proceedToNextScreen(false);
        }
    }

    /**
     * On every fifth session (a count that is nonzero and divisible by 5, such as 5, 10 or 15),
     * users with incomplete profiles are sent to sign-in to finish registration. Premium users
     * without a network go straight to downloads. Premium users on mobile data who have offline
     * songs also go to downloads. For example, a non-premium user at count 10 with no stored email
     * gets the sign-in screen, while count 7 goes home.
     */
    private void proceedHomeScreen(final boolean isForceUpgrade) {
        if (PreferenceManager.getPremiumState()) {
            if (MyMethod.isNetworkAvailable()) {
                if (MyMethod.isWifiAvailable()) {
                    if (PreferenceManager.getAppSessionCount() != 0 && PreferenceManager.getAppSessionCount() % 5 == 0) {
                        if (haveMissingDetails()) {
                            IntentHelper.openSignInScreen(SplashActivity.this, "REGISTRATION_COMPLETE");
                        } else {
                            navigateHomeScreen(isForceUpgrade);
                        }
                    } else {
                        navigateHomeScreen(isForceUpgrade);
                    }
                } else {
                    // Reached only by premium users who are online without Wi-Fi. Having any
                    // downloaded songs sends them to downloads before the profile check is
                    // considered.
                    if (OfflineDbHelper.getOfflineSongsCount() > 0) {
                        startActivity(new Intent(SplashActivity.this, DownloadsActivity.class));
                        finish();
                    } else {
                        if (PreferenceManager.getAppSessionCount() != 0 && PreferenceManager.getAppSessionCount() % 5 == 0) {
                            if (haveMissingDetails()) {
                                IntentHelper.openSignInScreen(SplashActivity.this, "REGISTRATION_COMPLETE");
                            } else {
                                navigateHomeScreen(isForceUpgrade);
                            }
                        } else {
                            navigateHomeScreen(isForceUpgrade);
                        }
                    }
                }
            } else {
                startActivity(new Intent(SplashActivity.this, DownloadsActivity.class));
                finish();
            }
        } else {
            if (PreferenceManager.getAppSessionCount() != 0 && PreferenceManager.getAppSessionCount() % 5 == 0) {
                if (haveMissingDetails()) {
                    IntentHelper.openSignInScreen(SplashActivity.this, "REGISTRATION_COMPLETE");
                } else {
                    navigateHomeScreen(isForceUpgrade);
                }
            } else {
                navigateHomeScreen(isForceUpgrade);
            }
        }
    }

    /**
     * Opens home with the force-upgrade and app-launch extras and finishes the splash, so back
     * from home does not return here.
     */
    private void navigateHomeScreen(boolean isForceUpgrade) {
        Intent mIntent = new Intent(SplashActivity.this, HomeActivity.class);
        mIntent.putExtra("isForceUpgrade", isForceUpgrade);
        mIntent.putExtra("isAppLaunch", true);
        startActivity(mIntent);
        finish();
    }

    /**
     * Reports a profile as incomplete when the image value is empty, the email is empty, or the
     * image URL contains the "s96-c/photo.jpg" fragment.
     */
    private boolean haveMissingDetails() {
        return PreferenceManager.getProfileImage().contains("s96-c/photo.jpg") ||
                TextUtils.isEmpty(PreferenceManager.getProfileImage()) ||
                TextUtils.isEmpty(PreferenceManager.getUserEmail());
    }

    private void setPulseView() {
    }

    /**
     * Fetches the channel list. The stored copy is replaced only when the list is non-empty. The
     * list is parsed with Gson into Language objects for FavoritesHelper and used to sync language
     * topics. A missing "channels" array fails the Gson step, the outer catch takes it, and no
     * topics change. Errors go to the handler with the flag set to true.
     */
    private void getLanguageDetail() {
        VolleyRequest<JSONObject> mRequestGetLanguage = new VolleyRequest<>(Request.Method.GET, ApiHelper.getLanguageDetail(), JSONObject.class, false);
        mRequestGetLanguage.listener(response -> {
            try {
                if (response.has("channels") && response.optJSONArray("channels").length() > 0) {
                    PreferenceManager.setAppChannelsArray(response.optJSONArray("channels").toString());
                }
                FavoritesHelper.setAllChannelsList(new Gson().fromJson(response.optJSONArray("channels").toString(), new TypeToken<ArrayList<Language>>() {
                }.getType()));
                ArrayList<String> languageList = new ArrayList<>();
                // Selected languages are kept as a comma-separated string. Splitting "hindi,tamil"
                // gives [hindi, tamil]. An empty stored string splits to [""], and removing the
                // first "" leaves the list empty.
                languageList.addAll(Arrays.asList(PreferenceManager.getSelectedLanguages().split(",")));
                languageList.remove("");
                // With no selected languages, or no channels, nothing is subscribed or
                // unsubscribed. Otherwise each channel's lower-cased value is joined if selected
                // and dropped if not.
                if (languageList.size() > 0 && FavoritesHelper.getAllChannelsList().size() > 0) {
                    for (int index = 0; index < FavoritesHelper.getAllChannelsList().size(); index++) {
                        // Each channel has its own try, so one bad entry is logged and the loop
                        // moves on to the next channel.
                        try {
                            Logger.d("SplashTopics", FavoritesHelper.getAllChannelsList().get(index).getValue());
                            if (languageList.contains(FavoritesHelper.getAllChannelsList().get(index).getValue())) {
                                Logger.d("SplashTopics subscribeToTopic", FavoritesHelper.getAllChannelsList().get(index).getValue());
                                FirebaseHelper.subscribeToTopic(FavoritesHelper.getAllChannelsList().get(index).getValue().toLowerCase());
                            } else {
                                Logger.d("SplashTopics unsubscribeFromTopic", FavoritesHelper.getAllChannelsList().get(index).getValue());
                                FirebaseHelper.unsubscribeFromTopic(FavoritesHelper.getAllChannelsList().get(index).getValue().toLowerCase());
                            }
                        } catch (Exception ex) {
                            Logger.d("SplashTopics Exception", FavoritesHelper.getAllChannelsList().get(index).getValue());
                            ex.printStackTrace();
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        });
        mRequestGetLanguage.errorListener(error -> VolleyErrorHandler.handle(SplashActivity.this, mRequestGetLanguage, error, true));
        RequestManager.getInstance().addToRequestQueue(mRequestGetLanguage, "API_LANGUAGE_LIST");
    }

    /**
     * A static nested task, so it holds no reference to the activity. It reads the first line of
     * the response, trims it, and stores it as the public IP address. Any failure is only printed,
     * the stored value is left as it was, and the task returns null.
     */
    private static class RemoteIpAddressAsync extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            try {
                URL whatismyip = new URL("Viktorovich31");
                // Try-with-resources closes the reader and the stream even when reading throws.
                // The stream is opened through the Firebase Performance wrapper, so the request is
                // recorded there.
                try (BufferedReader in = new BufferedReader(new InputStreamReader(FirebasePerfUrlConnection.openStream(whatismyip)))) {
                    String ip = in.readLine();
                    PreferenceManager.setPublicIPAddress(ip.trim());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }
}
