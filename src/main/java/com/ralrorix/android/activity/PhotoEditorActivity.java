/*
 * Builds a dedication card: a background image with one editable text label drawn by PhotoEditor,
 * paired with a song whose 30 second preview can be played in place. onCreate reads the launch
 * extras, then initObject wires the views, the editor and the click handlers. For a lyric card
 * with no song passed in, getCardDetail fetches the card and then getSongInfo fetches its track.
 * The song fields (songId, resultSong, songName, albumName, albumImage) are shared by updateUI,
 * the preview player and the save path, and Next saves only once songId is non-empty. A preview
 * pauses the app's main player through storePlayerState and bottomBarPause, and bottomBarPlay
 * resumes it when the preview ends, times out or the screen is left; saving writes a PNG and hands
 * it, with the text style, to PostDedicationActivity.
 */
package com.ralrorix.android.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.gson.Gson;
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
import com.ralrorix.android.playback.client.MediaBrowserHelper;
import com.ralrorix.android.singleton.GlideApp;
import com.ralrorix.android.utils.Helper;
import com.ralrorix.android.utils.Logger;
import com.ralrorix.android.utils.MyMethod;
import com.ralrorix.android.utils.PhotoChooser;
import com.ralrorix.android.utils.PlaybackHelper;
import com.ralrorix.android.utils.TextEditorDialogFragment;
import com.ralrorix.android.utils.ToastHelper;
import com.ralrorix.module.photoeditor.OnPhotoEditorListener;
import com.ralrorix.module.photoeditor.PhotoEditor;
import com.ralrorix.module.photoeditor.PhotoEditorView;
import com.ralrorix.module.photoeditor.SaveSettings;
import com.ralrorix.module.photoeditor.ViewType;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

import org.json.JSONObject;

public class PhotoEditorActivity extends BaseActivity implements OnPhotoEditorListener, View.OnClickListener {
    private PhotoEditorView mPhotoEditorView;
    private PhotoEditor mPhotoEditor;
    /**
     * Id of the background card. getCardDetail sends it as "id", and it is replaced when a
     * background is picked in the bottom sheet.
     */
    private String cardId = "";
    /**
     * Remote background URL, loaded with Glide into the editor's source view and passed to
     * PostDedicationActivity on save.
     */
    private String bgImage = "";
    /**
     * Local background image from the launch extras or from a crop result, set directly on the
     * source view with setImageURI.
     */
    private Uri bgImageUri;
    /**
     * Filled from the font_family_names array in initObject, where a random entry sets the
     * starting font.
     */
    private String[] mAvailableFonts = new String[]{};
    /**
     * Holds a font resource name in the form setFont produces: lowercase, with underscores in
     * place of spaces.
     */
    private String fontName = "";
    /**
     * Text size handed to the editor. It comes from the text dialog or the loaded card, and the
     * size helpers step it by 5.
     */
    private int fontSize = 30;
    private PhotoChooser mPhotoChooser;
    /**
     * Index used by changeTextFont, reduced modulo the font count after each step.
     */
    private int currentFontPos = 1;
    /**
     * Text color as a packed ARGB int, either from the text dialog or parsed from the card's color
     * string by setColor.
     */
    private int txtColorCode;
    private String fontColorCode;
    private float backgroundOpacity;

    ChooseBackGroundAdapter dedicationCardAdapter;
    /**
     * The single storage permission, requested with code 402 by the picker and with code 406 by
     * the save path.
     */
    private String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Set only in onRequestPermissionsResult, and true only after code 402 is granted.
     */
    private boolean hasStoragePermission = false;
    private ImageView ivTextFont, ivChooseImage, ivClose;
    private TextView btnNext;
    private ImageView btnAddSong;
    private ConstraintLayout songRow;
    private TextView tvSongTitle;
    private TextView tvSubTitle;
    private ImageView ivAlbumImage;
    private ImageView ivPlayStopIndicator;
    private ImageView ivRemoveItem;

    /**
     * Song attached to the card. Its media URL feeds the preview, and it is forwarded to
     * PostDedicationActivity on save; the remove button sets it to null.
     */
    Song resultSong;
    /**
     * An empty value means no song is attached, and Next then shows a toast instead of saving.
     */
    private String songId = "";
    private String songName = "";
    /**
     * Label text. updateUI falls back to the editor's current text and then to songName when this
     * is empty.
     */
    private String dedicationTxt = "";
    private String albumImage = "";
    String mediaUrl;
    private String albumId = "";
    private String albumName = "";
    private String channelId = "";
    private boolean hasWriteStoragePermission = false;
    /**
     * Last card parsed by getCardDetail. Its fields are copied into the screen's own fields, not
     * read directly later.
     */
    private DedicationCard receivedDedicationCard = new DedicationCard();
    /**
     * Matched case-insensitively by setUpGravity against center, right and left. Any other value
     * leaves the editor's alignment unchanged.
     */
    private String currentGravity = "center";

    /**
     * isPlaying tracks whether the preview should be playing. isBottomBarPlaying records that a
     * preview paused the main player, which must later be resumed.
     */
    private boolean isPlaying = false, isBottomBarPlaying = false;
    /**
     * Set by playAudio just before prepare, so that the next READY state runs setProgress exactly
     * once.
     */
    private boolean seekPending = false;
    /**
     * Milliseconds. These defaults hold until setProgress recomputes them when a preview first
     * becomes ready.
     */
    int startPos = 0, endPos = 30000;
    /**
     * Backgrounds for the picker. After each load, index 0 holds a HEADER placeholder inserted
     * after the shuffle, so real cards start at position 1.
     */
    ArrayList<DedicationCard> mDedicationBGCardList = new ArrayList<>();
    /**
     * Created in initObject, used only for song previews, and released in onBackPressed and
     * onDestroy.
     */
    private SimpleExoPlayer mSimpleExoPlayer;
    /**
     * Drives the preview countdown from the player's state. Every other callback here is left
     * empty.
     */
    private Player.EventListener playerEventListener = new Player.EventListener() {

        @Override
        public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {

        }

        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

        }

        @Override
        public void onLoadingChanged(boolean isLoading) {

        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            // Buffering stops the 30 second countdown, and every READY restarts it. Only the first
            // READY of a preview calls setProgress, which also seeks to startPos, so a seek or a
            // rebuffer does not rewind it. The countdown only runs while the player is ready.
            switch (playbackState) {
                case Player.STATE_BUFFERING:
                    cancelProgress();
                    break;
                // Natural end of the preview, handled the same way as the countdown's onFinish
                // apart from the seek.
                case Player.STATE_ENDED:
                    isPlaying = false;
                    setPlayPause();
                    ivPlayStopIndicator.setImageResource(R.drawable.ic_play_solid_primary_small);
                    cancelProgress();
                    if (isBottomBarPlaying)
                        bottomBarPlay();
                    break;
                case Player.STATE_READY:
                    if (seekPending) {
                        seekPending = false;
                        setProgress();
                    } else {
                        cancelProgress();
                        mTimer.start();
                    }
                    break;
            }
        }

        @Override
        public void onRepeatModeChanged(int repeatMode) {

        }

        @Override
        public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {

        }

        @Override
        public void onPositionDiscontinuity(int reason) {

        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

        }

        @Override
        public void onSeekProcessed() {

        }

    };
    /**
     * Taken from the mylyriccard extra. When set and no song is passed in, the card is loaded from
     * the server with ctype=1.
     */
    private boolean isLyricCard = false;
    // Limits the song preview to 30 seconds, then ends it as STATE_ENDED does and rewinds to the
    // preview start
    private CountDownTimer mTimer = new CountDownTimer(30000, 1000) {
        // Ticks once a second over the 30000 ms run, 30 ticks in all. Only onFinish changes any
        // state.
        @Override
        public void onTick(long millisUntilFinished) {
            if (mSimpleExoPlayer != null) {
                mSimpleExoPlayer.getPlayWhenReady();
            }
        }

        @Override
        public void onFinish() {
            // As at the end of a preview, the play state and icon are reset and a main player that
            // had been playing is resumed. The player is also rewound.
            isPlaying = false;
            mSimpleExoPlayer.setPlayWhenReady(false);
            ivPlayStopIndicator.setImageResource(R.drawable.ic_play_solid_primary_small);
            // For a track longer than 50 s this is 20000 ms; otherwise it is 0.
            mSimpleExoPlayer.seekTo(startPos);
            if (isBottomBarPlaying)
                bottomBarPlay();
        }
    };

    /**
     * Reads the launch extras before initObject, because initObject decides what to show and load
     * from bgImage, bgImageUri, resultSong and isLyricCard.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent() != null) {
            // The data extra is the card id that getCardDetail later sends.
            cardId = getIntent().getStringExtra("data");
            bgImage = getIntent().getStringExtra("image");
            bgImageUri = (Uri) getIntent().getExtras().get("background");
            resultSong = (Song) getIntent().getExtras().get("id");
            fontName = getIntent().getStringExtra("preview_dedication_font_color");
            isLyricCard = getIntent().getBooleanExtra("mylyriccard", false);
            Logger.i("bgImage edit", bgImage);
        }
        initObject();
    }

    /**
     * Looks up every view by id, so it relies on the layout already being in place when onCreate
     * calls it. The player is created first so the song row's tap handler can reach it.
     */
    private void initObject() {
        mSimpleExoPlayer = ExoPlayerFactory.newSimpleInstance(this, new DefaultTrackSelector());
        mAvailableFonts = getResources().getStringArray(R.array.font_family_names);
        mPhotoEditorView = findViewById(R.id.photoEditorView);
        ivTextFont = findViewById(R.id.btn_edit_text_gravity);
        ivChooseImage = findViewById(R.id.btn_select_image);
        ivClose = findViewById(R.id.iv_close_btn);
        btnAddSong = findViewById(R.id.btn_add_song);
        btnNext = findViewById(R.id.btn_next);
        songRow = findViewById(R.id.song_row);
        tvSongTitle = findViewById(R.id.tv_song_title);
        tvSubTitle = findViewById(R.id.tv_sub_title);
        ivAlbumImage = findViewById(R.id.iv_album_image);
        ivPlayStopIndicator = findViewById(R.id.iv_play_stop_indicator);
        ivRemoveItem = findViewById(R.id.iv_song_remove);
        // Clearing songId makes Next refuse to save until another song is chosen.
        ivRemoveItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resultSong = null;
                songId = "";
                songRow.setVisibility(View.GONE);
            }
        });
        // Each tap flips the preview: it starts a fresh preview when stopped and pauses it when
        // playing.
        songRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onExoPlayerStateChanged(!isPlaying);
            }
        });
        mPhotoEditor = new PhotoEditor.Builder(this, mPhotoEditorView)
                .setPinchTextScalable(false)
                .build();
        // FIT_XY stretches the background to fill the editor view without keeping its aspect
        // ratio.
        mPhotoEditorView.getSource().setScaleType(ImageView.ScaleType.FIT_XY);
        mPhotoEditor.setOnPhotoEditorListener(this);
        Random mRand = new Random();
        // nextInt(length) returns 0 to length minus one, so with 5 fonts any of indices 0 to 4 can
        // be chosen.
        setFont(mAvailableFonts[mRand.nextInt(mAvailableFonts.length)]);
        ivClose.setOnClickListener(v -> finish());

        // A song passed in takes priority. The card is fetched only when no song was passed and
        // isLyricCard is set.
        if (resultSong != null) {
            songId = resultSong.getSongId();
            albumImage = resultSong.getAlbumArt();
            songName = resultSong.getSongTitleEn();
            albumId = resultSong.getAlbumId();
            albumName = resultSong.getAlbumName();
            channelId = resultSong.getLanguage();
            updateUI();
            ToastHelper.showShort(PhotoEditorActivity.this, resultSong.getSongTitleEn() + " is added with your Dedication");

        } else {
            if (isLyricCard)
                getCardDetail();
        }
        // Request code 17 is matched in onActivityResult, which reads the chosen song from the
        // song extra.
        btnAddSong.setOnClickListener(v -> {
            Intent intent = new Intent(mContext, DedicationAddSongActivity.class);
            intent.putExtra("hasSong", true);
            ((BaseActivity) mContext).startActivityForResult(intent, 17);
        });
        btnNext.setOnClickListener(v -> {
            if (!TextUtils.isEmpty(songId)) {
                saveDedicationImage("share_dedication");
            } else ToastHelper.showShort(mContext, "Please select a song");
        });
        // Opens the background picker. The sheet is shown right away, and its grid fills in when
        // the request returns.
        ivChooseImage.setOnClickListener(v -> {
            final BottomSheetDialog dialog = new BottomSheetDialog(mContext, R.style.BottomSheetTheme_Transparent);
            @SuppressLint("InflateParams") final View view = LayoutInflater.from(mContext).inflate(R.layout.bottom_sheet_dedication, null);
            dialog.setContentView(view);
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            dialog.setOnShowListener(dialogInterface -> {
                BottomSheetDialog d = (BottomSheetDialog) dialogInterface;
                BottomSheetBehavior.from(d.findViewById(R.id.design_bottom_sheet)).setState(BottomSheetBehavior.STATE_EXPANDED);
            });
            dialog.setCanceledOnTouchOutside(true);
            RecyclerView recyclerViewLatest = view.findViewById(R.id.recycle_view);
            view.findViewById(R.id.btm_sheet_close).setOnClickListener(closeButton -> dialog.dismiss());
            // With no network the sheet still opens, but its grid stays empty.
            if (MyMethod.isNetworkAvailable()) {
                VolleyRequest<JSONObject> request = new VolleyRequest<JSONObject>(ApiHelper.getDedicationBG(), JSONObject.class, false);
                request.errorListener(error -> {
                    VolleyErrorHandler.handle(mContext, request, error, true);
                });
                request.listener(response -> {
                    try {
                        mDedicationBGCardList.clear();
                        Gson gson = new GsonBuilder().create();
                        // The bgcards array is turned back into JSON text and parsed by Gson into
                        // a list of DedicationCard.
                        ArrayList<DedicationCard> bgCards = gson.fromJson(String.valueOf(response.getJSONArray("bgcards")), new TypeToken<ArrayList<DedicationCard>>() {
                        }.getType());
                        mDedicationBGCardList.addAll(bgCards);
                        Collections.shuffle(mDedicationBGCardList);
                        DedicationCard dedicationCard = new DedicationCard();
                        dedicationCard.setType("HEADER");
                        mDedicationBGCardList.add(0, dedicationCard);
                        // Position 0 is the header. From Android 6 on it requests the storage
                        // permission, and a grant leads to getLocalImage; every other position is
                        // a background card taken from the shuffled list.
                        dedicationCardAdapter = new ChooseBackGroundAdapter(mContext, mDedicationBGCardList, 3, position -> {
                            if (position == 0) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    requestPermissions(permissions, 402);
                                }
                                dialog.dismiss();
                            } else {
                                cardId = mDedicationBGCardList.get(position).getCardId();
                                bgImage = mDedicationBGCardList.get(position).getImage();
                                Logger.i("cardId", cardId);
                                Logger.i("bgImage", bgImage);
                                if (!TextUtils.isEmpty(bgImage))
                                    GlideApp.with(mContext).load(bgImage)
                                            .placeholder(R.drawable.img_default_square)
                                            .error(R.drawable.img_default_square)
                                            .into(mPhotoEditorView.getSource());
                                dialog.dismiss();
                            }
                        }, false, recyclerViewLatest);
                        recyclerViewLatest.setLayoutManager(new GridLayoutManager(this, 4, GridLayoutManager.VERTICAL, false));
                        recyclerViewLatest.setAdapter(dedicationCardAdapter);
                        dedicationCardAdapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        Logger.writeExceptionFile(e);
                        Helper.errorMessage(mContext);
                    }
                });
                RequestManager.getInstance().addToRequestQueue(request, "API_DEDICATION_BG_CARD");
            }
            // Sizes the sheet to four fifths of the screen height. On a 2000 px tall display that
            // is 2000 - 400 = 1600 px, used both as the peek height and as the root view's height.
            DisplayMetrics metrics = new DisplayMetrics();
            ((BaseActivity) mContext).getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int usableScreenHeight = metrics.heightPixels - (metrics.heightPixels / 5);
            View rootView = view.findViewById(R.id.rootView);
            BottomSheetBehavior behavior = BottomSheetBehavior.from((View) rootView.getParent());
            behavior.setPeekHeight(usableScreenHeight);
            rootView.getLayoutParams().height = usableScreenHeight;
            dialog.show();
        });

        // Opens the text dialog with the current text, color, font, alignment and size, then
        // applies whatever the dialog returns.
        ivTextFont.setOnClickListener(view -> {
            Logger.i("clicked", "ivTextFont");
            TextEditorDialogFragment
                    .show(PhotoEditorActivity.this, dedicationTxt, txtColorCode, fontName, currentGravity, fontSize)
                    .setOnTextEditorListener((dedicationTxt, color, fontName, gravity, fontSize) -> {
                        try {
                            txtColorCode = color;
                            PhotoEditorActivity.this.dedicationTxt = dedicationTxt;
                            PhotoEditorActivity.this.fontName = fontName;
                            PhotoEditorActivity.this.fontSize = fontSize;
                            // getIdentifier returns 0 when the name is not a font resource. A
                            // failed lookup ends in the catch below, leaving the fields already
                            // updated.
                            int fontId = getResources().getIdentifier(PhotoEditorActivity.this.fontName, "font", getPackageName());
                            Typeface fontFamily = ResourcesCompat.getFont(mContext, fontId);
                            mPhotoEditor.setText(fontFamily, dedicationTxt, color,
                                    PhotoEditorActivity.this.fontSize, true);
                            // Runs the name through setFont's normalising as well, then reapplies
                            // alignment and size separately from setText.
                            PhotoEditorActivity.this.setFont(PhotoEditorActivity.this.fontName);
                            setUpGravity(gravity);
                            setTextSize(PhotoEditorActivity.this.fontSize);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
        });

        //image set if exist start here
        if (!TextUtils.isEmpty(bgImage)) {
            GlideApp.with(mContext).load(bgImage).placeholder(R.drawable.img_default_square)
                    .error(R.drawable.img_default_square)
                    .into(mPhotoEditorView.getSource());
        }
        if (bgImageUri != null) {
            mPhotoEditorView.getSource().setImageURI(bgImageUri);
        }
    }

    /**
     * Restores a saved card's song, background, text, alignment, font, size and color. The song
     * request is queued first through getSongInfo while the other fields are filled from the card.
     */
    private void getCardDetail() {
        if (!MyMethod.isNetworkAvailable()) {
            return;
        }
        VolleyRequest<JSONObject> request = new VolleyRequest<JSONObject>(ApiHelper.getDedicationCardDetails(), JSONObject.class, true);
        request.putParam("id", cardId);
        if (isLyricCard)
            request.putParam("ctype", "1");
        request.putParam("v", "2");
        request.errorListener(error -> VolleyErrorHandler.handle(mContext, request, error, true));
        request.listener(response -> {
            try {
                Gson gson = new Gson();
                receivedDedicationCard = gson.fromJson(response.getJSONObject("dedication_detail").toString(), DedicationCard.class);
                songId = receivedDedicationCard.getSongId();
                getSongInfo();
                bgImage = receivedDedicationCard.getImage();
                // Blank strings in the reply keep the current values for content, alignment, font,
                // album name and song name.
                if (!TextUtils.isEmpty(receivedDedicationCard.getContent()))
                    dedicationTxt = receivedDedicationCard.getContent();
                if (!TextUtils.isEmpty(receivedDedicationCard.getTextAlignment()))
                    currentGravity = receivedDedicationCard.getTextAlignment();
                if (!TextUtils.isEmpty(receivedDedicationCard.getFont()))
                    fontName = receivedDedicationCard.getFont();
                if (!TextUtils.isEmpty(receivedDedicationCard.getAlbumName()))
                    albumName = receivedDedicationCard.getAlbumName();
                if (!TextUtils.isEmpty(receivedDedicationCard.getSongName()))
                    songName = receivedDedicationCard.getSongName();
                // chId and fontSize are copied as given, with no blank check.
                channelId = receivedDedicationCard.getChId();
                fontSize = receivedDedicationCard.getFontSize();
                GlideApp.with(mContext).load(receivedDedicationCard.getImage())
                        .placeholder(R.drawable.img_default_square)
                        .error(R.drawable.img_default_square)
                        .into(mPhotoEditorView.getSource());
                // Applies text, size, font and color to the editor before updateUI. updateUI then
                // keeps dedicationTxt because it is already set.
                setText(dedicationTxt);
                setTextSize(fontSize);
                setFont(fontName);
                setColor(receivedDedicationCard.getTextColor());
                updateUI();
            } catch (Exception e) {
                Logger.writeExceptionFile(e);
                Helper.errorMessage(mContext);
            }
        });
        RequestManager.getInstance().addToRequestQueue(request, "API_DEDICATION_CARD");
    }

    /**
     * Color.parseColor takes forms such as #RRGGBB or #AARRGGBB, so "#FF0000" gives 0xFFFF0000. An
     * empty string falls back to white and leaves txtColorCode unchanged.
     */
    private void setColor(String colorCode) {
        try {
            if (!TextUtils.isEmpty(colorCode)) {
                // A malformed string throws IllegalArgumentException, which this catch does not
                // take. In getCardDetail it reaches that method's handler, which logs it and shows
                // the error message.
                mPhotoEditor.setTextColor(Color.parseColor(colorCode));
                Logger.i("parse color", Color.parseColor(colorCode) + "");
                txtColorCode = Color.parseColor(colorCode);
            } else mPhotoEditor.setTextColor(getResources().getColor(R.color.white));
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * true always starts a fresh preview through playAudio. false only pauses the preview and
     * stops the countdown, without resuming the main player.
     */
    public void onExoPlayerStateChanged(boolean play) {
        if (mSimpleExoPlayer != null) {
            if (play) {
                playAudio();
                ivPlayStopIndicator.setImageResource(R.drawable.ic_stop_primary);
            } else {
                isPlaying = false;
                mSimpleExoPlayer.setPlayWhenReady(false);
                ivPlayStopIndicator.setImageResource(R.drawable.ic_play_solid_primary_small);
                cancelProgress();
            }
        }
    }

    /**
     * Pauses the app's main player through the media session's transport controls.
     */
    private void bottomBarPause() {
        MediaBrowserHelper.getTransportControls().pause();
    }

    // Preview window: from 20s for tracks longer than 50s, otherwise from the start
    private void setProgress() {
        // Restarting the countdown here gives each preview a full 30 s from its seek. For example,
        // a 200000 ms track gives startPos 20000 and endPos 50000, a 40000 ms track gives 0 and
        // 30000, and a 20000 ms track gives 0 and 20000.
        cancelProgress();
        try {
            mTimer.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (mSimpleExoPlayer.getDuration() > 50000) {
            startPos = 20000;
            endPos = (int) Math.min(50000, mSimpleExoPlayer.getDuration());
            mSimpleExoPlayer.seekTo(startPos);
        } else {
            startPos = 0;
            endPos = (int) Math.min(30000, mSimpleExoPlayer.getDuration());
            mSimpleExoPlayer.seekTo(startPos);
        }
    }

    private void cancelProgress() {
        mTimer.cancel();
    }

    /**
     * Prepares the song's media URL from scratch on every play. A null resultSong ends in the
     * catch, where the error is only logged.
     */
    private void playAudio() {
        try {
            mediaUrl = ApiHelper.getRegularURL(resultSong.getMediaUrl());
            Logger.d("SongURL", mediaUrl);
            DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, "Ralrorix"));
            ExtractorMediaSource mediaSource = new ExtractorMediaSource.Factory(dataSourceFactory)
                    .createMediaSource(Uri.parse(mediaUrl));
            // prepare with resetPosition true starts from 0. The flag must be set before it so the
            // first READY seeks to the preview start.
            seekPending = true;
            mSimpleExoPlayer.prepare(mediaSource, true, true);
            mSimpleExoPlayer.addListener(playerEventListener);
            isPlaying = true;
            // Runs after isPlaying is set. The main player is paused only if it was playing or if
            // an earlier preview already holds it paused.
            if (storePlayerState())
                bottomBarPause();
            setPlayPause();
        } catch (Exception e) {
            Logger.writeExceptionFile(e);
        }
    }

    // Remembers whether the main player was playing so it can be resumed afterwards
    private boolean storePlayerState() {
        // The flag stays set while a preview holds the main player paused, so a later preview does
        // not lose it, until bottomBarPlay resumes the main player and clears it. From then on a
        // preview records the main player's state again.
        isBottomBarPlaying = mIsPlaying || isBottomBarPlaying;
        return isBottomBarPlaying;
    }

    /**
     * Fetches the track for songId. updateUI runs right after the request is queued, so the row
     * shows songName and albumName at once, and the reply later replaces resultSong, mediaUrl and
     * the album art.
     */
    private void getSongInfo() {
        VolleyRequest<JSONObject> volleyRequest = new VolleyRequest<JSONObject>(Request.Method.GET, ApiHelper.getSongDetails(), JSONObject.class, true);
        volleyRequest.putParam("id", songId);
        volleyRequest.putParam("v", "1");
        volleyRequest.putParam("source", "dedication");
        volleyRequest.putParam("source_id", songId);
        volleyRequest.errorListener(error -> VolleyErrorHandler.handle(mContext, volleyRequest, error, true));
        volleyRequest.listener(response -> {
            Gson gson = new GsonBuilder().create();
            ArrayList<Song> songList = gson.fromJson(String.valueOf(response.optJSONArray("tracks")), new TypeToken<ArrayList<Song>>() {
            }.getType());
            // Only the first entry of "tracks" is used. A song no longer in the catalog comes back
            // with no track, and the card is left without a song, as after removing it.
            if (songList == null || songList.isEmpty()) {
                songId = "";
                songRow.setVisibility(View.GONE);
                return;
            }
            // The reply's track replaces any song passed in, and the preview uses it from then on.
            resultSong = songList.get(0);
            mediaUrl = ApiHelper.getRegularURL(resultSong.getMediaUrl());
            albumImage = resultSong.getAlbumArt();
            // Skips the album art load when the activity is finishing, as the reply can come after
            // the user has left.
            if (!((Activity) mContext).isFinishing())
                GlideApp.with(mContext)
                        .load(albumImage)
                        .placeholder(R.drawable.img_default_square)
                        .error(R.drawable.img_default_square)
                        .into(ivAlbumImage);

            Logger.d("SongURL fetch", mediaUrl);
            Logger.d("albumImage fetch", albumImage);
            Logger.i("API_FETCH_SONG_DETAILS s", resultSong + "");
        });
        RequestManager.getInstance().addToRequestQueue(volleyRequest, "API_FETCH_SONG_DETAILS");
        updateUI();
    }

    /**
     * The player's play flag follows isPlaying, so a call with isPlaying false pauses the preview.
     */
    private void setPlayPause() {
        mSimpleExoPlayer.setPlayWhenReady(isPlaying);
    }

    /**
     * From Android 6 on, the write permission is checked at run time. When it is missing, code 406
     * is requested and the save stops there; onRequestPermissionsResult does not continue it, so
     * Next must be tapped again after granting.
     */
    private void saveDedicationImage(String type) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, permissions[0]) == PackageManager.PERMISSION_GRANTED) {
                hasWriteStoragePermission = true;
                writeDedicationImageToFile(type);
            } else {
                hasWriteStoragePermission = false;
                ActivityCompat.requestPermissions(this, permissions, 406);
            }
        } else {
            writeDedicationImageToFile(type);
        }
    }

    /**
     * Saves the edited card as a PNG and opens PostDedicationActivity with it. The file name is
     * the current time in milliseconds, so saves do not overwrite each other, and songId is part
     * of the folder path.
     */
    private void writeDedicationImageToFile(String type) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        ((BaseActivity) mContext).showLoadingDialog(true);
        String filePath = Helper.getInternalAppPath("/Ralrorix/dedication/").getPath() + songId + "/"
                + System.currentTimeMillis() + ".png";
        Logger.d("saveDedicationImage", filePath);
        final File file = new File(filePath);
        File parent = new File(file.getParent());
        try {
            // Creates the folder chain when it is missing before making the empty file that
            // saveAsFile writes into.
            if (parent.exists() && parent.isDirectory()) {
                file.createNewFile();
                Logger.d("saveDedicationImage parent.exists()", "createNewFile");
            } else {
                parent.mkdirs();
                file.createNewFile();
                Logger.d("saveDedicationImage parent.mkdirs()", "createNewFile");
            }
            SaveSettings saveSettings = new SaveSettings.Builder()
                    .setClearViewsEnabled(false)
                    .setTransparencyEnabled(true)
                    .build();
            mPhotoEditor.saveAsFile(file.getAbsolutePath(), saveSettings, new PhotoEditor.OnSaveListener() {
                @Override
                public void onSuccess(String imagePath) {
                    Logger.d("saveDedicationImage onSuccess", imagePath);
                    runOnUiThread(() -> {
                        Intent intent = new Intent(mContext, PostDedicationActivity.class);
                        // The File is passed as a Serializable extra alongside the song and the
                        // text style values.
                        intent.putExtra("from", file);
                        intent.putExtra("id", resultSong);
                        intent.putExtra("preview_dedication_font_size", fontSize);
                        intent.putExtra("preview_dedication_font_color", txtColorCode);
                        intent.putExtra("preview_dedication_font_type", fontName);
                        intent.putExtra("preview_dedication_bg_image", bgImage);
                        intent.putExtra("preview_dedication_content", dedicationTxt);
                        startActivity(intent);
                    });
                }

                @Override
                public void onFailure(Exception exception) {
                    Logger.d("saveDedicationImage onFailure", exception.getMessage());
                    ToastHelper.showLong(PhotoEditorActivity.this, "Failed to save dedication");
                    ((BaseActivity) mContext).hideLoadingDialog();
                }
            });
        } catch (Exception e) {
            Logger.d("saveDedicationImage saveAsFile Exception", e.getMessage());
            e.printStackTrace();
            ((BaseActivity) mContext).hideLoadingDialog();
        }
    }

    /**
     * The chooser built here is the one onActivityResult uses for pick and crop results. Without
     * permission, the request's grant calls this method again.
     */
    private void getLocalImage() {
        if (hasStoragePermission) {
            mPhotoChooser = new PhotoChooser((BaseActivity) mContext, false);
        } else {
            requestPermissions(permissions, 402);
        }
    }

    //Cycle to the next available font
    private void changeTextFont() {
        // With 4 fonts and currentFontPos 3, the step gives 4, picks index 0 and stores 0, so the
        // index wraps.
        currentFontPos += 1;
        String fontName = mAvailableFonts[currentFontPos % mAvailableFonts.length];
        currentFontPos = currentFontPos % mAvailableFonts.length;
        setFont(fontName);
    }

    /**
     * Called when the label is tapped for editing. It opens the same dialog seeded with the tapped
     * text and color, and applies the result through a single setText call with the resolved
     * typeface and size.
     */
    @Override
    public void onEditTextChangeListener(View rootView, String text, int colorCode) {
        TextEditorDialogFragment
                .show(PhotoEditorActivity.this, text, colorCode, fontName, currentGravity, fontSize)
                .setOnTextEditorListener((dedicationTxt, color, fontName, gravity, fontSize) -> {
                    try {
                        txtColorCode = color;
                        PhotoEditorActivity.this.dedicationTxt = dedicationTxt;
                        PhotoEditorActivity.this.fontName = fontName;
                        PhotoEditorActivity.this.fontSize = fontSize;
                        int fontId = getResources().getIdentifier(fontName, "font", getPackageName());
                        Typeface fontFamily = ResourcesCompat.getFont(mContext, fontId);
                        mPhotoEditor.setText(fontFamily, PhotoEditorActivity.this.dedicationTxt, color, fontSize, true);
                        setUpGravity(gravity);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
    }

    /**
     * Gravity.END and Gravity.START follow the layout direction, so right and left swap in
     * right-to-left layouts.
     */
    private void setUpGravity(String gravity) {
        currentGravity = gravity;
        if (gravity.equalsIgnoreCase("center")) {
            mPhotoEditor.changeFontAlignment(Gravity.CENTER);
        } else if (gravity.equalsIgnoreCase("right")) {
            mPhotoEditor.changeFontAlignment(Gravity.END);
        } else if (gravity.equalsIgnoreCase("left")) {
            mPhotoEditor.changeFontAlignment(Gravity.START);
        }
    }

    /**
     * For example, "Open Sans" becomes "open_sans", which must match a res/font name. On a failed
     * lookup the normalised name is still kept in fontName.
     */
    private void setFont(String fontName) {
        try {
            this.fontName = fontName.toLowerCase().replace(" ", "_");
            int fontId = getResources().getIdentifier(this.fontName, "font", getPackageName());
            Typeface fontFamily = ResourcesCompat.getFont(mContext, fontId);
            mPhotoEditor.setFontType(fontFamily);
        } catch (Exception e) {
            Logger.d("API_setFont NotFoundException", this.fontName);
            e.printStackTrace();
        }
    }

    //Set new text on label
    private void setText(String text) {
        // A missing resource is only printed, leaving the previous label text in place.
        try {
            mPhotoEditor.setText(text);
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    //Set new text size on label
    private void setTextSize(int size) {
        // Applies size to the existing label; the same value is also kept in fontSize by the
        // callers.
        try {
            mPhotoEditor.changeFontSize(size);
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStartViewChangeListener(ViewType viewType) {
        //TODO nothing to do on start view change event
    }

    @Override
    public void onStopViewChangeListener(ViewType viewType) {
        //TODO nothing to do on stop view change event
    }

    @Override
    public void onAddViewListener(ViewType viewType, int numberOfAddedViews) {
    }

    @Override
    public void onRemoveViewListener(int numberOfRemovedViews) {//TODO nothing to do on one view remove event

    }

    @Override
    public void onRemoveViewListener(ViewType viewType, int numberOfRemovedViews) {//TODO nothing to do on all view remove event
    }

    /**
     * Routes by request code. Pick and crop results go through mPhotoChooser, 2020 with result
     * 2023 shows a saved toast, and 17 brings back a song; any exception is logged and shown as a
     * generic toast.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            if (requestCode == PhotoChooser.REQUEST_PICK_IMAGE) { //profile capture loading code
                if (resultCode == Activity.RESULT_OK) {
                    // With no data URI the image came from the camera, so the chooser's camera URI
                    // is handled instead.
                    if (data != null && data.getData() != null) {
                        mPhotoChooser.handleGalleryResult(data);
                    } else {
                        mPhotoChooser.handleCameraResult(mPhotoChooser.getCameraUri());
                    }
                } else {
                    // On a cancelled pick, the previous local background is shown again.
                    if (bgImageUri != null) {
                        mPhotoEditorView.getSource().setImageURI(bgImageUri);
                    }
                }
            } else if (requestCode == PhotoChooser.REQUEST_CROP_IMAGE) { //profile crop image code
                if (resultCode == Activity.RESULT_OK) {
                    bgImageUri = mPhotoChooser.getCropImageUrl();
                    mPhotoEditorView.getSource().setImageURI(mPhotoChooser.getCropImageUrl());
                } else {
                    // On a cancelled crop, the intent's URI replaces bgImageUri. A null intent
                    // throws here and lands in the catch.
                    bgImageUri = data.getData();
                    if (bgImageUri != null) {
                        mPhotoEditorView.getSource().setImageURI(bgImageUri);
                    }
                }
            } else if (requestCode == 2020 && resultCode == 2023) {
                ToastHelper.showShort(PhotoEditorActivity.this, "Your dedication saved successfully!!!");
            } else if (requestCode == 17 && data != null) {
                resultSong = data.getParcelableExtra("song");
                songId = resultSong.getSongId();
                albumImage = resultSong.getAlbumArt();
                songName = resultSong.getSongTitleEn();
                albumId = resultSong.getAlbumId();
                albumName = resultSong.getAlbumName();
                channelId = resultSong.getLanguage();
                updateUI();
                ToastHelper.showShort(PhotoEditorActivity.this, resultSong.getSongTitleEn() + " is added with your Dedication");
            }
        } catch (Exception e) {
            Logger.writeExceptionFile(e);
            ToastHelper.showShort(PhotoEditorActivity.this, "Something went wrong");
            Logger.i("error", e.getMessage());
        }
    }

    /**
     * Chooses the label text in this order: dedicationTxt, then the text the editor already shows,
     * then the song name. A fresh card with no text and song "X" therefore gets "X".
     */
    private void updateUI() {
        btnAddSong.setVisibility(View.VISIBLE);
        btnNext.setText(getResources().getString(R.string.save));
        if (!TextUtils.isEmpty(dedicationTxt)) {
            setText(dedicationTxt);
        } else if (!TextUtils.isEmpty(mPhotoEditor.getText())) {
            dedicationTxt = mPhotoEditor.getText();
            setText(dedicationTxt);
        } else {
            dedicationTxt = songName;
            setText(dedicationTxt);
        }
        songRow.setVisibility(View.VISIBLE);
        tvSongTitle.setText(songName);
        tvSubTitle.setText(albumName);
        GlideApp.with(mContext)
                .load(albumImage)
                .placeholder(R.drawable.img_default_square)
                .error(R.drawable.img_default_square)
                .into(ivAlbumImage);

    }

    /**
     * Only code 402 from the background picker is handled, and a grant opens getLocalImage. Any
     * other code, including 406 from saving, or a denial clears hasStoragePermission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 402 && grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            hasStoragePermission = true;
            getLocalImage();
        } else hasStoragePermission = false;
    }

    /**
     * Hides the loading dialog shown while saving, which is still up when returning from
     * PostDedicationActivity.
     */
    @Override
    protected void onResume() {
        ((BaseActivity) mContext).hideLoadingDialog();
        super.onResume();
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_photo_editor;
    }

    @Override
    protected int getNavigationMenuItemId() {
        return 0;
    }

    /**
     * The buttons get their own listeners in initObject.
     */
    @Override
    public void onClick(View view) {
        view.getId();
    }


    /**
     * Steps by 5 up to 50: from 30 the sizes go 35, 40, 45, 50, then stay.
     */
    private void increaseTextSize() {
        if (fontSize <= 45) {
            fontSize += 5;
            setTextSize(fontSize);
        }
    }

    /**
     * Steps by 5 while above 15: from 30 the sizes go 25, 20, 15, then stay.
     */
    private void decreaseTextSize() {
        if (fontSize > 15) {
            fontSize -= 5;
            setTextSize(fontSize);
        }
    }


    /**
     * Stops and frees the preview player before the screen finishes.
     */
    @Override
    public void onBackPressed() {
        try {
            mSimpleExoPlayer.setPlayWhenReady(false);
            mSimpleExoPlayer.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        try {
            // The preview is always paused when leaving. The main player is resumed only when a
            // preview paused it and it has not been resumed since.
            mSimpleExoPlayer.setPlayWhenReady(false);
            if (isBottomBarPlaying)
                bottomBarPlay();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Releases the player, then resumes the main player only if a preview paused it and
        // onPause has not already done so.
        super.onDestroy();
        try {
            mSimpleExoPlayer.setPlayWhenReady(false);
            mSimpleExoPlayer.release();
            if (isBottomBarPlaying)
                bottomBarPlay();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Resumes the main player, or reopens live radio, depending on what was playing, and clears
    // the flag so that it is resumed only once
    private void bottomBarPlay() {
        isBottomBarPlaying = false;
        // Player types 0, 1 and 3 resume through the transport controls, 2 reopens live radio, and
        // any other value resumes nothing while the flag is still cleared.
        switch (PlaybackHelper.getPlayerType()) {
            case 0:
            case 1:
            case 3:
                MediaBrowserHelper.getTransportControls().play();
                break;
            case 2:
                PlaybackHelper.openLiveRadio(mContext);
                break;
        }
    }
}
