/*
 * Shows a preview of a dedication card and saves it to the server when the user shares it or
 * leaves. onCreate binds the views, then reads the song, card and channel extras and fills the
 * sender row and card image. The isSaved flag, seeded from the intent and changed by the save
 * callbacks, decides whether leaving asks to save first. Each exit finishes with a result code:
 * 2021 with the card extras after save-and-share, 2023 after saving from the prompt, and 2022 when
 * leaving already saved or after declining.
 */
package com.ralrorix.android.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.ralrorix.android.R;
import com.ralrorix.android.constant.ApiHelper;
import com.ralrorix.android.network.RequestManager;
import com.ralrorix.android.network.VolleyErrorHandler;
import com.ralrorix.android.network.VolleyRequest;
import com.ralrorix.android.singleton.GlideApp;
import com.ralrorix.android.singleton.MyContextWrapper;
import com.ralrorix.android.utils.FirebaseHelper;
import com.ralrorix.android.utils.PlaybackHelper;
import com.ralrorix.android.utils.PreferenceManager;
import com.ralrorix.android.widget.CustomImage.SelectableRoundedImageView;

public class DedicationPreviewActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = DedicationPreviewActivity.class.getSimpleName();
    private String
            songId,
            cardId,
            cardImage,
            songName,
            albumName,
            chId;
    private ImageView
            ivBtnClose,
            ivBtnShare,
            ivPreviewImage;
    private TextView
            tvSenderName,
            tvDesc,
            btnOpen;
    private SelectableRoundedImageView
            ivSenderImage;
    /**
     * Set from the isSaved extra, switched to true by a successful save and back to false when the
     * save fails.
     */
    private boolean isSaved = false;
    
    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the stored display language code so this screen's resources
        // resolve in that language.
        super.attachBaseContext(MyContextWrapper.wrap(newBase, PreferenceManager.getDisplayLanguageCode()));
    }
    
    @Override
    protected int getContentViewId() {
        return R.layout.activity_dedication_preview;
    }
    
    @Override
    protected int getNavigationMenuItemId() {
        return 0;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views must be bound first, because prepareObjects fills them as soon as it has read the
        // extras.
        initObjects();
        prepareObjects();
        FirebaseHelper.logEvent("FE_" + TAG, "PAGE_VISIT");
    }
    
    @Override
    public void onBackPressed() {
        onBack();
    }
    
    /**
     * Shared by the back key and the close button. An unsaved card opens a non-cancelable dialog,
     * so the user must choose. Saving calls saveDedicationAndShare without sharing and finishes
     * only when the request succeeds. Declining finishes at once with 2022.
     */
    private void onBack() {
        if (isSaved) {
            setResult(2022);
            finish();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            builder.setTitle("Ralrorix");
            builder.setMessage("Your dedication yet not saved. Do you want to save it?");
            builder.setPositiveButton("Yes, Save Dedication", (dialog, which) -> {
                dialog.dismiss();
                saveDedicationAndShare(false);
            });
            
            builder.setNegativeButton("No, Cancel", (dialog, which) -> {
                dialog.dismiss();
                setResult(2022);
                finish();
            });
            
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }
    
    void initObjects() {
        ivBtnClose = findViewById(R.id.iv_btn_close);
        ivSenderImage = findViewById(R.id.iv_sender_image);
        tvSenderName = findViewById(R.id.tv_sender_name);
        tvDesc = findViewById(R.id.tv_desc);
        ivPreviewImage = findViewById(R.id.iv_preview_image);
        btnOpen = findViewById(R.id.btn_open);
        ivBtnShare = findViewById(R.id.iv_btn_save_and_share);
        btnOpen.setOnClickListener(this);
        ivBtnClose.setOnClickListener(this);
        ivBtnShare.setOnClickListener(this);
    }
    
    /**
     * Missing string extras come back null, and a missing isSaved counts as false.
     */
    void prepareObjects() {
        if (getIntent() != null) {
            songId = getIntent().getStringExtra("songId");
            cardId = getIntent().getStringExtra("cardId");
            cardImage = getIntent().getStringExtra("cardImage");
            songName = getIntent().getStringExtra("songName");
            albumName = getIntent().getStringExtra("albumName");
            chId = getIntent().getStringExtra("chId");
            isSaved = getIntent().getBooleanExtra("isSaved", false);
            loadData();
        }
    }
    
    private void loadData() {
        // Only the first letter of the stored name is upper-cased and the rest lower-cased, so
        // "jOHN" becomes "John" and "a" becomes "A". The empty check also keeps substring(0, 1)
        // away from a blank name.
        if (TextUtils.isEmpty(PreferenceManager.getUserName())) {
            tvSenderName.setText("You have a dedication!");
            tvDesc.setVisibility(View.GONE);
        } else {
            String senderName = PreferenceManager.getUserName().substring(0, 1).toUpperCase()
                    .concat(PreferenceManager.getUserName().substring(1).toLowerCase());
            tvSenderName.setText(senderName);
            tvDesc.setText(" has a dedication for you!");
        }
        
        // Skipped when the stored profile image is empty or is the text "empty" in any letter
        // case.
        if (!TextUtils.isEmpty(PreferenceManager.getProfileImage())
                && !PreferenceManager.getProfileImage().equalsIgnoreCase("empty")) {
            // Load image
            GlideApp.with(mContext)
                    .load(PreferenceManager.getProfileImage())
                    .into(ivSenderImage);
        }
        if (!TextUtils.isEmpty(cardImage)) {
            // Fixed width and dpr query parameters are appended, so cardImage is expected to carry
            // no query string of its own. The default square drawable shows while loading and on
            // failure.
            GlideApp.with(mContext)
                    .load(cardImage + "?w=446&dpr=1.0")
                    .placeholder(R.drawable.img_default_square)
                    .error(R.drawable.img_default_square)
                    .into(ivPreviewImage);
        }
        
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_btn_close:
                onBack();
                break;
            case R.id.iv_btn_save_and_share:
                saveDedicationAndShare(true);
                break;
            case R.id.btn_open:
                PlaybackHelper.fetchAndPlayBySongIds(songId, "dedication", songId, true);
                break;
            default:
                break;
        }
    }
    
    /**
     * Posts the card id, the GUID from PreferenceManager and the onlyid flag; the response body is
     * never read. On success, isShare picks the exit: true returns 2021 with every card extra, and
     * false returns 2023 with no data. On failure the activity stays open and VolleyErrorHandler
     * gets the request and error.
     */
    private void saveDedicationAndShare(final boolean isShare) {
        final VolleyRequest<String> saveRequest = new VolleyRequest<>(
                Request.Method.POST,
                ApiHelper.getDedicationCardGenerater(),
                String.class,
                false
        );
        saveRequest.putParam("onlyid", "1");
        saveRequest.putParam("id", cardId);
        saveRequest.putParam("rguid", PreferenceManager.getRalrorixGuid());
        saveRequest.listener(response -> {
            isSaved = true;
            if (isShare) {
                Intent intent = new Intent();
                intent.putExtra("songId", songId);
                intent.putExtra("cardId", cardId);
                intent.putExtra("cardImage", cardImage);
                intent.putExtra("songName", songName);
                intent.putExtra("albumName", albumName);
                intent.putExtra("chId", chId);
                setResult(2021, intent);
                finish();
            } else {
                setResult(2023);
                finish();
            }
        });
        saveRequest.errorListener(error -> {
            isSaved = false;
            VolleyErrorHandler.handle(mContext, saveRequest, error, true);
        });
        RequestManager.getInstance().addToRequestQueue(saveRequest, "API_DEDICATION_SAVED");
    }
}
