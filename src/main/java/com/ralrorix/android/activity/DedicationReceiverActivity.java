/*
 * Shows a received dedication and lets the user play it, create a new one or open a share screen.
 * onCreate binds the views and asks Firebase Dynamic Links to resolve the launching intent. The
 * callback copies any dedication parameters from the link into the intent's extras, and only then
 * calls prepareObjects. With the isPreview extra the screen is filled straight from the extras.
 * Otherwise the sender comes from the extras and the song list and background from the
 * dedication-details request. The isPreview flag set there decides how the back key, close button
 * and open button behave.
 */
package com.ralrorix.android.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ralrorix.android.R;
import com.ralrorix.android.constant.ApiHelper;
import com.ralrorix.android.data.Song;
import com.ralrorix.android.network.RequestManager;
import com.ralrorix.android.network.VolleyRequest;
import com.ralrorix.android.playback.client.MediaBrowserHelper;
import com.ralrorix.android.playback.mediasource.QueueManager;
import com.ralrorix.android.singleton.App;
import com.ralrorix.android.singleton.GlideApp;
import com.ralrorix.android.singleton.MyContextWrapper;
import com.ralrorix.android.utils.FirebaseHelper;
import com.ralrorix.android.utils.IntentHelper;
import com.ralrorix.android.utils.Logger;
import com.ralrorix.android.utils.PlaybackHelper;
import com.ralrorix.android.utils.PreferenceManager;
import com.ralrorix.android.widget.CustomImage.SelectableRoundedImageView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DedicationReceiverActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = DedicationReceiverActivity.class.getSimpleName();
    private TextView
            tvSenderName,
            tvSubTitle,
            btnOpen,
            btnCreateDedication;
    private ImageView
            ivBtnClose,
            ivBackground,
            shareCard;
    
    private SelectableRoundedImageView ivSenderImage;
    
    private String
            dedicationId,
            senderName,
            senderImage;
    
    /**
     * Filled only from the tracks array of the detail response, so preview mode leaves it empty.
     */
    ArrayList<Song> dedicatedSongs = new ArrayList<>();
    private String dedicatorRguid = "";
    private boolean isPreview = false;
    /**
     * previewImage and songId start empty and are replaced either from preview extras or from the
     * detail response.
     */
    private String previewImage = "";
    private String songId = "";
    
    
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(MyContextWrapper.wrap(newBase, PreferenceManager.getDisplayLanguageCode()));
    }
    
    @Override
    protected int getContentViewId() {
        return R.layout.activity_dedication_receiver;
    }
    
    @Override
    protected int getNavigationMenuItemId() {
        return 0;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initObjects();
        processDeepLink();
        FirebaseHelper.logEvent("FE_" + TAG, "PAGE_VISIT");
    }
    
    @Override
    public void onBackPressed() {
        // Preview mode returns to the caller through supportFinishAfterTransition. Otherwise
        // HomeActivity is launched before finishing, so leaving lands on the home screen.
        if (isPreview) {
            supportFinishAfterTransition();
        } else {
            IntentHelper.launch(mContext, HomeActivity.class);
            finish();
        }
    }
    
    void initObjects() {
        ivBtnClose = findViewById(R.id.iv_btn_close);
        ivSenderImage = findViewById(R.id.iv_sender_image);
        tvSenderName = findViewById(R.id.tv_sender_name);
        tvSubTitle = findViewById(R.id.tv_sub_line);
        ivBackground = findViewById(R.id.iv_background);
        btnOpen = findViewById(R.id.btn_open);
        btnCreateDedication = findViewById(R.id.btn_create_dedication);
        shareCard = findViewById(R.id.share_card);
        btnOpen.setOnClickListener(this);
        btnCreateDedication.setOnClickListener(this);
        ivBtnClose.setOnClickListener(this);
        shareCard.setOnClickListener(this);
    }
    
    private void processDeepLink() {
        FirebaseAnalytics.getInstance(App.getInstance());
        // Process deep link here
        FirebaseDynamicLinks.getInstance().getDynamicLink(getIntent()).addOnCompleteListener(this, task -> {
            Uri deepLink = null;
            if (task.isSuccessful() && task.getResult() != null) {
                PendingDynamicLinkData linkData = task.getResult();
                if (linkData != null) {
                    deepLink = linkData.getLink();
                }
            } else if (getIntent().getData() != null) {
                deepLink = getIntent().getData();
            }
            if (deepLink != null) {
                Logger.d("DedicationReceiver deepLink", deepLink);
                // getBooleanQueryParameter treats dedicationId as present unless its value is
                // "false" or "0". Only then are the link's parameters copied into extras and
                // isPreview forced false.
                if (deepLink.getBooleanQueryParameter("dedicationId", false)) {
                    getIntent().putExtra("isPreview", false);
                    getIntent().putExtra("senderId", deepLink.getQueryParameter("senderId"));
                    getIntent().putExtra("senderName", deepLink.getQueryParameter("senderName"));
                    getIntent().putExtra("senderImage", deepLink.getQueryParameter("senderImage"));
                    getIntent().putExtra("songId", deepLink.getQueryParameter("songId"));
                    getIntent().putExtra("dedicationId", deepLink.getQueryParameter("dedicationId"));
                }
            }
            // Runs on every outcome, including no link at all, so a launch that carries only
            // extras is still handled.
            prepareObjects();
        });
    }
    
    void prepareObjects() {
        Intent intent = getIntent();
        // Preview extras use the keys rguid and previewImg, unlike the senderId key read by
        // getDedicationDetailsFromServer.
        if (getIntent().getBooleanExtra("isPreview", false)) {
            isPreview = true;
            songId = intent.getStringExtra("songId");
            dedicatorRguid = intent.getStringExtra("rguid");
            senderName = intent.getStringExtra("senderName");
            senderImage = intent.getStringExtra("senderImage");
            previewImage = intent.getStringExtra("previewImg");
            // INVISIBLE rather than GONE keeps the button's space, so the layout does not shift in
            // preview.
            btnCreateDedication.setVisibility(View.INVISIBLE);
            loadData();
        } else {
            isPreview = false;
            btnCreateDedication.setVisibility(View.VISIBLE);
            getDedicationDetailsFromServer();
        }
        
    }
    
    private void loadData() {
        if (TextUtils.isEmpty(senderName)) {
            tvSenderName.setText("You have a dedication!");
            tvSubTitle.setVisibility(View.GONE);
        } else {
            // First letter upper-cased and the rest lower-cased, so "mARY ann" becomes "Mary ann".
            // The empty check above keeps substring(0, 1) off a blank name.
            String senderName = this.senderName.substring(0, 1).toUpperCase().concat(this.senderName.substring(1).toLowerCase());
            tvSenderName.setText(senderName);
            tvSubTitle.setText(" has a dedication for you!");
        }
        
        // Skipped when the sender image is empty or the text "empty" in any letter case.
        if (!TextUtils.isEmpty(senderImage) && !senderImage.equalsIgnoreCase("empty")) {
            // Load image
            GlideApp.with(mContext)
                    .load(senderImage)
                    .into(ivSenderImage);
        }
        
        if (!TextUtils.isEmpty(previewImage)) {
            GlideApp.with(mContext)
                    .load(previewImage)
                    .placeholder(R.drawable.img_default_square)
                    .error(R.drawable.img_default_square)
                    .into(ivBackground);
        }
        
        // The open button is made visible only once data is applied. In received mode that is
        // after the detail response arrives.
        btnOpen.setVisibility(View.VISIBLE);
        
    }
    
    
    /**
     * Sender name, image and id come from the extras. The request sends the dedication id, the
     * sender id as sid and the current user's GUID or token as rid.
     */
    private void getDedicationDetailsFromServer() {
        Intent intent = getIntent();
        senderName = intent.getStringExtra("senderName");
        senderImage = intent.getStringExtra("senderImage");
        dedicatorRguid = intent.getStringExtra("senderId");
        dedicationId = intent.getStringExtra("dedicationId");
        
        final VolleyRequest<JSONObject> volleyRequest = new VolleyRequest<>(
                ApiHelper.getDedicationDetails(),
                JSONObject.class,
                true
        );
        volleyRequest.putParam("v", "1");
        volleyRequest.putParam("id", dedicationId);
        volleyRequest.putParam("sid", dedicatorRguid);
        volleyRequest.putParam("rid", PreferenceManager.getRalrorixGuidOrToken());
        // optString yields an empty string for a missing songId or image. A missing dedication
        // object throws before anything changes. dedicatedSongs is cleared only after the tracks
        // array is found, so a response without it keeps the old list. loadData runs even after an
        // exception, so sender details still appear.
        volleyRequest.listener(jsonObject -> {
            try {
                JSONObject dedication = jsonObject.getJSONObject("dedication");
                songId = dedication.optString("songId");
                previewImage = dedication.optString("image");

                JSONArray songList = jsonObject.getJSONArray("tracks");
                dedicatedSongs.clear();
                dedicatedSongs.addAll(new Gson().fromJson(songList.toString(), new TypeToken<ArrayList<Song>>() {
                }.getType()));
            } catch (Exception e) {
                e.printStackTrace();
            }
            loadData();
        });
        RequestManager.getInstance().addToRequestQueue(volleyRequest, "API_DEDICATION_DETAILS");
    }
    
    /**
     * Preview plays songId directly. Otherwise, if the first dedicated song is already the current
     * queue item and playing, it is rewound to the start. The list is then inserted into the queue
     * with the track source.
     */
    private void proceedToNextScreen() {
        if (isPreview) {
            PlaybackHelper.fetchAndPlayBySongIds(songId, "dedication", songId, true);
        } else {
            // The isEmpty check guards get(0).
            if (!dedicatedSongs.isEmpty()
                    && QueueManager.getInstance().getCurrentMediaId().equalsIgnoreCase(String.valueOf(dedicatedSongs.get(0).getId()))) {
                if (mIsPlaying) {
                    MediaBrowserHelper.getTransportControls().seekTo(0L);
                }
            }
            PlaybackHelper.insertSongsToQueue(dedicatedSongs, "track", true);
        }
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Same exit as the back key.
            case R.id.iv_btn_close:
                if (isPreview) {
                    supportFinishAfterTransition();
                } else {
                    IntentHelper.launch(mContext, HomeActivity.class);
                    finish();
                }
                break;
            case R.id.btn_continue:
                proceedToNextScreen();
                break;
            case R.id.btn_create_dedication:
                // The creation screen opens on top of this one, which stays in the back stack.
                Intent intent = new Intent(mContext, DedicationTabActivity.class);
                intent.putExtra("from", "dedicationReceiver");
                
                mContext.startActivity(intent);
                break;
            case R.id.btn_open:
                // Both branches make the same calls proceedToNextScreen would make for the current
                // mode.
                if (isPreview) {
                    PlaybackHelper.fetchAndPlayBySongIds(songId, "dedication", songId, true);
                } else {
                    proceedToNextScreen();
                }
                break;
            case R.id.share_card:
                Bundle bundle = new Bundle();
                // The share screen receives dedicationId under the key data.
                bundle.putString("data", dedicationId);
                IntentHelper.launch(mContext, DedicationSenderActivity.class, bundle);
                break;
            
        }
    }
}
