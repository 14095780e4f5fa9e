/*
 * Builds the account screen from stored preferences: name fields, email, profile image, a
 * subscription status line and a button whose text and action depend on the premium, trial and
 * account-type values. Monthly and yearly plan prices come from a price-list request and are
 * written into their views later, when the response arrives. onCreate first binds views and click
 * handlers, then fills profile data, queues the price request and sets the premium panel's
 * visibility. onResume refills the profile data, so it also runs a second time right after
 * onCreate on first launch, and picks up edits made in other screens on return.
 */
package com.ralrorix.android.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.ralrorix.android.R;
import com.ralrorix.android.constant.ApiHelper;
import com.ralrorix.android.network.RequestManager;
import com.ralrorix.android.network.VolleyErrorHandler;
import com.ralrorix.android.network.VolleyRequest;
import com.ralrorix.android.singleton.GlideApp;
import com.ralrorix.android.singleton.MyContextWrapper;
import com.ralrorix.android.utils.Helper;
import com.ralrorix.android.utils.IntentHelper;
import com.ralrorix.android.utils.Logger;
import com.ralrorix.android.utils.MyMethod;
import com.ralrorix.android.utils.PreferenceManager;

import java.text.DecimalFormat;
import java.util.Currency;

import org.json.JSONObject;

public class ViewProfileActivity extends BaseActivity {
    ImageView ivProfile;
    TextView tvDisplayName, tvUserName, tvEmailId, tvFullName, tvAccountType;
    private ConstraintLayout btnManageSettings, btnEditProfile, btnPremiumLay, btnBlockedUsers;
    private TextView tvSavePercentageYear, tvSavePercentageMonthly, tvPlanSplPriceYear, tvPlanPriceMonth, tvPlanPriceYear;
    private Button btnManageAccount;
    private TextView tvSubscribe;

    @Override
    protected void attachBaseContext(Context newBase) {
        // The stored display language is applied to the base context before any view is inflated,
        // so every resource string on this screen resolves in that language.
        super.attachBaseContext(MyContextWrapper.wrap(newBase, PreferenceManager.getDisplayLanguageCode()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initObjects must run first because the later calls use the view fields it assigns;
        // getOnProfileData would throw on null views otherwise.
        initObjects();
        getOnProfileData();
        getPremium();
        updatePremiumStatus();
    }

    private void getPremium() {
        // The request sends the stored country code and user guid, delivers the body as a String
        // to parseResponse and hands errors to the shared handler. It is queued under the
        // "API_PREMIUM" tag.
        VolleyRequest<String> volleyRequest = new VolleyRequest<>(ApiHelper.getPriceList(), String.class, false);
        volleyRequest.putParam("cc", PreferenceManager.getCountryCode());
        volleyRequest.putParam("userid", PreferenceManager.getRalrorixGuid());
        volleyRequest.listener(this::parseResponse);
        volleyRequest.errorListener(error -> VolleyErrorHandler.handle(ViewProfileActivity.this, volleyRequest, error, true));
        RequestManager.getInstance().addToRequestQueue(volleyRequest, "API_PREMIUM");
    }

    /**
     * Expects "monthly" and "yearly" objects, each with currency, price and discount_percent. A
     * missing required key throws, and the catch only logs it, so views set before the failing key
     * keep their new values and the rest stay as they were.
     */
    private void parseResponse(String response) {
        JSONObject jsonObjectDefault, jsonObjectObj;
        if (response != null) {
            try {
                jsonObjectDefault = new JSONObject(response);
                jsonObjectObj = jsonObjectDefault.getJSONObject("monthly");
                tvPlanPriceMonth.setText(getPriceWithCurrency(jsonObjectObj.getString("currency"), jsonObjectObj.getDouble("price")));
                String DiscountMonthly = jsonObjectObj.getString("discount_percent");
                // The monthly has_discount is optional and defaults to false, while the yearly one
                // at the getBoolean call below is required.
                boolean isMonthlyDisplay = jsonObjectObj.optBoolean("has_discount");
                JSONObject jsonObjectYearly = jsonObjectDefault.getJSONObject("yearly");
                tvPlanPriceYear.setText(getPriceWithCurrency(jsonObjectYearly.getString("currency"), jsonObjectYearly.getDouble("price")));
                // A missing or zero special_price hides the special yearly text. Otherwise that
                // text shows the special price and the regular yearly price is struck through. The
                // strike flag is only ever added here, never cleared.
                if (jsonObjectYearly.optDouble("special_price", 0) == 0) {
                    tvPlanSplPriceYear.setVisibility(View.GONE);
                } else {
                    tvPlanSplPriceYear.setVisibility(View.VISIBLE);
                    tvPlanSplPriceYear.setText(getPriceWithCurrency(jsonObjectYearly.getString("currency"), jsonObjectYearly.getDouble("special_price")));
                    tvPlanPriceYear.setPaintFlags(tvPlanPriceYear.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                }
                String DiscountYearly = jsonObjectYearly.getString("discount_percent");
                boolean isYearlyDisplay = jsonObjectYearly.getBoolean("has_discount");

                if (isMonthlyDisplay) {
                    tvSavePercentageMonthly.setVisibility(View.VISIBLE);
                    // The text is an emoji, two spaces, the localized "save" string, two spaces,
                    // then the discount and "%". For example, discount "20" gives "<emoji>  <save>
                    // 20%".
                    String SavePercentageMonthly = getEmojiByUnicode(0x1F60E) + "  " + getResources().getString(R.string.save) + "  " + DiscountMonthly + "%";
                    tvSavePercentageMonthly.setText(SavePercentageMonthly);
                } else {
                    tvSavePercentageMonthly.setVisibility(View.GONE);
                }

                if (isYearlyDisplay) {
                    tvSavePercentageYear.setVisibility(View.VISIBLE);
                    String SavePercentageYear = getEmojiByUnicode(0x1F60E) + "  " + getResources().getString(R.string.save) + "  " + DiscountYearly + "%";
                    tvSavePercentageYear.setText(SavePercentageYear);
                } else {
                    tvSavePercentageYear.setVisibility(View.GONE);
                }
            } catch (Exception exception) {
                Logger.writeExceptionFile(exception);
            }
        }
    }

    private String getPriceWithCurrency(String currencyName, double price) {
        Currency currency = Currency.getInstance(currencyName);
        DecimalFormat format = new DecimalFormat("\u00A4 #");
        format.setCurrency(currency);
        return format.format(price);
    }


    public String getEmojiByUnicode(int unicode) {
        // Character.toChars yields a surrogate pair for code points above 0xFFFF, so the returned
        // string has length 2 in that case.
        return new String(Character.toChars(unicode));
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_view_profile;
    }

    @Override
    protected int getNavigationMenuItemId() {
        return 0;
    }

    private void initObjects() {
        ivProfile = findViewById(R.id.editprofileimg);
        tvAccountType = findViewById(R.id.tv_premium_state);
        tvDisplayName = findViewById(R.id.tv_display_name);
        tvFullName = findViewById(R.id.tv_full_name);
        tvUserName = findViewById(R.id.tv_username);
        btnManageSettings = findViewById(R.id.btn_manage_settings);
        btnEditProfile = findViewById(R.id.btn_edit_profile);
        btnBlockedUsers = findViewById(R.id.btn_blocked_Users);
        tvEmailId = findViewById(R.id.tv_user_email);
        tvSubscribe = findViewById(R.id.text_subscribe);
        btnManageAccount = findViewById(R.id.editproflie_manage);
        tvPlanPriceMonth = findViewById(R.id.tv_plan_price_sub);
        tvPlanPriceYear = findViewById(R.id.tv_plan_price_2);
        tvSavePercentageYear = findViewById(R.id.tv_save_50);
        tvSavePercentageMonthly = findViewById(R.id.tv_save_montly);
        btnPremiumLay = findViewById(R.id.premium_lay);
        tvPlanSplPriceYear = findViewById(R.id.tv_plan_spl_price_2);
        // The panel sends logged-in users to the premium screen, tagged "Premium setting", and
        // everyone else to sign-in.
        btnPremiumLay.setOnClickListener(v -> {
            if (PreferenceManager.isUserLoggedIn())
                IntentHelper.openPremiumScreen(
                        (BaseActivity) mContext,
                        "Premium setting");
            else IntentHelper.openSignInScreen(mContext);
        });
        btnBlockedUsers.setOnClickListener(view -> {
            // With no network the click is ignored silently, with no message shown.
            if (MyMethod.isNetworkAvailable()) {
                if (PreferenceManager.isUserLoggedIn()) {
                    startActivity(new Intent(this, BlockedUsersActivity.class));
                } else {
                    IntentHelper.openSignInScreen(mContext);
                }
            }
        });

        // Premium users are labelled trial or premium. Otherwise the account-type string picks the
        // label: "1" means expired, "0" and "4" mean free. Any other value leaves the layout's
        // text unchanged.
        if (PreferenceManager.getPremiumState()) {
            if (PreferenceManager.getTrialStatus())
                tvAccountType.setText(R.string.trial_user);
            else
                tvAccountType.setText(R.string.premium_user);
        } else {
            switch (PreferenceManager.getAccountType()) {
                case "1":
                    tvAccountType.setText(R.string.account_expired);
                    break;
                case "0":
                case "4":
                    tvAccountType.setText(R.string.free_user);
                    break;
            }
        }

        // getOnProfileData runs after this and may set the button text again for trial users.
        if (PreferenceManager.getPremiumState() || PreferenceManager.getTrialStatus()) {
            btnManageAccount.setText("Manage Accounts");
        } else {
            btnManageAccount.setText(R.string.get_premium);
        }
        //set toolbar title
        setToolbarWithTitle(R.string.account, R.drawable.ic_close_small, false);
        // The close icon set just above acts as back.
        baseToolbar.setNavigationOnClickListener(view1 -> onBackPressed());
    }

    private void getOnProfileData() {
        tvDisplayName.setText(Helper.toCamelCase(PreferenceManager.getDisplayName()));
        tvFullName.setText(Helper.toCamelCase(PreferenceManager.getFullName()));
        tvUserName.setText(Helper.toCamelCase(PreferenceManager.getUserName()));
        tvEmailId.setText(PreferenceManager.getUserEmail());

        // The image is loaded only when a stored path exists. When it is empty, ivProfile keeps
        // whatever it already shows, including an image loaded on an earlier resume.
        if (!TextUtils.isEmpty(PreferenceManager.getProfileImage()))
            GlideApp.with(mContext).load(PreferenceManager.getProfileImage()).into(ivProfile);

        // Both premium branches set the same trial_status text. Only the trial branch sets the
        // literal button label, so non-trial premium users keep the text chosen in initObjects.
        // Account types other than "0", "1" and "4" leave both views untouched.
        if (PreferenceManager.getPremiumState()) {
            if (PreferenceManager.getTrialStatus()) {
                tvSubscribe.setText(getResources().getString(R.string.trial_status));
                btnManageAccount.setVisibility(View.VISIBLE);
                btnManageAccount.setText("Manage Accounts");
            } else {
                tvSubscribe.setText(getResources().getString(R.string.trial_status));
                btnManageAccount.setVisibility(View.VISIBLE);
            }
        } else {
            switch (PreferenceManager.getAccountType()) {
                case "1":
                    tvSubscribe.setText(getResources().getString(R.string.trial_status_expired));
                    btnManageAccount.setVisibility(View.VISIBLE);
                    break;
                case "0":
                case "4":
                    tvSubscribe.setText(getResources().getString(R.string.signup_premium_new));
                    btnManageAccount.setVisibility(View.VISIBLE);
                    break;
            }
        }

        // Preferences are read again at click time, so the action follows the current state, not
        // the state when the listener was set. Premium or trial users get the manage-account page
        // in a Chrome tab, other logged-in users the premium screen, and everyone else sign-in.
        btnManageAccount.setOnClickListener(v -> {
            if (PreferenceManager.isUserLoggedIn()) {
                if (PreferenceManager.getPremiumState()
                        || PreferenceManager.getTrialStatus())
                    Helper.openChromeTab(ViewProfileActivity.this, ApiHelper.getManageAccount());
                else
                    IntentHelper.openPremiumScreen(ViewProfileActivity.this, "Premium setting");
            } else IntentHelper.openSignInScreen(ViewProfileActivity.this);

        });

        // Both settings and edit-profile open with an empty bundle. Changes made there show on
        // return through onResume.
        btnManageSettings.setOnClickListener(v -> IntentHelper.launchStandAlone(mContext, ManageSettingsActivity.class, Bundle.EMPTY, false));

        btnEditProfile.setOnClickListener(v -> IntentHelper.launchStandAlone(mContext, EditProfileActivity.class, Bundle.EMPTY, false));
    }

    private void updatePremiumStatus() {
        // A logged-out user is sent to sign-in as soon as the screen is created. A logged-in
        // premium user never sees the premium panel.
        if (PreferenceManager.isUserLoggedIn())
            if (PreferenceManager.getPremiumState()) {
                btnPremiumLay.setVisibility(View.GONE);
            } else {
                btnPremiumLay.setVisibility(View.VISIBLE);
            }
        else IntentHelper.openSignInScreen(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This refreshes the text, image and button state and reattaches the same click listeners.
        // Plan prices are not requested again here.
        getOnProfileData();
    }
}
