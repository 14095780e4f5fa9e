/*
 * Shows a full-screen IMA video ad, then starts the playback described by the launching intent.
 * VideoFragment creates the AdsLoader in onActivityCreated, requests the ad tag and posts a
 * 10-second timeout on the shared static handler; the first ad event or any error cancels that
 * timeout. LOADED starts the AdsManager, and STARTED pauses the media session and may show the
 * remove-ads button. ALL_ADS_COMPLETED, an ad error or the timeout each call exitActivityAndPlay,
 * which queues the intent's content, presses play and finishes the activity. The fragment changes
 * the host activity's two buttons directly, so it must be attached to an ImAdActivity.
 */
package com.ralrorix.android.ads;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.ads.interactivemedia.v3.api.AdDisplayContainer;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.ads.interactivemedia.v3.api.AdsManager;
import com.google.ads.interactivemedia.v3.api.AdsRequest;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;
import com.ralrorix.android.R;
import com.ralrorix.android.activity.BaseActivity;
import com.ralrorix.android.data.Song;
import com.ralrorix.android.playback.client.MediaBrowserHelper;
import com.ralrorix.android.utils.IntentHelper;
import com.ralrorix.android.utils.Logger;
import com.ralrorix.android.utils.PlaybackHelper;
import com.ralrorix.android.utils.PreferenceManager;

import java.util.ArrayList;

public class ImAdActivity extends BaseActivity {

    public static final String TAG = "ImAdActivity";
    /**
     * A single handler for the class, shared by every fragment instance; in this code it only
     * carries the ad timeout runnable.
     */
    static Handler mHandler = new Handler();
    /**
     * VideoFragment shows and hides these as ads load, start and finish.
     */
    public TextView mIMRemoveAdsBtn, mLoadingBtn;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.method(TAG, "onCreate");
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        mLoadingBtn = findViewById(R.id.loading_ads_btn);
        mIMRemoveAdsBtn = findViewById(R.id.remove_ads_btn);
        // Logged-in users go to the premium screen labelled "Remove Ads"; everyone else is sent to
        // the sign-in screen.
        mIMRemoveAdsBtn.setOnClickListener(v -> {
            if (PreferenceManager.isUserLoggedIn()) {
                IntentHelper.openPremiumScreen(ImAdActivity.this, "Remove Ads");
            } else {
                IntentHelper.openSignInScreen(ImAdActivity.this);
            }
        });
        // Clears the video-ad-ready status in PreferenceManager each time this screen is created.
        PreferenceManager.setVideoAdReadyStatus(false);
    }

    @Override
    protected int getNavigationMenuItemId() {
        return 0;
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_im_ad;
    }


    @Override
    public void onBackPressed() {
        // Back presses are only logged, so the user cannot leave the ad with the back button; in
        // this code only exitActivityAndPlay calls finish().
        Logger.method(TAG, "onBackPressed");
    }

    /**
     * Hosts the IMA ad player and drives the ad lifecycle for ImAdActivity. onAttach casts the
     * context to ImAdActivity, so attaching this fragment to any other activity throws a
     * ClassCastException.
     */
    public static class VideoFragment extends Fragment implements AdEvent.AdEventListener, AdErrorEvent.AdErrorListener {

        /**
         * The host activity, set in onAttach. It serves as the SDK context and gives access to the
         * launching intent and the two buttons.
         */
        ImAdActivity mContext;
        /**
         * Copied from the "isVideoData" extra. When it is true, the remove-ads button stays hidden
         * when the ad starts.
         */
        private boolean isVideo = false;
        private IMCampaignVideoPlayer mVideoPlayer;

        // The container for the ad's UI.
        private ViewGroup mAdUiContainer;

        // Factory class for creating SDK objects.
        private ImaSdkFactory mSdkFactory;

        // The AdsLoader instance exposes the requestAds method.
        private AdsLoader mAdsLoader;

        // AdsManager exposes methods to control ad playback and listen to ad events.
        private AdsManager mAdsManager;

        // Whether an ad is displayed.
        private boolean mIsAdDisplayed;

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            mContext = (ImAdActivity) context;
            Logger.method(TAG, "onAttach");
        }


        /**
         * Stored as a single Runnable so removeCallbacks can cancel exactly the timeout posted in
         * requestAds.
         */
        private Runnable mRunnable = this::exitActivityAndPlay;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_ad_player, container, false);
            // Get a handle to the player view.
            mVideoPlayer = rootView.findViewById(R.id.video_player);

            mAdUiContainer = rootView.findViewById(R.id.video_player_ad_playback);
            Logger.method(TAG, "onCreateView");
            return rootView;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            // Create an AdsLoader.
            mSdkFactory = ImaSdkFactory.getInstance();
            // The loader is created with the host activity, which onAttach has already set by this
            // point in the fragment lifecycle.
            mAdsLoader = mSdkFactory.createAdsLoader(mContext);
            // Add listeners for when ads are loaded and for errors.
            mAdsLoader.addAdErrorListener(this);
            // The manager registers this fragment as its event and error listener before init(),
            // so the LOADED event that follows reaches onAdEvent and starts the ad.
            mAdsLoader.addAdsLoadedListener(adsManagerLoadedEvent -> {
                // Ads were successfully loaded, so get the AdsManager instance. AdsManager has
                // events for ad playback and errors.
                mAdsManager = adsManagerLoadedEvent.getAdsManager();

                // Attach event and error event listeners.
                mAdsManager.addAdErrorListener(this);
                mAdsManager.addAdEventListener(this);
                mAdsManager.init();

            });

            // Set up a listener to know when the user's content has completed and the ad sdk should
            // notify it's ads loader that all content is complete
            mVideoPlayer.addVideoCompletedListener(() -> {
                // Tells the loader that the content has finished, so the SDK can play any
                // post-roll ads.
                if (mAdsLoader != null) {
                    mAdsLoader.contentComplete();
                }
            });
            // Default ad tag from resources, used when the intent has no "adsData" extra.
            String adsURL = getString(R.string.video_ad_tag);

            if (mContext.getIntent() != null) {
                isVideo = mContext.getIntent().getBooleanExtra("isVideoData", false);
                if (mContext.getIntent().getStringExtra("adsData") != null) {
                    // When "adsData" is present, the tag is that value placed between a fixed
                    // prefix and fixed query parameters, and the remove-ads button is hidden for
                    // this ad.
                    adsURL = "nightowl27" + mContext.getIntent().getStringExtra("adsData") + "&description_url=http%3A%2F%2Fwww.musicapp.example&videoad_start_delay=0&hl=en&max_ad_duration=30000";
                    mContext.mIMRemoveAdsBtn.setVisibility(View.GONE);
                }
            }

            requestAds(adsURL);
        }

        /**
         * Requests ads for the specified asset.
         */
        private void requestAds(String adTagUrl) {
            // Create the container for the IMA's UI.
            AdDisplayContainer adDisplayContainer =
                    mSdkFactory.createAdDisplayContainer();
            // The SDK draws its ad UI inside mAdUiContainer from the fragment layout.
            adDisplayContainer.setAdContainer(mAdUiContainer);

            // Create the ads request.
            AdsRequest request = mSdkFactory.createAdsRequest();
            request.setAdTagUrl(adTagUrl);

            request.setAdDisplayContainer(adDisplayContainer);
            // While an ad is showing, or until the content player reports a positive duration, the
            // SDK is told the time is not ready. Otherwise it gets position and duration, for
            // example 5000 of 60000 ms.
            request.setContentProgressProvider(() -> {
                if (mIsAdDisplayed || mVideoPlayer == null || mVideoPlayer.getDuration() <= 0) {
                    return VideoProgressUpdate.VIDEO_TIME_NOT_READY;
                }
                return new VideoProgressUpdate(mVideoPlayer.getCurrentPosition(),
                        mVideoPlayer.getDuration());
            });

            // Request the ad. After the ad is loaded, the ads loaded listener will be called.
            mAdsLoader.requestAds(request);
            Logger.method(TAG, "requestAds " + adTagUrl);
            // The loading indicator stays visible until STARTED, COMPLETED or ALL_ADS_COMPLETED
            // hides it, or until the screen closes.
            mContext.mLoadingBtn.setVisibility(View.VISIBLE);
            // Give up and continue playback if no ad event arrives in time.
            mHandler.postDelayed(mRunnable, 10000);
        }

        @Override
        public void onResume() {
            Logger.method(TAG, "onResume");

            // mIsAdDisplayed follows CONTENT_PAUSE_REQUESTED and CONTENT_RESUME_REQUESTED, so the
            // ad resumes if one was playing and the content player resumes otherwise.
            if (mAdsManager != null && mIsAdDisplayed) {
                mAdsManager.resume();
            } else {
                mVideoPlayer.play();
            }
            super.onResume();
        }

        @Override
        public void onPause() {
            Logger.method(TAG, "onPause");
            // Mirrors onResume by pausing whichever of the ad or the content is active.
            if (mAdsManager != null && mIsAdDisplayed) {
                mAdsManager.pause();
            } else {
                mVideoPlayer.pause();
            }
            super.onPause();
        }

        @Override
        public void onDestroy() {
            // Cancels any pending timeout so it cannot call exitActivityAndPlay after the fragment
            // is gone.
            mHandler.removeCallbacks(mRunnable);
            super.onDestroy();
        }

        @Override
        public void onAdError(AdErrorEvent adErrorEvent) {
            // Errors from both the loader and the manager arrive here, and playback continues
            // without the ad.
            mHandler.removeCallbacks(mRunnable);
            Logger.t(TAG, "Error: " + adErrorEvent.getError());
            mContext.mIMRemoveAdsBtn.setVisibility(View.GONE);
            exitActivityAndPlay();
        }

        private void exitActivityAndPlay() {
            Logger.method(TAG, "exitActivityAndPlay");
            // A value of -1 means there is no "type" extra, so the screen just closes without
            // queueing or playing anything.
            if (mContext.getIntent().getIntExtra("type", -1) != -1) {
                int type = mContext.getIntent().getIntExtra("type", -1);
                ArrayList<Song> dataList = new ArrayList<>();
                // Types 0 to 3 choose the queue; any other value except -1 skips the switch but
                // still reaches play().
                switch (type) {
                    case 0: {
                        dataList.addAll(mContext.getIntent().getParcelableArrayListExtra("Songs"));
                        String source = "track";
                        // The queue source comes from the first song if it has one, otherwise
                        // "track"; an empty list also keeps "track".
                        if (!dataList.isEmpty() && dataList.get(0).getSource() != null) {
                            source = dataList.get(0).getSource();
                        }
                        PlaybackHelper.insertSongsToQueue(dataList, source, true);
                        break;
                    }
                    case 1:
                        dataList.addAll(mContext.getIntent().getParcelableArrayListExtra("Songs"));
                        // Radio and talk queues start at the "selected_position" extra, which
                        // defaults to the first item.
                        PlaybackHelper.setRadioQueueAndPlay(dataList, mContext.getIntent().getIntExtra("selected_position", 0));
                        break;
                    case 2:
                        PlaybackHelper.openLiveRadio(mContext, false);
                        break;
                    case 3:
                        PlaybackHelper.setTalkQueueAndPlay(mContext.getIntent().getParcelableArrayListExtra("Songs"), mContext.getIntent().getIntExtra("selected_position", 0));
                        break;
                }

                try {
                    // Play is pressed after the queue is set. A failure is only written to the
                    // exception log, and the activity still closes.
                    MediaBrowserHelper.getTransportControls().play();
                } catch (Exception e) {
                    Logger.writeExceptionFile(e);
                }
            }
            mContext.finish();
            // Uses the same fade animations that onCreate applies on entry.
            mContext.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

        }

        /**
         * AdEventListener implementation.
         */
        @Override
        public void onAdEvent(AdEvent adEvent) {
            // Every event cancels the timeout, so after the first event only ALL_ADS_COMPLETED or
            // an ad error closes the screen.
            mHandler.removeCallbacks(mRunnable);
            Logger.t(TAG, "Event: " + adEvent.getType());
            switch (adEvent.getType()) {
                case LOADED:
                    // Ad has loaded, start it.
                    mAdsManager.start();
                    mContext.mIMRemoveAdsBtn.setVisibility(View.GONE);
                    mContext.mLoadingBtn.setVisibility(View.VISIBLE);
                    break;
                case CONTENT_PAUSE_REQUESTED:
                    // Ad has started.
                    mIsAdDisplayed = true;
                    break;
                case CONTENT_RESUME_REQUESTED:
                    // Ad has ended.
                    mIsAdDisplayed = false;
                    break;
                case STARTED:
                    // Remove-ads is offered only for non-video launches. The ad starting also
                    // pauses the media session's playback, and a failure there is only printed.
                    if (isVideo) {
                        mContext.mIMRemoveAdsBtn.setVisibility(View.GONE);
                    } else {
                        mContext.mIMRemoveAdsBtn.setVisibility(View.VISIBLE);
                    }
                    mContext.mLoadingBtn.setVisibility(View.GONE);
                    try {
                        MediaBrowserHelper.getTransportControls().pause();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case COMPLETED:
                    mContext.mLoadingBtn.setVisibility(View.GONE);
                    mContext.mIMRemoveAdsBtn.setVisibility(View.GONE);
                    break;
                case ALL_ADS_COMPLETED:
                    // All ads for the section have finished, call destroy on the AdsManager to cleanup
                    if (mAdsManager != null) {
                        mAdsManager.destroy();
                        mAdsManager = null;
                    }
                    mContext.mLoadingBtn.setVisibility(View.GONE);
                    mContext.mIMRemoveAdsBtn.setVisibility(View.GONE);
                    exitActivityAndPlay();
                    break;
                default:
                    break;
            }
        }
    }
}
