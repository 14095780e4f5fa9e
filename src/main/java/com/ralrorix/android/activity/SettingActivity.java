/*
 * Builds the settings screen: it finds each preference row, fills the rows and switches from
 * stored preferences, and wires clicks to other screens, to helpers or to preference writes.
 * Features marked premium (stream quality, device management, both sync switches) are gated the
 * same way each time: premium users get the feature, signed-in non-premium users get the premium
 * screen, and everyone else gets sign-in. Restoring a purchase reads owned items from the Play
 * billing service bound in onCreate. It posts each item to a backend and passes the reply code to
 * subscriptionConformation, which may finish the screen with a result pointing at HomeActivity.
 * The billing service stays bound until onDestroy.
 */
package com.ralrorix.android.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.android.vending.billing.IInAppBillingService;
import com.instabug.bug.BugReporting;
import com.instabug.chat.Chats;
import com.instabug.featuresrequest.FeatureRequests;
import com.ralrorix.android.R;
import com.ralrorix.android.constant.ApiHelper;
import com.ralrorix.android.network.RequestManager;
import com.ralrorix.android.network.VolleyErrorHandler;
import com.ralrorix.android.network.VolleyRequest;
import com.ralrorix.android.singleton.MyContextWrapper;
import com.ralrorix.android.utils.EventHelper;
import com.ralrorix.android.utils.Helper;
import com.ralrorix.android.utils.IntentHelper;
import com.ralrorix.android.utils.Logger;
import com.ralrorix.android.utils.MyMethod;
import com.ralrorix.android.utils.OfflineHelper;
import com.ralrorix.android.utils.PreferenceManager;
import com.ralrorix.android.utils.ShareHelper;
import com.ralrorix.android.utils.ThemeHelper;
import com.ralrorix.android.utils.ToastHelper;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingActivity extends BaseActivity {

    /**
     * The activity kept as a Context so that lambdas and helpers can receive it without qualifying
     * this.
     */
    private final Context mContext = this;
    /**
     * Null until onServiceConnected runs, and set back to null on disconnect, so
     * restoreInAppPurchase can run before the service is ready.
     */
    private IInAppBillingService mBillingService = null;
    /**
     * Profile
     */
    private ConstraintLayout btnViewProfile;

    /**
     * Music preference UI
     */

    private ConstraintLayout
            btnNotificationSetting,
            btnManageDevices,
            btnMusicLanguage,
            btnDisplayLanguage,
            btnStreamQuality,
            btnAutoRecommendation,
            btnRemindMe;

    /**
     * Mirrors the auto-play recommendation preference, and its row click toggles it, so writes
     * happen in its checked-change listener.
     */
    private SwitchCompat switchAutoRecommendation;

    /**
     * Talk preference UI
     */
    private ConstraintLayout btnTalkLanguage, btnTalkTopic;

    /**
     * Advance preference UI
     */
    private ConstraintLayout btnDownloadQuality;
    /**
     * Row whose click is gated on premium and toggles switchSyncOverCellular.
     */
    private ConstraintLayout btnSyncOverCellular;
    /**
     * Row whose click is gated on premium and toggles switchAutoSync.
     */
    private ConstraintLayout btnAutoSync;

    /**
     * About the app UI
     */
    private ConstraintLayout
            btnShareApp,
            btnDisplayMode,
            btnBlockedUsers,
            btnRateApp,
            btnPrivacyPolicy,
            btnTermsAndConditions,
            btnAboutUs,
            btnContactUs,
            btnFeedback,
            btnFeatureRequest,
            btnAppVersion,
            btnRestorePurchase;

    /**
     * Both switches start from stored state and write back through the toggle methods in their
     * listeners.
     */
    private SwitchCompat
            switchSyncOverCellular,
            switchAutoSync;

    /**
     * Text fields next to preference rows; initializeWithDefaults sets them once, when the screen
     * is created.
     */
    private TextView
            tvMusicLanguagePreference,
            tvTalkLanguagePreference,
            tvTopicPreference,
            tvDownloadQuality,
            tvAppVersion;

    /**
     * Shown only when a user GUID is stored; a click asks for sign-out confirmation through
     * Helper.
     */
    private Button btnSignOut;

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mServiceConn != null) {
            unbindService(mServiceConn);
        }
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_setting;
    }

    @Override
    protected int getNavigationMenuItemId() {
        return 0;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the stored display-language code before any resources load,
        // so the screen's strings follow the user's chosen language rather than the device locale.
        super.attachBaseContext(MyContextWrapper.wrap(newBase, PreferenceManager.getDisplayLanguageCode()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The steps run in a fixed order: the billing bind starts early so the service may be
        // connected before a restore tap, views are found before listeners are attached, and the
        // chat bubble is configured last.
        super.onCreate(savedInstanceState);
        Intent serviceIntent =
                new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Pinning the package limits the binding intent to the Play Store app that hosts the
        // billing service.
        serviceIntent.setPackage("com.android.vending");
        mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
        initObjects();
        prepareObjects();
        setupSupportChat();
    }

    /**
     * Only finds the views; no listeners or values are set until prepareObjects, which depends on
     * every field here being assigned.
     */
    void initObjects() {
        // settings of my profile
        btnViewProfile = findViewById(R.id.btn_view_profile);

        //settings of music language preference
        btnNotificationSetting = findViewById(R.id.btn_notification_preference);
        btnManageDevices = findViewById(R.id.btn_manage_devices);
        btnMusicLanguage = findViewById(R.id.btn_music_language);
        btnDisplayLanguage = findViewById(R.id.btn_display_language);
        tvMusicLanguagePreference = findViewById(R.id.tv_music_language_preference);
        btnStreamQuality = findViewById(R.id.btn_stream_quality);
        btnAutoRecommendation = findViewById(R.id.btn_auto_play_recommendation);
        btnRemindMe = findViewById(R.id.btn_reminder);

        //settings of talk language preference
        btnTalkLanguage = findViewById(R.id.btn_talk_language);
        tvTalkLanguagePreference = findViewById(R.id.tv_talk_language_preference);
        //settings of talk Topic preference
        btnTalkTopic = findViewById(R.id.btn_talk_topic);
        tvTopicPreference = findViewById(R.id.tv_topic_preference);

        //settings of advance
        btnDownloadQuality = findViewById(R.id.btn_download_quality);
        tvDownloadQuality = findViewById(R.id.tv_download_quality);
        btnSyncOverCellular = findViewById(R.id.btn_sync_over_cellular);
        switchSyncOverCellular = findViewById(R.id.switch_sync_over_cellular);
        btnAutoSync = findViewById(R.id.btn_auto_sync);
        switchAutoSync = findViewById(R.id.switch_auto_sync);
        switchAutoRecommendation = findViewById(R.id.switch_auto_play_recommendation);

        //settings of about the app
        btnShareApp = findViewById(R.id.btn_share_app);
        btnDisplayMode = findViewById(R.id.btn_display_mode);
        btnBlockedUsers = findViewById(R.id.btn_blocked_Users);
        btnRateApp = findViewById(R.id.btn_rate_app);
        btnPrivacyPolicy = findViewById(R.id.btn_privacy_policy);
        btnTermsAndConditions = findViewById(R.id.btn_terms_and_conditions);
        btnAboutUs = findViewById(R.id.btn_about_us);
        btnContactUs = findViewById(R.id.btn_contact_us);
        btnFeedback = findViewById(R.id.btn_feedback);
        btnFeatureRequest = findViewById(R.id.btn_feature_request);
        btnAppVersion = findViewById(R.id.btn_app_version);
        tvAppVersion = findViewById(R.id.tv_app_version);
        btnRestorePurchase = findViewById(R.id.btn_restore_purchase);

        btnSignOut = findViewById(R.id.btn_sign_out);

        // The toolbar uses a close icon, and the next line makes it act like the back button.
        setupSettingsToolbarWithTitle(R.string.settings, R.drawable.ic_close_small);
        baseToolbar.setNavigationOnClickListener(v -> onBackPressed());
    }

    void prepareObjects() {

        // Sets the switches from stored state before their listeners are attached, because
        // setChecked on a switch that already has a listener would fire it and write the
        // preference again.
        initializeWithDefaults();

        btnViewProfile.setOnClickListener(v -> openProfile());

        btnNotificationSetting.setOnClickListener(v -> openNotificationSettings());

        btnManageDevices.setOnClickListener(v -> openManageDevices());

        // The music language row opens ChannelsActivity, while the display language row below
        // opens OnBoardMenuActivity; both paths log the same language-screen event.
        btnMusicLanguage.setOnClickListener(v -> openSelectLanguageActivity());

        btnDisplayLanguage.setOnClickListener(v -> openMusicPreference());

        btnStreamQuality.setOnClickListener(v -> openStreamQuality());

        // Clicking the row only flips the switch; the switch's listener then saves the new state
        // and logs the event.
        btnAutoRecommendation.setOnClickListener(v -> switchAutoRecommendation.toggle());

        btnRemindMe.setOnClickListener(v -> IntentHelper.launchWithAnimation(mContext, ReminderManageActivity.class));

        btnTalkLanguage.setOnClickListener(v -> openTalkLanguage());

        btnTalkTopic.setOnClickListener(v -> openTalkTopicsPicker());

        btnDownloadQuality.setOnClickListener(v -> {
            MyMethod.openDownloadQuality(mContext, false);
        });

        // For premium users, toggle() flips the switch and fires its checked listener, and
        // toggleSyncOverCellular is then called again with the same value, so the preference ends
        // up equal to the switch state.
        btnSyncOverCellular.setOnClickListener(v -> {
            if (PreferenceManager.getPremiumState()) {
                switchSyncOverCellular.toggle();
                toggleSyncOverCellular(switchSyncOverCellular.isChecked());
            } else if (PreferenceManager.isUserLoggedIn()) {
                IntentHelper.openPremiumScreen(this, "Premium setting");
            } else {
                IntentHelper.openSignInScreen(this);
            }
        });

        // The same three-way gate as the cellular-sync row, applied to the auto-sync switch and
        // preference.
        btnAutoSync.setOnClickListener(v -> {
            if (PreferenceManager.getPremiumState()) {
                switchAutoSync.toggle();
                toggleAutoSync(switchAutoSync.isChecked());
            } else if (PreferenceManager.isUserLoggedIn()) {
                IntentHelper.openPremiumScreen(this, "Premium setting");
            } else {
                IntentHelper.openSignInScreen(this);
            }
        });

        btnShareApp.setOnClickListener(v -> shareApp());

        btnRateApp.setOnClickListener(v -> rateApp());

        btnPrivacyPolicy.setOnClickListener(v -> openPrivacyPolicy());

        btnTermsAndConditions.setOnClickListener(v -> openTermsAndConditions());

        btnAboutUs.setOnClickListener(v -> openAboutUs());

        btnContactUs.setOnClickListener(v -> openContactUs());

        btnFeedback.setOnClickListener(v -> {
            // Opens the bug-reporting prompt and then attaches the app's log file for it.
            BugReporting.show(1);
            Logger.attachLogFile();
        });

        btnFeatureRequest.setOnClickListener(v -> openFeatureRequest());

        // A long click shares the system logs, and returning true consumes the long press.
        btnAppVersion.setOnLongClickListener(v -> openSpecialFunctionality());

        btnRestorePurchase.setOnClickListener(v -> restoreInAppPurchase());

        btnSignOut.setOnClickListener(v -> Helper.showSignOutMessage(mContext));

        btnDisplayMode.setOnClickListener(v -> ThemeHelper.openThemeSettings(mContext));

        // Does nothing when there is no network; with a network, signed-out users are sent to
        // sign-in instead of the blocked-users list.
        btnBlockedUsers.setOnClickListener(view -> {
            if (MyMethod.isNetworkAvailable()) {
                if (PreferenceManager.isUserLoggedIn()) {
                    startActivity(new Intent(this, BlockedUsersActivity.class));
                } else {
                    IntentHelper.openSignInScreen(mContext);
                }
            }
        });

        // Also fires when a premium user taps the row, and toggleSyncOverCellular repeats the
        // premium check, so a direct switch tap by a non-premium user opens the premium or sign-in
        // screen.
        switchSyncOverCellular.setOnCheckedChangeListener((compoundButton, b) -> {
            toggleSyncOverCellular(b);
        });

        switchAutoSync.setOnCheckedChangeListener((compoundButton, b) -> {
            toggleAutoSync(b);
        });

        // Not gated on premium or sign-in, unlike the sync switches.
        switchAutoRecommendation.setOnCheckedChangeListener((compoundButton, b) -> {
            toggleAutoPlayRecommendation(b);
        });
    }

    /**
     * Asks the bound billing service for owned in-app items, sends each non-empty purchase record
     * to the server for checking, and reacts to each reply through subscriptionConformation. Any
     * exception, including a missing service connection or a record without one of the three JSON
     * keys, is caught at the end and only printed.
     */
    private void restoreInAppPurchase() {
        try {
            // Passes API version 3, the app's package and the "inapp" item type, with a null
            // continuation token, so only the first page of results is read.
            Bundle ownedItems = mBillingService.getPurchases(3, getPackageName(), "inapp", null);
            int purchaseResponseCode = ownedItems.getInt("RESPONSE_CODE");
            // Any response code other than 0 shows the no-purchase message.
            if (purchaseResponseCode == 0) {
                Logger.d("RestoreInAppPurchase purchaseResponseCode", purchaseResponseCode);

                ArrayList<String> purchaseList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                if (purchaseList.size() > 0) {
                    Logger.d("RestoreInAppPurchase purchaseList size", purchaseList.size());
                    // Each purchase record gets its own request, so two owned items produce two
                    // server calls and two calls to subscriptionConformation.
                    for (int indexPosition = 0; indexPosition < purchaseList.size(); indexPosition++) {
                        String purchaseOrder = purchaseList.get(indexPosition);
                        Logger.d("RestoreInAppPurchase purchaseList index ->" + indexPosition, purchaseOrder);
                        if (!TextUtils.isEmpty(purchaseOrder)) {
                            // The record is JSON, and getString throws JSONException when
                            // purchaseToken, orderId or productId is absent, which ends the whole
                            // loop through the outer catch.
                            JSONObject inAppPurchase = new JSONObject(purchaseOrder);
                            final String purchaseToken = inAppPurchase.getString("purchaseToken");
                            final String orderId = inAppPurchase.getString("orderId");
                            final String productId = inAppPurchase.getString("productId");
                            Logger.d("RestoreInAppPurchase purchaseOrder purchaseToken", purchaseToken);
                            Logger.d("RestoreInAppPurchase purchaseOrder orderId", orderId);
                            Logger.d("RestoreInAppPurchase purchaseOrder productId", productId);
                            VolleyRequest<JSONObject> requestObject = new VolleyRequest<>(
                                    "https://api.melodia.example/svc/cc_pay/google_payment_callback_sdk.php",
                                    JSONObject.class,
                                    true);
                            requestObject.putParam("subscriptionId", productId);
                            requestObject.putParam("orderId", orderId);
                            requestObject.putParam("token", purchaseToken);
                            // Sends the stored user GUID as the developer payload so the server
                            // can tie the purchase to this account.
                            requestObject.putParam("developerPayload", PreferenceManager.getRalrorixGuid());
                            requestObject.listener(response -> {
                                try {
                                    Logger.d("RestoreInAppPurchase API_RESTORE_IN_APP_PURCHASE ", response.getString("msg"));
                                    // The server's msg is read as an integer case for
                                    // subscriptionConformation; for example "1" reaches case 1,
                                    // which reports a restored purchase.
                                    subscriptionConformation("GPAY", Integer.parseInt(response.getString("msg")));
                                } catch (JSONException e) {
                                    Logger.d("RestoreInAppPurchase API_RESTORE_IN_APP_PURCHASE ", "Exception");
                                    // A reply without msg is treated like reply code 2, the
                                    // failure case.
                                    subscriptionConformation("GPAY", 2);
                                    Logger.writeExceptionFile(e);
                                }
                            });
                            requestObject.errorListener(error -> {
                                ToastHelper.showLong(this, "We are unable to restore your purchase, please contact support@melodia.example for further assistance");
                                Logger.d("RestoreInAppPurchase API_RESTORE_IN_APP_PURCHASE ", "Error");
                                // Hands the failed request to the shared error handler after the
                                // user-facing toast; the false flag is passed through unchanged.
                                VolleyErrorHandler.handle(mContext, requestObject, error, false);
                            });
                            // The tag groups these restore requests in the shared request queue.
                            RequestManager.getInstance().addToRequestQueue(requestObject, "API_RESTORE_IN_APP_PURCHASE_DETAILS");
                        } else {
                            // An empty record shows the failure toast and moves on to the next
                            // record.
                            ToastHelper.showLong(this, "We are unable to restore your purchase, please contact support@melodia.example for further assistance");
                            Logger.d("RestoreInAppPurchase purchaseOrder ", "Empty");
                        }
                    }
                } else {
                    ToastHelper.showLong(this, "We can't find any purchase in this account");
                    Logger.d("RestoreInAppPurchase purchaseList", "Null");
                }
            } else {
                ToastHelper.showLong(this, "We can't find any purchase in this account");
                Logger.d("RestoreInAppPurchase purchaseResponseCode", purchaseResponseCode);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps a server reply code to an outcome: codes 0, 1 and 3 all register the device if it is
     * not active, turn on the default stream quality, and finish with a result intent. They differ
     * only in the toast and in the isPremiumCompleted extra. Code 2 shows a failure toast, and any
     * other code does nothing.
     */
    public void subscriptionConformation(String payMode, int position) {
        String msg;
        // The same intent is both the activity result and a HomeActivity target, and the flags
        // clear the task for whoever launches it.
        Intent returnIntent = new Intent(SettingActivity.this, HomeActivity.class);
        switch (position) {
            case 0:
                msg = "We have restored your purchase but data not inserted. " +
                        "Please contact support@melodia.example";
                ToastHelper.showLong(mContext, msg);
                if (!OfflineHelper.isDeviceActive()) {
                    OfflineHelper.addDevice(SettingActivity.this);
                }
                returnIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                // Reply code 0 means the purchase was restored without the server inserting data,
                // and it is passed on as isPremiumCompleted 0.
                returnIntent.putExtra("isPremiumCompleted", 0);
                PreferenceManager.setDefaultStreamQuality(true);
                setResult(RESULT_OK, returnIntent);
                supportFinishAfterTransition();
                break;
            case 1:
                ToastHelper.showLong(mContext, "We have restored your purchase");
                if (!OfflineHelper.isDeviceActive()) {
                    OfflineHelper.addDevice(SettingActivity.this);
                }
                returnIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                // Reply code 1 is a full restore and is passed on as isPremiumCompleted 1.
                returnIntent.putExtra("isPremiumCompleted", 1);
                PreferenceManager.setDefaultStreamQuality(true);
                setResult(RESULT_OK, returnIntent);
                supportFinishAfterTransition();
                break;
            case 2:
                ToastHelper.showLong(SettingActivity.this, "We are unable to restore your purchase, please contact support@melodia.example for further assistance");
                // Calls this activity's onResume directly instead of finishing, so the settings
                // screen stays open.
                onResume();
                break;
            case 3:
                ToastHelper.showLong(SettingActivity.this, "Already you are in Melodia premium");
                if (!OfflineHelper.isDeviceActive()) {
                    OfflineHelper.addDevice(SettingActivity.this);
                }
                returnIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                // Reply code 3 means the user is already premium, and it maps to
                // isPremiumCompleted 2, not 3.
                returnIntent.putExtra("isPremiumCompleted", 2);
                PreferenceManager.setDefaultStreamQuality(true);
                setResult(RESULT_OK, returnIntent);
                supportFinishAfterTransition();
                break;

        }
    }

    /**
     * Built when the activity is constructed, so it is ready by the time onCreate calls
     * bindService; the binder is wrapped into the billing interface used by restoreInAppPurchase.
     */
    ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBillingService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mBillingService = IInAppBillingService.Stub.asInterface(service);
        }
    };

    private void openStreamQuality() {
        // The same three-way gate as the sync rows: premium users reach the screen, signed-in
        // users see the premium offer tagged "Stream quality", and everyone else is sent to
        // sign-in.
        if (PreferenceManager.getPremiumState()) {
            IntentHelper.launchWithAnimation(mContext, StreamQualityActivity.class);
        } else if (PreferenceManager.isUserLoggedIn()) {
            IntentHelper.openPremiumScreen(this, "Stream quality");
        } else {
            IntentHelper.openSignInScreen(this);
        }
    }

    /**
     * Open music language screen
     */
    private void openMusicPreference() {
        EventHelper.eventLanguageScreenVisited("Settings");
        IntentHelper.launchWithAnimation(this, OnBoardMenuActivity.class);
    }

    /**
     * Open feature request screen
     */
    private void openFeatureRequest() {
        FeatureRequests.show();
    }


    /**
     * Initialize the views with the stored preferences
     */
    private void initializeWithDefaults() {

        // The talk-language, topic and download-quality labels below are cleared to empty text, so
        // only the music language and the app version show a value.
        tvMusicLanguagePreference.setText(PreferenceManager.getPreferredLanguage());

        tvTalkLanguagePreference.setText("");

        tvTopicPreference.setText("");

        tvDownloadQuality.setText("");

        tvAppVersion.setText("8.2.22 (260)");

        // INVISIBLE keeps the space for both buttons in the layout, while GONE would remove it.
        if (!TextUtils.isEmpty(PreferenceManager.getRalrorixGuid())) {
            btnSignOut.setVisibility(View.VISIBLE);
            btnBlockedUsers.setVisibility(View.VISIBLE);
        } else {
            btnSignOut.setVisibility(View.INVISIBLE);
            btnBlockedUsers.setVisibility(View.INVISIBLE);
        }

        switchSyncOverCellular.setChecked(PreferenceManager.getSyncOverCellularState());

        switchAutoSync.setChecked(PreferenceManager.getAutoSyncState());

        switchAutoRecommendation.setChecked(PreferenceManager.getAutoPlayRecommendationState());
    }

    /**
     * Open profile screen
     */
    private void openProfile() {
        // Signed-out users go to sign-in instead of the profile.
        if (PreferenceManager.isUserLoggedIn()) {
            IntentHelper.launchStandAlone(mContext, ViewProfileActivity.class, Bundle.EMPTY, false);
        } else {
            IntentHelper.openSignInScreen(mContext);
        }
    }

    /**
     * open manage devices screen
     */
    private void openManageDevices() {
        if (PreferenceManager.getPremiumState()) {
            IntentHelper.launchWithAnimation(mContext, ManageDeviceActivity.class);
        } else if (PreferenceManager.isUserLoggedIn()) {
            IntentHelper.openPremiumScreen(this, "Premium setting");
        } else {
            IntentHelper.openSignInScreen(this);
        }
    }

    /**
     * open select language screen
     */
    private void openSelectLanguageActivity() {
        EventHelper.eventLanguageScreenVisited("Settings");
        IntentHelper.launchWithAnimation(this, ChannelsActivity.class);
    }

    /**
     * open notification settings screen
     */
    private void openNotificationSettings() {
        IntentHelper.launchWithAnimation(this, NotificationSettingActivity.class);
    }

    /**
     * Redirect user to select language spoken
     */
    private void openTalkLanguage() {
        // The talk-language and talk-topic rows both open the same activity with an empty bundle.
        IntentHelper.launchStandAlone(mContext, OnBoardTalkActivity.class, Bundle.EMPTY, false);
    }

    /**
     * Redirect user to select topics
     */
    private void openTalkTopicsPicker() {
        IntentHelper.launchStandAlone(mContext, OnBoardTalkActivity.class, Bundle.EMPTY, false);
    }

    /**
     * Share app
     */
    private void shareApp() {
        // The invite link is computed twice: once as the shared link and once embedded in the
        // share message string.
        ShareHelper.showShareDialog(mContext, ShareHelper.getAppInviteLink(mContext), getString(R.string.share_app_message,
                ShareHelper.getAppInviteLink(mContext)), "", "App", 123);
    }

    /**
     * Open the app in the Play Store
     */
    private void rateApp() {
        IntentHelper.openPlayStore(this);
    }

    /**
     * Redirect user to privacy policy
     */
    private void openPrivacyPolicy() {
        Helper.openChromeTab(this, ApiHelper.getPrivacyPolicy());
    }

    /**
     * Redirect user to terms and conditions
     */
    private void openTermsAndConditions() {
        Helper.openChromeTab(this, ApiHelper.getTermsAndCondition());
    }

    private void openAboutUs() {
        Helper.openChromeTab(this, ApiHelper.getAboutUs());
    }

    /**
     * Redirect user to contact us page
     */
    private void openContactUs() {
        Helper.openChromeTab(this, ApiHelper.getContactUs());
    }

    /**
     * Toggle the sync over cellular state
     */
    private void toggleSyncOverCellular(boolean isChecked) {
        // The stored value changes only for premium users; for everyone else the premium or
        // sign-in screen opens and the preference stays as it was.
        if (PreferenceManager.getPremiumState()) {
            PreferenceManager.setSyncOverCellularState(isChecked);
        } else if (PreferenceManager.isUserLoggedIn()) {
            IntentHelper.openPremiumScreen(this, "Premium setting");
        } else {
            IntentHelper.openSignInScreen(this);
        }
    }

    /**
     * Share the system logs
     */
    private boolean openSpecialFunctionality() {
        // Returns true so the long click counts as handled.
        Helper.shareSystemLogs(this);
        return true;
    }


    /**
     * Toggle the auto sync state
     */
    private void toggleAutoSync(boolean isChecked) {
        // The same gate as toggleSyncOverCellular, applied to the auto-sync preference.
        if (PreferenceManager.getPremiumState()) {
            PreferenceManager.setAutoSyncState(isChecked);
        } else if (PreferenceManager.isUserLoggedIn()) {
            IntentHelper.openPremiumScreen(this, "Premium setting");
        } else {
            IntentHelper.openSignInScreen(this);
        }
    }

    /**
     * The bubble's click always opens support chat, but the bubble is visible only for signed-in
     * users. Any failure, such as the view missing from the layout, is logged and not thrown.
     */
    private void setupSupportChat() {
        try {
            findViewById(R.id.instabug_chat_bubble).setOnClickListener(view -> Chats.show());
            if (PreferenceManager.isUserLoggedIn()) {
                findViewById(R.id.instabug_chat_bubble).setVisibility(View.VISIBLE);
                // Collects the GUID, the preferred language code and the user name into a JSON
                // object, and a failure while filling it is logged without hiding the bubble.
                JSONObject userInfoObj = new JSONObject();
                try {
                    userInfoObj.put("rguid", PreferenceManager.getRalrorixGuid());
                    userInfoObj.put("channel", PreferenceManager.getPreferredLanguageCode());
                    userInfoObj.put("name", PreferenceManager.getUserName());
                } catch (Exception e) {
                    Logger.writeExceptionFile(e);
                }
            } else {
                findViewById(R.id.instabug_chat_bubble).setVisibility(View.GONE);
            }
        } catch (Exception e) {
            Logger.writeExceptionFile(e);
        }
    }

    private void toggleAutoPlayRecommendation(boolean isChecked) {
        // Saves the state and logs the change as "On" or "Off", with no premium or sign-in check.
        PreferenceManager.setAutoPlayRecommendationState(isChecked);
        EventHelper.eventRecommendationToggle(isChecked ? "On" : "Off");
    }

}
