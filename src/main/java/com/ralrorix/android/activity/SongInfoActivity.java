/*
 * Shows song detail cards in a swipeable pager and, in preview mode, plays a short clip of the
 * current song on its own ExoPlayer while pausing the app's main playback. onCreate keeps only
 * non-ad songs and builds one SongInfoFragment per song. playAudio prepares the current song with
 * seekPending set, so the first READY state calls setProgress, which picks the clip window, seeks
 * to it and starts mTimer. mTimer then feeds clip-relative progress to the current card's seek bar
 * each second. isBottomBarPlaying remembers whether main playback was running, so that it can be
 * resumed when the preview stops, the screen pauses, or the user leaves.
 */
package com.ralrorix.android.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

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
import com.ralrorix.android.R;
import com.ralrorix.android.constant.ApiHelper;
import com.ralrorix.android.data.Song;
import com.ralrorix.android.fragment.SongInfoFragment;
import com.ralrorix.android.pageradapter.SlideShowPagerAdapter;
import com.ralrorix.android.playback.client.MediaBrowserHelper;
import com.ralrorix.android.singleton.MyContextWrapper;
import com.ralrorix.android.utils.FirebaseHelper;
import com.ralrorix.android.utils.Logger;
import com.ralrorix.android.utils.PlaybackHelper;
import com.ralrorix.android.utils.PreferenceManager;

import java.util.ArrayList;

public class SongInfoActivity extends BaseActivity implements SongInfoFragment.InteractionListener {
    private static final String TAG = SongInfoActivity.class.getSimpleName();
    CoordinatorLayout coordinatorLayout;
    ViewPager viewPager;
    /**
     * Index-aligned with songInfoFragments; position indexes both.
     */
    ArrayList<Song> songDetailsList = new ArrayList<>();
    ArrayList<Fragment> songInfoFragments = new ArrayList<>();
    /**
     * Index of the card currently shown and of the song that playAudio loads.
     */
    private int position;
    private ImageView closeBtn;
    private TextView pageNo;
    private SlideShowPagerAdapter adapter;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        newBase = MyContextWrapper.wrap(newBase, PreferenceManager.getDisplayLanguageCode());
        super.attachBaseContext(newBase);
    }

    private boolean isBottomBarPlaying = false;
    private boolean storePlayerState() {
        // The value is sticky: once true it stays true until onPause, onBackPressed or onDestroy
        // clears it, so moving to a new preview does not lose the fact that main playback had been
        // running.
        isBottomBarPlaying = mIsPlaying || isBottomBarPlaying;
        return isBottomBarPlaying;
    }

    private void bottomBarPlay() {
        int playerType = PlaybackHelper.getPlayerType();
        // Types 0, 1 and 3 resume through the transport controls; any type outside 0 to 3 does
        // nothing.
        switch (playerType) {
            case 0:
            case 1:
                MediaBrowserHelper.getTransportControls().play();
                break;
            // Live radio is reopened instead of resumed
            case 2:
                PlaybackHelper.openLiveRadio(mContext);
                break;
            case 3:
                MediaBrowserHelper.getTransportControls().play();
                break;
        }
    }
    private void bottomBarPause() {
        MediaBrowserHelper.getTransportControls().pause();
    }


    private SimpleExoPlayer mSimpleExoPlayer;

    public void playAudio() {
        try {
            // Reads the song at the current position, so position must already point at the page
            // being previewed.
            String url = ApiHelper.getRegularURL(songDetailsList.get(position).getMediaUrl());
            Logger.d("SongURL", url);
            DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, "Ralrorix"));
            ExtractorMediaSource staticMediaSource = new ExtractorMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(url));
            // Prepare the player with the source.
            seekPending = true;
            // The two flags reset position and state, so a new preview never continues from the
            // previous song's position.
            mSimpleExoPlayer.prepare(staticMediaSource,true,true);
            mSimpleExoPlayer.addListener(playerEventListener);
            isPlaying =true;
            // Main playback is paused only when it was, or had been, playing.
            if (storePlayerState())
                bottomBarPause();
            setPlayPause();
        } catch (Exception e) {
            // Any failure, such as an out-of-range position, is written to the exception log and
            // swallowed.
            Logger.writeExceptionFile(e);
        }
    }

    /**
     * The clip window in milliseconds; the seek bar shows the current position minus startPos out
     * of endPos minus startPos.
     */
    int startPos = 0;
    int endPos = 30000;

    private void setProgress() {
        // Cancelling first makes the 30-second countdown start again from full.
        cancelProgress();

        try {
            mTimer.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Longer tracks preview from 20s to 50s, shorter ones from the start
        if (mSimpleExoPlayer.getDuration() > 50000) {
            startPos = 20000;
            endPos = (int) Math.min(50000, mSimpleExoPlayer.getDuration());
            mSimpleExoPlayer.seekTo(startPos);
        }
        else {
            startPos = 0;
            endPos = (int) Math.min(30000, mSimpleExoPlayer.getDuration());
            mSimpleExoPlayer.seekTo(startPos);
        }
    }

    private void cancelProgress() {
        mTimer.cancel();
    }


    private boolean isPlaying = false;
    private boolean seekPending = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        coordinatorLayout = findViewById(R.id.coordinatorLayout);
        closeBtn = findViewById(R.id.close_btn);
        pageNo = findViewById(R.id.page_no);


        mSimpleExoPlayer = ExoPlayerFactory.newSimpleInstance(this, new DefaultTrackSelector());
        closeBtn.setOnClickListener(view -> onBackPressed());


        // Setup PageView Data
        Intent intent = getIntent();
        ArrayList<Song> data = intent.getParcelableArrayListExtra("data");
        // Defaults to the first card when the extra is absent.
        position = intent.getIntExtra("selected_position", 0);
        isPreview = intent.getBooleanExtra("isPreview", false);
        songDetailsList.clear();
        for (Song entity : data) {
            try {
                // Entries with a null type are dropped along with large dynamic ads. If reading
                // the type throws, the entry is kept anyway.
                if (entity.getSongType() != null &&
                        !entity.getSongType().equalsIgnoreCase("AD_LARGE_DYNAMIC")) {
                    songDetailsList.add(entity);
                    songInfoFragments.add(SongInfoFragment.newInstance(entity));
                }
            } catch (Exception e) {
                songDetailsList.add(entity);
                songInfoFragments.add(SongInfoFragment.newInstance(entity));
                e.printStackTrace();
            }
        }
        // The label is 1-based: position 0 of 12 songs shows as 1 of 12.
        pageNo.setText(String.format(getString(R.string.slider_pos), position +1, songDetailsList.size()));
        if (isPreview)
            playAudio();
        viewPager = findViewById(R.id.pager);
        adapter = new SlideShowPagerAdapter(getSupportFragmentManager(), songInfoFragments);
        viewPager.setAdapter(adapter);
        // With side padding and no clipping, the neighbouring cards show at the edges.
        viewPager.setClipToPadding(false);
        viewPager.setPadding(getResources().getDimensionPixelOffset(R.dimen.margin_large), 0,
                getResources().getDimensionPixelOffset(R.dimen.margin_large),
                getResources().getDimensionPixelOffset(R.dimen.margin_medium));
        // The adapter also acts as the page transformer.
        viewPager.setPageTransformer(false, adapter);
        viewPager.setPageMargin(getResources().getDimensionPixelOffset(R.dimen.margin_medium));
        viewPager.setCurrentItem(position);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The parameter shadows the field, so the field is set through the outer instance.
                SongInfoActivity.this.position = position;
                pageNo.setText(String.format(getString(R.string.slider_pos), SongInfoActivity.this.position +1, songDetailsList.size()));
                // When preview mode is on, each newly selected card starts its own clip.
                if (isPreview)
                    playAudio();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                switch (state) {

                    case ViewPager.SCROLL_STATE_DRAGGING:

                        break;

                    case ViewPager.SCROLL_STATE_IDLE:

                        break;

                    case ViewPager.SCROLL_STATE_SETTLING:
                        // Stops seek bar updates while the pager moves to another card.
                        cancelProgress();
                        break;

                }
            }
        });

        FirebaseHelper.logEvent("FE_" + TAG, "PAGE_VISIT");
    }

    private void setPlayPause() {
        // The player plays only while isPlaying is true.
        mSimpleExoPlayer.setPlayWhenReady(isPlaying);
    }

    boolean isPreview;

    @Override
    public void onBackPressed() {
        try {
            // Stops and releases the preview player, then resumes main playback if the preview had
            // interrupted it.
            mSimpleExoPlayer.setPlayWhenReady(false);
            mSimpleExoPlayer.release();
            if (isBottomBarPlaying) {
                isBottomBarPlaying = false;
                bottomBarPlay();
            }
        }catch (Exception e)
        { e.printStackTrace(); }
        super.onBackPressed();
    }

    @Override
    public void onPlayerStateChanged(boolean b) {
        // This check covers the whole if/else: while the player is null between onPause and
        // onResume, toggles are ignored.
        if (mSimpleExoPlayer != null)
        if (b) {
            isPreview = true;
            playAudio();
            bottomBarPause();
        }
        else {
            // Turning the preview off stops the clip and the countdown. Main playback resumes only
            // if it had been running.
            isPreview = false;
            mSimpleExoPlayer.setPlayWhenReady(false);
            cancelProgress();
            if (isBottomBarPlaying) {
                bottomBarPlay();
            }
        }
    }

    @Override
    protected void onDestroy() {

        try {
            cancelProgress();
            // The null check is needed because onPause sets the player to null.
            if (mSimpleExoPlayer != null) {
                mSimpleExoPlayer.setPlayWhenReady(false);
                mSimpleExoPlayer.release();
            }
            if (isBottomBarPlaying) {
                isBottomBarPlaying = false;
                bottomBarPlay();
            }
        }catch (Exception e)
        { e.printStackTrace(); }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        try {
            cancelProgress();
            mSimpleExoPlayer.setPlayWhenReady(false);
            // The player is released and cleared here, and onResume creates a new one, so no
            // player is held while the screen is in the background.
            mSimpleExoPlayer.release();
            mSimpleExoPlayer = null;
            if (isBottomBarPlaying) {
                isBottomBarPlaying = false;
                bottomBarPlay();
            }
        }catch (Exception e)
        { e.printStackTrace(); }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mSimpleExoPlayer == null)
            mSimpleExoPlayer = ExoPlayerFactory.newSimpleInstance(this, new DefaultTrackSelector());
    }

    /**
     * Runs for 30 seconds with a tick every second, matching the longest clip window. Example
     * tick: startPos 20000 with the player at 35000 and endPos 50000 reports 15000 of 30000.
     */
    private CountDownTimer mTimer = new CountDownTimer(30000, 1000) {
        public void onTick(long millisUntilFinished) {
            // The first argument tells the card whether the clip is playing. The cast depends on
            // the adapter holding only SongInfoFragment pages, which onCreate ensures.
            if (mSimpleExoPlayer != null && mSimpleExoPlayer.getPlayWhenReady()) {
                ((SongInfoFragment) adapter.getItem(position)).updateSeekBar(true, mSimpleExoPlayer.getCurrentPosition() - startPos, endPos - startPos);
            } else {
                ((SongInfoFragment) adapter.getItem(position)).updateSeekBar(false, mSimpleExoPlayer.getCurrentPosition() - startPos, endPos - startPos);
            }
        }

        // At the end of the countdown the clip stops, rewinds to its start, and the seek bar
        // resets to about zero.
        public void onFinish() {
            mSimpleExoPlayer.setPlayWhenReady(false);
            mSimpleExoPlayer.seekTo(startPos);
            ((SongInfoFragment) adapter.getItem(position)).updateSeekBar(false, mSimpleExoPlayer.getCurrentPosition() - startPos, endPos - startPos);
        }
    };

    private Player.EventListener playerEventListener =
            new Player.EventListener() {

                @Override
                public void onLoadingChanged(boolean isLoading) {

                }

                @Override
                public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {

                }

                @Override
                public void onRepeatModeChanged(int repeatMode) {

                }

                @Override
                public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

                }

                @Override
                public void onPlayerStateChanged(boolean b, int playbackState) {
                    switch (playbackState) {
                        // If the seek in setProgress sends the player through BUFFERING, that
                        // cancels the timer, and the READY that follows restarts it from a full 30
                        // seconds.
                        case Player.STATE_READY:
                            if (seekPending) {
                                seekPending = false;
                                setProgress();
                            } else {
                                cancelProgress();
                                mTimer.start();
                            }
                            break;
                        case Player.STATE_ENDED:
                            // A clip that ends early stops playback and passes false to the
                            // current card's interaction listener.
                            isPlaying = false;
                            setPlayPause();
                            cancelProgress();
                            ((SongInfoFragment) adapter.getItem(position)).interactionListener.onPlayerStateChanged(false);
                            break;
                        case Player.STATE_BUFFERING:
                            // The countdown is paused while no audio is playing.
                            cancelProgress();
                            break;
                    }
                }

                @Override
                public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

                }

                @Override
                public void onPositionDiscontinuity(int i) {

                }

                @Override
                public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

                }

                @Override
                public void onSeekProcessed() {

                }

                @Override
                public void onPlayerError(ExoPlaybackException e) {

                }
            };

    @Override
    protected int getContentViewId() {
        // This layout must contain coordinatorLayout, close_btn, page_no and pager, which onCreate
        // looks up.
        return R.layout.activity_song_info_page;
    }

    @Override
    protected int getNavigationMenuItemId() {
        return 0;
    }

}
