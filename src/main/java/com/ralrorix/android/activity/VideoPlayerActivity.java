/*
 * Shows one video from a list passed in the intent and lists the rest below it. onCreate fills
 * mVideoList and currentPosition once. loadVideo is then the single entry point for every switch:
 * it updates the header, rebuilds mRelatedList in place for the shared adapter, and calls
 * playVideo. playVideo either starts the VideoView or hands the source to another app, and then
 * sends one hit request. A related-row click maps its index back into mVideoList. onPause and
 * onDestroy pause and stop the player.
 */
package com.ralrorix.android.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrorix.android.R;
import com.ralrorix.android.adapter.VideoRelatedAdapter;
import com.ralrorix.android.constant.ApiHelper;
import com.ralrorix.android.data.Video;
import com.ralrorix.android.network.RequestManager;
import com.ralrorix.android.network.VolleyErrorHandler;
import com.ralrorix.android.network.VolleyRequest;
import com.ralrorix.android.playback.client.MediaBrowserHelper;
import com.ralrorix.android.singleton.GlideApp;
import com.ralrorix.android.singleton.MyContextWrapper;
import com.ralrorix.android.utils.FirebaseHelper;
import com.ralrorix.android.utils.Helper;
import com.ralrorix.android.utils.Logger;
import com.ralrorix.android.utils.PreferenceManager;
import com.ralrorix.android.utils.ToastHelper;

import java.net.URLDecoder;
import java.util.ArrayList;

/**
 * Plays the video at "position" of the "videoData" list (VideosHomeFragment, VideoAdapter and the
 * search Videos tab) and lists the other videos of that list below it. A video source that is a
 * direct media URL plays in the VideoView; the list's YouTube ids and links open in the app that
 * handles them. Every play is counted with the video hit API.
 */
public class VideoPlayerActivity extends BaseActivity implements VideoRelatedAdapter.VideoClickListener {

    /**
     * Also forms the page-visit event name, giving "FE_VideoPlayerActivity".
     */
    private static final String TAG = VideoPlayerActivity.class.getSimpleName();
    /**
     * A source that does not start with "http" is treated as a bare id and appended here, so
     * "abc123" becomes this prefix followed by "abc123".
     */
    private static final String YOUTUBE_WATCH_URL = "https://www.youtube.com/watch?v=";

    /**
     * Filled once in onCreate. loadVideo and the play button index straight into it, so every
     * position used must be inside its bounds.
     */
    private ArrayList<Video> mVideoList = new ArrayList<>();
    /**
     * Every video of mVideoList except the one playing, in list order.
     */
    private ArrayList<Video> mRelatedList = new ArrayList<>();
    /**
     * The index in mVideoList of the video now shown. The play button and the thumbnail logic
     * always act on this entry.
     */
    private int currentPosition = 0;

    private VideoView mVideoView;
    private ImageView ivVideoThumb, ivPlay;
    private TextView tvVideoTitle, tvVideoSubTitle;
    private VideoRelatedAdapter mRelatedAdapter;

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is wrapped with the stored display language, so this screen's resources
        // resolve in the user's chosen language rather than the device's.
        super.attachBaseContext(MyContextWrapper.wrap(newBase, PreferenceManager.getDisplayLanguageCode()));
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_video_player;
    }

    @Override
    protected int getNavigationMenuItemId() {
        return 0;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true without inflating anything leaves the options menu empty on this screen.
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent() != null) {
            // The callers put the ArrayList with putExtra, so it travels as a Serializable.
            mVideoList.addAll((ArrayList<Video>) getIntent().getSerializableExtra("videoData"));
            // Defaults to 0 when the extra is absent, so the first video plays.
            currentPosition = getIntent().getIntExtra("position", 0);
        }
        initObjects();
        // The list must hold at least one video and the position must be valid, because loadVideo
        // reads that index directly.
        loadVideo(currentPosition);
        FirebaseHelper.logEvent("FE_" + TAG, "PAGE_VISIT");
    }

    private void initObjects() {
        setToolbarWithTitle("", R.drawable.ic_back_arrow_small);
        // The toolbar arrow runs the same back handling as the system back key.
        baseToolbar.setNavigationOnClickListener(view -> onBackPressed());

        mVideoView = findViewById(R.id.video_view);
        ivVideoThumb = findViewById(R.id.iv_video_thumb);
        ivPlay = findViewById(R.id.iv_play);
        tvVideoTitle = findViewById(R.id.tv_video_title);
        tvVideoSubTitle = findViewById(R.id.tv_video_subtitle);

        // Anchoring the controller to the VideoView gives its play, pause and seek bar over the
        // video.
        MediaController mediaController = new MediaController(this);
        mediaController.setAnchorView(mVideoView);
        mVideoView.setMediaController(mediaController);
        // When the video ends, the thumbnail and play button come back so ivPlay can start the
        // same video again.
        mVideoView.setOnCompletionListener(mediaPlayer -> {
            ivVideoThumb.setVisibility(View.VISIBLE);
            ivPlay.setVisibility(View.VISIBLE);
        });
        // Returning true marks the error as handled, so the VideoView does not show its own error
        // dialog. The thumbnail and play button return so the user can retry.
        mVideoView.setOnErrorListener((mediaPlayer, what, extra) -> {
            Logger.d(TAG, "VideoView error " + what + "/" + extra);
            Helper.errorMessage(mContext);
            ivVideoThumb.setVisibility(View.VISIBLE);
            ivPlay.setVisibility(View.VISIBLE);
            return true;
        });
        // Replays the current video without rebuilding the header or the related list.
        ivPlay.setOnClickListener(view -> playVideo(mVideoList.get(currentPosition)));

        RecyclerView relatedRecyclerView = findViewById(R.id.item_recycler_view);
        relatedRecyclerView.setLayoutManager(new LinearLayoutManager(mContext, RecyclerView.VERTICAL, false));
        // The adapter is given mRelatedList itself, so loadVideo can refill that same list and
        // only needs to notify.
        mRelatedAdapter = new VideoRelatedAdapter(mContext, mRelatedList, this);
        relatedRecyclerView.setAdapter(mRelatedAdapter);
    }

    /**
     * Shows the video at the position in mVideoList and starts it.
     */
    private void loadVideo(int position) {
        // Set first so the play button and onItemClicked refer to the newly chosen video.
        currentPosition = position;
        Video video = mVideoList.get(position);

        // Stops the previous video before switching. The view stays hidden until playVideo decides
        // the source plays inline.
        mVideoView.stopPlayback();
        mVideoView.setVisibility(View.INVISIBLE);
        ivVideoThumb.setVisibility(View.VISIBLE);
        ivPlay.setVisibility(View.VISIBLE);
        GlideApp.with(mContext).load(video.getImageBig())
                .placeholder(R.drawable.img_default_land)
                .error(R.drawable.img_default_land)
                .into(ivVideoThumb);

        // Titles arrive URL-encoded and are decoded with the platform default charset. For
        // example, "My+Song%21" becomes "My Song!".
        tvVideoTitle.setText(URLDecoder.decode(video.getSongTitle()));
        baseToolbar.setTitle(URLDecoder.decode(video.getSongTitle()));
        // "Album • Label", as the video lists show it.
        String subTitle = "";
        if (!TextUtils.isEmpty(video.getAlbumTitle())) {
            subTitle = URLDecoder.decode(video.getAlbumTitle());
        }
        if (!TextUtils.isEmpty(video.getLabelName())) {
            if (!TextUtils.isEmpty(subTitle)) {
                // The entities are non-breaking spaces around a bullet, which Html.fromHtml
                // renders. Album "A" with label "L" gives "A • L", a label alone gives just "L",
                // and neither gives an empty subtitle.
                subTitle = subTitle + " &#160; &#8226; &#160; ";
            }
            subTitle = subTitle + URLDecoder.decode(video.getLabelName());
        }
        tvVideoSubTitle.setText(Html.fromHtml(subTitle));

        mRelatedList.clear();
        // Copies every entry except the playing one, in order. For example, with four videos and
        // position 1, the related list holds indices 0, 2 and 3.
        for (int i = 0; i < mVideoList.size(); i++) {
            if (i != position) {
                mRelatedList.add(mVideoList.get(i));
            }
        }
        mRelatedAdapter.notifyDataSetChanged();

        // Playback starts on every load; the user does not have to press play.
        playVideo(video);
    }

    /**
     * A direct media URL plays here; a YouTube id or link is handed to the app (or browser) that
     * opens it, since the VideoView cannot stream those.
     */
    private void playVideo(Video video) {
        String source = video.getVideoSrc();
        // A null or empty source only shows a toast: music is not paused and no hit is sent.
        if (TextUtils.isEmpty(source)) {
            ToastHelper.showShort(mContext, "This video is not available");
            return;
        }
        // Music and video are not played together.
        if (mIsPlaying) {
            // mIsPlaying is inherited state. When it is true, the media session's transport
            // controls pause the music before the video starts.
            MediaBrowserHelper.getTransportControls().pause();
        }
        if (source.startsWith("http") && !source.contains("youtube.com") && !source.contains("youtu.be")) {
            ivVideoThumb.setVisibility(View.GONE);
            ivPlay.setVisibility(View.GONE);
            mVideoView.setVisibility(View.VISIBLE);
            mVideoView.setVideoURI(Uri.parse(source));
            // VideoView accepts start before it is prepared and begins playing once preparation
            // finishes.
            mVideoView.start();
        } else {
            String link = source.startsWith("http") ? source : YOUTUBE_WATCH_URL + source;
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
            } catch (ActivityNotFoundException e) {
                Logger.writeExceptionFile(e);
                ToastHelper.showShort(mContext, "No app found to play this video");
                // Returning here means no hit is counted when no app can open the link.
                return;
            }
        }
        // Reached after an inline start or a successful handoff, so the hit counts a start, not a
        // finished view.
        sendVideoHit(video);
    }

    /**
     * Counts one play of the video, with the same fields as a song play hit.
     */
    private void sendVideoHit(Video video) {
        VolleyRequest<String> request = new VolleyRequest<>(ApiHelper.getVideoHitCount(), String.class, true);
        request.putParam("songId", video.getSongId());
        request.putParam("userId", PreferenceManager.getRalrorixGuid());
        request.putParam("deviceId", Helper.getDeviceMac());
        request.putParam("albumId", video.getAlbumId());
        // The label id is numeric and is sent as its decimal string.
        request.putParam("labelId", String.valueOf(video.getLabelId()));
        request.listener(response -> Logger.d("API_VIDEO_HIT_COUNT", response));
        request.errorListener(error -> VolleyErrorHandler.handle(mContext, request, error, false));
        RequestManager.getInstance().addToRequestQueue(request, "API_VIDEO_HIT_COUNT");
    }

    /**
     * The position is in mRelatedList, which leaves out the playing video.
     */
    @Override
    public void onItemClicked(int position) {
        // Both lists hold the same Video objects, so indexOf finds the clicked video's place in
        // mVideoList. If the same entry appears twice, the first index wins.
        loadVideo(mVideoList.indexOf(mRelatedList.get(position)));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only pauses. Nothing in this class restarts playback on resume, so the user resumes with
        // the controller or the play button.
        if (mVideoView.isPlaying()) {
            mVideoView.pause();
        }
    }

    @Override
    protected void onDestroy() {
        // Playback is stopped before the base teardown runs, while the view still exists.
        mVideoView.stopPlayback();
        super.onDestroy();
    }
}
