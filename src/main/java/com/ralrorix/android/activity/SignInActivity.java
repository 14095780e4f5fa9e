/*
 * Runs the sign-in and sign-up screen, which swaps sign-in, sign-up, forgot-password, personalize
 * and registration-complete fragments inside one root view and accepts email, Facebook or Google
 * logins. Each login path builds a UserDetail and passes it to registerUser, which posts an
 * encrypted payload to the register endpoint. On success, processSignUpResponse clears the player
 * queue, stores the returned guid and requests the full user details. parseUserPreference then
 * writes those details to preferences on a background thread and, back on the main thread, either
 * opens a follow-up fragment or finishes toward HomeActivity or the caller. One loading dialog,
 * shown and hidden through onProgressChanged and the private show/hide helpers, covers the whole
 * network sequence.
 */
package com.ralrorix.android.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.ralrorix.android.R;
import com.ralrorix.android.async.UserPrefAsyncTask;
import com.ralrorix.android.constant.ApiHelper;
import com.ralrorix.android.data.UserDetail;
import com.ralrorix.android.db.PlayerQueueDbHelper;
import com.ralrorix.android.fragment.ForgotPasswordFragment;
import com.ralrorix.android.fragment.PersonalizeFragment;
import com.ralrorix.android.fragment.RegistrationCompleteFragment;
import com.ralrorix.android.fragment.RegistrationHomeFragment;
import com.ralrorix.android.fragment.SignInFragment;
import com.ralrorix.android.fragment.SignUpFragment;
import com.ralrorix.android.interfaces.SignInActivityInterface;
import com.ralrorix.android.network.RequestManager;
import com.ralrorix.android.network.VolleyErrorHandler;
import com.ralrorix.android.network.VolleyRequest;
import com.ralrorix.android.playback.mediasource.QueueManager;
import com.ralrorix.android.singleton.MyContextWrapper;
import com.ralrorix.android.utils.EncryptionHelper;
import com.ralrorix.android.utils.EventHelper;
import com.ralrorix.android.utils.FavoritesHelper;
import com.ralrorix.android.utils.FirebaseHelper;
import com.ralrorix.android.utils.Helper;
import com.ralrorix.android.utils.IntentHelper;
import com.ralrorix.android.utils.Logger;
import com.ralrorix.android.utils.PreferenceManager;
import com.ralrorix.android.utils.TimeStampUtils;
import com.ralrorix.android.utils.ToastHelper;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public class SignInActivity extends AppCompatActivity implements SignInActivityInterface {
    /**
     * Request code for the Google sign-in intent; onActivityResult uses it to tell Google results
     * apart from everything else, which it hands to the Facebook callback manager.
     */
    static final int CODE_GOOGLE_SIGN_IN = 100;
    /**
     * Created in registerFacebookLoginButton; onActivityResult forwards every non-Google result to
     * it so the Facebook login callback can fire.
     */
    CallbackManager callbackManager;
    /**
     * A LoginButton built in code rather than inflated from the layout; the on-screen Facebook
     * button and the "FB" launch extra reach it only through performClick.
     */
    LoginButton mFacebookLoginButton;
    GoogleSignInClient mGoogleSignInClient;
    /**
     * Built once in prepareLoadingDialog, which onCreate calls before any fragment or login path
     * can show it.
     */
    private Dialog mDialog;
    /**
     * Taken from the "from" intent extra and null when the extra is absent; onCreate uses it to
     * start a login or open a fragment straight away.
     */
    String from = "";
    /**
     * Taken from the "load" intent extra; attachFragmentToView compares it with the
     * RegistrationHomeFragment class name to choose the first fragment.
     */
    String load = "";
    private SignInActivity mContext = SignInActivity.this;
    /**
     * The last user passed to registerUser; processSignUpResponse reads its source to label the
     * success event.
     */
    private UserDetail mUser;


    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context with the stored display language code so resources resolve in
        // that language; a display language saved later by parseUserPreference only applies to
        // contexts attached after that.
        super.attachBaseContext(MyContextWrapper.wrap(base, PreferenceManager.getDisplayLanguageCode()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);


        // Reads the app signature through the Facebook SDK and writes it to the log with a prefix
        // and trailing "=".
        String keyHashToPrint = FacebookSdk.getApplicationSignature(mContext);
        String KeyHash = "KeyHash:" + keyHashToPrint + "=";
        Logger.t("Facebook", "printHashKey " + KeyHash);

        if (getIntent() != null) {
            from = getIntent().getStringExtra("from");
            load = getIntent().getStringExtra("load");
        }

        // The dialog has to exist before anything below can trigger showLoadingDialog.
        prepareLoadingDialog();
        // Always commits a default fragment first; the SIGNUP and REGISTRATION_COMPLETE branches
        // below then replace it in the same root view.
        attachFragmentToView();

        // Both login clients are set up before the "from" dispatch, because performClick and
        // openGoogleSignInPrompt depend on the button and client assigned here.
        googleLoginSetup();
        LoginButton btnFb = new LoginButton(mContext);
        registerFacebookLoginButton(btnFb);

        // TextUtils.isEmpty also covers a null "from"; matching ignores case, and any value not
        // listed leaves the default fragment in place.
        if (getIntent() != null && !TextUtils.isEmpty(from)) {
            if (from.equalsIgnoreCase("FB")) {
                mFacebookLoginButton.performClick();
            } else if (from.equalsIgnoreCase("GOOGLE")) {
                openGoogleSignInPrompt();
            } else if (from.equalsIgnoreCase("SIGNUP")) {
                commitFragment(new SignUpFragment());
            } else if (from.equalsIgnoreCase("REGISTRATION_COMPLETE")) {
                commitFragment(new RegistrationCompleteFragment());
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Dismisses the dialog before the window goes away; hideLoadingDialog skips this when the
        // activity is already finishing.
        hideLoadingDialog();
        super.onDestroy();
    }

    @Override
    public void onClickAtView(Fragment fragment, View v, Bundle args) {
        switch (v.getId()) {
            case R.id.btn_close:
                onBackPressed();
                break;
            case R.id.btn_open_sign_in:
                commitFragment(new SignInFragment());
                break;
            case R.id.btn_open_sign_up:
                commitFragment(new SignUpFragment());
                break;
            case R.id.facebook_login_btn:
                mFacebookLoginButton.performClick();
                break;
            case R.id.google_login_btn:
                openGoogleSignInPrompt();
                break;
            case R.id.tv_forgot_password:
                commitFragment(new ForgotPasswordFragment());
                break;
        }
    }

    private void attachFragmentToView() {
        // getSimpleName compared with equalsIgnoreCase returns false for a null "load", so a
        // missing extra falls through to SignInFragment.
        if (RegistrationHomeFragment.class.getSimpleName().equalsIgnoreCase(load)) {
            commitFragment(new RegistrationHomeFragment());
        } else {
            commitFragment(new SignInFragment());
        }

    }

    @Override
    public void onProgressChanged(boolean visibility, boolean cancellable) {
        // Shared by fragments and the network callbacks; true shows the dialog with the given
        // cancelability, false hides it.
        if (visibility) {
            showLoadingDialog(cancellable);
        } else {
            hideLoadingDialog();
        }
    }

    /**
     * Stores the button, creates the callback manager and sets the read permissions; no login
     * starts until performClick is called on the button.
     */
    void registerFacebookLoginButton(LoginButton btnFacebookLogin) {
        mFacebookLoginButton = btnFacebookLogin;
        callbackManager = CallbackManager.Factory.create();
        mFacebookLoginButton.setReadPermissions("email", "user_birthday", "public_profile", "user_friends");
        mFacebookLoginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // The raw token string is kept for the registration payload, while the AccessToken
                // object itself authorises the Graph "me" request.
                final String loginToken = loginResult.getAccessToken().getToken();

                //creating the request object
                GraphRequest request = GraphRequest.newMeRequest(
                        loginResult.getAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(JSONObject object, GraphResponse response) {
                                // The dialog stays up and cannot be cancelled until
                                // processSignUpResponse or a failure path hides it; an exception
                                // while reading the Graph result hides it in the catch below.
                                showLoadingDialog(false);
                                try {
                                    String fbUid = object.getString("id");
                                    String fbUserName = object.getString("name");
                                    // Fallback email built from the Facebook id plus "@fb.com",
                                    // used only when the Graph result has no "email" key.
                                    String fbEmail = fbUid + "@fb.com";

                                    if (object.has("email")) {
                                        fbEmail = object.getString("email");
                                    }

                                    // optString with an empty default, so a missing birthday
                                    // becomes "" instead of throwing.
                                    String fbDob = object.optString("birthday", "");
                                    String fbProfileImage = ApiHelper.getFbProfileLink(fbUid);


                                    // Read friend list
                                    if (object.has("friends")) {
                                        // Collects friend ids into one comma-joined string, for
                                        // example ids "11" and "22" give "11,22"; entries without
                                        // an "id" key are skipped.
                                        JSONObject fbFriends = object.getJSONObject("friends");
                                        JSONArray fbFriendList = fbFriends.getJSONArray("data");

                                        String friendId = "";
                                        StringBuilder friendsIds = new StringBuilder();
                                        for (int i = 0; i < fbFriendList.length(); i++) {
                                            JSONObject fbFriend = fbFriendList.getJSONObject(i);
                                            if (fbFriend.has("id")) {
                                                friendId = fbFriend.getString("id");
                                                if (i != 0) {
                                                    friendsIds.append(",");
                                                }
                                                friendsIds.append(friendId);
                                            }
                                        }
                                        // Only the id from the last entry that had one is checked
                                        // here, and fbAutoFriend runs only when that id is
                                        // non-empty.
                                        if (!friendId.isEmpty()) {
                                            Helper.fbAutoFriend(friendsIds);
                                        }
                                    }


                                    // Save access token
                                    AccessToken.setCurrentAccessToken(loginResult.getAccessToken());

                                    // The user name is the Graph name with spaces removed (for
                                    // example "Ann Lee" becomes "AnnLee"), and the source tag "FB"
                                    // is what the Facebook path sends as "frm".
                                    UserDetail user = new UserDetail(fbUserName, fbUserName.replace(" ", ""), "FB",
                                            fbUid,
                                            fbEmail,
                                            "NEWUSER",
                                            fbProfileImage,
                                            "",
                                            fbDob,
                                            "",

                                            loginToken,
                                            ""
                                    );
                                    registerUser(user);
                                } catch (Exception e) {
                                    hideLoadingDialog();
                                    Logger.writeExceptionFile(e);
                                }
                            }
                        });
                Bundle parameters = new Bundle();
                // Asks the Graph "me" request for only these four fields; any other key read in
                // the callback is optional.
                parameters.putString("fields", "id,name,email,birthday");
                request.setParameters(parameters);
                // Execute the request asynchronously.
                request.executeAsync();
            }

            @Override
            public void onCancel() {
                // Cancel and error only log, so the user stays on the current fragment and no
                // dialog is shown.
                Logger.d("Facebook Login", "onCancel");
            }

            @Override
            public void onError(FacebookException error) {
                Logger.d("Facebook Login", "onError " + error.getMessage());
            }
        });
    }

    private void commitFragment(Fragment fragment) {
        // Replaces whatever sits in root_view and tags the fragment with its simple class name.
        // Allowing state loss lets the async callbacks below commit even after the activity has
        // saved its state, at the cost of losing the transaction if the activity is recreated.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.root_view, fragment, fragment.getClass().getSimpleName())
                .commitAllowingStateLoss();
    }

    void openGoogleSignInPrompt() {
        // The chosen account comes back through onActivityResult with CODE_GOOGLE_SIGN_IN.
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, CODE_GOOGLE_SIGN_IN);
    }

    private void showLoadingDialog(boolean cancellable) {
        // The cancel flag is set on every call, but show only runs when the dialog is not already
        // visible, so repeated calls never stack dialogs.
        mDialog.setCancelable(cancellable);
        if (mDialog != null && !mDialog.isShowing()) {
            mDialog.show();
        }
    }

    private void hideLoadingDialog() {
        // Nothing is dismissed once the activity is finishing, which also covers the call from
        // onDestroy.
        if (!mContext.isFinishing()) {
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
            }
        }
    }

    @Override
    public void registerUser(UserDetail user) {
        try {
            // Kept so processSignUpResponse can name the login source in its success event.
            mUser = user;
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("dtype", "android");
            jsonObject.put("username", user.getUserName());
            jsonObject.put("email", user.getEmail());
            jsonObject.put("password", user.getPassword());
            jsonObject.put("frm", user.getSource());
            jsonObject.put("frm_id", user.getSourceId());
            jsonObject.put("name", user.getFullName());
            jsonObject.put("gender", user.getGender());
            jsonObject.put("country", user.getCountry());
            jsonObject.put("dob", user.getYearOfBirth());
            jsonObject.put("profileImg", user.getProfileImage());
            jsonObject.put("zip", user.getZipCode());
            jsonObject.put("access_token", user.getAccessToken());

            String data = jsonObject.toString();
            // The encrypted text replaces the plain JSON; only this result is queued.
            data = EncryptionHelper.encrypt(data);

            final VolleyRequest<JSONObject> volleyRequest = new VolleyRequest<>(ApiHelper.registerUserAPI(), JSONObject.class, true);
            volleyRequest.putParam("data", data);
            volleyRequest.listener(new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    processSignUpResponse(user.getSource(), response);

                    // Get Subscription message and set preference
                    if (response.has("subscrptiontext")) {
                        JSONObject subscriptiontextObj = response.optJSONObject("subscrptiontext");
                        if (subscriptiontextObj != null) {
                            PreferenceManager.storeSubscrptionState(subscriptiontextObj.optBoolean("hasBox"));
                            PreferenceManager.storeSubscrptionTitle(subscriptiontextObj.optString("title"));
                            PreferenceManager.storeSubscrptionSubTitle(subscriptiontextObj.optString("subtitle"));
                            PreferenceManager.storeSubscrptionButton(subscriptiontextObj.optString("button"));
                        } else
                            PreferenceManager.storeSubscrptionState(false);
                    } else
                        PreferenceManager.storeSubscrptionState(false);
                }
            }).errorListener(new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // On a network error the dialog is hidden both here and through
                    // onProgressChanged, and the user stays on the current fragment.
                    hideLoadingDialog();
                    VolleyErrorHandler.handle(mContext, volleyRequest, error, true);
                    onProgressChanged(false, true);
                }
            });

            // The tag "API_REGISTER_USER" names this request in the shared request queue.
            RequestManager.getInstance().addToRequestQueue(volleyRequest, "API_REGISTER_USER");

        } catch (Exception e) {
            // A failure while building or encrypting the payload is only logged, the dialog is
            // closed and no request is sent.
            Logger.writeExceptionFile(e);
            hideLoadingDialog();
        }
    }

    @Override
    public void onBackPressed() {
        // With no calling activity the screen was opened through startActivity, so back goes to
        // HomeActivity; when it was opened for a result, the caller gets RESULT_CANCELED instead.
        if (getCallingActivity() == null) {
            IntentHelper.launchWithAnimation(mContext, HomeActivity.class);
            supportFinishAfterTransition();
        } else {
            setResult(RESULT_CANCELED);
            supportFinishAfterTransition();
        }
        super.onBackPressed();
    }

    /**
     * Handles the register response. It clears the local and in-memory player queues, hides the
     * dialog, logs a registration or login event, stores the guid and then fetches the full user
     * details. A "status" other than "1" (missing counts as "0") only shows the server message, or
     * "Sign up failed!" when "msg" is absent.
     */
    public void processSignUpResponse(String source, JSONObject response) {
        try {
            // Queue clearing is wrapped on its own so that a database or queue failure is logged
            // without stopping the sign-in.
            PlayerQueueDbHelper playerQueueDbHelper = new PlayerQueueDbHelper();
            playerQueueDbHelper.clearPlayerQueue();

            QueueManager.getInstance().clearPlayerQueue(true);
        } catch (Exception e) {
            Logger.writeExceptionFile(e);
        }

        onProgressChanged(false, true);

        if (response.optString("status", "0").equalsIgnoreCase("1")) {
            int result;
            // Maps the server code to an event kind: "1" becomes 0 (registration), "0" becomes 1
            // (login) and "2" becomes 2 (login). A missing or unknown code gives -1, which logs no
            // event but still goes on to fetch details.
            switch (response.optString("status_code", "-1")) {
                case "0":
                    result = 1;
                    break;
                case "1":
                    result = 0;
                    break;
                case "2":
                    result = 2;
                    break;
                default:
                    result = -1;
                    break;
            }
            switch (result) {
                case 0:
                    // Events fall back to "RALRORIX" as the source when no user was recorded.
                    if (mUser != null) {
                        EventHelper.eventRegistrationSuccess(mUser.getSource());
                    } else {
                        EventHelper.eventRegistrationSuccess("RALRORIX");
                    }
                    break;
                case 1:
                    if (mUser != null) {
                        EventHelper.eventLoginSuccess(mUser.getSource());
                    } else {
                        EventHelper.eventLoginSuccess("RALRORIX");
                    }
                    break;
                case 2:
                    if (mUser != null) {
                        EventHelper.eventLoginSuccess(mUser.getSource());
                    } else {
                        EventHelper.eventLoginSuccess("RALRORIX");
                    }
                    break;
            }

            // The guid must be stored before the request below, because its "rguid" parameter is
            // read back from PreferenceManager; without a "user" object the previously stored guid
            // is sent.
            JSONObject userObj = response.optJSONObject("user");
            if (userObj != null) {
                PreferenceManager.storeRalrorixGuid(userObj.optString("rguid"));
            }

            final VolleyRequest<JSONObject> volleyRequest = new VolleyRequest<>(ApiHelper.userDetailsRemoteV2API(), JSONObject.class, true);
            volleyRequest.putParam("rguid", PreferenceManager.getRalrorixGuid());
            // The current time goes in as "rnd", so each details request carries a different
            // value.
            volleyRequest.putParam("rnd", TimeStampUtils.getCurrentTimeMillis());
            volleyRequest.listener(new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject userData) {
                    // Both the register response and the details response go forward, along with
                    // the login source that picks the next screen.
                    parseUserPreference(source, response, userData);

                }
            }).errorListener(new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // A failed details request is only passed to the error handler; the dialog is
                    // already hidden and the user stays on the current fragment.
                    VolleyErrorHandler.handle(mContext, volleyRequest, error, false);
                }
            });

            RequestManager.getInstance().addToRequestQueue(volleyRequest, "API_USER_REMOTE_PREFERENCE_V2_AFTER_REGISTER");
        } else {
            ToastHelper.showLong(mContext, response.optString("msg", "Sign up failed!"));
        }
    }

    @Override
    public void parseUserPreference(final String source, final JSONObject registerResponse, final JSONObject userResponse) {
        final long start = System.currentTimeMillis();
        Logger.d("SIGN_IN parseUserPreference StartTime", start);
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                Logger.d("SIGN_IN parseUserPreference running1", System.currentTimeMillis() - start);

                try {
                    JSONObject userDetail = userResponse.optJSONObject("user_detail");

                    if (userDetail != null) {
                        PreferenceManager.storeRalrorixUserId(userDetail.optString("userid"));
                        PreferenceManager.storeFullName(userDetail.optString("name"));
                        PreferenceManager.storeDisplayName(userDetail.optString("displayname"));
                        PreferenceManager.storeUserName(userDetail.optString("username"));
                        PreferenceManager.storeUserEmail(userDetail.optString("email"));
                        PreferenceManager.storeProfileImage(userDetail.optString("profileImg"));
                        PreferenceManager.storeRalrorixGuid(userDetail.optString("rguid"));
                        PreferenceManager.storeTrialUsed(userDetail.optString("trialUsed"));
                        PreferenceManager.storeTrialDuration(userDetail.optString("trialperiod"));

                        // Only the first four characters are kept when the value is longer than
                        // three characters, for example "1990-05-12" becomes "1990"; shorter
                        // values, including "", are stored as they are.
                        String dob = userDetail.optString("dob");
                        if (dob.length() > 3) {
                            // Save Year of birth as dob
                            PreferenceManager.storeUserDob(dob.substring(0, 4));
                        } else
                            PreferenceManager.storeUserDob(dob);
                        Logger.d("SignIn parseRemoteUserDetails Dob", PreferenceManager.getUserDob());

                        FirebaseHelper.setUserProperty("FU_username", userDetail.optString("username"));
                        FirebaseHelper.setUserProperty("FU_email", userDetail.optString("email"));
                        FirebaseHelper.setUserProperty("FU_image", userDetail.optString("profileImg"));
                        FirebaseHelper.setUserProperty("FU_rguid", userDetail.optString("rguid"));

                    }

                    // Same subscription prompt handling as in registerUser, now applied to the
                    // details response, so these values overwrite the ones stored after
                    // registration.
                    if (userResponse.has("subscrptiontext")) {
                        JSONObject subscriptiontextObj = userResponse.optJSONObject("subscrptiontext");
                        if (subscriptiontextObj != null) {
                            PreferenceManager.storeSubscrptionState(subscriptiontextObj.optBoolean("hasBox"));
                            PreferenceManager.storeSubscrptionTitle(subscriptiontextObj.optString("title"));
                            PreferenceManager.storeSubscrptionSubTitle(subscriptiontextObj.optString("subtitle"));
                            PreferenceManager.storeSubscrptionButton(subscriptiontextObj.optString("button"));
                        } else
                            PreferenceManager.storeSubscrptionState(false);
                    } else
                        PreferenceManager.storeSubscrptionState(false);

                    Logger.d("SIGN_IN parseUserPreference running2", System.currentTimeMillis() - start);
                    JSONObject subscriptionDetail = userResponse.optJSONObject("subscription_detail");
                    if (subscriptionDetail != null) {
                        PreferenceManager.storeUserType(subscriptionDetail.optString("usertype"));

                        // A missing or "0" account_type means not premium, and account_status is
                        // then not read.
                        if (subscriptionDetail.optString("account_type", "0").equals("0")) {
                            PreferenceManager.storePremiumState(false);
                        } else {
                            int result;
                            // Status "0" becomes premium with account type "0", "1" and "4" become
                            // not premium with that type stored. Any other status stores neither
                            // premium state nor account type, so earlier values remain.
                            switch (subscriptionDetail.optString("account_status")) {
                                case "0":
                                    result = 0;
                                    break;
                                case "1":
                                    result = 1;
                                    break;
                                case "4":
                                    result = 2;
                                    break;
                                default:
                                    result = -1;
                                    break;
                            }
                            switch (result) {
                                case 0:
                                    // #. Premium details
                                    PreferenceManager.storePremiumState(true);
                                    PreferenceManager.storeAccountType("0");

                                    // #. Trial state details
                                    if (subscriptionDetail.optString("trialStatus", "0").equals("1"))
                                        PreferenceManager.storeTrialStatus(true);
                                    else PreferenceManager.storeTrialStatus(false);

                                    // #. Store payment url
                                    PreferenceManager.storePaymentUrl(subscriptionDetail.optString("payment_url", ""));

                                    break;
                                case 1:
                                    PreferenceManager.storePremiumState(false);
                                    PreferenceManager.storeAccountType("1");

                                    break;
                                case 2:
                                    PreferenceManager.storePremiumState(false);
                                    PreferenceManager.storeAccountType("4");

                                    break;
                            }
                        }

                        FirebaseHelper.setUserProperty("FS_sub_no_months", subscriptionDetail.optString("no_months"));
                        FirebaseHelper.setUserProperty("FS_price", subscriptionDetail.optString("price"));
                        FirebaseHelper.setUserProperty("FS_account_type", subscriptionDetail.optString("account_type", "0"));
                        FirebaseHelper.setUserProperty("FS_account_status", subscriptionDetail.optString("account_status"));
                        FirebaseHelper.setUserProperty("FS_trial_status", subscriptionDetail.optString("trialStatus", "0"));
                        FirebaseHelper.setUserProperty("FU_usertype", subscriptionDetail.optString("usertype"));
                    }

                    Logger.d("SIGN_IN parseUserPreference running3", System.currentTimeMillis() - start);
                    JSONObject userdata = userResponse.optJSONObject("userdata");
                    if (userdata != null) {
                        // Each list is the comma-split server string. An empty or missing value
                        // splits to a one-element list holding "", not an empty list, so for
                        // example "a,b" gives two ids and "" gives one empty entry.
                        FavoritesHelper.setFavAlbumList(new ArrayList<String>(Arrays.asList(userdata.optString("album_favlist", "").split(","))));
                        FavoritesHelper.setFavPlaylistList(new ArrayList<String>(Arrays.asList(userdata.optString("playlist_list", "").split(","))));
                        FavoritesHelper.setFavShowList(new ArrayList<String>(Arrays.asList(userdata.optString("program_favlist", "").split(","))));
                        FavoritesHelper.setFavArtistList(new ArrayList<String>(Arrays.asList(userdata.optString("celeb_favlist_guid", "").split(","))));

                        FavoritesHelper.setSongUpVoteList(new ArrayList<String>(Arrays.asList(userdata.optString("songupvotelist", "").split(","))));
                        FavoritesHelper.setSongDownVoteList(new ArrayList<String>(Arrays.asList(userdata.optString("songdownvotelist", "").split(","))));
                        FavoritesHelper.setEpisodeUpVoteList(new ArrayList<String>(Arrays.asList(userdata.optString("episodeupvotelist", "").split(","))));
                        FavoritesHelper.setEpisodeDownVoteList(new ArrayList<String>(Arrays.asList(userdata.optString("episodedownvotelist", "").split(","))));

                        FirebaseHelper.setUserProperty("FU_program_follow_count", userdata.optString("program_fav", "0"));
                        FirebaseHelper.setUserProperty("FU_episode_favorite_count", userdata.optString("episodefavtotal", "0"));
                        FirebaseHelper.setUserProperty("FU_album_favorite_count", userdata.optString("album_fav", "0"));
                        FirebaseHelper.setUserProperty("FU_song_favorite_count", userdata.optString("songlikescount", "0"));
                        FirebaseHelper.setUserProperty("FU_playlist_favorite_count", userdata.optString("playlist_fav", "0"));
                        FirebaseHelper.setUserProperty("FU_celeb_favorite_count", userdata.optString("celeb_fav", "0"));
                        FirebaseHelper.setUserProperty("FU_playlist_count", userdata.optString("plcount", "0"));

                        Logger.d("SIGN_IN parseUserPreference running4", System.currentTimeMillis() - start);
                        // getInt also accepts numeric strings such as "5"; a non-numeric value
                        // throws and is logged. A count of 0 or less is not stored, so the
                        // previously saved count remains.
                        if (userdata.has("album_fav")) {
                            try {
                                int albumfav = userdata.getInt("album_fav");
                                if (albumfav > 0)
                                    PreferenceManager.setAlbumFavCount(albumfav);
                            } catch (Exception e) {
                                Logger.writeExceptionFile(e);
                            }
                        }

                        if (userdata.has("celeb_fav")) {
                            try {
                                int celebfav = userdata.getInt("celeb_fav");
                                if (celebfav > 0)
                                    PreferenceManager.setCelebFavCount(celebfav);
                            } catch (Exception e) {
                                Logger.writeExceptionFile(e);
                            }
                        }

                        if (userdata.has("playlist_fav")) {
                            try {
                                int plfav = userdata.getInt("playlist_fav");
                                if (plfav > 0)
                                    PreferenceManager.setPlaylistFavCount(plfav);
                            } catch (Exception e) {
                                Logger.writeExceptionFile(e);
                            }
                        }

                        if (userdata.has("plcount")) {
                            try {
                                int plcount = userdata.getInt("plcount");
                                if (plcount > 0)
                                    PreferenceManager.setMyPlaylistCount(plcount);
                            } catch (Exception e) {
                                Logger.writeExceptionFile(e);
                            }
                        }

                        if (userdata.has("onboarding")) {
                            try {
                                int onboarding = userdata.getInt("onboarding");
                                // Unlike the counts above, any integer onboarding value is stored,
                                // including 0.
                                PreferenceManager.setOnBoardState(onboarding);
                                Logger.d("music onboarding", onboarding);
                            } catch (Exception e) {
                                Logger.writeExceptionFile(e);
                            }
                        }

                        // Regional preferences of the user
                        if (userdata.has("lang")) {
                            try {
                                String userLang = userdata.getString("lang");
                                if (!TextUtils.isEmpty(userLang)) {
                                    PreferenceManager.setSelectedLanguageCodes(userLang);
                                    FirebaseHelper.setUserProperty("FU_channel", Helper.convertCodeToLanguage(userLang));
                                }
                            } catch (Exception e) {
                                Logger.writeExceptionFile(e);
                            }
                        }
                        if (userdata.has("pref_lang")) {
                            try {
                                String preferredLanguage = userdata.getString("pref_lang");
                                if (!TextUtils.isEmpty(preferredLanguage)) {
                                    PreferenceManager.storePreferredLanguageCode(preferredLanguage);
                                }
                            } catch (Exception e) {
                                Logger.writeExceptionFile(e);
                            }
                        }
                        if (userdata.has("display_lang")) {
                            try {
                                String appLanguage = userdata.getString("display_lang");
                                if (!TextUtils.isEmpty(appLanguage)) {
                                    // Saving a new display language does not change this
                                    // activity's context, because attachBaseContext has already
                                    // run; it applies once a later context is wrapped.
                                    PreferenceManager.setDisplayLanguageCode(appLanguage);
                                }
                            } catch (Exception e) {
                                Logger.writeExceptionFile(e);
                            }
                        }

                        // OnBoard Preference
                        PreferenceManager.storeOnBoardPreference(userdata.optBoolean("onboard", false));

                        // Firebase token
                        PreferenceManager.storeFToken(userdata.optString("firebase_token", ""));

                        Logger.d("SIGN_IN parseUserPreference running5", System.currentTimeMillis() - start);
                    }

                    // User Preference data
                    PreferenceManager.setManageSettingsPrivacy(userResponse.optBoolean("showmain", false));
                    PreferenceManager.setManageSettingsShowPl(userResponse.optInt("showpl", 1));
                    PreferenceManager.setManageSettingsShowFav(userResponse.optInt("showfav", 1));
                    PreferenceManager.setManageSettingsShowListen(userResponse.optInt("showlisten", 1));

                    Logger.d("SIGN_IN parseUserPreference running6", System.currentTimeMillis() - start);
                } catch (Exception e) {
                    Logger.writeExceptionFile(e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                Logger.d("SIGN_IN parseUserPreference running7", System.currentTimeMillis() - start);
                // Users with the "RALRORIX" source always continue to PersonalizeFragment.
                if (!TextUtils.isEmpty(source) && source.equalsIgnoreCase("RALRORIX")) {
                    commitFragment(new PersonalizeFragment());
                    Logger.d("SIGN_IN parseUserPreference running8", System.currentTimeMillis() - start);
                } else if (!PreferenceManager.getProfileImage().contains("s96-c/photo.jpg")
                        && !TextUtils.isEmpty(PreferenceManager.getProfileImage())
                        && !TextUtils.isEmpty(PreferenceManager.getUserEmail())
                        && !TextUtils.isEmpty(PreferenceManager.getUserDob())) {
                    Logger.d("SIGN_IN parseUserPreference running9", System.currentTimeMillis() - start);
                    // Goes to HomeActivity when no caller is waiting for a result, or when
                    // BaseActivity.refreshHomeActivity asks for a refresh; the flag is reset first
                    // so a later sign-in does not relaunch again.
                    if (getCallingActivity() == null || BaseActivity.refreshHomeActivity) {
                        try {
                            BaseActivity.refreshHomeActivity = false;
                            Bundle args = new Bundle();
                            args.putString("from", mContext.getClass().getName());
                            args.putBoolean("data", true);
                            IntentHelper.launchWithAnimation(mContext, HomeActivity.class, args);
                            mContext.finish();
                            Logger.d("SIGN_IN parseUserPreference running10", System.currentTimeMillis() - start);
                        } catch (Exception e) {
                            // If launching HomeActivity throws, the screen falls back to returning
                            // RESULT_OK to any caller.
                            setResult(RESULT_OK);
                            supportFinishAfterTransition();
                            Logger.d("SIGN_IN parseUserPreference running10", System.currentTimeMillis() - start);
                        }
                    } else {
                        setResult(RESULT_OK);
                        supportFinishAfterTransition();
                        Logger.d("SIGN_IN parseUserPreference running11", System.currentTimeMillis() - start);
                    }
                } else {
                    // An incomplete profile stays in this activity so the missing fields can be
                    // filled in.
                    commitFragment(new RegistrationCompleteFragment());
                    Logger.d("SIGN_IN parseUserPreference running20", System.currentTimeMillis() - start);
                }

                // Runs after the navigation choice on every path and gets the same source and both
                // responses, on the thread pool so it does not wait behind other AsyncTasks.
                UserPrefAsyncTask bgTask = new UserPrefAsyncTask(mContext, source, registerResponse, userResponse);
                bgTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Google results are decoded into a sign-in task here; every other request code goes to
        // the Facebook callback manager, which ignores codes it does not own.
        if (requestCode == CODE_GOOGLE_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleGoogleSignInResult(task);
        } else {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void handleGoogleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            // getResult throws ApiException when sign-in fails or is cancelled, and that case goes
            // on with a null account.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            completeGoogleLogin(account);
        } catch (ApiException e) {
            // A null account makes completeGoogleLogin do nothing, so no dialog is shown and the
            // user stays on the current fragment.
            completeGoogleLogin(null);
        }
    }

    void googleLoginSetup() {
        // The id token is requested for the web client id in resources; that token is sent to the
        // server as the access token for Google users.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestIdToken(getString(R.string.web_client_id))
                .requestProfile()
                .build();
        mGoogleSignInClient = GoogleSignIn.getClient(mContext, gso);
    }

    void completeGoogleLogin(GoogleSignInAccount acct) {
        if (acct != null) {
            // A null account skips everything, including the dialog.
            showLoadingDialog(false);

            try {
                int startIndex = 0;
                if (!TextUtils.isEmpty(acct.getEmail()))
                    startIndex = acct.getEmail().indexOf('@');

                // The user name is the part of the email before '@'; for example, an email whose
                // local part is "ann.lee" gives "ann.lee".
                String userName = acct.getEmail().substring(0, startIndex);
                // Concatenating with "" turns a missing photo URI into the text "null", which is
                // non-empty for the later profile check.
                String googleProfileImage = acct.getPhotoUrl() + "";

                // Birth year, gender and similar fields are left empty. For this non-"RALRORIX"
                // source, that missing birth year is what sends the user to
                // RegistrationCompleteFragment afterwards.
                UserDetail user = new UserDetail(acct.getDisplayName(), userName, "Google",
                        acct.getId(),
                        acct.getEmail(),
                        "NEWUSER",
                        googleProfileImage,
                        "",
                        "",
                        "",

                        acct.getIdToken(),
                        ""
                );
                registerUser(user);
            } catch (Exception e) {
                Logger.writeExceptionFile(e);
                hideLoadingDialog();
            }
        }
    }

    private void prepareLoadingDialog() {
        // Uses the transparent dialog theme with the loader layout as its only content;
        // showLoadingDialog and hideLoadingDialog both reuse this one instance.
        mDialog = new Dialog(mContext, R.style.AppTheme_Dialog_Transparent);
        mDialog.setContentView(R.layout.dialog_loader);
    }
}
