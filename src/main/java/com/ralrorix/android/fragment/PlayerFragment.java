/*
 * Drives a bottom-sheet media player panel on a BaseActivity and switches its controls between six
 * player types held in playerInView: 0 queue, 1 radio, 2 live, 3 talk, 4 downloads and 5 local.
 * The host activity pushes playback state and metadata in through onPlaybackStateUpdated and
 * onMediaMetaDataUpdated. These update the play/pause buttons, the collapsed title row, the
 * favourite button and the album-art pager, and the activity's mBottomPlayerState decides whether
 * the expanded or the collapsed set of views is visible. For talk episodes, a single-thread
 * scheduled executor posts updateProgress to the main thread to move a waveform view, and the wave
 * data is fetched on an RxJava io thread. Bottom tabs open PlayerBrowserDialog sheets, and like or
 * unlike taps send a Volley request whose response updates the FavoritesHelper vote lists.
 */
package com.ralrorix.android.fragment;

import android.content.Context;
import android.content.pm.ShortcutManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.mediarouter.app.MediaRouteButton;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.exoplayer2.util.Util;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.like.LikeButton;
import com.like.OnLikeListener;
import com.ralrorix.android.R;
import com.ralrorix.android.activity.BaseActivity;
import com.ralrorix.android.activity.EqualizerActivity;
import com.ralrorix.android.constant.ApiHelper;
import com.ralrorix.android.data.Episode;
import com.ralrorix.android.data.Song;
import com.ralrorix.android.network.RequestManager;
import com.ralrorix.android.network.VolleyErrorHandler;
import com.ralrorix.android.network.VolleyRequest;
import com.ralrorix.android.pageradapter.SlideShowPagerAdapter;
import com.ralrorix.android.playback.MediaSeekBar;
import com.ralrorix.android.playback.client.MediaBrowserHelper;
import com.ralrorix.android.playback.mediasource.QueueManager;
import com.ralrorix.android.singleton.GlideApp;
import com.ralrorix.android.utils.AnimationHelper;
import com.ralrorix.android.utils.EventHelper;
import com.ralrorix.android.utils.FavoritesHelper;
import com.ralrorix.android.utils.FirebaseHelper;
import com.ralrorix.android.utils.Helper;
import com.ralrorix.android.utils.IntentHelper;
import com.ralrorix.android.utils.Logger;
import com.ralrorix.android.utils.MyMethod;
import com.ralrorix.android.utils.OfflineHelper;
import com.ralrorix.android.utils.PlaybackHelper;
import com.ralrorix.android.utils.PreferenceManager;
import com.ralrorix.android.utils.ToastHelper;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import rm.com.audiowave.AudioWaveView;
import rm.com.audiowave.OnProgressListener;

/**
 * A player sheet whose views are bound only in onViewCreated, so the public update methods the
 * activity calls null-check the views they touch.
 */
public class PlayerFragment extends BottomSheetDialogFragment implements View.OnClickListener {

    /**
     * Also used to build the page-visit event name "FE_" + TAG in switchToExpandedState.
     */
    private static final String TAG = PlayerFragment.class.getSimpleName();
    /**
     * Runs the talk-mode progress ticks on one background thread. It is shut down in onDestroy,
     * and after that scheduleSeekBarUpdate schedules nothing.
     */
    private final ScheduledExecutorService mExecutorService = Executors.newSingleThreadScheduledExecutor();
    /**
     * Built lazily on the first loop-feed expansion and reused after that. cancelBumperDialog and
     * onDetach dismiss it but keep the object.
     */
    private AlertDialog bumperDialog;
    private LikeButton collapsedFavBtn;
    private AudioWaveView talkPlayerProgressView;
    /**
     * The most recent sheet opened by openBrowsingSheet. Each playback state update is forwarded
     * to it.
     */
    private PlayerBrowserDialog browserDialog;
    private ImageView ivCollapsedAlbumArt;
    private ProgressBar collapsedProgressBar;
    private ImageView collapsedBtnPlayPause;
    private TextView tvCollapsedSongTitle;
    private TextView tvCollapsedAlbumTitle;
    private TextView tvCurrentDuration;
    private TextView tvTotalDuration;
    private TextView tvLiveProgramDetails;
    private TextView tvPlayerName;
    private TextView tvPlayerRadioStation;
    private MediaRouteButton btnMediaRouter;
    private ImageView btnPlayPause;
    private ImageView btnShuffle;
    private ImageView btnRepeat;
    private ImageView btnAddToHome;
    private ProgressBar btnProgressBar;
    private ImageView btnNext;
    private ImageView btnPrevious;
    private ImageView ivCloseBtn;
    private TextView bottomTabRadio;
    private TextView bottomTabLive;
    private TextView bottomTabDownloads;
    private TextView bottomTabLocal;
    private ViewPager mViewPager;
    private ImageView btnSleepTimer;
    private ImageView btnEqualizer;
    private ImageView ivPlayerMore;
    /**
     * Starts from PlaybackHelper's current type. onCreate overwrites it with the "type" argument,
     * and switchPlayerType overwrites it again; most branches in this class test it against 2
     * (live) and 3 (talk).
     */
    public int playerInView = PlaybackHelper.getPlayerType();
    /**
     * True only for STATE_PLAYING. While buffering it is false, so a play/pause tap then sends
     * play rather than pause.
     */
    private boolean mIsPlaying;
    private ConstraintLayout mBottomPlayerView;
    private BaseActivity mActivity;
    /**
     * Kept so updateProgress can extrapolate the position and onMediaMetaDataUpdated can replay
     * the last state after new metadata arrives.
     */
    private PlaybackStateCompat mLastKnownState;
    private View mRootView;
    private TextView bottomTabQueue;
    private TextView bottomTabTalk;
    /**
     * The items behind the album-art pager: a copy of the playing queue, or in live mode the
     * single current metadata entry, which may be null.
     */
    private ArrayList<MediaMetadataCompat> mDataList = new ArrayList<>();
    private SlideShowPagerAdapter mPagerAdapter;
    private MediaSeekBar mSeekBar;
    /**
     * Duration of the current item in milliseconds, taken from the metadata DURATION. It stays 0
     * until metadata arrives and feeds both the wave seek and the percentage calculation.
     */
    private int maxDuration = 0;
    /**
     * The only pending tick task. scheduleSeekBarUpdate cancels it before replacing it, so at most
     * one tick task runs.
     */
    private ScheduledFuture<?> mScheduleFuture;
    /**
     * Card fragments given to the pager adapter. The list is cleared and rebuilt on each
     * setupAlbumArtView call.
     */
    private ArrayList<Fragment> mFragmentList = new ArrayList<>();
    /**
     * Set to true only by loadRadioComponents and reset by every other load method.
     * switchToExpandedState reads it to decide whether to show the station line.
     */
    private boolean isRadio = false;

    /**
     * The type is stored under the "type" key, and onCreate reads it back into playerInView before
     * any view exists.
     */
    public static PlayerFragment newInstance(int type) {
        PlayerFragment playerFragment = new PlayerFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("type", type);
        playerFragment.setArguments(bundle);
        return playerFragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a BaseActivity, or this cast throws ClassCastException. Later code
        // reads its mBottomPlayerState, mPlayerBehaviour and mCurrentMediaMeta fields directly.
        this.mActivity = (BaseActivity) context;
    }

    /**
     * Looks up every view in mRootView, so it must run after onCreateView has inflated the layout.
     */
    void initObjects() {
        this.mBottomPlayerView = (ConstraintLayout) this.mRootView.findViewById(R.id.bottom_player_container);
        this.ivCollapsedAlbumArt = (ImageView) this.mRootView.findViewById(R.id.iv_collapsed_album_thumb);
        this.ivCloseBtn = (ImageView) this.mRootView.findViewById(R.id.iv_close_btn);
        this.collapsedBtnPlayPause = (ImageView) this.mRootView.findViewById(R.id.collapsed_btn_play_pause);
        this.collapsedProgressBar = (ProgressBar) this.mRootView.findViewById(R.id.collapsed_progress_bar);
        this.collapsedFavBtn = (LikeButton) this.mRootView.findViewById(R.id.collapsed_btn_fav);
        this.tvCollapsedSongTitle = (TextView) this.mRootView.findViewById(R.id.tv_collapsed_song_title);
        this.tvCollapsedAlbumTitle = (TextView) this.mRootView.findViewById(R.id.tv_collapsed_song_album);
        this.tvPlayerName = (TextView) this.mRootView.findViewById(R.id.tv_player_name);
        this.tvPlayerRadioStation = (TextView) this.mRootView.findViewById(R.id.tv_player_radio_station);
        this.btnPlayPause = (ImageView) this.mRootView.findViewById(R.id.btn_play_pause);
        this.btnProgressBar = (ProgressBar) this.mRootView.findViewById(R.id.btn_progress_bar);
        this.btnNext = (ImageView) this.mRootView.findViewById(R.id.btn_next);
        this.btnPrevious = (ImageView) this.mRootView.findViewById(R.id.btn_previous);
        this.btnMediaRouter = (MediaRouteButton) this.mRootView.findViewById(R.id.btn_media_router);
        MediaRouteButton mediaRouteButton = this.btnMediaRouter;
        // The cast route button is wired to CastButtonFactory only when the layout contains it.
        if (mediaRouteButton != null) {
            CastButtonFactory.setUpMediaRouteButton(this.mActivity, mediaRouteButton);
        }
        this.mViewPager = (ViewPager) this.mRootView.findViewById(R.id.viewpager);
        this.bottomTabQueue = (TextView) this.mRootView.findViewById(R.id.bottom_tab_queue);
        this.bottomTabTalk = (TextView) this.mRootView.findViewById(R.id.bottom_tab_talk);
        this.bottomTabRadio = (TextView) this.mRootView.findViewById(R.id.bottom_tab_radio);
        this.bottomTabLive = (TextView) this.mRootView.findViewById(R.id.bottom_tab_live);
        this.bottomTabDownloads = (TextView) this.mRootView.findViewById(R.id.bottom_tab_downloads);
        this.bottomTabLocal = (TextView) this.mRootView.findViewById(R.id.bottom_tab_local);
        this.btnSleepTimer = (ImageView) this.mRootView.findViewById(R.id.btn_sleep_time);
        this.btnEqualizer = (ImageView) this.mRootView.findViewById(R.id.btn_equalizer);
        this.ivPlayerMore = (ImageView) this.mRootView.findViewById(R.id.iv_player_more);
        this.mSeekBar = (MediaSeekBar) this.mRootView.findViewById(R.id.media_player_seek_bar);
        this.tvCurrentDuration = (TextView) this.mRootView.findViewById(R.id.tv_current_duration);
        this.tvTotalDuration = (TextView) this.mRootView.findViewById(R.id.tv_total_duration);
        this.btnRepeat = (ImageView) this.mRootView.findViewById(R.id.btn_repeat);
        this.btnShuffle = (ImageView) this.mRootView.findViewById(R.id.btn_shuffle);
        this.btnAddToHome = (ImageView) this.mRootView.findViewById(R.id.btn_add_to_home);
        this.tvLiveProgramDetails = (TextView) this.mRootView.findViewById(R.id.tv_live_program_details);
        this.talkPlayerProgressView = (AudioWaveView) this.mRootView.findViewById(R.id.talk_player_progress_view);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        this.mRootView = layoutInflater.inflate(R.layout.layout_player, viewGroup, false);
        return this.mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        // Binding must come first, because prepareObjects dereferences the bound views.
        initObjects();
        prepareObjects();
    }

    /**
     * Selects the controls for playerInView, wires every click listener, matches the visibilities
     * to the sheet's current state and fills the album-art pager.
     */
    public void prepareObjects() {
        switchPlayerType(this.playerInView);
        // The context menu registered here is opened by onPlayerMoreClick through a long click on
        // the same view.
        this.mActivity.registerForContextMenu(this.ivPlayerMore);
        this.bottomTabQueue.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                PlayerFragment.this.onQueueTabClick(view);
            }
        });
        this.bottomTabTalk.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                PlayerFragment.this.onTalkTabClick(view);
            }
        });
        this.bottomTabRadio.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                PlayerFragment.this.onRadioTabClick(view);
            }
        });
        this.bottomTabLive.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                PlayerFragment.this.onLiveTabClick(view);
            }
        });
        this.bottomTabLocal.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                PlayerFragment.this.onLocalTabClick(view);
            }
        });
        this.bottomTabDownloads.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                PlayerFragment.this.onDownloadsTabClick(view);
            }
        });
        this.mBottomPlayerView.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                PlayerFragment.this.onBottomPlayerClick(view);
            }
        });
        this.ivCloseBtn.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                PlayerFragment.this.onCloseClick(view);
            }
        });
        this.btnRepeat.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                PlayerFragment.this.onRepeatClick(view);
            }
        });
        this.btnShuffle.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                PlayerFragment.this.onShuffleClick(view);
            }
        });
        this.btnAddToHome.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                PlayerFragment.this.onAddToHomeClick(view);
            }
        });
        // The equalizer, sleep timer, play/pause, next and previous buttons all share this
        // fragment's onClick, which branches on the view id.
        this.btnEqualizer.setOnClickListener(this);
        this.btnSleepTimer.setOnClickListener(this);
        this.ivPlayerMore.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                PlayerFragment.this.onPlayerMoreClick(view);
            }
        });
        this.collapsedBtnPlayPause.setOnClickListener(this);
        this.btnPlayPause.setOnClickListener(this);
        this.btnNext.setOnClickListener(this);
        this.btnPrevious.setOnClickListener(this);
        // The seek bar gets the two time labels to update, and the activity keeps a reference to
        // the same seek bar.
        this.mSeekBar.setTvCurrentPos(this.tvCurrentDuration);
        this.mSeekBar.setTvDuration(this.tvTotalDuration);
        this.mActivity.setSeekBar(this.mSeekBar);
        // While the user drags the talk waveform, the periodic ticks are stopped, so they cannot
        // move it under the finger. They resume when the drag ends.
        this.talkPlayerProgressView.setOnProgressListener(new OnProgressListener() {
            public void onStartTracking(float progress) {
                PlayerFragment.this.stopSeekBarUpdate();
            }

            public void onStopTracking(float progress) {
                PlayerFragment.this.scheduleSeekBarUpdate();
            }

            public void onProgressChanged(float progress, boolean byUser) {
                // Seeks only when byUser is true. Example: progress = 25.0 with maxDuration =
                // 180,000 ms seeks to 45,000 ms. The periodic update is stopped around the seek so a
                // scheduled tick does not move the wave back to the old position.
                if (byUser) {
                    // progress is a percentage of the episode duration
                    long seekPosition = ((long) (progress * PlayerFragment.this.maxDuration)) / 100L;
                    PlayerFragment.this.stopSeekBarUpdate();
                    MediaBrowserHelper.getTransportControls().seekTo(seekPosition);
                    PlayerFragment.this.scheduleSeekBarUpdate();
                }
            }
        });
        // Any other sheet state, such as dragging or settling, leaves the visibilities set by the
        // load method chosen above.
        if (this.mActivity.mBottomPlayerState == BottomSheetBehavior.STATE_EXPANDED) {
            switchToExpandedState();
        } else if (this.mActivity.mBottomPlayerState == BottomSheetBehavior.STATE_COLLAPSED) {
            switchToCollapsedState();
        }
        // Fills the pager from the current queue, or from the live metadata in live mode.
        onQueueUpdated();
    }

    /**
     * Toggles the sheet: from expanded it collapses, and from any other state it expands.
     */
    private void switchPlayerView() {
        if (this.mActivity.mBottomPlayerState == BottomSheetBehavior.STATE_EXPANDED) {
            this.mActivity.mPlayerBehaviour.setState(BottomSheetBehavior.STATE_COLLAPSED);
        } else {
            this.mActivity.mPlayerBehaviour.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }

    /**
     * cancel(true) also interrupts a tick that is already running. With no task scheduled this
     * does nothing.
     */
    private void stopSeekBarUpdate() {
        ScheduledFuture<?> scheduledFuture = this.mScheduleFuture;
        if (scheduledFuture != null) {
            scheduledFuture.cancel(true);
        }
    }

    /**
     * Picks one load*Components method by type. Example: type 3 runs loadTalkComponents. A value
     * outside 0 to 5 is still stored but loads nothing, leaving the previous controls in place.
     */
    private void switchPlayerType(int type) {
        this.playerInView = type;
        int i2 = this.playerInView;
        if (i2 != 0) {
            if (i2 != 1) {
                if (i2 != 2) {
                    if (i2 != 3) {
                        if (i2 != 4) {
                            if (i2 == 5) {
                                loadLocalComponents();
                            }
                        } else {
                            loadDownloadsComponents();
                        }
                    } else {
                        loadTalkComponents();
                    }
                } else {
                    loadLiveComponents();
                }
            } else {
                loadRadioComponents();
            }
        } else {
            loadMediaPlayerComponents();
        }
        // The player name is re-enabled whatever type was chosen.
        this.tvPlayerName.setEnabled(true);
    }

    /**
     * Cycles the repeat mode 0 → 1 → 2 → 0. Example: mode 1 becomes 2, and the icon then shows the
     * plain repeat icon tinted with the accent colour. Any other stored value is left unchanged.
     */
    private void switchRepeatMode() {
        int repeatMode = PlaybackHelper.getRepeatMode();
        if (repeatMode != 0) {
            if (repeatMode != 1) {
                if (repeatMode == 2) {
                    PlaybackHelper.setRepeatMode(0);
                }
            } else {
                PlaybackHelper.setRepeatMode(2);
            }
        } else {
            PlaybackHelper.setRepeatMode(1);
        }
        updateShuffleAndRepeatIcons();
    }

    /**
     * Toggles shuffle between 0 and 1 and leaves any other value unchanged, then refreshes both
     * icons.
     */
    private void switchShuffleMode() {
        int shuffleMode = PlaybackHelper.getShuffleMode();
        if (shuffleMode != 0) {
            if (shuffleMode == 1) {
                PlaybackHelper.setShuffleMode(0);
            }
        } else {
            PlaybackHelper.setShuffleMode(1);
        }
        updateShuffleAndRepeatIcons();
    }

    /**
     * Each call creates a new sheet and replaces browserDialog with it, so only the latest sheet
     * receives playback updates. The tab click is logged with the same type number.
     */
    private void openBrowsingSheet(int type) {
        this.browserDialog = PlayerBrowserDialog.newInstance(type, false);
        this.browserDialog.show(getChildFragmentManager(), getClass().getSimpleName());
        EventHelper.playerTabClicked(type);
    }

    private void scheduleSeekBarUpdate() {
        // Cancelling first keeps a single tick task even when this runs on every playback state
        // update.
        stopSeekBarUpdate();
        if (!this.mExecutorService.isShutdown()) {
            // The first tick runs after 1000 ms and then every 100 ms. Each tick only posts
            // updateProgress to the UI thread, because views may only be touched there.
            this.mScheduleFuture = this.mExecutorService.scheduleAtFixedRate(new Runnable() {
                public final void run() {
                    PlayerFragment.this.mActivity.runOnUiThread(PlayerFragment.this::updateProgress);
                }
            }, 1000, 100, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Logs a page visit on every expansion. The radio station line is shown only for
     * non-"smartmix" radio.
     */
    public void switchToExpandedState() {
        FirebaseHelper.logEvent("FE_" + TAG, "PAGE_VISIT");
        this.ivCollapsedAlbumArt.setVisibility(View.INVISIBLE);
        if (this.isRadio) {
            if (PlaybackHelper.getCurrentRadio().getCastType().equalsIgnoreCase("smartmix")) {
                this.tvPlayerRadioStation.setVisibility(View.GONE);
            } else {
                this.tvPlayerRadioStation.setVisibility(View.VISIBLE);
            }
        } else {
            this.tvPlayerRadioStation.setVisibility(View.GONE);
        }
        AnimationHelper.fadeIn(this.ivCloseBtn);
        this.collapsedBtnPlayPause.setVisibility(View.INVISIBLE);
        this.collapsedProgressBar.setVisibility(View.INVISIBLE);
        this.collapsedFavBtn.setVisibility(View.INVISIBLE);
        this.btnMediaRouter.setVisibility(View.VISIBLE);
        this.tvPlayerName.setVisibility(View.VISIBLE);
        this.ivPlayerMore.setVisibility(View.VISIBLE);
        this.btnEqualizer.setVisibility(View.VISIBLE);
        this.btnSleepTimer.setVisibility(View.VISIBLE);
        this.tvCollapsedSongTitle.setVisibility(View.INVISIBLE);
        this.tvCollapsedAlbumTitle.setVisibility(View.INVISIBLE);
        // Expanding is one of the points where a loop-type live feed brings up the bumper dialog.
        showBumperDialogIfRequired();
    }

    /**
     * Shows the compact row of title, album, art and play button, and hides the expanded-only
     * controls.
     */
    public void switchToCollapsedState() {
        this.btnMediaRouter.setVisibility(View.INVISIBLE);
        this.tvPlayerName.setVisibility(View.INVISIBLE);
        this.tvPlayerRadioStation.setVisibility(View.GONE);
        this.tvCollapsedSongTitle.setVisibility(View.VISIBLE);
        this.tvCollapsedAlbumTitle.setVisibility(View.VISIBLE);
        this.btnSleepTimer.setVisibility(View.GONE);
        this.collapsedBtnPlayPause.setVisibility(View.VISIBLE);
        // The favourite heart is hidden in talk mode (type 3) and shown for every other type.
        if (this.playerInView != 3) {
            this.collapsedFavBtn.setVisibility(View.VISIBLE);
        } else {
            this.collapsedFavBtn.setVisibility(View.INVISIBLE);
        }
        this.ivPlayerMore.setVisibility(View.GONE);
        this.btnEqualizer.setVisibility(View.GONE);
        this.ivCloseBtn.setVisibility(View.INVISIBLE);
        this.ivCollapsedAlbumArt.setVisibility(View.VISIBLE);
        // Moves the pager to the playing item. Any exception, for example from QueueManager or an
        // index the adapter rejects, is only logged.
        try {
            this.mViewPager.setCurrentItem(QueueManager.getInstance().getCurrentPlayingIndex());
        } catch (Exception e) {
            Logger.writeExceptionFile(e);
        }
    }

    /**
     * Rebuilds the pager data. In live mode it also writes the program line from the current
     * metadata.
     */
    private void onQueueUpdated() {
        if (this.playerInView != 2) {
            this.mDataList.clear();
            this.mDataList.addAll(QueueManager.getInstance().getCurrentPlayingQueue());
        } else {
            this.mDataList.clear();
            this.mDataList.add(this.mActivity.mCurrentMediaMeta);
            // Without a programName the line is the language name from the live language code
            // followed by " Radio". Otherwise it is the name, the mid_dot_space string and the
            // start and end times converted by timeCalc. Example: programName "Morning Show",
            // startTime "06:00" and endTime "18:30" give "Morning Show", the separator, then
            // "06:00 AM - 06:30 PM" in an English locale. The whole text goes through
            // Html.fromHtml.
            this.tvLiveProgramDetails.setText(Html.fromHtml((this.mActivity.mCurrentMediaMeta == null || TextUtils.isEmpty(this.mActivity.mCurrentMediaMeta.getString("programName"))) ? Helper.convertCodeToLanguage(PlaybackHelper.getLiveLanguageCode()) + " Radio" : this.mActivity.mCurrentMediaMeta.getString("programName") + getString(R.string.mid_dot_space) + timeCalc(this.mActivity.mCurrentMediaMeta.getString("startTime")) + " - " + timeCalc(this.mActivity.mCurrentMediaMeta.getString("endTime"))));
        }
        setupAlbumArtView(this.mDataList);
    }

    /**
     * The bumper dialog appears only when the current metadata's liveFeedType equals "loop",
     * ignoring case. A missing key makes getString return null, and the resulting exception is
     * caught and printed.
     */
    private void showBumperDialogIfRequired() {
        try {
            if (this.mActivity.mCurrentMediaMeta != null && this.mActivity.mCurrentMediaMeta.getString("liveFeedType").equalsIgnoreCase("loop")) {
                if (this.bumperDialog == null) {
                    View dialogView = getLayoutInflater().inflate(R.layout.dialog_live_bumper_lay, null);
                    AlertDialog.Builder builder = new AlertDialog.Builder(this.mActivity, R.style.AppTheme_Dialog_Fullscreen);
                    // Not cancelable, so back presses and outside taps do not close it. Only
                    // cancelBumperDialog, onDetach or updateAlbumArtPosition dismiss it.
                    builder.setCancelable(false);
                    builder.setView(dialogView);
                    this.bumperDialog = builder.create();
                    // Requested before the dialog is first shown.
                    this.bumperDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    // Stretches the dialog window to the full screen width while its height
                    // follows the content.
                    WindowManager.LayoutParams attributes = this.bumperDialog.getWindow().getAttributes();
                    attributes.width = WindowManager.LayoutParams.MATCH_PARENT;
                    attributes.height = WindowManager.LayoutParams.WRAP_CONTENT;
                }
                // Showing a dialog on a finishing activity's window is skipped. The dialog object
                // stays built for a later call.
                if (this.mActivity.isFinishing()) {
                    return;
                }
                if (!(this.bumperDialog == null || this.bumperDialog.isShowing())) {
                    this.bumperDialog.show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one card per item: EpisodeCardFragment in talk mode and SongCardFragment otherwise.
     * Each card gets its index, and a new adapter replaces the old one on every call.
     */
    private void setupAlbumArtView(ArrayList<MediaMetadataCompat> arrayList) {
        this.mFragmentList.clear();
        for (int i = 0; i < arrayList.size(); i++) {
            if (this.playerInView == 3) {
                this.mFragmentList.add(EpisodeCardFragment.newInstance(i, new Episode(arrayList.get(i))));
            } else {
                this.mFragmentList.add(SongCardFragment.newInstance(i, new Song(arrayList.get(i))));
            }
        }
        this.mPagerAdapter = new SlideShowPagerAdapter(getChildFragmentManager(), this.mFragmentList);
        this.mViewPager.setAdapter(this.mPagerAdapter);
        // The 55 px side padding with clipToPadding off lets the neighbouring cards show at the
        // edges. The 40 px margin separates them.
        this.mViewPager.setPadding(55, 0, 55, 0);
        this.mViewPager.setClipToPadding(false);
        this.mViewPager.setPageMargin(40);
        // Keeps two pages on each side of the current one alive. The adapter also serves as the
        // page transformer.
        this.mViewPager.setOffscreenPageLimit(2);
        this.mViewPager.setPageTransformer(false, this.mPagerAdapter);
        this.mViewPager.clearOnPageChangeListeners();
        // The pager jumps to the queue's playing index only when it is in range. Example: with 3
        // items and index 5 the pager stays where setAdapter left it. In live mode the single item
        // still uses the queue's index, so only index 0 moves it.
        if (!arrayList.isEmpty()) {
            int currentPlayingIndex = QueueManager.getInstance().getCurrentPlayingIndex();
            if (currentPlayingIndex < arrayList.size()) {
                this.mViewPager.setCurrentItem(currentPlayingIndex);
            }
        }
    }

    /**
     * Controls for the queue player: skip arrows, shuffle, repeat and the seek bar. The equalizer
     * and more buttons follow the sheet state, and live and talk extras are hidden.
     */
    private void loadMediaPlayerComponents() {
        this.isRadio = false;
        this.tvPlayerName.setText("Now Playing");
        this.tvPlayerRadioStation.setVisibility(View.GONE);
        updateSelectedItemState();
        if (this.mActivity.mBottomPlayerState == BottomSheetBehavior.STATE_EXPANDED) {
            this.btnEqualizer.setVisibility(View.VISIBLE);
            this.ivPlayerMore.setVisibility(View.VISIBLE);
        } else {
            this.btnEqualizer.setVisibility(View.GONE);
            this.ivPlayerMore.setVisibility(View.GONE);
        }
        this.btnAddToHome.setVisibility(View.INVISIBLE);
        this.tvLiveProgramDetails.setVisibility(View.INVISIBLE);
        this.talkPlayerProgressView.setVisibility(View.INVISIBLE);
        this.btnShuffle.setVisibility(View.VISIBLE);
        this.btnRepeat.setVisibility(View.VISIBLE);
        this.btnNext.setVisibility(View.VISIBLE);
        this.btnPrevious.setVisibility(View.VISIBLE);
        this.tvCurrentDuration.setVisibility(View.VISIBLE);
        this.tvTotalDuration.setVisibility(View.VISIBLE);
        this.mSeekBar.setVisibility(View.VISIBLE);
        this.btnNext.setImageResource(R.drawable.ic_next);
        this.btnPrevious.setImageResource(R.drawable.ic_previous);
        // When reached from switchPlayerType this test is always true, because that method calls
        // this only for type 0.
        if (this.playerInView == 0) {
            updateShuffleAndRepeatIcons();
        }
    }

    /**
     * In talk mode the next and previous buttons act as 30-second forward and 10-second back,
     * which onClick implements. The waveform replaces the seek bar.
     */
    private void loadTalkComponents() {
        this.isRadio = false;
        this.tvPlayerName.setText("Ralrorix Talk");
        this.tvPlayerRadioStation.setVisibility(View.GONE);
        updateSelectedItemState();
        this.btnShuffle.setVisibility(View.GONE);
        this.btnRepeat.setVisibility(View.GONE);
        this.btnAddToHome.setVisibility(View.INVISIBLE);
        this.tvLiveProgramDetails.setVisibility(View.INVISIBLE);
        this.tvCurrentDuration.setVisibility(View.INVISIBLE);
        this.tvTotalDuration.setVisibility(View.INVISIBLE);
        this.mSeekBar.setVisibility(View.INVISIBLE);
        // The name is set above but hidden here. switchToExpandedState makes it visible again.
        this.tvPlayerName.setVisibility(View.INVISIBLE);
        this.tvPlayerRadioStation.setVisibility(View.GONE);
        this.btnNext.setVisibility(View.VISIBLE);
        this.btnPrevious.setVisibility(View.VISIBLE);
        this.talkPlayerProgressView.setVisibility(View.VISIBLE);
        this.btnNext.setImageResource(R.drawable.ic_forward_30);
        this.btnPrevious.setImageResource(R.drawable.ic_replay_10);
    }

    /**
     * Live mode has no seeking or skipping. Only the program line and, where supported, the
     * add-to-home button are shown.
     */
    private void loadLiveComponents() {
        this.isRadio = false;
        this.tvPlayerName.setText(R.string.raga_live);
        this.tvPlayerRadioStation.setVisibility(View.GONE);
        updateSelectedItemState();
        this.btnShuffle.setVisibility(View.GONE);
        this.btnRepeat.setVisibility(View.GONE);
        this.btnNext.setVisibility(View.INVISIBLE);
        this.btnPrevious.setVisibility(View.INVISIBLE);
        this.talkPlayerProgressView.setVisibility(View.INVISIBLE);
        this.tvCurrentDuration.setVisibility(View.INVISIBLE);
        this.tvTotalDuration.setVisibility(View.INVISIBLE);
        this.mSeekBar.setVisibility(View.INVISIBLE);
        // Pinned shortcuts need API 26 or higher and a launcher that reports support for them.
        // Otherwise the button stays invisible.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (this.mActivity.getSystemService(ShortcutManager.class).isRequestPinShortcutSupported()) {
                this.btnAddToHome.setVisibility(View.VISIBLE);
            } else {
                this.btnAddToHome.setVisibility(View.INVISIBLE);
            }
        } else {
            this.btnAddToHome.setVisibility(View.INVISIBLE);
        }
        this.tvLiveProgramDetails.setVisibility(View.VISIBLE);
    }

    /**
     * Shuffle 1 is tinted with the accent colour and 0 with the primary icon tint. Repeat 0 shows
     * the plain icon in the primary tint, 1 the repeat-one icon in the accent colour, and 2 the
     * plain icon in the accent colour. Other values leave the icons as they are.
     */
    private void updateShuffleAndRepeatIcons() {
        int shuffleMode = PlaybackHelper.getShuffleMode();
        if (shuffleMode != 0) {
            if (shuffleMode == 1) {
                this.btnShuffle.setColorFilter(this.mActivity.getResources().getColor(R.color.colorAccent));
            }
        } else {
            this.btnShuffle.setColorFilter(this.mActivity.getResources().getColor(R.color.icon_tint_primary));
        }
        int repeatMode = PlaybackHelper.getRepeatMode();
        if (repeatMode != 0) {
            if (repeatMode != 1) {
                if (repeatMode == 2) {
                    this.btnRepeat.setImageDrawable(this.mActivity.getResources().getDrawable(R.drawable.ic_repeat));
                    this.btnRepeat.setColorFilter(this.mActivity.getResources().getColor(R.color.colorAccent));
                }
            } else {
                this.btnRepeat.setImageDrawable(this.mActivity.getResources().getDrawable(R.drawable.ic_repeat_one));
                this.btnRepeat.setColorFilter(this.mActivity.getResources().getColor(R.color.colorAccent));
            }
        } else {
            this.btnRepeat.setImageDrawable(this.mActivity.getResources().getDrawable(R.drawable.ic_repeat));
            this.btnRepeat.setColorFilter(this.mActivity.getResources().getColor(R.color.icon_tint_primary));
        }
    }

    /**
     * In offline mode the four online tabs are disabled, while Downloads and Local stay enabled.
     * Every tab is then dimmed to 40% alpha, and the tab for playerInView is restored to full
     * alpha in the accent colour.
     */
    private void updateSelectedItemState() {
        if (PreferenceManager.isInOfflineMode()) {
            this.bottomTabQueue.setEnabled(false);
            this.bottomTabTalk.setEnabled(false);
            this.bottomTabRadio.setEnabled(false);
            this.bottomTabLive.setEnabled(false);
        } else {
            this.bottomTabQueue.setEnabled(true);
            this.bottomTabTalk.setEnabled(true);
            this.bottomTabRadio.setEnabled(true);
            this.bottomTabLive.setEnabled(true);
        }
        this.bottomTabQueue.setTextColor(getResources().getColor(R.color.text_primary));
        this.bottomTabQueue.setAlpha(0.4f);
        this.bottomTabTalk.setTextColor(getResources().getColor(R.color.text_primary));
        this.bottomTabTalk.setAlpha(0.4f);
        this.bottomTabRadio.setTextColor(getResources().getColor(R.color.text_primary));
        this.bottomTabRadio.setAlpha(0.4f);
        this.bottomTabLive.setTextColor(getResources().getColor(R.color.text_primary));
        this.bottomTabLive.setAlpha(0.4f);
        this.bottomTabDownloads.setTextColor(getResources().getColor(R.color.text_primary));
        this.bottomTabDownloads.setAlpha(0.4f);
        this.bottomTabLocal.setTextColor(getResources().getColor(R.color.text_primary));
        this.bottomTabLocal.setAlpha(0.4f);
        int i = this.playerInView;
        if (i != 0) {
            if (i != 1) {
                if (i != 2) {
                    if (i != 3) {
                        if (i != 4) {
                            if (i == 5) {
                                this.bottomTabLocal.setTextColor(getResources().getColor(R.color.colorAccent));
                                this.bottomTabLocal.setAlpha(1.0f);
                            }
                        } else {
                            this.bottomTabDownloads.setTextColor(getResources().getColor(R.color.colorAccent));
                            this.bottomTabDownloads.setAlpha(1.0f);
                        }
                    } else {
                        this.bottomTabTalk.setTextColor(getResources().getColor(R.color.colorAccent));
                        this.bottomTabTalk.setAlpha(1.0f);
                    }
                } else {
                    this.bottomTabLive.setTextColor(getResources().getColor(R.color.colorAccent));
                    this.bottomTabLive.setAlpha(1.0f);
                }
            } else {
                this.bottomTabRadio.setTextColor(getResources().getColor(R.color.colorAccent));
                this.bottomTabRadio.setAlpha(1.0f);
            }
        } else {
            this.bottomTabQueue.setTextColor(getResources().getColor(R.color.colorAccent));
            this.bottomTabQueue.setAlpha(1.0f);
        }
    }

    /**
     * Converts a 24-hour "HH:mm" time to a 12-hour "hh:mm a" time in the default locale. Example:
     * "18:05" becomes "06:05 PM" in an English locale. Any input that fails to parse is returned
     * unchanged.
     */
    private String timeCalc(String str) {
        try {
            return new SimpleDateFormat("hh:mm a", Locale.getDefault()).format(new SimpleDateFormat("HH:mm", Locale.getDefault()).parse(str));
        } catch (Exception unused) {
            return str;
        }
    }

    /**
     * Same transport controls as the queue player, but it changes neither the equalizer and more
     * buttons nor the shuffle and repeat icon state.
     */
    private void loadDownloadsComponents() {
        this.isRadio = false;
        this.tvPlayerName.setText("Downloads");
        this.tvPlayerRadioStation.setVisibility(View.GONE);
        updateSelectedItemState();
        this.btnAddToHome.setVisibility(View.INVISIBLE);
        this.tvLiveProgramDetails.setVisibility(View.INVISIBLE);
        this.talkPlayerProgressView.setVisibility(View.INVISIBLE);
        this.btnNext.setVisibility(View.VISIBLE);
        this.btnPrevious.setVisibility(View.VISIBLE);
        this.btnShuffle.setVisibility(View.VISIBLE);
        this.btnRepeat.setVisibility(View.VISIBLE);
        this.tvCurrentDuration.setVisibility(View.VISIBLE);
        this.tvTotalDuration.setVisibility(View.VISIBLE);
        this.mSeekBar.setVisibility(View.VISIBLE);
        this.btnNext.setImageResource(R.drawable.ic_next);
        this.btnPrevious.setImageResource(R.drawable.ic_previous);
    }

    /**
     * Identical to the downloads layout except for the title.
     */
    private void loadLocalComponents() {
        this.isRadio = false;
        this.tvPlayerName.setText("Local Files");
        this.tvPlayerRadioStation.setVisibility(View.GONE);
        updateSelectedItemState();
        this.btnAddToHome.setVisibility(View.INVISIBLE);
        this.tvLiveProgramDetails.setVisibility(View.INVISIBLE);
        this.talkPlayerProgressView.setVisibility(View.INVISIBLE);
        this.btnNext.setVisibility(View.VISIBLE);
        this.btnPrevious.setVisibility(View.VISIBLE);
        this.btnShuffle.setVisibility(View.VISIBLE);
        this.btnRepeat.setVisibility(View.VISIBLE);
        this.tvCurrentDuration.setVisibility(View.VISIBLE);
        this.tvTotalDuration.setVisibility(View.VISIBLE);
        this.mSeekBar.setVisibility(View.VISIBLE);
        this.btnNext.setImageResource(R.drawable.ic_next);
        this.btnPrevious.setImageResource(R.drawable.ic_previous);
    }

    /**
     * Closes a showing bumper dialog so it does not stay on screen once the fragment leaves its
     * activity.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        AlertDialog alertDialog = this.bumperDialog;
        if (alertDialog != null && alertDialog.isShowing()) {
            this.bumperDialog.dismiss();
        }
    }

    /**
     * Stops the tick task and shuts the executor down, so later scheduleSeekBarUpdate calls do
     * nothing.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        stopSeekBarUpdate();
        this.mExecutorService.shutdown();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Without arguments, playerInView keeps the PlaybackHelper type it had at construction.
        if (getArguments() != null) {
            this.playerInView = getArguments().getInt("type");
        }
    }

    /**
     * Both radio branches take the title from the current radio's English name. Only radio that is
     * not "smartmix" shows the station_based line, and isRadio makes switchToExpandedState repeat
     * that choice.
     */
    private void loadRadioComponents() {
        this.isRadio = true;
        if (PlaybackHelper.getCurrentRadio().getCastType().equalsIgnoreCase("smartmix")) {
            this.tvPlayerName.setText(PlaybackHelper.getCurrentRadio().getNameEn());
            this.tvPlayerRadioStation.setVisibility(View.GONE);
        } else {
            this.tvPlayerRadioStation.setVisibility(View.VISIBLE);
            this.tvPlayerRadioStation.setText(R.string.station_based);
            this.tvPlayerName.setText(PlaybackHelper.getCurrentRadio().getNameEn());
        }
        updateSelectedItemState();
        this.btnShuffle.setVisibility(View.GONE);
        this.btnRepeat.setVisibility(View.GONE);
        this.btnAddToHome.setVisibility(View.INVISIBLE);
        this.tvLiveProgramDetails.setVisibility(View.INVISIBLE);
        this.talkPlayerProgressView.setVisibility(View.INVISIBLE);
        this.btnNext.setVisibility(View.VISIBLE);
        this.btnPrevious.setVisibility(View.VISIBLE);
        this.tvCurrentDuration.setVisibility(View.VISIBLE);
        this.tvTotalDuration.setVisibility(View.VISIBLE);
        this.mSeekBar.setVisibility(View.VISIBLE);
        this.btnNext.setImageResource(R.drawable.ic_next);
        this.btnPrevious.setImageResource(R.drawable.ic_previous);
    }

    /**
     * Dispatches the buttons registered with this fragment as their listener. Ids not matched here
     * do nothing.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_equalizer:
                // The equalizer opens only when no cast session is connecting or connected.
                if (CastContext.getSharedInstance(this.mActivity).getCastState() == CastState.NOT_CONNECTED || CastContext.getSharedInstance(this.mActivity).getCastState() == CastState.NO_DEVICES_AVAILABLE) {
                    IntentHelper.launchWithAnimation(this.mActivity, EqualizerActivity.class);
                    return;
                } else {
                    ToastHelper.showLong(this.mActivity, "Equalizer setting is not available during casting!");
                    return;
                }
            case R.id.btn_next:
                // In talk mode next seeks forward from the last reported position rather than
                // skipping. Example: a position of 12,000 ms seeks to 42,000 ms.
                if (this.playerInView == 3) {
                    long position = MediaBrowserHelper.getMediaController().getPlaybackState().getPosition();
                    MediaBrowserHelper.getTransportControls().seekTo(30000 + position);
                    return;
                }
                MediaBrowserHelper.getTransportControls().skipToNext();
                return;
            case R.id.btn_play_pause:
            case R.id.collapsed_btn_play_pause:
                // Playing pauses. When not playing, live mode reopens the live stream through
                // PlaybackHelper instead of resuming, and every other type sends play, whose
                // exceptions are only logged.
                if (this.mIsPlaying) {
                    MediaBrowserHelper.getTransportControls().pause();
                    return;
                } else if (this.playerInView == 2) {
                    PlaybackHelper.openLiveRadio(this.mActivity);
                    return;
                } else {
                    try {
                        MediaBrowserHelper.getTransportControls().play();
                        return;
                    } catch (Exception e) {
                        Logger.writeExceptionFile(e);
                        return;
                    }
                }
            case R.id.btn_previous:
                // In talk mode previous seeks back 10 seconds. Example: 25,000 ms seeks to 15,000
                // ms.
                if (this.playerInView == 3) {
                    long position = MediaBrowserHelper.getMediaController().getPlaybackState().getPosition();
                    MediaBrowserHelper.getTransportControls().seekTo(position - 10000);
                    return;
                }
                MediaBrowserHelper.getTransportControls().skipToPrevious();
                return;
            case R.id.btn_sleep_time:
                SleepTimerFragment.newInstance().show(getChildFragmentManager(), SleepTimerFragment.class.getSimpleName());
                return;
            default:
                return;
        }
    }

    /**
     * Every state other than playing and buffering, and null, is treated as paused. The view null
     * checks let this run before onViewCreated has bound the views.
     */
    public void onPlaybackStateUpdated(PlaybackStateCompat playbackStateCompat) {
        this.mIsPlaying = playbackStateCompat != null && playbackStateCompat.getState() == PlaybackStateCompat.STATE_PLAYING;
        this.mLastKnownState = playbackStateCompat;
        if (playbackStateCompat != null && playbackStateCompat.getState() == PlaybackStateCompat.STATE_PLAYING) {
            ImageView imageView3 = this.btnPlayPause;
            if (imageView3 != null) {
                imageView3.setImageResource(R.drawable.ic_pause_large);
            }
            ImageView imageView4 = this.collapsedBtnPlayPause;
            if (imageView4 != null) {
                imageView4.setImageResource(R.drawable.ic_pause_solid);
            }
            if (this.mActivity.mBottomPlayerState == BottomSheetBehavior.STATE_COLLAPSED) {
                if (this.btnPlayPause != null) {
                    this.btnProgressBar.setVisibility(View.INVISIBLE);
                    this.btnPlayPause.setVisibility(View.VISIBLE);
                }
                if (this.collapsedBtnPlayPause != null) {
                    this.collapsedProgressBar.setVisibility(View.INVISIBLE);
                    this.collapsedBtnPlayPause.setVisibility(View.VISIBLE);
                }
            }
            // When expanded the small collapsed button is hidden even while playing. When
            // collapsed both play buttons stay visible.
            if (this.mActivity.mBottomPlayerState == BottomSheetBehavior.STATE_EXPANDED) {
                if (this.btnPlayPause != null) {
                    this.btnProgressBar.setVisibility(View.INVISIBLE);
                    this.btnPlayPause.setVisibility(View.VISIBLE);
                }
                if (this.collapsedBtnPlayPause != null) {
                    this.collapsedBtnPlayPause.setVisibility(View.GONE);
                    this.collapsedProgressBar.setVisibility(View.INVISIBLE);
                }
            }
        } else if (playbackStateCompat != null && playbackStateCompat.getState() == PlaybackStateCompat.STATE_BUFFERING) {
            // buffering: show the progress bars instead of the buttons
            ImageView imageView = this.btnPlayPause;
            if (imageView != null) {
                imageView.setImageResource(R.drawable.ic_play_large);
            }
            ImageView imageView2 = this.collapsedBtnPlayPause;
            if (imageView2 != null) {
                imageView2.setImageResource(R.drawable.ic_play_solid_primary_small);
            }
            if (this.mActivity.mBottomPlayerState == BottomSheetBehavior.STATE_COLLAPSED) {
                if (this.btnPlayPause != null) {
                    this.btnProgressBar.setVisibility(View.VISIBLE);
                    this.btnPlayPause.setVisibility(View.INVISIBLE);
                }
                if (this.collapsedBtnPlayPause != null) {
                    this.collapsedProgressBar.setVisibility(View.VISIBLE);
                    this.collapsedBtnPlayPause.setVisibility(View.GONE);
                }
            }
            if (this.mActivity.mBottomPlayerState == BottomSheetBehavior.STATE_EXPANDED) {
                if (this.btnPlayPause != null) {
                    this.btnProgressBar.setVisibility(View.VISIBLE);
                    this.btnPlayPause.setVisibility(View.INVISIBLE);
                }
                if (this.collapsedBtnPlayPause != null) {
                    this.collapsedProgressBar.setVisibility(View.INVISIBLE);
                    this.collapsedBtnPlayPause.setVisibility(View.GONE);
                }
            }
        } else {
            ImageView imageView = this.btnPlayPause;
            if (imageView != null) {
                imageView.setImageResource(R.drawable.ic_play_large);
            }
            ImageView imageView2 = this.collapsedBtnPlayPause;
            if (imageView2 != null) {
                imageView2.setImageResource(R.drawable.ic_play_solid_primary_small);
            }
            if (this.mActivity.mBottomPlayerState == BottomSheetBehavior.STATE_COLLAPSED) {
                if (this.btnPlayPause != null) {
                    this.btnProgressBar.setVisibility(View.INVISIBLE);
                    this.btnPlayPause.setVisibility(View.VISIBLE);
                }
                if (this.collapsedBtnPlayPause != null) {
                    this.collapsedProgressBar.setVisibility(View.INVISIBLE);
                    this.collapsedBtnPlayPause.setVisibility(View.VISIBLE);
                }
            }
            if (this.mActivity.mBottomPlayerState == BottomSheetBehavior.STATE_EXPANDED) {
                if (this.btnPlayPause != null) {
                    this.btnProgressBar.setVisibility(View.INVISIBLE);
                    this.btnPlayPause.setVisibility(View.VISIBLE);
                }
                if (this.collapsedBtnPlayPause != null) {
                    this.collapsedProgressBar.setVisibility(View.INVISIBLE);
                    this.collapsedBtnPlayPause.setVisibility(View.GONE);
                }
            }
        }
        // In talk mode every state update restarts the tick task, which also resets its 1000 ms
        // first delay.
        if (this.playerInView == 3) {
            scheduleSeekBarUpdate();
        }
        // The open browsing sheet gets the same state, so its list can mark what is playing.
        PlayerBrowserDialog playerBrowserDialog = this.browserDialog;
        if (playerBrowserDialog != null) {
            playerBrowserDialog.onPlaybackStateUpdated(this.mLastKnownState);
        }
        // Moves the pager to the playing item and shows or dismisses the bumper dialog to match
        // the new state.
        updateAlbumArtPosition();
    }

    /**
     * Refreshes the collapsed title, album, heart and art from the activity's current metadata,
     * then stores the duration and replays the last playback state. In talk mode it also loads the
     * wave. An exception anywhere, such as null metadata at the first read, skips every remaining
     * step.
     */
    public void onMediaMetaDataUpdated() {
        int duration = 0;
        try {
            if (this.tvCollapsedSongTitle != null) {
                this.tvCollapsedSongTitle.setText(Html.fromHtml(this.mActivity.mCurrentMediaMeta.getString("android.media.metadata.TITLE")));
            }
            if (this.tvCollapsedAlbumTitle != null) {
                this.tvCollapsedAlbumTitle.setText(Html.fromHtml(this.mActivity.mCurrentMediaMeta.getString("android.media.metadata.ALBUM")));
            }
            final String mediaId = this.mActivity.mCurrentMediaMeta.getString("android.media.metadata.MEDIA_ID");
            // The heart starts from the locally kept up-vote list. Its listener is replaced on
            // each call so it captures the current mediaId.
            if (this.collapsedFavBtn != null) {
                if (FavoritesHelper.isSongUpVoted(mediaId)) {
                    this.collapsedFavBtn.setLiked(true);
                } else {
                    this.collapsedFavBtn.setLiked(false);
                }
                this.collapsedFavBtn.setOnLikeListener(new OnLikeListener() {
                    // A like sends vote 1 and an unlike sends vote 0. Users who are not logged in
                    // are sent to sign in, and no vote is sent.
                    public void liked(LikeButton likeButton) {
                        if (PreferenceManager.isUserLoggedIn()) {
                            PlayerFragment playerFragment = PlayerFragment.this;
                            playerFragment.markLikeDislike(playerFragment.mActivity, mediaId, 1);
                            return;
                        }
                        IntentHelper.openSignInScreen(PlayerFragment.this.mActivity);
                    }

                    public void unLiked(LikeButton likeButton) {
                        if (PreferenceManager.isUserLoggedIn()) {
                            PlayerFragment playerFragment = PlayerFragment.this;
                            playerFragment.markLikeDislike(playerFragment.mActivity, mediaId, 0);
                            return;
                        }
                        IntentHelper.openSignInScreen(PlayerFragment.this.mActivity);
                    }
                });
            }
            if (this.ivCollapsedAlbumArt != null) {
                // A downloaded image file for the album is preferred over the display icon URI.
                // Both loads use the same placeholder, fallback and error image and a 0.3
                // thumbnail.
                if (new File(OfflineHelper.getDownloadImagePath(this.mActivity.mCurrentMediaMeta.getString("albumId"))).exists()) {
                    GlideApp.with(this.mActivity).load(OfflineHelper.getDownloadImagePath(this.mActivity.mCurrentMediaMeta.getString("albumId"))).placeholder(R.drawable.img_default_square).fallback(R.drawable.img_default_square).error(R.drawable.img_default_square).thumbnail(0.3f).dontAnimate().diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).into(this.ivCollapsedAlbumArt);
                } else {
                    GlideApp.with(this.mActivity).load(this.mActivity.mCurrentMediaMeta.getString("android.media.metadata.DISPLAY_ICON_URI")).placeholder(R.drawable.img_default_square).fallback(R.drawable.img_default_square).error(R.drawable.img_default_square).thumbnail(0.3f).dontAnimate().diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).into(this.ivCollapsedAlbumArt);
                }
            }
            updateAlbumArtPosition();
            if (this.mActivity.mCurrentMediaMeta != null) {
                // The DURATION value in milliseconds is cast to int before it becomes maxDuration.
                duration = (int) this.mActivity.mCurrentMediaMeta.getLong("android.media.metadata.DURATION");
            }
            this.maxDuration = duration;
            // Replaying the last state refreshes the buttons and, in talk mode, restarts the ticks
            // against the new duration.
            onPlaybackStateUpdated(this.mLastKnownState);
            if (this.playerInView == 3) {
                drawWaveView();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a song vote (type "S", vote 1 or 0) with the user GUID, song id and selected language
     * codes. Not logged in opens sign-in, and no network shows a toast, so no request is sent in
     * either case.
     */
    private void markLikeDislike(final Context context, final String songId, final int vote) {
        if (PreferenceManager.isUserLoggedIn()) {
            if (MyMethod.isNetworkAvailable()) {
                final VolleyRequest volleyRequest = new VolleyRequest<>(ApiHelper.apiLikeDislike(), JSONObject.class, true);
                volleyRequest.putParam("ip", PreferenceManager.getRalrorixGuid());
                volleyRequest.putParam("id", songId);
                volleyRequest.putParam("l", PreferenceManager.getSelectedLanguageCodes());
                volleyRequest.putParam("type", "S");
                volleyRequest.putParam("vote", String.valueOf(vote));
                volleyRequest.putParam("source", "tracks");
                volleyRequest.putParam("dtype", "2");
                volleyRequest.listener(new Response.Listener<JSONObject>() {
                    public final void onResponse(JSONObject response) {
                        // The response handler updates the heart and the local vote lists from the
                        // action the server reports.
                        PlayerFragment.this.onLikeDislikeResponse(context, vote, songId, response);
                    }
                });
                volleyRequest.errorListener(new Response.ErrorListener() {
                    public final void onErrorResponse(VolleyError volleyError) {
                        VolleyErrorHandler.handle(context, volleyRequest, volleyError, false);
                    }
                });
                // Queued under the "API_LIKE_DISLIKE" tag in the shared RequestManager queue.
                RequestManager.getInstance().addToRequestQueue(volleyRequest, "API_LIKE_DISLIKE");
                return;
            }
            ToastHelper.showShort(context, "Please check your internet connection");
            return;
        }
        IntentHelper.openSignInScreen(context);
    }

    /**
     * Outside live mode it refreshes the adapter and jumps to the playing index, but only once the
     * pager exists. In live mode it rebuilds the pager and program line, but only after the views
     * are bound.
     */
    private void updateAlbumArtPosition() {
        if (this.playerInView != 2) {
            if (this.mPagerAdapter != null) {
                int currentPlayingIndex = QueueManager.getInstance().getCurrentPlayingIndex();
                this.mPagerAdapter.notifyDataSetChanged();
                this.mViewPager.setCurrentItem(currentPlayingIndex);
            }
        } else if (this.tvLiveProgramDetails != null) {
            onQueueUpdated();
        }
        // The bumper dialog is always dismissed first and shown again only when expanded, so an
        // update while collapsed leaves it hidden.
        cancelBumperDialog();
        if (this.mActivity.mBottomPlayerState == BottomSheetBehavior.STATE_EXPANDED) {
            showBumperDialogIfRequired();
        }
    }

    /**
     * Posted to the main thread by the scheduled executor every 100 ms while a talk
     * episode's progress is being tracked. It does nothing until a playback state has been
     * received.
     */
    private void updateProgress() {
        PlaybackStateCompat playbackStateCompat = this.mLastKnownState;
        if (playbackStateCompat != null) {
            long position = playbackStateCompat.getPosition();
            if (this.mLastKnownState.getState() == PlaybackStateCompat.STATE_PLAYING) {
                // extrapolate the position since the last state update while playing
                position = (long) (position + ((int) (SystemClock.elapsedRealtime() - this.mLastKnownState.getLastPositionUpdateTime())) * this.mLastKnownState.getPlaybackSpeed());
            }
            updateWaveProgress(position);
        }
    }

    /**
     * Percentages of 0 or less are skipped, so the wave is not redrawn at the very start. An
     * IllegalArgumentException from setProgress is swallowed.
     */
    private void updateWaveProgress(long position) {
        int progressPercentage;
        if (this.talkPlayerProgressView != null && (progressPercentage = getProgressPercentage(position, (float) this.maxDuration)) > 0) {
            try {
                this.talkPlayerProgressView.setProgress(progressPercentage);
            } catch (IllegalArgumentException unused) {
            }
        }
    }

    /**
     * Converts a position and a duration, both in milliseconds, to a whole percentage. Both are
     * first cut to whole seconds, so partial seconds are dropped. Example: position = 95,400 and
     * duration = 190,000 give 95 / 190 * 100 = 50. If the duration is under one second the divisor
     * becomes 0. The double division then gives NaN for a zero position, which intValue turns into
     * 0, or Infinity otherwise, which intValue turns into Integer.MAX_VALUE.
     */
    private int getProgressPercentage(long position, float duration) {
        long positionSeconds = (long) ((int) (position / 1000));
        long durationSeconds = (long) ((int) (duration / 1000.0f));
        Double.isNaN((double) positionSeconds);
        Double.isNaN((double) durationSeconds);
        return Double.valueOf(((double) positionSeconds) / ((double) durationSeconds) * 100.0d).intValue();
    }

    /**
     * Builds the Episode from the current metadata on the calling thread. An exception while
     * building or subscribing is only printed.
     */
    private void drawWaveView() {
        try {
            // Only used in talk mode. The map step runs on the io scheduler and onNext on the
            // main thread, so setRawData is called on the main thread. onError is empty, so a
            // failed load leaves the wave view unchanged.
            Observable.just(new Episode(this.mActivity.mCurrentMediaMeta)).map(PlayerFragment::loadWaveData).subscribeOn(Schedulers.io()).observeOn(Schedulers.from(this.mActivity::runOnUiThread)).subscribe(new Observer<byte[]>() {
                public void onSubscribe(Disposable disposable) {
                }

                public void onError(Throwable e) {
                }

                public void onNext(byte[] waveData) {
                    if (waveData.length != 0 && PlayerFragment.this.talkPlayerProgressView != null) {
                        PlayerFragment.this.talkPlayerProgressView.setRawData(waveData);
                    }
                }

                public void onComplete() {
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dismisses the bumper dialog if it is showing and keeps the object, so
     * showBumperDialogIfRequired can reuse it.
     */
    private void cancelBumperDialog() {
        AlertDialog alertDialog = this.bumperDialog;
        if (alertDialog != null && alertDialog.isShowing()) {
            this.bumperDialog.dismiss();
        }
    }

    /**
     * A tap on the playing item's card toggles playback through btnPlayPause's click, and a tap on
     * any other item starts that item by id. In live mode a song card always toggles. Any object
     * that is not a Song is cast to Episode and matched by its podcast id.
     */
    void onAlbumArtClick(Object obj) {
        String currentMediaId = QueueManager.getInstance().getCurrentMediaId();
        if (obj instanceof Song) {
            if (this.playerInView != 2) {
                Song song = (Song) obj;
                if (currentMediaId.equals(song.getSongId())) {
                    this.btnPlayPause.performClick();
                    return;
                } else {
                    QueueManager.getInstance().playSongWithId(song.getSongId());
                    return;
                }
            } else {
                this.btnPlayPause.performClick();
                return;
            }
        } else {
            Episode episode = (Episode) obj;
            if (currentMediaId.equals(episode.getPodcastId())) {
                this.btnPlayPause.performClick();
            } else {
                QueueManager.getInstance().playSongWithId(episode.getPodcastId());
            }
        }
    }

    /**
     * Each tab opens a browsing sheet for its player type: queue 0, talk 3, radio 1, live 2, local
     * 5.
     */
    private void onQueueTabClick(View view) {
        openBrowsingSheet(0);
    }

    private void onTalkTabClick(View view) {
        openBrowsingSheet(3);
    }

    private void onRadioTabClick(View view) {
        openBrowsingSheet(1);
    }

    private void onLiveTabClick(View view) {
        openBrowsingSheet(2);
    }

    private void onLocalTabClick(View view) {
        openBrowsingSheet(5);
    }

    /**
     * The downloads sheet needs a logged-in user with premium. Otherwise the premium screen or the
     * sign-in screen opens instead.
     */
    private void onDownloadsTabClick(View view) {
        if (PreferenceManager.isUserLoggedIn()) {
            if (PreferenceManager.getPremiumState()) {
                openBrowsingSheet(4);
            } else {
                IntentHelper.openPremiumScreen(this.mActivity, "Downloads Tab");
            }
        } else {
            IntentHelper.openSignInScreen(this.mActivity);
        }
    }

    /**
     * A tap on the bottom bar toggles the sheet between collapsed and expanded.
     */
    private void onBottomPlayerClick(View view) {
        switchPlayerView();
    }

    /**
     * The close button only collapses the sheet. It never hides it.
     */
    private void onCloseClick(View view) {
        this.mActivity.mPlayerBehaviour.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    private void onRepeatClick(View view) {
        switchRepeatMode();
    }

    private void onShuffleClick(View view) {
        switchShuffleMode();
    }

    /**
     * Pins a launcher shortcut whose id is "live" plus the live language name and whose label
     * includes that name. The intent string comes from the shortcut_intent_live resource formatted
     * with the same name.
     */
    private void onAddToHomeClick(View view) {
        Helper.createShortcut(this.mActivity, "live" + Helper.convertCodeToLanguage(PlaybackHelper.getLiveLanguageCode()), "Ralrorix Live - " + Helper.convertCodeToLanguage(PlaybackHelper.getLiveLanguageCode()), "", this.mActivity.getResources().getString(R.string.shortcut_intent_live, Helper.convertCodeToLanguage(PlaybackHelper.getLiveLanguageCode())));
    }

    /**
     * Opens the context menu registered in prepareObjects by faking a long click, and does nothing
     * offline. On API 24 and higher the menu is anchored at the view's x and y.
     */
    private void onPlayerMoreClick(View view) {
        if (!PreferenceManager.isInOfflineMode()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                view.performLongClick(view.getX(), view.getY());
            } else {
                view.performLongClick();
            }
        }
    }

    /**
     * For a down-vote every action leaves the heart unliked. "create" and "update" add the song to
     * the down-vote list, "update" also removes it from the up-vote list, and "delete" removes the
     * down-vote. For an up-vote "create" and "update" set the heart liked and "delete" clears it,
     * with the up-vote list changed the same way. The server's statusMsg is then shown as a toast,
     * and missing keys throw a JSONException that is only printed.
     */
    private void onLikeDislikeResponse(Context context, int vote, String songId, JSONObject response) {
        if (response != null) {
            try {
                String action = response.getString("action");
                String message = response.getString("statusMsg");
                Logger.d("markLikeDislike", vote + " : " + action);
                if (vote == 0) {
                    EventHelper.logFBEvent("RALRORIX_PLAYER_VOTE", "SONG  |  DOWNVOTE");
                    if (action.equalsIgnoreCase("create")) {
                        this.collapsedFavBtn.setLiked(false);
                        FavoritesHelper.addSongDownVotelist(songId);
                    } else if (action.equalsIgnoreCase("delete")) {
                        this.collapsedFavBtn.setLiked(false);
                        FavoritesHelper.removeSongDownVotelist(songId);
                    } else if (action.equalsIgnoreCase("update")) {
                        this.collapsedFavBtn.setLiked(false);
                        FavoritesHelper.addSongDownVotelist(songId);
                        FavoritesHelper.removeSongUpVotelist(songId);
                    }
                }
                if (vote == 1) {
                    EventHelper.logFBEvent("RALRORIX_PLAYER_VOTE", "SONG  |  UPVOTE");
                    if (action.equalsIgnoreCase("create")) {
                        this.collapsedFavBtn.setLiked(true);
                        FavoritesHelper.addSongUpVotelist(songId);
                    } else if (action.equalsIgnoreCase("delete")) {
                        this.collapsedFavBtn.setLiked(false);
                        FavoritesHelper.removeSongUpVotelist(songId);
                    } else if (action.equalsIgnoreCase("update")) {
                        this.collapsedFavBtn.setLiked(true);
                        FavoritesHelper.addSongUpVotelist(songId);
                        FavoritesHelper.removeSongDownVotelist(songId);
                    }
                }
                ToastHelper.showShort(context, message);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Static so it can serve as the RxJava map function. It reads the whole body at the episode's
     * podcast URL through FirebasePerfUrlConnection and closes the stream with try-with-resources.
     * On any failure it returns an empty array, which onNext ignores.
     */
    private static byte[] loadWaveData(Episode episode) {
        byte[] waveData = new byte[0];
        try (InputStream stream = FirebasePerfUrlConnection.openStream(new URL(episode.getPodcastUrl()))) {
            waveData = new byte[stream.available()];
            waveData = Util.toByteArray(stream);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return waveData;
    }
}
