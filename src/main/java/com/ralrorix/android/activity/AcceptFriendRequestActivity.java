/*
 * Shows a friend request as a dialog and, on accept, sends the acceptance to the server and marks
 * the request in the local inbox. processDeepLink fills the sender id, name and image from a
 * Firebase dynamic link, the intent's data URI or the intent's extras, in that order, and then
 * calls prepareObjects. prepareObjects builds and shows the dialog. Its accept button runs
 * respondToFriendRequest, and its ignore button logs an event and closes the activity. Dismissing
 * the dialog by any route also finishes the activity, so the screen never stays open without its
 * dialog.
 */
package com.ralrorix.android.activity;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Response;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.ralrorix.android.R;
import com.ralrorix.android.constant.ApiHelper;
import com.ralrorix.android.db.InboxDbHelper;
import com.ralrorix.android.network.RequestManager;
import com.ralrorix.android.network.VolleyErrorHandler;
import com.ralrorix.android.network.VolleyRequest;
import com.ralrorix.android.singleton.App;
import com.ralrorix.android.singleton.GlideApp;
import com.ralrorix.android.utils.EventHelper;
import com.ralrorix.android.utils.FirebaseHelper;
import com.ralrorix.android.utils.Helper;
import com.ralrorix.android.utils.IntentHelper;
import com.ralrorix.android.utils.Logger;
import com.ralrorix.android.utils.PreferenceManager;
import com.ralrorix.android.utils.ToastHelper;

import org.json.JSONObject;

public class AcceptFriendRequestActivity extends AppCompatActivity {

    private static final String TAG = AcceptFriendRequestActivity.class.getSimpleName();

    private static final int CODE_IGNORE = 0;
    private static final int CODE_ACCEPT = 1;

    /**
     * Start as empty strings but may become null, because getQueryParameter and getStringExtra
     * return null for absent keys.
     */
    private String senderId = "", senderName = "", senderImage = "";

    /**
     * Kept as a field so the network callback in respondToFriendRequest can cancel the same dialog
     * that prepareObjects showed.
     */
    private AlertDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // The dialog is not built here, because the sender fields are only known once the
        // asynchronous link lookup completes.
        processDeepLink();

        FirebaseHelper.logEvent("FE_" + TAG, "PAGE_VISIT");

    }

    /**
     * Resolves the sender fields, then builds the dialog from inside the completion callback. The
     * data URI is read only when the dynamic-link task fails or returns no result. A successful
     * task that carries no link leaves deepLink null, so the sender fields then come from the
     * intent extras.
     */
    private void processDeepLink() {
        FirebaseAnalytics.getInstance(App.getInstance());
        FirebaseDynamicLinks.getInstance().getDynamicLink(getIntent())
                .addOnCompleteListener(this, task -> {
                    Uri deepLink = null;
                    if (task.isSuccessful() && task.getResult() != null) {
                        PendingDynamicLinkData pendingDynamicLinkData = task.getResult();
                        if (pendingDynamicLinkData != null) {
                            deepLink = pendingDynamicLinkData.getLink();
                        }
                    } else if (getIntent().getData() != null) {
                        deepLink = getIntent().getData();
                    }

                    if (deepLink != null) {
                        Logger.d("AcceptFriend deepLink", deepLink);
                        senderId = deepLink.getQueryParameter("senderid");
                        senderName = deepLink.getQueryParameter("sendername");
                        senderImage = deepLink.getQueryParameter("senderimg");
                    } else if (getIntent() != null) {
                        senderId = getIntent().getStringExtra("senderid");
                        senderName = getIntent().getStringExtra("sendername");
                        senderImage = getIntent().getStringExtra("senderimg");
                    }
                    prepareObjects();
                });
    }

    private void prepareObjects() {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        final LayoutInflater inflater = LayoutInflater.from(this);
        @SuppressLint("InflateParams") final View dialogView = inflater.inflate(R.layout.layout_friend_request, null);
        dialogBuilder.setView(dialogView);

        ((TextView) dialogView.findViewById(R.id.tv_user_profile_name)).setText(senderName);

        // TextUtils.isEmpty treats null as empty, so a missing image or name falls through to the
        // next branch rather than throwing.
        if (!TextUtils.isEmpty(senderImage)) {
            GlideApp.with(this)
                    .load(senderImage)
                    .into(((ImageView) dialogView.findViewById(R.id.img_user_profile_image)));
        } else if(!TextUtils.isEmpty(senderName)) {

            // Takes up to two letters for the avatar. The name is already known to be non-empty
            // here, so the one-letter branch cannot hit an empty string. For example, "sam" gives
            // "SA" and "k" gives "K".
            if (senderName.length()>1){
                ((ImageView) dialogView.findViewById(R.id.img_user_profile_image)).setImageDrawable(Helper.profileLetterGenerator(senderName.substring(0,2).toUpperCase(), 45));
            }else {
                ((ImageView) dialogView.findViewById(R.id.img_user_profile_image)).setImageDrawable(Helper.profileLetterGenerator(senderName.substring(0,1).toUpperCase(), 45));

            }

        }else {

            ((ImageView) dialogView.findViewById(R.id.img_user_profile_image)).setImageDrawable(Helper.profileLetterGenerator("Ra", 45));

        }

        // Ignoring only logs the event and finishes; no request is sent to the server.
        dialogView.findViewById(R.id.btn_ignore).setOnClickListener(view -> {
            EventHelper.eventFriendRequest("IGNORED");
            this.finish();
        });

        dialogView.findViewById(R.id.btn_accept).setOnClickListener(view -> respondToFriendRequest(CODE_ACCEPT));

        dialog = dialogBuilder.create();

        // cancel() also dismisses the dialog, so every close path passes through this listener and
        // finishes the activity.
        dialog.setOnDismissListener(dialog -> AcceptFriendRequestActivity.this.finish());

        dialog.show();
        this.setFinishOnTouchOutside(false);
    }

    /**
     * Accepting needs a logged-in user. When logged out, the sign-in screen opens and the dialog
     * stays up. The server request carries the accept code, the current user's id and the sender
     * id. A null response does nothing, so the dialog stays open.
     */
    private void respondToFriendRequest(int code) {
        if (code == CODE_ACCEPT) {
            if (PreferenceManager.isUserLoggedIn()) {
                VolleyRequest request = new VolleyRequest<>(ApiHelper.getFriendRequest(), JSONObject.class, true);
                request.putParam("accept", String.valueOf(code));
                request.putParam("inviter", PreferenceManager.getRalrorixGuid());
                request.putParam("invitee", senderId);
                request.listener((Response.Listener<JSONObject>) response -> {
                    if (response != null) {
                        Logger.t("RESPONSE ", response);
                        EventHelper.eventFriendRequest("ACCEPTED");
                        // The toast shows the server's statusMsg, falling back to the given text
                        // when that key is absent.
                        ToastHelper.showLong(AcceptFriendRequestActivity.this, response.optString("statusMsg", "Unknown error"));
                        dialog.cancel();
                        // The helper is opened, updated and closed within this one callback, so it
                        // holds no connection beyond it.
                        InboxDbHelper inboxDbHelper = new InboxDbHelper();
                        inboxDbHelper.open();
                        inboxDbHelper.updateFriendRequestState(senderId);
                        inboxDbHelper.close();
                        this.finish();
                    }
                });

                // Failures are passed to the shared handler together with the request object, and
                // the dialog stays open.
                request.errorListener(error -> VolleyErrorHandler.handle(AcceptFriendRequestActivity.this, request, error, false));
                RequestManager.getInstance().addToRequestQueue(request, "API_FRIENDS_FOLLOW_DETAILS");
            } else {
                IntentHelper.openSignInScreen(this);
            }
        } else {
            dialog.cancel();
            this.finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.finish();
    }
}
