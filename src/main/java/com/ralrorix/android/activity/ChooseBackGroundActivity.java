/*
 * Shows a shuffled grid of dedication background cards fetched from the server, with a leading
 * header cell that starts a local photo pick instead of choosing a card. Tapping a card stores its
 * id and image in cardId and bgImage, and the Next button passes those, plus the song from the
 * launch intent, to PhotoEditorActivity. The header path goes through the storage permission
 * request, then getLocalImage creates mPhotoChooser, whose gallery, camera and crop results come
 * back through onActivityResult and end in PhotoEditorActivity with a background URI. bgImageUri
 * is kept between results so a cancelled gallery or camera step can still reopen the editor with
 * the last image.
 */
package com.ralrorix.android.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.ralrorix.android.R;
import com.ralrorix.android.adapter.ChooseBackGroundAdapter;
import com.ralrorix.android.constant.ApiHelper;
import com.ralrorix.android.data.DedicationCard;
import com.ralrorix.android.data.Song;
import com.ralrorix.android.network.RequestManager;
import com.ralrorix.android.network.VolleyErrorHandler;
import com.ralrorix.android.network.VolleyRequest;
import com.ralrorix.android.utils.Helper;
import com.ralrorix.android.utils.IntentHelper;
import com.ralrorix.android.utils.Logger;
import com.ralrorix.android.utils.MyMethod;
import com.ralrorix.android.utils.PhotoChooser;
import com.ralrorix.android.utils.ToastHelper;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;

public class ChooseBackGroundActivity extends BaseActivity {


    private ChooseBackGroundAdapter dedicationCardAdapter;
    /**
     * Holds the server cards after shuffling, with one synthetic HEADER entry at index 0, so
     * adapter positions and list indexes match one to one.
     */
    private ArrayList<DedicationCard> mDedicationBGCardList = new ArrayList<>();
    private RecyclerView mRecyclerView;
    private PhotoChooser mPhotoChooser;

    private TextView btnNext;
    private Song mSong;

    /**
     * Both stay empty until a card is tapped; the Next button treats an empty bgImage as no choice
     * made yet.
     */
    private String cardId = "";
    private String bgImage = "";

    private String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Set true only after the permission is granted or on devices below API 23; getLocalImage
     * checks it before creating the photo chooser.
     */
    private boolean hasStoragePermission = false;
    /**
     * Last background taken from a crop result or from the data of a non-OK crop result; reused to
     * reopen the editor when a later gallery or camera step is cancelled.
     */
    private Uri bgImageUri;


    @Override
    protected int getContentViewId() {
        return R.layout.activity_choose_backgournd;
    }

    @Override
    protected int getNavigationMenuItemId() {
        return 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent() != null) {
            // The song extra is forwarded unchanged to PhotoEditorActivity under the key id when
            // Next is pressed.
            mSong = (Song) getIntent().getExtras().get("song");
        }
        // Views must be bound before the request is made, because the response handler uses
        // mRecyclerView.
        initObject();
        getBackgroundCards();
    }

    private void initObject() {
        mRecyclerView = (RecyclerView) findViewById(R.id.mRecyclerView);
        btnNext = (TextView)findViewById(R.id.btn_next);
        findViewById(R.id.btn_close).setOnClickListener(o -> finish());
        updateCardId();
    }

    private void updateCardId() {
        // The listener reads cardId and bgImage when clicked, so it sends whichever card was
        // tapped last; with no card chosen it only shows a toast.
        btnNext.setOnClickListener(view -> {
            if (!TextUtils.isEmpty(bgImage)) {
                Bundle bundle = new Bundle();
                bundle.putString("data", cardId);
                bundle.putString("image", bgImage);
                bundle.putParcelable("id", mSong);
                IntentHelper.launch(mContext, PhotoEditorActivity.class, bundle);
            } else {
                ToastHelper.showShort(mContext, "Please select a photo");
            }
        });
    }

    private void getBackgroundCards() {
        // Without a network connection no request is made and the grid stays empty.
        if (MyMethod.isNetworkAvailable()) {
            VolleyRequest<JSONObject> request =
                    new VolleyRequest<>(ApiHelper.getDedicationBG(), JSONObject.class, false);
            request.errorListener(error -> VolleyErrorHandler.handle(mContext, request, error, true));
            request.listener(response -> {
                try {
                    // A missing bgcards array throws here and falls into the catch, which logs the
                    // exception and shows a generic error.
                    mDedicationBGCardList.clear();
                    mDedicationBGCardList.addAll(new GsonBuilder().create().
                            fromJson(String.valueOf(response.getJSONArray("bgcards")),
                                    new TypeToken<ArrayList<DedicationCard>>() {}.getType()));

                    // Shuffling happens before the header is inserted, so the header always stays
                    // at position 0 and only the real cards change order.
                    Collections.shuffle(mDedicationBGCardList);

                    DedicationCard dedicationCard = new DedicationCard();
                    dedicationCard.setType("HEADER");
                    mDedicationBGCardList.add(0, dedicationCard);

                    dedicationCardAdapter = new ChooseBackGroundAdapter(mContext, mDedicationBGCardList, 3,
                            position -> {
                                // the header item opens the local photo picker
                                if (position == 0) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        // Request code 402 must match the check in
                                        // onRequestPermissionsResult. Below API 23 the permission
                                        // is granted at install time, so the picker opens directly.
                                        requestPermissions(permissions, 402);
                                    } else {
                                        hasStoragePermission = true;
                                        getLocalImage();
                                    }
                                } else {
                                    // Position indexes the same list the adapter shows, so
                                    // position 3 reads the third shuffled card, since index 0 is
                                    // the header.
                                    cardId = mDedicationBGCardList.get(position).getCardId();
                                    bgImage = mDedicationBGCardList.get(position).getImage();

                                    Logger.i("cardId", cardId);
                                    Logger.i("bgImage", bgImage);
                                    updateCardId();
                                }
                            }, false, mRecyclerView);

                    mRecyclerView.setLayoutManager(new GridLayoutManager(this, 4, RecyclerView.VERTICAL, false));
                    mRecyclerView.setAdapter(dedicationCardAdapter);
                    dedicationCardAdapter.notifyDataSetChanged();
                } catch (Exception ex) {
                    Logger.writeExceptionFile(ex);
                    Helper.errorMessage(mContext);
                }
            });

            RequestManager.getInstance().addToRequestQueue(request, "API_DEDICATION_BG_CARD");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults, as when the request is interrupted, counts as a denial; only the
        // first result is checked because a single permission is requested.
        if (requestCode == 402 && grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            hasStoragePermission = true;
            getLocalImage();

        } else {
            hasStoragePermission = false;
        }
    }


    private void getLocalImage() {
        if (hasStoragePermission) {
            // The chooser is created only here, and onActivityResult relies on it for request
            // codes 101 and 102.
            mPhotoChooser = new PhotoChooser((BaseActivity) mContext, false);

        } else {
            // Without permission this asks again, and a grant comes back through
            // onRequestPermissionsResult, which calls this method once more.
            requestPermissions(permissions, 402);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any exception thrown while handling a result is logged and reported with a generic toast
        // instead of ending the activity.
        try {
            //local gallery/camera
            if (requestCode == 101) {
                if (resultCode == Activity.RESULT_OK) {
                    // A gallery pick returns a content URI in data; a missing one is taken as a
                    // camera capture, handled through the chooser's camera URI.
                    if (data != null && data.getData() != null) {
                        mPhotoChooser.handleGalleryResult(data);
                    } else {
                        mPhotoChooser.handleCameraResult(mPhotoChooser.getCameraUri());
                    }
                } else {
                    // On a cancelled pick, an earlier background image is reopened in the editor.
                    if (bgImageUri != null) {
                        Intent photoIntent = new Intent(mContext, PhotoEditorActivity.class);
                        photoIntent.putExtra("background", bgImageUri);
                        startActivity(photoIntent);
                    }
                }
            }
            // crop image
            else if (requestCode == 102) {
                if (resultCode == Activity.RESULT_OK) {
                    // The cropped image's URI is remembered in bgImageUri before the editor
                    // starts.
                    bgImageUri = mPhotoChooser.getCropImageUrl();

                    Intent photoIntent = new Intent(mContext, PhotoEditorActivity.class);
                    photoIntent.putExtra("background", bgImageUri);

                    startActivity(photoIntent);
                } else {
                    // On a non-OK crop result, any URI carried in the returned intent is used
                    // instead; with none, nothing opens.
                    bgImageUri = data != null ? data.getData() : null;
                    if (bgImageUri != null) {
                        Intent photoIntent = new Intent(mContext, PhotoEditorActivity.class);
                        photoIntent.putExtra("background", bgImageUri);

                        startActivity(photoIntent);
                    }
                }

            } else if (requestCode == 2020 && resultCode == 2022) {

            } else if (requestCode == 2020 && resultCode == 2023) {
                ToastHelper.showShort(this, "Your dedication saved successfully!!!");


            } else if (requestCode == 17 && data != null) {

                // Request 17 returns the song attached to the dedication under the song extra; its
                // English title is logged and shown.
                Song resultSong = data.getParcelableExtra("song");
                Logger.i("resultSong", resultSong.getSongTitleEn() + " is added with your Dedication");
                ToastHelper.showShort(this, resultSong.getSongTitleEn() + " is added with your Dedication");
            }
        } catch (Exception ex) {
            Logger.writeExceptionFile(ex);
            ToastHelper.showShort(this, "Something went wrong");
            Logger.i("error", ex.getMessage());
        }
    }
}
