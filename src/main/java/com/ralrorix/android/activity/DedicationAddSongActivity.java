/*
 * Lets the user pick a song for a dedication, from mood-based suggestions or a text search.
 * Startup fetches a mood list, shows it as horizontal cards, selects the first card and loads its
 * tracks into a vertical list that pages in more tracks on scroll. A search replaces that list
 * with up to one page of hits and hides the suggestions section. Tapping a track returns it to the
 * caller if the user is logged in, or opens sign-in otherwise. A preview tap plays the track
 * through one shared ExoPlayer while a 30-second countdown pauses it and rewinds it to the preview
 * start. moodTracksList is shared by mood loading, search, selection and preview, and adapter
 * positions and previewPos index into it.
 */
package com.ralrorix.android.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.ralrorix.android.R;
import com.ralrorix.android.adapter.DedicationCardAdapter;
import com.ralrorix.android.adapter.DedicationSongAdapter;
import com.ralrorix.android.constant.ApiHelper;
import com.ralrorix.android.data.DedicationCard;
import com.ralrorix.android.data.SearchGSON;
import com.ralrorix.android.data.Song;
import com.ralrorix.android.interfaces.OnLoadMoreListener;
import com.ralrorix.android.network.RequestManager;
import com.ralrorix.android.network.VolleyErrorHandler;
import com.ralrorix.android.network.VolleyRequest;
import com.ralrorix.android.singleton.MyContextWrapper;
import com.ralrorix.android.utils.Helper;
import com.ralrorix.android.utils.IntentHelper;
import com.ralrorix.android.utils.Logger;
import com.ralrorix.android.utils.MyMethod;
import com.ralrorix.android.utils.PreferenceManager;
import com.ralrorix.android.utils.TimeStampUtils;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DedicationAddSongActivity extends BaseActivity {

    private static final String TAG = DedicationAddSongActivity.class.getSimpleName();
    Handler handler;
    /**
     * The activity itself; the casts to BaseActivity below rely on this.
     */
    private Context mContext = this;
    private RecyclerView moodTracksRV, moodsRV;
    DedicationCardAdapter moodsAdapter;
    private DedicationSongAdapter moodTracksAdapter;
    /**
     * Filled once by processMoodsResponse; moodsAdapter's selected index points into it when more
     * tracks are loaded.
     */
    ArrayList<DedicationCard> moodsList = new ArrayList<>();
    /**
     * Replaced wholesale on a first page, appended to on load more, and cleared and refilled in
     * place on search.
     */
    private ArrayList<Song> moodTracksList = new ArrayList<>();
    private EditText mEtSearchBox;
    private InputMethodManager mInputMethodManager;
    private String searchText;
    private TextView moodsSectionTitle;
    private Song mSelectedSong = new Song();
    /**
     * The search text captured by initialOperations just before a search is sent.
     */
    private String queryString = "";
    /**
     * Index into moodTracksList of the track most recently asked to preview.
     */
    private int previewPos;
    /**
     * Preview window in milliseconds, recomputed in setProgress when a preview first becomes ready.
     */
    private int startPos = 0, endPos = 30000;
    /**
     * Drives play or pause through setPlayPause and decides which branch onExoPlayerStateChanged
     * takes on the next preview tap.
     */
    private boolean isPlaying = false;
    /**
     * Set by playAudio and cleared at the first STATE_READY, so only that first ready seeks into
     * the preview window.
     */
    private boolean seekPending = false;
    private SimpleExoPlayer mSimpleExoPlayer;

    @Override
    protected int getNavigationMenuItemId() {
        return 0;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(MyContextWrapper.wrap(base, PreferenceManager.getDisplayLanguageCode()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before any load-more post can happen; onDestroy clears and nulls it.
        handler = new Handler();
        if (getIntent() != null) {
            // A caller without a "hasSong" extra (DedicationSenderActivity) reads as false.
            hasSong = getIntent().getBooleanExtra("hasSong", false);
        }
        initObjects();
        // Starts the load chain: processMoodsResponse, then loadMoodTracks, then parseMoodData.
        getDedicationCardList();
    }

    @Override
    public void onBackPressed() {
        try {
            // The player is stopped and released on back and destroy, and stopped on pause.
            // Failures are caught so they never block leaving the screen.
            mSimpleExoPlayer.setPlayWhenReady(false);
            mSimpleExoPlayer.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        try {
            mSimpleExoPlayer.setPlayWhenReady(false);
            mSimpleExoPlayer.release();
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
                handler = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        try {
            mSimpleExoPlayer.setPlayWhenReady(false);
            // Stopping here ends any preview as soon as the screen leaves the foreground.
            mSimpleExoPlayer.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onPause();
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_dedication_add_song;
    }

    private void initObjects() {
        mSimpleExoPlayer = ExoPlayerFactory.newSimpleInstance(this, new DefaultTrackSelector());
        setToolbarWithTitle(getResources().getString(R.string.dedication_add_song), R.drawable.ic_close_small);
        // Routes the toolbar close icon through onBackPressed so the player is released there too.
        baseToolbar.setNavigationOnClickListener(v -> onBackPressed());

        mInputMethodManager = (InputMethodManager) mContext.getSystemService(INPUT_METHOD_SERVICE);

        moodTracksRV = findViewById(R.id.dedication_recycler_view);
        moodsSectionTitle = findViewById(R.id.suggested_title);
        mEtSearchBox = (EditText) findViewById(R.id.et_search_box);
        moodsRV = findViewById(R.id.suggested_recycler_view);

        moodsSectionTitle.setText(getResources().getString(R.string.suggested_song));

        mEtSearchBox.setOnEditorActionListener((v, actionId, event) -> {

            searchText = mEtSearchBox.getText().toString();

            // Only the search action with non-blank text sends a request; the listener returns
            // true in every case, consuming each editor action.
            if (actionId == EditorInfo.IME_ACTION_SEARCH && !TextUtils.isEmpty(searchText.trim())) {
                if (mInputMethodManager != null) {
                    mInputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
                }
                if (searchText.length() != 0) {
                    initialOperations();
                    try {
                        // Encodes the query and swaps "+" for "%20", so "old songs" becomes
                        // "old%20songs".
                        String token = URLEncoder.encode(queryString, "UTF-8").replace("+", "%20");

                        ((BaseActivity) mContext).showLoadingDialog(true);
                        // On success the response is parsed into SearchGSON and handed to
                        // parseSearchData; errors go to VolleyErrorHandler.
                        VolleyRequest<SearchGSON> request = new VolleyRequest<>(ApiHelper.getSearchInstant(), SearchGSON.class, true);
                        request.putParam("lang", PreferenceManager.getSelectedLanguageCodes());
                        request.putParam("lutf", PreferenceManager.getDisplayLanguageCode());
                        request.putParam("fsize", "0");
                        request.putParam("usize", "50");
                        request.putParam("fser", "1");
                        request.putParam("srchtxt", token);
                        request.listener(this::parseSearchData);
                        request.errorListener(error -> VolleyErrorHandler.handle(this.mContext, request, error, true));

                        RequestManager.getInstance().addToRequestQueue(request, "API_SEARCH_ITEMS");
                        mInputMethodManager.hideSoftInputFromWindow(mEtSearchBox.getWindowToken(), 0);
                    } catch (Exception e) {
                        Logger.writeExceptionFile(e);
                        Helper.errorMessage(mContext);
                    }
                }
            }
            return true;
        });
    }

    private void getDedicationCardList() {
        VolleyRequest<String> request = new VolleyRequest<>(Request.Method.GET, ApiHelper.getMoodList(), String.class, false);
        // Sends the current time in milliseconds, giving each call a fresh value.
        request.putParam("rnd", TimeStampUtils.getCurrentTimeMillis());
        request.listener(this::processMoodsResponse);
        request.errorListener(error -> VolleyErrorHandler.handle(this.mContext, request, error, true));

        RequestManager.getInstance().addToRequestQueue(request, "API_ADD_SONG_MOODS_LIST");
    }

    private void processMoodsResponse(String response) {
        if (response != null) {
            try {
                JSONObject obj = new JSONObject(response);
                // Each mood needs "title" and "type"; "isfilter" may be absent and then reads as
                // 0. A missing required key throws, is logged, and shows the error message with
                // the moods parsed so far kept in the list.
                JSONArray moodsArray = obj.getJSONArray("moods");
                for (int c = 0; c < moodsArray.length(); c++) {
                    DedicationCard item = new DedicationCard();
                    item.setTitle(moodsArray.getJSONObject(c).getString("title"));
                    item.setKeyword(moodsArray.getJSONObject(c).getString("type"));
                    item.setFilter(moodsArray.getJSONObject(c).optInt("isfilter", 0));
                    moodsList.add(item);
                }
                // The adapter is built after parsing; an empty "moods" array leaves the cards
                // empty and loads no tracks.
                setMoodsAdapter();

                if (moodsList.size() != 0) {
                    moodsAdapter.setSelectedIndex(0);
                    loadMoodTracks(moodsList.get(0).getKeyword(), moodsList.get(0).isFilter(), false);
                }
            } catch (Exception e) {
                Logger.writeExceptionFile(e);
                Helper.errorMessage(mContext);
            }
        }
    }

    private void setMoodsAdapter() {
        moodsAdapter = new DedicationCardAdapter(mContext, moodsList, 1, onChildClickListener, false, moodsRV);
        moodsRV.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false));
        moodsRV.setAdapter(moodsAdapter);
        moodsAdapter.notifyDataSetChanged();
    }

    final void loadMoodTracks(String key, int isfilter, boolean loadMore) {
        VolleyRequest<String> request = new VolleyRequest<>(Request.Method.GET, ApiHelper.getMoodTracks(), String.class, false);
        request.putParam("l", PreferenceManager.getPreferredLanguageCode());
        // With isfilter 0 the key goes out as "m" with an empty "year"; otherwise it goes out as
        // "year" with an empty "m". For example, a card whose type is "1990" with isfilter 1 sends
        // m="" and year="1990".
        if (isfilter == 0) {
            request.putParam("m", key);
            request.putParam("year", "");
        } else {
            request.putParam("m", "");
            request.putParam("year", key);
        }
        request.putParam("v", "1");
        // Page size segmentCount (20) and the 1-based page number; callers set pageCurrentCount
        // first, to 1 on a card click or by incrementing it for load more.
        request.putParam("c", "" + segmentCount);
        request.putParam("p", "" + pageCurrentCount);
        request.putParam("lutf", PreferenceManager.getDisplayLanguageCode());
        request.listener(response -> parseMoodData(loadMore, response));
        request.errorListener(error -> VolleyErrorHandler.handle(this.mContext, request, error, true));

        RequestManager.getInstance().addToRequestQueue(request, "API_ADD_SONG_MOOD_TRACKS");
    }

    private void initialOperations() {
        queryString = mEtSearchBox.getText().toString();
    }

    private void parseMoodData(boolean loadMore, String response) {
        try {
            JSONObject obj = new JSONObject(response);

            // Defaults to a single page when "totalpages" is absent, which stops further load-more
            // requests.
            pageTotalCount = obj.optInt("totalpages", 1);
            // Captured before appending so the insert notification covers exactly the new songs:
            // with 20 shown and 20 arriving, it notifies range (20, 20).
            int insertStart = moodTracksList.size();
            if (loadMore) {
                Gson gson = new GsonBuilder().create();
                moodTracksList.addAll((ArrayList<Song>) gson.fromJson(String.valueOf(obj.getJSONArray("player_songs")), new TypeToken<ArrayList<Song>>() {
                }.getType()));
                Logger.d("DedicationSongFragment", "getPlaylistDetails lazy load  pageCurrentCount " + pageCurrentCount);
                Logger.d("DedicationSongFragment", "getPlaylistDetails lazy load  PlaylistsArrayList size " + moodTracksList.size());
            } else {
                Gson gson = new GsonBuilder().create();
                // A first page replaces the list object, so the else branch below builds a new
                // adapter bound to the new list.
                moodTracksList = gson.fromJson(String.valueOf(obj.getJSONArray("player_songs")), new TypeToken<ArrayList<Song>>() {
                }.getType());
            }

            if (loadMore) {
                moodTracksAdapter.notifyItemRangeInserted(insertStart, moodTracksList.size() - insertStart);
            } else {
                moodTracksAdapter = new DedicationSongAdapter(mContext, moodTracksList, moodTracksRV, mDedicationsListener, TAG, true);
                moodTracksAdapter.setOnLoadMoreListener(mLoadMoreListener);
                moodTracksRV.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false));
                moodTracksRV.setAdapter(moodTracksAdapter);
                moodTracksAdapter.setData(moodTracksList);
            }
            // Runs after both branches, for first pages and for appended pages alike.
            moodTracksAdapter.setLoaded();

        } catch (Exception e) {
            // Parse failures are only logged here and no error message is shown, unlike
            // processMoodsResponse.
            Logger.writeExceptionFile(e);
        }
    }

    private void attachLoadMore() {
    }

    private void parseSearchData(SearchGSON response) {
        if (response != null) {
            findViewById(R.id.suggested_lay).setVisibility(View.GONE);
            ((BaseActivity) mContext).hideLoadingDialog();
            // moodTracksAdapter is created here if no mood tracks response has been parsed yet.
            moodTracksList.clear();
            // Clearing and refilling keeps the same list instance an existing adapter holds, so
            // notifyDataSetChanged is enough without rebuilding it.
            moodTracksList.addAll(response.getSongs());
            if (moodTracksAdapter == null) {
                moodTracksAdapter = new DedicationSongAdapter(mContext, moodTracksList, moodTracksRV, mDedicationsListener, TAG, true);
                moodTracksAdapter.setOnLoadMoreListener(mLoadMoreListener);
                moodTracksRV.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false));
                moodTracksRV.setAdapter(moodTracksAdapter);
            }
            moodTracksAdapter.notifyDataSetChanged();
            // Search hits arrive as one page, so load-more has nothing further to fetch.
            pageTotalCount = pageCurrentCount;
        }
    }

    /**
     * Load more fetches another page only while pageTotalCount is greater than pageCurrentCount.
     */
    int pageTotalCount = 1, pageCurrentCount = 1;
    private int segmentCount = 20;
    OnLoadMoreListener mLoadMoreListener = new OnLoadMoreListener() {
        @Override
        public void onLoadMore() {
            // After a 300 ms delay an AsyncTask checks the counters and requests the next page for
            // the selected mood card. For example, total 3 and current 1 requests page 2, while
            // current 3 only logs.
            handler.postDelayed(() -> new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    if (pageTotalCount > pageCurrentCount) {
                        pageCurrentCount++;
                        Logger.d("DedicationAddSongActivity", "mLoadMoreListener  pageCurrentCount " + pageCurrentCount);
                        loadMoodTracks(moodsList.get(moodsAdapter.getSelectedIndex()).getKeyword(), moodsList.get(moodsAdapter.getSelectedIndex()).isFilter(), true);
                    } else {
                        Logger.d("DedicationAddSongActivity", "mLoadMoreListener CurrentCount  reached TotalCount");
                    }
                    return null;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR), 300);
        }
    };

    DedicationSongAdapter.DedicationsListener mDedicationsListener = new DedicationSongAdapter.DedicationsListener() {
        @Override
        public void OnDedicationClicked(View view, int pos) {
            // The track is taken by adapter position from the list currently shown, whether it
            // came from moods or from search.
            Song mSong = moodTracksList.get(pos);

            if (PreferenceManager.isUserLoggedIn()) {
                mSelectedSong = mSong;
                Bundle extras = new Bundle();
                extras.putParcelable("song", mSelectedSong);
                Intent result = new Intent();
                result.putExtras(extras);
                // Hands the chosen song back to the caller as the parcelable extra "song" under
                // result code 17, then closes the screen.
                setResult(17, result);
                finish();
            } else {
                mSelectedSong = mSong;
                // When not logged in, the song is remembered in mSelectedSong but this screen
                // stays open behind the sign-in screen.
                IntentHelper.openSignInScreen(mContext);
            }
        }

        @Override
        public void OnSongPreviewClicked(View view, int position) {
            previewPos = position;
            // Passes !isPlaying. When nothing is playing, the tapped track starts directly; when
            // something is playing, the countdown is stopped first. Either way playAudio starts
            // the track at previewPos.
            onExoPlayerStateChanged(!isPlaying);
        }
    };

    private DedicationCardAdapter.OnChildItemClickListener onChildClickListener = new DedicationCardAdapter.OnChildItemClickListener() {
        @Override
        public void onPositionClick(int position) {
            if (MyMethod.isNetworkAvailable()) {
                // Resets paging so the new mood starts at page 1; without a network the tap is
                // ignored and the selection is unchanged.
                pageCurrentCount = 1;
                moodsAdapter.setSelectedIndex(position);
                loadMoodTracks(moodsList.get(position).getKeyword(), moodsList.get(position).isFilter(), false);
            }
        }
    };

    public void onExoPlayerStateChanged(boolean changed) {
        if (mSimpleExoPlayer != null) {
            if (changed) {
                playAudio();
            } else {
                mSimpleExoPlayer.setPlayWhenReady(false);
                cancelProgress();
                playAudio();
            }
        }
    }

    public void playAudio() {
        try {
            // Builds the stream address from the previewed track's media URL through
            // ApiHelper.getRegularURL.
            String url = ApiHelper.getRegularURL(moodTracksList.get(previewPos).getMediaUrl());
            Logger.d("SongURL", url);
            DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, "Ralrorix"));
            Uri uri = Uri.parse(url);
            MediaSource mediaSource = new ExtractorMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
            // Set before prepare so the first STATE_READY seeks into the preview window rather
            // than only restarting the countdown.
            seekPending = true;
            // Resets both position and state, so the new track replaces whatever was loaded
            // before.
            mSimpleExoPlayer.prepare(mediaSource, true, true);
            mSimpleExoPlayer.addListener(playerEventListener);
            // With isPlaying true, setPlayPause starts playback as soon as the player is ready.
            isPlaying = true;
            setPlayPause();
        } catch (Exception e) {
            Logger.writeExceptionFile(e);
        }
    }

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
            // Buffering stops the countdown. Ready restarts it; the first ready of a preview also
            // seeks into the preview window. End marks playback stopped.
            switch (playbackState) {
                case Player.STATE_BUFFERING:
                    cancelProgress();
                    break;
                case Player.STATE_READY:
                    if (seekPending) {
                        seekPending = false;
                        setProgress();
                    } else {
                        cancelProgress();
                        // Later ready states, such as after rebuffering, restart the countdown
                        // from the full 30 seconds.
                        mTimer.start();
                    }
                    break;
                case Player.STATE_ENDED:
                    // Marking playback stopped makes the next preview tap take the direct-play
                    // branch.
                    isPlaying = false;
                    setPlayPause();
                    cancelProgress();
                    break;
                case Player.STATE_IDLE:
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

    // PROGRESS operations
    private CountDownTimer mTimer = new CountDownTimer(30000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            if (mSimpleExoPlayer != null) {
                mSimpleExoPlayer.getPlayWhenReady();
            }
        }

        // Fires 30 seconds after the last start, ticking every second. It ends the preview by
        // pausing and rewinding to startPos, so a resume replays from the window start.
        @Override
        public void onFinish() {
            mSimpleExoPlayer.setPlayWhenReady(false);
            mSimpleExoPlayer.seekTo(startPos);
        }
    };

    private void setProgress() {
        // Cancelling first makes the countdown restart from the full 30 seconds.
        cancelProgress();
        try {
            mTimer.start();
        } catch (final Exception e) {
            e.printStackTrace();
        }
        // A track over 50 s gets window 20000 to 50000 ms, so a 240000 ms track seeks to 20 s. A
        // shorter one starts at 0 with endPos at most 30000, so a 25000 ms track gets 0 to 25000.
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

    private void setPlayPause() {
        // playWhenReady always mirrors isPlaying, so every change to isPlaying goes through here
        // to take effect.
        mSimpleExoPlayer.setPlayWhenReady(isPlaying);
    }

    private boolean hasSong = false;

}
