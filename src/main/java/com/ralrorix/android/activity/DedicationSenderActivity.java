/*
 * Lets the user compose a song dedication card on a photo editor by choosing a background, font,
 * text color, size and alignment, then saves the rendered card as a PNG and uploads it with those
 * settings in a multipart POST. The card starts from an existing card id, from a song passed in
 * the intent, or as a blank message that needs a song added before upload. Editing state is kept
 * in fields such as fontName, textColor, currentGravity, fontSize and backgroundOpacity, and the
 * upload reads them all. The server's reply sets the generated card id, song id and image URL,
 * which then drive either a preview screen or a share sheet. From that sheet the user can build a
 * short dynamic link, save the image to DCIM, toggle privacy or send the card to chosen friends.
 * Saving needs write-storage permission, so a pending request resumes through
 * onRequestPermissionsResult using the remembered card purpose.
 */
package com.ralrorix.android.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.FirebaseApp;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;
import com.ralrorix.android.R;
import com.ralrorix.android.adapter.DedicationCardAdapter;
import com.ralrorix.android.adapter.DedicationFontAdapter;
import com.ralrorix.android.adapter.FriendDedicateAdapter;
import com.ralrorix.android.constant.ApiHelper;
import com.ralrorix.android.constant.VariableHelper;
import com.ralrorix.android.data.DedicationCard;
import com.ralrorix.android.data.FriendProfile;
import com.ralrorix.android.data.Song;
import com.ralrorix.android.interfaces.FriendsListener;
import com.ralrorix.android.network.RequestManager;
import com.ralrorix.android.network.VolleyErrorHandler;
import com.ralrorix.android.network.VolleyRequest;
import com.ralrorix.android.singleton.App;
import com.ralrorix.android.singleton.GlideApp;
import com.ralrorix.android.utils.AnimationHelper;
import com.ralrorix.android.utils.ColorPickerAdapter;
import com.ralrorix.android.utils.FirebaseHelper;
import com.ralrorix.android.utils.Helper;
import com.ralrorix.android.utils.IntentHelper;
import com.ralrorix.android.utils.Logger;
import com.ralrorix.android.utils.MyMethod;
import com.ralrorix.android.utils.PhotoChooser;
import com.ralrorix.android.utils.PreferenceManager;
import com.ralrorix.android.utils.ShareHelper;
import com.ralrorix.android.utils.TextEditorDialogFragment;
import com.ralrorix.android.utils.ToastHelper;
import com.ralrorix.android.widget.VerticalSeekBar;
import com.ralrorix.module.photoeditor.OnPhotoEditorListener;
import com.ralrorix.module.photoeditor.PhotoEditor;
import com.ralrorix.module.photoeditor.PhotoEditorView;
import com.ralrorix.module.photoeditor.SaveSettings;
import com.ralrorix.module.photoeditor.ViewType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

import org.json.JSONObject;

/**
 * Implements OnPhotoEditorListener so a tap on the editor's text opens the text dialog. Implements
 * View.OnClickListener so the single onClick below handles every toolbar, alignment and size
 * button registered in prepareObject.
 */
public class DedicationSenderActivity extends BaseActivity implements OnPhotoEditorListener, View.OnClickListener {
    /**
     * Public request code. onActivityResult shows a success toast when a result with this code
     * comes back with RESULT_OK.
     */
    public static final int SHARE_LINK_CODE = 514;
    /**
     * Notification id for upload progress. updateNotification uses the same id to post the
     * progress and to cancel it, so both calls act on one notification.
     */
    private static final int UPLOAD_PROGRESS_CODE = 512;
    private static final String TAG = DedicationSenderActivity.class.getSimpleName();
    private NestedScrollView nestedScrollLay;
    /**
     * Backs the share sheet grid. showDedicationShareSheet puts four action tiles at positions 0
     * to 3, and getFriendDetails appends friends after them, or a single "HEADER" tile when the
     * friends array is empty.
     */
    private ArrayList<FriendProfile> addFriendsList = new ArrayList<>();
    private TextView btnBG, btnTxt, tvCardMsg, btnNext, btnSend, btnPreview, btnAddSong, btnDataServer;
    private RecyclerView mRecyclerView, mRecyclerViewColor;
    private PhotoEditorView mPhotoEditorView;
    private PhotoEditor mPhotoEditor;
    private PhotoChooser mPhotoChooser;
    private ConstraintLayout seekBarBrightnessLay;
    private LinearLayout seekBarFontAdjustLay, textFontAlignmentLay;
    private DedicationFontAdapter dedicationFontAdapter;
    private VerticalSeekBar mSeekBarOpacity;
    private DedicationCardAdapter dedicationCardAdapter;
    private FriendDedicateAdapter dedicateFriendsAdapter;
    /**
     * Index 0 is a synthetic "HEADER" entry that opens the photo chooser. The server's background
     * cards follow it in shuffled order.
     */
    private ArrayList<DedicationCard> mDedicationBGCardList = new ArrayList<>();
    private ImageView imgCenterAlign, imgLeftAlign, imgRightAlign;
    private boolean hasWriteStoragePermission = false;
    /**
     * Holds a single permission, so permissions[0] is the only entry checked, requested and passed
     * to the rationale check.
     */
    private String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Editor text size. The +/- buttons move it in steps of 5, while getCardDetail and the text
     * dialog can set any value. The current value is sent as font_size on upload.
     */
    private int fontSize = 30;
    /**
     * Shade alpha in the range 0.5 to 1.0 once the seek bar has reported. It starts at 0 until
     * then and is sent as the "opacity" multipart field.
     */
    private float backgroundOpacity = 0;
    /**
     * Ensures the default background is applied at most once. After the first successful load,
     * later calls to getBackgroundCards from the background tab only rebuild the grid and keep the
     * chosen image.
     */
    private boolean loadBg = true;
    private boolean isPrivate = false;
    private boolean isLyricCard = false;
    private boolean isBlankDedication = false;
    /**
     * A non-empty cardId means an existing card is being edited; it switches onCreate and
     * uploadDedicationImageToServer to that card's data. cardAction remembers the save purpose
     * while the permission dialog is open.
     */
    private String cardId = "", cardAction = "";
    /**
     * The last background image picked or cropped from the device. It is restored onto the editor
     * when a later pick is cancelled.
     */
    private Uri bgImageUri;
    /**
     * Hex color string sent as "textcolor". Picker and dialog changes write it as "#RRGGBB".
     */
    private String textColor = "FFFFFF";
    /**
     * Holds the normalized resource form set by setFont, for example lowercase with underscores.
     * Upload turns the underscores back into spaces.
     */
    private String fontName = "";
    /**
     * One of "left", "right" or "center" when set from the buttons. applyAlignment stores whatever
     * string it receives.
     */
    private String currentGravity = "center";
    private BottomSheetDialog cardPrepareBottomSheet;
    private BottomSheetDialog cardShareBottomSheet;
    private String[] mAvailableFonts = new String[0];
    /**
     * Starts as a non-null empty Song. onCreate replaces it from the "song" extra only when no
     * card id is given, so it can become null and mark a blank dedication.
     */
    private Song receivedSongData = new Song();
    /**
     * Filled only by getCardDetail. Otherwise it stays an empty DedicationCard, and
     * writeDedicationImageToFile still reads its song id to build the folder name.
     */
    private DedicationCard receivedDedicationCard = new DedicationCard();
    /**
     * Song metadata for the card being sent. uploadDedicationImageToServer resolves it from the
     * card or the song, and a 2021 preview result restores it. Sharing, sending and preview all
     * read these fields.
     */
    private String activeDedicationBgImage = "";
    private String activeDedicationChannelId = "";
    private String activeDedicationSongId = "";
    private String activeDedicationSongName = "";
    private String activeDedicationAlbumName = "";
    /**
     * Values returned by the card generator (id, songid, img) plus the editor text at upload time.
     * The privacy toggle, short link, friend send, download and preview all depend on them.
     */
    private String generatedDedicationCardId = "";
    private String generatedDedicationSongId = "";
    private String generatedDedicationPreviewImage = "";
    private String generatedDedicationContent = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the launch mode. A "data" extra is a card id to edit. Without one, a "song" extra
        // seeds the text, and with neither the dedication is blank.
        if (getIntent() != null) {
            cardId = getIntent().getStringExtra("data");
            isLyricCard = getIntent().getBooleanExtra("mylyriccard", false);
            if (TextUtils.isEmpty(cardId)) {
                receivedSongData = getIntent().getParcelableExtra("song");
                if (receivedSongData == null) {
                    isBlankDedication = true;
                }
            }

        }
        // initObject must run first because prepareObject attaches listeners to the views it looks
        // up and builds the PhotoEditor on mPhotoEditorView.
        initObject();
        prepareObject();
        // Runs in every mode. Its response only sets a default background when cardId is empty, so
        // an edited card keeps the image from getCardDetail whichever request answers first.
        getBackgroundCards();
        // A blank dedication gets placeholder text and the default size. An existing card waits
        // for getCardDetail to set text, size, font, color and alignment. A passed song uses its
        // English title at the editor's default size.
        if (isBlankDedication) {
            setText("Message");
            setTextSize(fontSize);
        } else if (!TextUtils.isEmpty(cardId)) {
            setTextSize(fontSize);
            getCardDetail();
        } else if (receivedSongData != null) {
            setText(receivedSongData.getSongTitleEn());
        }

        // The event name is TAG with an "FE_" prefix, which gives "FE_DedicationSenderActivity".
        FirebaseHelper.logEvent("FE_" + TAG, "PAGE_VISIT");
    }

    /**
     * Init object belongs to view
     */
    private void initObject() {
        // The privacy default comes from stored settings. The share sheet shows it on its switch,
        // and updatePrivacyDetails writes it back.
        isPrivate = PreferenceManager.getManageSettingsPrivacy();
        mPhotoEditorView = findViewById(R.id.photoEditorView);
        textFontAlignmentLay = findViewById(R.id.text_font_alignment_lay);
        seekBarBrightnessLay = (ConstraintLayout) findViewById(R.id.seek_bar_brightness_lay);
        seekBarFontAdjustLay = findViewById(R.id.seek_bar_font_adjust_lay);
        // The font-size controls stay hidden until the text tab is opened.
        seekBarFontAdjustLay.setVisibility(View.INVISIBLE);

        ImageView ivBack = findViewById(R.id.iv_back_arrow);
        ivBack.setOnClickListener(view -> onBackPressed());
        mRecyclerView = findViewById(R.id.dedicate_recycler_view);
        mRecyclerViewColor = findViewById(R.id.dedicate_recycler_view_color);
        nestedScrollLay = findViewById(R.id.nested_scroll_lay);
        // The color row is only shown on the text tab. The background tab and the next step hide
        // it again.
        mRecyclerViewColor.setVisibility(View.GONE);
        btnBG = findViewById(R.id.btn_back_ground);
        btnTxt = findViewById(R.id.btn_txt);
        tvCardMsg = findViewById(R.id.tv_dedicate_msg);
        btnNext = findViewById(R.id.btn_next);
        btnSend = findViewById(R.id.btn_send);
        btnAddSong = findViewById(R.id.btn_add_song);
        btnPreview = findViewById(R.id.btn_preview);
        btnDataServer = findViewById(R.id.btn_submit);
        mSeekBarOpacity = findViewById(R.id.vertical_seek_bar);
        imgCenterAlign = findViewById(R.id.img_align_center);
        imgLeftAlign = findViewById(R.id.img_align_left);
        imgRightAlign = findViewById(R.id.img_align_right);
    }

    /**
     * Prepare object
     */
    private void prepareObject() {
        // The names come from a string array and feed both the random starting font and the font
        // picker. setFont turns each one into a font resource name.
        mAvailableFonts = getResources().getStringArray(R.array.font_family_names);
        findViewById(R.id.img_text_increment).setOnClickListener(this);
        findViewById(R.id.img_text_decrement).setOnClickListener(this);
        btnBG.setOnClickListener(this);
        btnTxt.setOnClickListener(this);
        btnNext.setOnClickListener(this);
        btnSend.setOnClickListener(this);
        btnPreview.setOnClickListener(this);
        btnAddSong.setOnClickListener(this);
        btnDataServer.setOnClickListener(this);
        imgRightAlign.setOnClickListener(this);
        imgLeftAlign.setOnClickListener(this);
        imgCenterAlign.setOnClickListener(this);
        // Pinch scaling of text is disabled, so the size changes only through fontSize, which the
        // upload reports.
        mPhotoEditor = new PhotoEditor.Builder(this, mPhotoEditorView)
                .setPinchTextScalable(false) // text is not scaled on pinch
                .build(); // build photo editor sdk
        // FIT_XY stretches any background, whether from the server, the gallery or a crop, to fill
        // the editor exactly.
        mPhotoEditorView.getSource().setScaleType(ImageView.ScaleType.FIT_XY);
        mPhotoEditor.setOnPhotoEditorListener(this);
        // Picks a random starting font. This needs a non-empty font array, since Random.nextInt(0)
        // throws.
        setFont(mAvailableFonts[(new Random()).nextInt(mAvailableFonts.length)]);
        // setup seek bar listener
        mSeekBarOpacity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Maps progress 0 to 100 onto alpha 0.5 to 1.0. For example, 75 gives (50 + 37.5)
                // / 100 = 0.875, and 0 gives 0.5, so the shade is never fully clear.
                float alpha = (float) (50 + progress * 0.50) / 100f;
                mPhotoEditorView.getShadeView().setAlpha(alpha);
                backgroundOpacity = alpha;
                Logger.d("alpha", alpha);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // Max and starting progress are set after the listener is attached, so any change
        // notification from setProgress(75) already reaches the shade and backgroundOpacity.
        mSeekBarOpacity.setMax(100);
        mSeekBarOpacity.setProgress(75);
    }

    private void getBackgroundCards() {
        // When offline, nothing is requested and no message is shown. The grid keeps whatever
        // adapter it had.
        if (MyMethod.isNetworkAvailable()) {
            VolleyRequest<JSONObject> request = new VolleyRequest<>(ApiHelper.getDedicationBG(), JSONObject.class, false);
            request.errorListener(error -> VolleyErrorHandler.handle(mContext, request, error, true));
            request.listener(response -> {
                try {
                    mDedicationBGCardList.clear();
                    Gson gson = new GsonBuilder().create();
                    // The "bgcards" array is parsed with Gson into DedicationCard objects. A
                    // missing key or malformed JSON throws and is handled by the catch below.
                    mDedicationBGCardList.addAll((ArrayList<DedicationCard>) gson.fromJson(String.valueOf(response.getJSONArray("bgcards")), new TypeToken<ArrayList<DedicationCard>>() {
                    }.getType()));
                    // The list is shuffled before the header is inserted, so the header stays at
                    // index 0 and the default background at index 1 differs between loads.
                    Collections.shuffle(mDedicationBGCardList);
                    DedicationCard dedicationCard = new DedicationCard();
                    dedicationCard.setType("HEADER");
                    mDedicationBGCardList.add(0, dedicationCard);
                    // With an empty bgcards array the list holds only the header, so get(1) throws
                    // and the catch block logs the error and shows the generic message.
                    if (TextUtils.isEmpty(cardId) && loadBg) {
                        activeDedicationBgImage = mDedicationBGCardList.get(1).getImage();
                        GlideApp.with(mContext).load(mDedicationBGCardList.get(1).getImage())
                                .placeholder(R.drawable.img_default_square)
                                .error(R.drawable.img_default_square)
                                .into(mPhotoEditorView.getSource());
                        loadBg = false;
                    }
                    // A tap on the header tile makes a new PhotoChooser, which onActivityResult
                    // uses for request codes 101 and 102. Any other tile loads its image and
                    // records its URL as bgimg for upload.
                    dedicationCardAdapter = new DedicationCardAdapter(mContext, mDedicationBGCardList, 3, position -> {
                        if (mDedicationBGCardList.get(position).getType().equals("HEADER")) {
                            mPhotoChooser = new PhotoChooser(this, false);
                        } else {
                            activeDedicationBgImage = mDedicationBGCardList.get(position).getImage();
                            GlideApp.with(mContext).load(mDedicationBGCardList.get(position).getImage())
                                    .placeholder(R.drawable.img_default_square)
                                    .error(R.drawable.img_default_square)
                                    .into(mPhotoEditorView.getSource());
                        }
                    }, false, mRecyclerView);
                    // mRecyclerView is shared with the font picker, so the background tab resets
                    // both the layout manager and the adapter each time.
                    mRecyclerView.setLayoutManager(new GridLayoutManager(this, 4, GridLayoutManager.VERTICAL, false));
                    mRecyclerView.setAdapter(dedicationCardAdapter);
                    dedicationCardAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    Logger.writeExceptionFile(e);
                    Helper.errorMessage(mContext);
                }
            });
            RequestManager.getInstance().addToRequestQueue(request, "API_DEDICATION_BG_CARD");
        }
    }

    private void getCardDetail() {
        if (MyMethod.isNetworkAvailable()) {
            // Fetches the card to edit by cardId. "ctype" is added only for lyric cards, and "v"
            // is always sent as "2".
            VolleyRequest<JSONObject> request = new VolleyRequest<>(ApiHelper.getDedicationCardDetails(), JSONObject.class, true);
            request.putParam("id", cardId);
            if (isLyricCard) {
                request.putParam("ctype", "1");
            }
            request.putParam("v", "2");
            request.errorListener(error -> VolleyErrorHandler.handle(mContext, request, error, true));
            request.listener(response -> {
                try {
                    Gson gson = new Gson();
                    // The "dedication_detail" object replaces receivedDedicationCard. The card's
                    // image, alignment and font become the working values before they are applied
                    // to the editor.
                    receivedDedicationCard = gson.fromJson(response.getJSONObject("dedication_detail").toString(), DedicationCard.class);
                    activeDedicationBgImage = receivedDedicationCard.getImage();
                    currentGravity = receivedDedicationCard.getTextAlignment();
                    fontName = receivedDedicationCard.getFont();
                    GlideApp.with(mContext).load(receivedDedicationCard.getImage())
                            .placeholder(R.drawable.img_default_square)
                            .error(R.drawable.img_default_square)
                            .into(mPhotoEditorView.getSource());

                    // When the card has no content, the song name is shown instead, so the editor
                    // text is never left as the default.
                    if (TextUtils.isEmpty(receivedDedicationCard.getContent())) {
                        setText(receivedDedicationCard.getSongName());
                    } else {
                        setText(receivedDedicationCard.getContent());
                    }
                    // This reapplies the opacity currently held in backgroundOpacity, which is the
                    // seek-bar value, onto the shade.
                    setBackGroundOpacity(backgroundOpacity);
                    // The card's size replaces fontSize before it is applied, so the +/- buttons
                    // then step from that value.
                    fontSize = receivedDedicationCard.getFontSize();
                    setTextSize(fontSize);
                    setFont(fontName);
                    setColor(textColor);
                    applyAlignment(currentGravity);
                } catch (Exception e) {
                    Logger.writeExceptionFile(e);
                }
            });
            RequestManager.getInstance().addToRequestQueue(request, "API_DEDICATION_CARD");
        }
    }

    private void setFont(String fontFamily) {
        try {
            // Turns a display name into a resource name: "Open Sans" becomes "open_sans". fontName
            // is updated even if the lookup that follows fails.
            fontName = fontFamily.toLowerCase().replace(" ", "_");
            int fontId = this.getResources().getIdentifier(fontName, "font", this.getPackageName());
            // getIdentifier returns 0 for an unknown name, and ResourcesCompat.getFont then
            // throws. The catch logs the name and the editor keeps its previous typeface.
            Typeface font = ResourcesCompat.getFont(this, fontId);
            mPhotoEditor.setFontType(font);
        } catch (Exception e) {
            Logger.d("API_setFont NotFoundException", fontName);
            e.printStackTrace();
        }
    }

    /**
     * Only Resources.NotFoundException is caught here. Any other exception from the editor reaches
     * the caller.
     */
    private void setTextSize(int size) {
        try {
            mPhotoEditor.changeFontSize(size);
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    private void setText(String text) {
        try {
            mPhotoEditor.setText(text);
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unboxing a null opacity throws inside the try, so the catch falls back to an alpha of 0.30.
     */
    private void setBackGroundOpacity(Float opacity) {
        try {
            mPhotoEditorView.getShadeView().setAlpha(opacity);
        } catch (Exception e) {
            e.printStackTrace();
            mPhotoEditorView.getShadeView().setAlpha(0.30f);
        }
    }

    private void setColor(String hexCode) {
        try {
            // Color.parseColor accepts "#RRGGBB", "#AARRGGBB" or a known color name. Any other
            // string throws and is caught, leaving the editor's color unchanged. An empty string
            // selects the white resource instead.
            if (!TextUtils.isEmpty(hexCode)) {
                mPhotoEditor.setTextColor(Color.parseColor(hexCode));
            } else {
                mPhotoEditor.setTextColor(getResources().getColor(R.color.white));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Any value other than "left" or "right", including null, centers the text, but currentGravity
     * keeps the value exactly as given.
     */
    private void applyAlignment(String gravity) {
        currentGravity = gravity;
        if ("left".equals(gravity)) {
            mPhotoEditor.changeFontAlignment(Gravity.START);
        } else if ("right".equals(gravity)) {
            mPhotoEditor.changeFontAlignment(Gravity.END);
        } else {
            mPhotoEditor.changeFontAlignment(Gravity.CENTER);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // If image selected from drive or gallery
            if (requestCode == 101) {
                if (resultCode == RESULT_OK) {
                    if (data != null && data.getData() != null) {
                        mPhotoChooser.handleGalleryResult(data);
                    } else { // If image captured from camera
                        mPhotoChooser.handleCameraResult(mPhotoChooser.getCameraUri());
                    }
                } else {
                    // On cancel, the last device image is put back on the editor. If no device
                    // image was chosen yet, the current background is left as it is.
                    if (bgImageUri != null) {
                        mPhotoEditorView.getSource().setImageURI(bgImageUri);
                    }
                }
            } else if (requestCode == 102) { // Crop result
                // If image cropped
                if (resultCode == RESULT_OK) {
                    // The cropped image URI is kept so a later cancelled pick can restore it.
                    bgImageUri = mPhotoChooser.getCropImageUrl();
                    mPhotoEditorView.getSource().setImageURI(mPhotoChooser.getCropImageUrl());// set the thumbnail of cropped image
                } else {
                    // If image selected from drive or gallery after edit/crop cancel
                    if (data != null && data.getData() != null) {
                        bgImageUri = data.getData();
                        // set selected image
                        if (bgImageUri != null) {
                            mPhotoEditorView.getSource().setImageURI(bgImageUri);
                        } else {
                            ToastHelper.showShort(this, "Something went wrong");
                        }
                    }
                }
            } else if (requestCode == 17 && data != null) {
                // The song picked in DedicationAddSongActivity goes with a blank dedication.
                receivedSongData = data.getParcelableExtra("song");
            } else if (requestCode == SHARE_LINK_CODE) {
                // Only RESULT_OK gives feedback. A cancelled share is silent.
                if (resultCode == RESULT_OK) {
                    ToastHelper.showShort(this, "Wow! your dedication is shared successfully!");
                }
            } else if (requestCode == 2020) {
                if (resultCode == 2023) {
                    ToastHelper.showShort(this, "Your dedication saved successfully!!!");
                } else if (resultCode == 2021) {
                    // The extra keys mirror the ones openPreview puts in, so the share sheet works
                    // with the same card and song as before the preview.
                    if (data != null) {
                        generatedDedicationSongId = data.getStringExtra("songId");
                        generatedDedicationCardId = data.getStringExtra("cardId");
                        generatedDedicationPreviewImage = data.getStringExtra("cardImage");
                        activeDedicationSongName = data.getStringExtra("songName");
                        activeDedicationAlbumName = data.getStringExtra("albumName");
                        activeDedicationChannelId = data.getStringExtra("chId");
                        showDedicationShareSheet();
                    }
                }
            }
        } catch (Exception e) {
            Logger.writeExceptionFile(e);
            ToastHelper.showShort(this, "Something went wrong");
        }
    }

    @Override
    public void onClick(View v) {
        // The three tab buttons are mutually exclusive. Each one sets visibility for the panels
        // and action buttons and highlights itself with shape_rect_mix and the primary text color.
        switch (v.getId()) {
            case R.id.btn_preview:
                saveDedicationImage("preview_dedication");
                break;
            case R.id.btn_send:
                saveDedicationImage("share_dedication");
                break;
            case R.id.btn_add_song:
                Intent intent = new Intent(mContext, DedicationAddSongActivity.class);
                ((BaseActivity) mContext).startActivityForResult(intent, 17);
                break;
            case R.id.btn_back_ground:
                // Background tab: shows the opacity slider and the background grid, and hides the
                // text controls and the send, preview and add-song actions.
                seekBarBrightnessLay.setVisibility(View.VISIBLE);
                textFontAlignmentLay.setVisibility(View.INVISIBLE);
                seekBarFontAdjustLay.setVisibility(View.INVISIBLE);
                mRecyclerViewColor.setVisibility(View.GONE);
                nestedScrollLay.setVisibility(View.VISIBLE);
                btnSend.setVisibility(View.INVISIBLE);
                btnPreview.setVisibility(View.INVISIBLE);
                btnAddSong.setVisibility(View.INVISIBLE);
                tvCardMsg.setVisibility(View.INVISIBLE);
                btnBG.setBackground(getResources().getDrawable(R.drawable.shape_rect_mix));
                btnTxt.setBackground(getResources().getDrawable(R.drawable.shape_rect_btn_stroke));
                btnNext.setBackground(getResources().getDrawable(R.drawable.shape_rect_btn_stroke));
                btnBG.setTextColor(getResources().getColor(R.color.text_primary));
                btnTxt.setTextColor(getResources().getColor(R.color.text_secondary));
                btnNext.setTextColor(getResources().getColor(R.color.text_secondary));
                // This reloads the background list. Because loadBg is already false after a
                // successful first load, only the grid is rebuilt.
                getBackgroundCards();
                break;
            // Text tab: shows size, alignment and color controls and swaps the shared RecyclerView
            // to the font list.
            case R.id.btn_txt:
                seekBarBrightnessLay.setVisibility(View.GONE);
                seekBarFontAdjustLay.setVisibility(View.VISIBLE);
                textFontAlignmentLay.setVisibility(View.VISIBLE);
                nestedScrollLay.setVisibility(View.VISIBLE);
                mRecyclerViewColor.setVisibility(View.VISIBLE);
                btnSend.setVisibility(View.INVISIBLE);
                btnPreview.setVisibility(View.INVISIBLE);
                btnAddSong.setVisibility(View.INVISIBLE);
                tvCardMsg.setVisibility(View.INVISIBLE);
                btnBG.setBackground(getResources().getDrawable(R.drawable.shape_rect_btn_stroke));
                btnTxt.setBackground(getResources().getDrawable(R.drawable.shape_rect_mix));
                btnNext.setBackground(getResources().getDrawable(R.drawable.shape_rect_btn_stroke));
                btnBG.setTextColor(getResources().getColor(R.color.text_secondary));
                btnTxt.setTextColor(getResources().getColor(R.color.text_primary));
                btnNext.setTextColor(getResources().getColor(R.color.text_secondary));
                getFontTypes();
                break;
            // Final step: hides all editing panels and shows send and preview. Add-song appears
            // only for a blank dedication, since only that path needs a song chosen here.
            case R.id.btn_next:
                nestedScrollLay.setVisibility(View.GONE);
                seekBarBrightnessLay.setVisibility(View.GONE);
                textFontAlignmentLay.setVisibility(View.INVISIBLE);
                seekBarFontAdjustLay.setVisibility(View.INVISIBLE);
                mRecyclerViewColor.setVisibility(View.GONE);
                btnBG.setBackground(getResources().getDrawable(R.drawable.shape_rect_btn_stroke));
                btnTxt.setBackground(getResources().getDrawable(R.drawable.shape_rect_btn_stroke));
                btnNext.setBackground(getResources().getDrawable(R.drawable.shape_rect_mix));
                btnBG.setTextColor(getResources().getColor(R.color.text_secondary));
                btnTxt.setTextColor(getResources().getColor(R.color.text_secondary));
                btnNext.setTextColor(getResources().getColor(R.color.text_primary));
                btnSend.setVisibility(View.VISIBLE);
                btnPreview.setVisibility(View.VISIBLE);
                if (isBlankDedication) {
                    btnAddSong.setVisibility(View.VISIBLE);
                } else {
                    btnAddSong.setVisibility(View.INVISIBLE);
                }
                tvCardMsg.setVisibility(View.VISIBLE);
                break;
            // Each alignment button stores the matching currentGravity string, so the text dialog
            // and the upload get the same value the editor shows.
            case R.id.img_align_center:
                mPhotoEditor.changeFontAlignment(Gravity.CENTER);
                currentGravity = "center";
                break;
            case R.id.img_align_left:
                mPhotoEditor.changeFontAlignment(Gravity.START);
                currentGravity = "left";
                break;
            case R.id.img_align_right:
                mPhotoEditor.changeFontAlignment(Gravity.END);
                currentGravity = "right";
                break;
            // The step and limits are handled in increaseTextSize and decreaseTextSize.
            case R.id.img_text_increment:
                increaseTextSize();
                break;
            case R.id.img_text_decrement:
                decreaseTextSize();
                break;
            default:
                break;
        }
    }

    private void getFontTypes() {
        // The click marks the selected font in the adapter and applies it, which also updates
        // fontName for upload.
        dedicationFontAdapter = new DedicationFontAdapter(mContext, mAvailableFonts, position -> {
            dedicationFontAdapter.setSelectedIndex(position);
            setFont(mAvailableFonts[position]);
        });
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        mRecyclerView.setAdapter(dedicationFontAdapter);
        dedicationFontAdapter.notifyDataSetChanged();

        // The color row's listener applies the color straight to the editor and keeps the hex form
        // for upload.
        ColorPickerAdapter colorPickerAdapter = new ColorPickerAdapter(mContext);
        mRecyclerViewColor.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        colorPickerAdapter.setOnColorPickerClickListener(color -> {
            mPhotoEditor.setTextColor(color);
            // The mask drops the alpha byte: 0xFF3366CC gives "#3366CC". Any alpha in the picked
            // color is not sent.
            textColor = String.format("#%06X", (0xFFFFFF & color));
            Logger.e("textColor", textColor);
        });
        mRecyclerViewColor.setAdapter(colorPickerAdapter);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 406 matches the code used in saveDedicationImage and the rationale retry. On a grant,
        // the save resumes with the purpose stored in cardAction.
        if (requestCode == 406) {
            hasWriteStoragePermission = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            if (hasWriteStoragePermission) {
                writeDedicationImageToFile(cardAction);
            } else {
                // If the system still allows a rationale, the retry dialog is shown. Otherwise the
                // user is told to grant the permission from settings.
                if (permissions.length > 0 && ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
                    showWritePermissionRationale();
                } else {
                    ToastHelper.showLong(this, "Grant permissions to write storage in the settings page!");
                }
            }
        }
    }

    private void showWritePermissionRationale() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle("Warning!!!");
        builder.setMessage("Please Grant the permission to write storage to save dedication image");
        // Retry requests the permission again with the same code, so its result arrives back in
        // onRequestPermissionsResult.
        builder.setPositiveButton("Retry", (dialog, which) -> {
            ActivityCompat.requestPermissions(DedicationSenderActivity.this, permissions, 406);
            dialog.dismiss();
        });
        builder.setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss());
        builder.create().show();
    }

    private void increaseTextSize() {
        // Grows by 5 while the size is at most 45. From 30 the steps are 35, 40, 45 and 50, and 50
        // is the ceiling.
        if (fontSize <= 45) {
            fontSize = fontSize + 5;
            setTextSize(fontSize);
        }
    }

    private void decreaseTextSize() {
        // Shrinks by 5 while the size is above 15. From 30 the steps are 25, 20 and 15, and 15 is
        // the floor.
        if (fontSize > 15) {
            fontSize = fontSize - 5;
            setTextSize(fontSize);
        }
    }

    private void sendDedicationCardToFriends(String selectedIds) {
        Logger.e("selectedIds", selectedIds);
        if (MyMethod.isNetworkAvailable()) {
            try {
                showLoadingDialog(true);
                // Sends the generated card to the comma-separated friend ids in selectedIds with
                // the device and app details. The generated content is sent under both "text" and
                // "content".
                VolleyRequest<JSONObject> request = new VolleyRequest<>(0, ApiHelper.sendDedicationCard(), JSONObject.class, true);
                request.putParam("fromrguid", PreferenceManager.getRalrorixGuid());
                request.putParam("torguid", selectedIds);
                request.putParam("countrycode", PreferenceManager.getCountryCode());
                request.putParam("platform", "2");
                request.putParam("devicename", Build.DEVICE.replaceAll("\\s+", ""));
                request.putParam("devicemodel", Build.MODEL.replaceAll("\\s+", ""));
                request.putParam("deviceversion", String.valueOf(Build.VERSION.SDK_INT));
                request.putParam("devicetoken", Helper.getDeviceMac());
                request.putParam("appversion", getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
                request.putParam("lang", activeDedicationChannelId);
                request.putParam("songname", activeDedicationSongName);
                request.putParam("songid", generatedDedicationSongId);
                request.putParam("image", generatedDedicationPreviewImage);
                request.putParam("text", generatedDedicationContent);
                request.putParam("content", generatedDedicationContent);
                request.putParam("textcolor", textColor);
                request.errorListener(error -> VolleyErrorHandler.handle(mContext, request, error, true));
                request.listener(response -> {
                    Logger.e("response", response);
                    hideLoadingDialog();
                    ToastHelper.showShort(mContext, "Dedicated Successfully");
                    // On success the adapter's selection is cleared so a reopened sheet starts
                    // empty.
                    dedicateFriendsAdapter.mSelectedFriends.clear();
                });
                RequestManager.getInstance().addToRequestQueue(request, "API_DEDICATION_CARD_SENDER");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Update Privacy details
     *
     * @param isPrivate whether the generated card is private
     */
    private void updatePrivacyDetails(boolean isPrivate) {
        // The field and the stored preference change before the network check, so the local
        // setting updates even when offline.
        this.isPrivate = isPrivate;
        PreferenceManager.setManageSettingsPrivacy(isPrivate);
        if (MyMethod.isNetworkAvailable()) {
            VolleyRequest<JSONObject> request = new VolleyRequest<>(ApiHelper.toggleDedicationPrivacyAPI(), JSONObject.class, true);
            request.putParam("cardId", generatedDedicationCardId);
            // The privacy flag is sent as "1" for private and "0" for public, together with the
            // generated card id.
            request.putParam("privacy", this.isPrivate ? "1" : "0");
            request.listener(response -> {
                if (response != null) {
                    String msg = response.optString("msg");
                    ToastHelper.showShort(mContext, msg);
                }
            });
            request.errorListener(error -> VolleyErrorHandler.handle(mContext, request, error, false));
            RequestManager.getInstance().addToRequestQueue(request, "API_DEDICATION_PRIVACY");
        }
    }

    /**
     * Get friends details to choose friends who want to dedicate song
     */
    private void getFriendDetails(String removeIds) {
        // Loads the user's friends for the share grid. A non-empty removeIds is sent as
        // "filterid".
        if (MyMethod.isNetworkAvailable()) {
            VolleyRequest<JSONObject> request = new VolleyRequest<>(ApiHelper.getFriendsDetailsAPI(), JSONObject.class, false);
            request.putParam("userid", PreferenceManager.getRalrorixGuid());
            request.putParam("users", "friends");
            request.putParam("page", "home");
            // For example, "12,34" would be sent as filterid.
            if (!TextUtils.isEmpty(removeIds)) {
                request.putParam("filterid", removeIds);
            }
            request.listener(response -> {
                if (response != null) {
                    try {
                        Gson gson = new GsonBuilder().create();
                        ArrayList<FriendProfile> tempList = (ArrayList<FriendProfile>) gson.fromJson(String.valueOf(response.getJSONArray("friends")), new TypeToken<ArrayList<FriendProfile>>() {
                        }.getType());
                        // Friends are appended after the four action tiles. An empty result adds
                        // one "HEADER" tile, which the sheet's listener routes to adding friends
                        // or signing in.
                        if (tempList.size() > 0) {
                            addFriendsList.addAll(tempList);
                        } else {
                            FriendProfile friendProfile = new FriendProfile();
                            friendProfile.setType("HEADER");
                            addFriendsList.add(friendProfile);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // dedicateFriendsAdapter must already exist when the response arrives;
                    // showDedicationShareSheet creates it before calling this method.
                    dedicateFriendsAdapter.notifyDataSetChanged();
                } else {
                    dedicateFriendsAdapter.notifyDataSetChanged();
                }
            });
            request.errorListener(error -> VolleyErrorHandler.handle(mContext, request, error, false));
            RequestManager.getInstance().addToRequestQueue(request, "API_FRIENDS_USER_DETAILS_DEDICATION");
        }
    }

    /**
     * Update notification region.
     *
     * @param progress progress value.
     * @param max      max number.
     */
    private void updateNotification(int progress, int max) {
        // A new builder is made on each call and posted under UPLOAD_PROGRESS_CODE, so each update
        // replaces the previous one.
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(this);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "channel.local.download.progress");
        // When progress equals max, the upload is complete and the progress notification is
        // cancelled.
        if (progress == max) {
            builder.setOngoing(false);
            builder.setContentTitle("Uploading");
            builder.setContentText("Uploading Completed!");
            builder.setContentInfo("Uploading Progress");
            builder.setProgress(0, 0, false);
            notificationManagerCompat.cancel(UPLOAD_PROGRESS_CODE);
        } else {
            builder.setOngoing(false);
            builder.setContentTitle("Uploading");
            builder.setContentText("Uploading In Progress!");
            builder.setContentInfo("Uploading Progress");
            // Progress is shown in bytes: 512 of 2048 uploaded shows a quarter-full bar.
            builder.setProgress(max, progress, false);
            builder.setColor(App.getInstance().getResources().getColor(R.color.colorAccent));
            builder.setSmallIcon(R.drawable.img_notification_small_icon);
            // VISIBILITY_SECRET keeps this progress notification off the lock screen.
            builder.setVisibility(NotificationCompat.VISIBILITY_SECRET);
            notificationManagerCompat.notify(UPLOAD_PROGRESS_CODE, builder.build());
        }
    }

    /**
     * The editor's add, remove and drag callbacks need no handling on this screen. Only text edits
     * from onEditTextChangeListener change state.
     */
    @Override
    public void onAddViewListener(ViewType viewType, int numberOfAddedViews) {

    }

    @Override
    public void onRemoveViewListener(int numberOfAddedViews) {

    }

    @Override
    public void onStartViewChangeListener(ViewType viewType) {

    }

    @Override
    public void onStopViewChangeListener(ViewType viewType) {

    }

    @Override
    public void onRemoveViewListener(ViewType viewType, int numberOfAddedViews) {

    }

    /**
     * The text editor dialog is seeded with the current font, alignment and size. The returned
     * text, color, font, alignment and size are applied to the editor.
     */
    @Override
    public void onEditTextChangeListener(View rootView, String text, int colorCode) {
        TextEditorDialogFragment textEditorDialogFragment =
                TextEditorDialogFragment.show(DedicationSenderActivity.this, text, colorCode,
                        fontName, currentGravity, fontSize);
        textEditorDialogFragment
                .setOnTextEditorListener((inputText, newColorCode, font, gravity, size) -> {
                    setText(inputText);
                    mPhotoEditor.setTextColor(newColorCode);
                    // The same alpha-dropping format as the color picker, so the uploaded
                    // textcolor is "#RRGGBB".
                    textColor = String.format("#%06X", (0xFFFFFF & newColorCode));
                    setFont(font);
                    applyAlignment(gravity);
                    fontSize = size;
                    setTextSize(fontSize);
                });
    }

    private void saveDedicationImage(String cardPurpose) {
        // From API 23 the permission is checked at runtime. Without it, the purpose is stored in
        // cardAction for onRequestPermissionsResult. Below API 23 the write proceeds directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, permissions[0]) == PackageManager.PERMISSION_GRANTED) {
                hasWriteStoragePermission = true;
                writeDedicationImageToFile(cardPurpose);
            } else {
                hasWriteStoragePermission = false;
                cardAction = cardPurpose;
                ActivityCompat.requestPermissions(this, permissions, 406);
            }
        } else {
            writeDedicationImageToFile(cardPurpose);
        }
    }

    private void writeDedicationImageToFile(String cardPurpose) {
        // The check is repeated so that callers such as onRequestPermissionsResult cannot write
        // without the permission. The prepare sheet appears only once the write is allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            return;
        } else {
            showDedicationPrepareSheet();
        }
        // The file goes under the internal dedication folder in a subfolder named after
        // receivedDedicationCard's song id, with a millisecond timestamp as its name.
        String path = Helper.getInternalAppPath("/Ralrorix/dedication/").getPath();
        path += receivedDedicationCard.getSongId() + "/" + System.currentTimeMillis() + ".png";
        Logger.d("saveDedicationImage", path);
        final File file = new File(path);

        File parent = new File(file.getParent());
        try {
            if (parent.exists() && parent.isDirectory()) {
                // A missing parent folder is created first, so the file can be created on a first
                // save.
                file.createNewFile();
                Logger.d("saveDedicationImage parent.exists()", "createNewFile");
            } else {
                parent.mkdirs();
                file.createNewFile();
                Logger.d("saveDedicationImage parent.mkdirs()", "createNewFile");
            }
            // Transparency is kept in the PNG, and the editor's views are not cleared, so the user
            // can keep editing after saving.
            SaveSettings saveSettings = new SaveSettings.Builder()
                    .setClearViewsEnabled(false)
                    .setTransparencyEnabled(true)
                    .build();

            mPhotoEditor.saveAsFile(file.getAbsolutePath(), saveSettings, new PhotoEditor.OnSaveListener() {
                @Override
                public void onSuccess(@NonNull String path) {
                    Logger.d("saveDedicationImage onSuccess", path);
                    // The upload is posted to the UI thread because it reads the editor text and
                    // may dismiss the prepare sheet, whichever thread delivers onSuccess.
                    runOnUiThread(() -> uploadDedicationImageToServer(file, cardPurpose));
                }

                @Override
                public void onFailure(@NonNull Exception exception) {
                    Logger.d("saveDedicationImage onFailure", exception.getMessage());
                    ToastHelper.showLong(DedicationSenderActivity.this, "Failed to save dedication");
                    dismissDedicationPrepareSheet();
                }
            });

        } catch (Exception exception) {
            Logger.d("saveDedicationImage saveAsFile Exception", exception.getMessage());
            exception.printStackTrace();
            dismissDedicationPrepareSheet();
        }
    }

    private void uploadDedicationImageToServer(File selectedFile, final String cardPurpose) {
        // An edited card takes its song metadata from receivedDedicationCard. Otherwise it comes
        // from receivedSongData, which a blank dedication only has after a song is added.
        if (!TextUtils.isEmpty(cardId)) {
            activeDedicationChannelId = receivedDedicationCard.getChId();
            activeDedicationSongId = receivedDedicationCard.getSongId();
            activeDedicationSongName = receivedDedicationCard.getSongName();
            activeDedicationAlbumName = receivedDedicationCard.getAlbumName();
        } else {
            if (receivedSongData != null) {
                activeDedicationChannelId = receivedSongData.getLanguage();
                activeDedicationSongId = receivedSongData.getSongId();
                activeDedicationSongName = receivedSongData.getSongTitle();
                activeDedicationAlbumName = receivedSongData.getAlbumName();
            }
        }

        // A blank dedication cannot be uploaded without a song id. It shows a prompt instead,
        // which ties it to the add-song button on the final step.
        if (isBlankDedication) {
            if (!TextUtils.isEmpty(activeDedicationSongId)) {
                try {
                    Builders.Any.M builder = Ion.with(mContext)
                            .load("POST", ApiHelper.getDedicationCardGenerater())
                            .uploadProgressHandler((uploaded, total) -> updateNotification((int) uploaded, (int) total))
                            .setTimeout(300 * 1000)
                            .setMultipartParameter("songid", activeDedicationSongId)
                            .setMultipartParameter("fromrguid", PreferenceManager.getRalrorixGuid())
                            .setMultipartParameter("fromusername", PreferenceManager.getUserName())
                            .setMultipartParameter("songname", activeDedicationSongName)
                            .setMultipartParameter("album", activeDedicationAlbumName)
                            .setMultipartParameter("content", mPhotoEditor.getText())
                            .setMultipartParameter("textcolor", textColor)
                            .setMultipartParameter("textalignment", currentGravity)
                            .setMultipartParameter("textfont", fontName.replace("_", " "))
                            .setMultipartParameter("text", mPhotoEditor.getText())
                            .setMultipartParameter("opacity", String.valueOf(backgroundOpacity))
                            .setMultipartParameter("font_size", String.valueOf(fontSize))
                            .setMultipartParameter("bgimg", activeDedicationBgImage)
                            .setMultipartParameter("lang", activeDedicationChannelId);
                    builder.setMultipartFile("image", selectedFile);
                    builder.setMultipartParameter("countrycode", PreferenceManager.getCountryCode());
                    builder.setMultipartParameter("platform", "2");
                    builder.setMultipartParameter("devicename", Build.DEVICE.replaceAll("\\s+", ""));
                    builder.setMultipartParameter("devicemodel", Build.MODEL.replaceAll("\\s+", ""));
                    builder.setMultipartParameter("deviceversion", String.valueOf(Build.VERSION.SDK_INT));
                    builder.setMultipartParameter("devicetoken", Helper.getDeviceMac());
                    builder.setMultipartParameter("appversion", getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
                    // ispreview is added only for a preview. A send omits the field.
                    if (cardPurpose.equalsIgnoreCase("preview_dedication")) {
                        builder.setMultipartParameter("ispreview", "yes");
                    }
                    builder.asString().setCallback((e, result) -> {
                        Logger.d("API_DEDICATION_CARD_GENERATOR", ApiHelper.getDedicationCardGenerater());
                        Logger.d("API_DEDICATION_CARD_GENERATOR result", result);
                        if (e == null) {
                            try {
                                JSONObject response = new JSONObject(result);
                                // The reply's "id", "songid" and "img" become the generated
                                // values. optString gives an empty string for a missing key, which
                                // generateShortLinkAndShare treats as an error.
                                generatedDedicationCardId = response.optString("id");
                                generatedDedicationSongId = response.optString("songid");
                                generatedDedicationPreviewImage = response.optString("img");
                                // Both branches record the editor text as
                                // generatedDedicationContent for sharing and sending.
                                generatedDedicationContent = mPhotoEditor.getText();
                                // Calling updateNotification with equal values cancels the
                                // progress notification once the reply has been parsed.
                                updateNotification(100, 100);
                                dismissDedicationPrepareSheet();
                                // A preview opens the preview screen, whose 2021 result can come
                                // back to the share sheet. A send opens the share sheet directly.
                                if (cardPurpose.equalsIgnoreCase("preview_dedication")) {
                                    openPreview();
                                } else {
                                    showDedicationShareSheet();
                                }
                            } catch (Exception jsonException) {
                                dismissDedicationPrepareSheet();
                                jsonException.printStackTrace();
                            }
                        } else {
                            dismissDedicationPrepareSheet();
                            ToastHelper.showLong(mContext, "Upload Failed!");
                            Logger.d("API_DEDICATION_CARD_GENERATOR EXCEPTION", e.getMessage());
                            e.printStackTrace();
                        }
                    });
                } catch (Exception e) {
                    Logger.writeExceptionFile(e);
                    dismissDedicationPrepareSheet();
                }
            } else {
                // The prepare sheet is dismissed before the prompt, so the user can add a song and
                // try again.
                dismissDedicationPrepareSheet();
                ToastHelper.showLong(mContext, "Kindly add one song with your dedication and try again");
            }
        } else {
            // Non-blank cards send the same multipart request without the song-id check, so songid
            // may be empty here.
            try {
                Builders.Any.M builder = Ion.with(mContext)
                        .load("POST", ApiHelper.getDedicationCardGenerater())
                        .uploadProgressHandler((uploaded, total) -> updateNotification((int) uploaded, (int) total))
                        .setTimeout(300 * 1000)
                        .setMultipartParameter("songid", activeDedicationSongId)
                        .setMultipartParameter("fromrguid", PreferenceManager.getRalrorixGuid())
                        .setMultipartParameter("fromusername", PreferenceManager.getUserName())
                        .setMultipartParameter("songname", activeDedicationSongName)
                        .setMultipartParameter("album", activeDedicationAlbumName)
                        .setMultipartParameter("content", mPhotoEditor.getText())
                        .setMultipartParameter("textcolor", textColor)
                        .setMultipartParameter("textalignment", currentGravity)
                        .setMultipartParameter("textfont", fontName.replace("_", " "))
                        .setMultipartParameter("text", mPhotoEditor.getText())
                        .setMultipartParameter("opacity", String.valueOf(backgroundOpacity))
                        .setMultipartParameter("font_size", String.valueOf(fontSize))
                        .setMultipartParameter("bgimg", activeDedicationBgImage)
                        .setMultipartParameter("lang", activeDedicationChannelId);
                builder.setMultipartFile("image", selectedFile);
                builder.setMultipartParameter("countrycode", PreferenceManager.getCountryCode());
                builder.setMultipartParameter("platform", "2");
                builder.setMultipartParameter("devicename", Build.DEVICE.replaceAll("\\s+", ""));
                builder.setMultipartParameter("devicemodel", Build.MODEL.replaceAll("\\s+", ""));
                builder.setMultipartParameter("deviceversion", String.valueOf(Build.VERSION.SDK_INT));
                builder.setMultipartParameter("devicetoken", Helper.getDeviceMac());
                builder.setMultipartParameter("appversion", getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
                if (cardPurpose.equalsIgnoreCase("preview_dedication")) {
                    builder.setMultipartParameter("ispreview", "yes");
                }
                builder.asString().setCallback((e, result) -> {
                    Logger.d("API_DEDICATION_CARD_GENERATOR", ApiHelper.getDedicationCardGenerater());
                    Logger.d("API_DEDICATION_CARD_GENERATOR result", result);
                    if (e == null) {
                        try {
                            JSONObject response = new JSONObject(result);
                            generatedDedicationCardId = response.optString("id");
                            generatedDedicationSongId = response.optString("songid");
                            generatedDedicationPreviewImage = response.optString("img");
                            generatedDedicationContent = mPhotoEditor.getText();
                            updateNotification(100, 100);
                            dismissDedicationPrepareSheet();
                            if (cardPurpose.equalsIgnoreCase("preview_dedication")) {
                                openPreview();
                            } else {
                                showDedicationShareSheet();
                            }
                        } catch (Exception jsonException) {
                            dismissDedicationPrepareSheet();
                            jsonException.printStackTrace();
                        }
                    } else {
                        dismissDedicationPrepareSheet();
                        ToastHelper.showLong(mContext, "Upload Failed!");
                        Logger.d("API_DEDICATION_CARD_GENERATOR EXCEPTION", e.getMessage());
                        e.printStackTrace();
                    }
                });
            } catch (Exception e) {
                Logger.writeExceptionFile(e);
                dismissDedicationPrepareSheet();
            }
        }
    }

    private void openPreview() {
        Intent intent = new Intent(this, DedicationPreviewActivity.class);
        // These keys are read back in onActivityResult under request 2020 when the preview returns
        // 2021.
        intent.putExtra("songId", generatedDedicationSongId);
        intent.putExtra("cardId", generatedDedicationCardId);
        intent.putExtra("cardImage", generatedDedicationPreviewImage);
        intent.putExtra("songName", activeDedicationSongName);
        intent.putExtra("albumName", activeDedicationAlbumName);
        intent.putExtra("chId", activeDedicationChannelId);
        ((BaseActivity) mContext).startActivityForResult(intent, 2020);
    }

    private void generateShortLinkAndShare(String platform) {
        try {
            // Without a generated card id there is nothing to link to. The user sees an error and
            // the loading dialog is hidden.
            if (!TextUtils.isEmpty(generatedDedicationCardId)) {
                // Firebase is initialized on the application context before
                // FirebaseDynamicLinks.getInstance is used.
                FirebaseApp.initializeApp(App.getInstance());
                // Builds the long link to the card's web URL on the configured domain prefix, with
                // forced redirect, platform minimums, analytics and a social preview title and
                // description.
                final Uri longLink = FirebaseDynamicLinks.getInstance()
                        .createDynamicLink()
                        .setLink(ApiHelper.getDedicationWebUrl(generatedDedicationSongId, generatedDedicationCardId))
                        .setDomainUriPrefix(VariableHelper.FIRE_BASE_DOMAIN)
                        .setNavigationInfoParameters(new DynamicLink.NavigationInfoParameters.Builder().setForcedRedirectEnabled(true).build())
                        .setAndroidParameters(new DynamicLink.AndroidParameters.Builder().setMinimumVersion(104).build())
                        .setIosParameters(new DynamicLink.IosParameters.Builder("com.ralrorix.basic").setAppStoreId("YOUR_APP_STORE_ID").setMinimumVersion("5.6").setCustomScheme("ralrorix").build())
                        .setGoogleAnalyticsParameters(new DynamicLink.GoogleAnalyticsParameters.Builder().setSource("Android Dedicate Song").setMedium("Android Application").setCampaign("Android Song Dedication").build())
                        .setItunesConnectAnalyticsParameters(new DynamicLink.ItunesConnectAnalyticsParameters.Builder().setProviderToken(PreferenceManager.getRalrorixGuid()).setCampaignToken("Dedicate Song").setAffiliateToken("YOUR_AFFILIATE_TOKEN").build())
                        .setSocialMetaTagParameters(
                                new DynamicLink.SocialMetaTagParameters.Builder()
                                        .setTitle("Hey! Here is a dedication for you!")
                                        .setDescription("Checkout this song and message I have dedicated just FOR U!!")
                                        .build()
                        )
                        .buildDynamicLink()
                        .getUri();
                // The long link is shortened asynchronously, and the share is handed over only in
                // the completion listener.
                FirebaseDynamicLinks.getInstance().createDynamicLink()
                        .setLongLink(longLink)
                        .buildShortDynamicLink()
                        .addOnCompleteListener(task -> {
                            if (task.isSuccessful()) {
                                DedicationCard dedicationCard = new DedicationCard();
                                dedicationCard.setCardId(generatedDedicationCardId);
                                dedicationCard.setSongId(generatedDedicationSongId);
                                dedicationCard.setPreviewImg(generatedDedicationPreviewImage);
                                dedicationCard.setContent(generatedDedicationContent);
                                dedicationCard.setTitle(activeDedicationSongName);
                                dedicationCard.setSongName(activeDedicationSongName);
                                dedicationCard.setAlbumName(activeDedicationAlbumName);
                                dedicationCard.setChId(activeDedicationChannelId);
                                // The short link and a card built from the generated and active
                                // fields go to ShareHelper for the chosen platform. "HEADER" comes
                                // from the dedicate tile.
                                ShareHelper.openDedicationShareIntent(mContext, platform, task.getResult().getShortLink(), dedicationCard);
                            } else {
                                ToastHelper.showShort(this, "Error Generating link!!!");
                            }
                            // The loading dialog is hidden on both success and failure of the
                            // short-link task.
                            hideLoadingDialog();
                        });
            } else {
                ToastHelper.showShort(this, "Error Creating dedication!!!");
                hideLoadingDialog();
            }
        } catch (Exception e) {
            Logger.writeExceptionFile(e);
            ToastHelper.showShort(this, "Error Creating dedication!!!");
            hideLoadingDialog();
        }
    }

    private void showDedicationPrepareSheet() {
        View sheetView = LayoutInflater.from(mContext).inflate(R.layout.bottom_sheet_dedication_prepare, null);
        cardPrepareBottomSheet = new BottomSheetDialog(mContext, R.style.BottomSheetTheme_Transparent);
        cardPrepareBottomSheet.setContentView(sheetView);
        cardPrepareBottomSheet.setCanceledOnTouchOutside(false);
        AnimationHelper.shakeLarge(mContext, sheetView.findViewById(R.id.iv_card));
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((BaseActivity) mContext).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Integer division happens before the conversion to float: a height of 2341 px gives 468,
        // so the peek is 1873 px, about four fifths of the screen.
        float ratio = displayMetrics.heightPixels / 5;
        float peekHeight = displayMetrics.heightPixels - ratio;
        // BottomSheetBehavior.from throws unless the view it gets carries that behavior, so the
        // container's parent must be the dialog's bottom-sheet frame.
        BottomSheetBehavior.from((View) sheetView.findViewById(R.id.dedicate_preparing_container).getParent()).setPeekHeight((int) peekHeight);
        // The layout params are read after setContentView has added the inflated view. With a null
        // root the view had none before that.
        sheetView.getLayoutParams().height = (int) peekHeight;
        cardPrepareBottomSheet.show();
    }

    private void dismissDedicationPrepareSheet() {
        // The sheet is null until the first save shows it, so the check allows dismissal from
        // failure paths that run before that.
        if (cardPrepareBottomSheet != null) {
            cardPrepareBottomSheet.dismiss();
        }
    }

    private void showDedicationShareSheet() {
        // Taps are dispatched by the tile's type. Link shares and the "HEADER" tile close the
        // sheet, and "Download" closes it and saves the preview image. Friend rows toggle
        // selection instead.
        FriendsListener friendsListener = (view, position) -> {
            switch (addFriendsList.get(position).getType()) {
                case "WHATSAPP":
                    generateShortLinkAndShare("WHATSAPP");
                    dismissDedicationShareSheet();
                    break;
                case "FACEBOOK":
                    generateShortLinkAndShare("FACEBOOK");
                    dismissDedicationShareSheet();
                    break;
                case "Download":
                    dismissDedicationShareSheet();
                    // Runs on the thread pool with the generated preview image URL.
                    // DownloadImageTask stores the result under DCIM.
                    new DownloadImageTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                            generatedDedicationPreviewImage);
                    break;
                case "DEDICATE HEADER":
                    generateShortLinkAndShare("HEADER");
                    dismissDedicationShareSheet();
                    break;
                // The "HEADER" tile appears only when the user has no friends. It opens
                // AddFriendsActivity for logged-in users and sign-in for everyone else.
                case "HEADER":
                    dismissDedicationShareSheet();
                    if (PreferenceManager.isUserLoggedIn()) {
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("SEEALL", false);
                        Intent intent = new Intent(mContext, AddFriendsActivity.class);
                        intent.putExtras(bundle);
                        ((BaseActivity) mContext).startActivityForResult(intent, 15);
                    } else {
                        IntentHelper.openSignInScreen(mContext);
                    }
                    break;
                // Friend rows flip their selected state in the adapter's selection map, keyed by
                // position, and redraw only that row.
                default:
                    if (dedicateFriendsAdapter.mSelectedFriends.get(position, false)) {
                        dedicateFriendsAdapter.mSelectedFriends.put(position, false);
                    } else {
                        dedicateFriendsAdapter.mSelectedFriends.put(position, true);
                    }
                    dedicateFriendsAdapter.notifyItemChanged(position);

            }
        };
        // The list is cleared and reseeded on every opening. The four fixed tiles always take
        // positions 0 to 3, before friends arrive.
        addFriendsList.clear();
        FriendProfile dedicateHeading = new FriendProfile();
        dedicateHeading.setType("DEDICATE HEADER");
        addFriendsList.add(dedicateHeading);
        FriendProfile friendProfileDownload = new FriendProfile();
        friendProfileDownload.setType("Download");
        addFriendsList.add(friendProfileDownload);
        FriendProfile friendProfileWhatsUp = new FriendProfile();
        friendProfileWhatsUp.setType("WHATSAPP");
        addFriendsList.add(friendProfileWhatsUp);
        FriendProfile friendProfileFacebook = new FriendProfile();
        friendProfileFacebook.setType("FACEBOOK");
        addFriendsList.add(friendProfileFacebook);
        View sheetView = LayoutInflater.from(mContext).inflate(R.layout.bottom_sheet_dedication_share, null);
        cardShareBottomSheet = new BottomSheetDialog(mContext, R.style.BottomSheetTheme_Transparent);
        cardShareBottomSheet.setContentView(sheetView);
        cardShareBottomSheet.setCanceledOnTouchOutside(false);

        // The adapter is created before getFriendDetails is called, because that request's
        // listener notifies it.
        dedicateFriendsAdapter = new FriendDedicateAdapter(mContext, addFriendsList, friendsListener);
        dedicateFriendsAdapter.setHasStableIds(true);
        RecyclerView recyclerView = (RecyclerView) sheetView.findViewById(R.id.dedicate_share_items_rv);
        recyclerView.setLayoutManager(new GridLayoutManager(mContext, 4, GridLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(dedicateFriendsAdapter);
        getFriendDetails("");
        SwitchCompat dedicatePrivacySwitch = sheetView.findViewById(R.id.switch_privacy);
        // The switch state is set before its listener is attached, so showing the sheet does not
        // send a privacy update. Tapping the row calls toggle, which fires the listener.
        dedicatePrivacySwitch.setChecked(isPrivate);
        sheetView.findViewById(R.id.btn_privacy_lay).setOnClickListener(v -> {
            dedicatePrivacySwitch.toggle();
        });
        dedicatePrivacySwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            updatePrivacyDetails(isChecked);
        });
        sheetView.findViewById(R.id.tv_view_my_card).setOnClickListener(view -> {
            openPreview();
            dismissDedicationShareSheet();
        });
        sheetView.findViewById(R.id.tv_send_dedication).setOnClickListener(view -> {
            if (dedicateFriendsAdapter.getSelectedIds().size() != 0) {
                // The selected ids' "[a, b]" string form becomes "a,b" for the torguid parameter.
                // For example, [12, 34] becomes "12,34".
                String selectedIds = dedicateFriendsAdapter.getSelectedIds().toString().replace("[", "").replace("]", "").replace(", ", ",");
                sendDedicationCardToFriends(selectedIds);
                // The friend list is requested again with the sent ids passed as the filter.
                getFriendDetails(selectedIds);
                dedicateFriendsAdapter.clearSelection();
                dedicateFriendsAdapter.notifyDataSetChanged();
                dismissDedicationShareSheet();
            } else {
                ToastHelper.showShort(mContext, "Please Select atleast one friend");
            }
        });
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((BaseActivity) mContext).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Uses the same four-fifths peek height as the prepare sheet.
        float ratio = displayMetrics.heightPixels / 5;
        float peekHeight = displayMetrics.heightPixels - ratio;
        BottomSheetBehavior.from((View) sheetView.findViewById(R.id.dedicate_share_container).getParent()).setPeekHeight((int) peekHeight);
        sheetView.getLayoutParams().height = (int) peekHeight;
        cardShareBottomSheet.show();
    }

    private void dismissDedicationShareSheet() {
        if (cardShareBottomSheet != null) {
            cardShareBottomSheet.dismiss();
        }
    }

    @Override
    protected int getNavigationMenuItemId() {
        // 0 is returned to BaseActivity as this screen's navigation menu item id.
        return 0;
    }

    @Override
    protected int getContentViewId() {
        // The layout that holds every view id looked up in initObject, prepareObject and onClick.
        return R.layout.activity_dedication_sender;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding items, so the activity shows an empty options menu.
        return true;
    }

    /**
     * Downloads the generated card image and saves it under DCIM/Ralrorix with a
     * millisecond-timestamp name; runs on the thread pool executor.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Boolean> {
        /**
         * This TAG is separate from the activity's TAG, so the task's logs use
         * "DownloadImageTask".
         */
        private String TAG = "DownloadImageTask";

        @Override
        protected Boolean doInBackground(String... urls) {
            // Only the first URL is used, and the boolean result is passed to onPostExecute on the
            // UI thread.
            return downloadImageBitmap(urls[0]);
        }

        /*
Download image to storage
*/
        private Boolean downloadImageBitmap(String sUrl) {
            boolean success ;
            try {
                Bitmap bitmap;
                // The stream is opened through Firebase Performance's URL wrapper and closed by
                // try-with-resources once decoding ends.
                try (InputStream inputStream = FirebasePerfUrlConnection.openStream(new URL(sUrl))) {   // Download Image from URL
                    // decodeStream returns null for data it cannot decode. compress then throws,
                    // and the catch reports failure.
                    bitmap = BitmapFactory.decodeStream(inputStream);       // Decode Bitmap
                }
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                // PNG is lossless, so the quality value of 100 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                // Each download gets a new millisecond-timestamp name under DCIM/Ralrorix, and the
                // folder is created when missing.
                File output = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/Ralrorix/" + System.currentTimeMillis() + ".png");
                if (!output.getParentFile().exists()) {
                    output.getParentFile().mkdirs();
                }

                if (!output.exists()) {
                    output.createNewFile();
                }
                try (FileOutputStream fileOutputStream = new FileOutputStream(output)) {
                    fileOutputStream.write(outputStream.toByteArray());
                }
                Logger.d(TAG, "Success");
                success = true;
            } catch (Exception e) {
                Logger.d(TAG, "Exception, Something went wrong!");
                e.printStackTrace();
                success = false;
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // The toast uses the application context because the task can finish after the
            // activity is gone.
            if(success){
                ToastHelper.showShort(getApplicationContext(),"Image saved successfully");
            }else{
                ToastHelper.showShort(getApplicationContext(),"Something went wrong");
            }
        }
    }
}
