/*
 * Shows a horizontal row of dedication moods above a paged song list, and a search box that
 * replaces that list with search results. Once the view exists, the moods response fills the
 * cards, selects the first and requests page one of its songs; the track adapter's load-more
 * callback then fetches later pages. The paging counters and moodGeneration are shared by the
 * mood, load-more and search paths, and a track response is dropped when a newer mood or search
 * has started. Tapping a song opens the dedication screen, or sign-in first when the user is
 * logged out.
 */
package com.ralrorix.android.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.google.android.gms.ads.AdView;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.ralrorix.android.R;
import com.ralrorix.android.activity.BaseActivity;
import com.ralrorix.android.adapter.DedicationCardAdapter;
import com.ralrorix.android.adapter.DedicationSongAdapter;
import com.ralrorix.android.ads.BannerAds;
import com.ralrorix.android.ads.InterstitialAdHelper;
import com.ralrorix.android.constant.ApiHelper;
import com.ralrorix.android.data.DedicationCard;
import com.ralrorix.android.data.SearchGSON;
import com.ralrorix.android.data.Song;
import com.ralrorix.android.interfaces.OnLoadMoreListener;
import com.ralrorix.android.network.RequestManager;
import com.ralrorix.android.network.VolleyErrorHandler;
import com.ralrorix.android.network.VolleyRequest;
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

public class DedicationSongFragment extends Fragment {

    private static final String TAG = DedicationSongFragment.class.getSimpleName();

    private Context mContext;
    private View rootView;
    private RecyclerView moodTracksRV;
    private TextView dedicationTxt,moodsTitle;
    /**
     * Created in onViewCreated and cleared in onDetach; load-more uses it to delay each page fetch
     * by 300 ms.
     */
    Handler handler;
    DedicationCardAdapter moodsAdapter;
    /**
     * Mood cards in server order; the index selected in moodsAdapter picks the keyword and filter
     * for every track request, including later pages.
     */
    ArrayList<DedicationCard> moodsList = new ArrayList<>();
    /**
     * Backs the track adapter. A first-page response swaps in a new list object, while load-more
     * and search change this list in place so the current adapter sees the change.
     */
    ArrayList<Song> moodTracksList = new ArrayList<>();
    private String searchText;
    /**
     * Song the user last tapped for dedication, kept so it can still be passed on after sign-in
     * returns a result.
     */
    public Song mSelectedSong = new Song();

    private DedicationSongAdapter moodTracksAdapter;
    private String queryString = "";
    private EditText mEtSearchBox;
    private InputMethodManager mInputMethodManager;
    private RecyclerView moodsRV;

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 14 with RESULT_OK opens the dedication screen for the stored song; any
        // other result for code 14 is dropped, and every other code goes to the superclass.
        if (requestCode == 14) {
            if (resultCode == Activity.RESULT_OK) {
                Bundle bundle = new Bundle();
                bundle.putString("from", DedicationSongFragment.class.getSimpleName());
                bundle.putParcelable("song", mSelectedSong);
                IntentHelper.openDedication(mContext, bundle);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Kept for adapters, requests and dialogs; the search path casts it to BaseActivity, so
        // the host activity has to be one.
        mContext = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (handler != null) {
            // Removes pending delayed load-more posts so none starts a fetch after the fragment
            // has left its activity.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.activity_song_dedication, container, false);
        return rootView;
    }



    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The no-argument Handler binds to the looper of the thread running onViewCreated, the
        // main thread here. Views are bound in initObjects before the moods request is sent,
        // because its response fills moodsRV.
        handler = new Handler();
        initObjects();
        getDedicationMoods();
        BannerAds.setupAdView((AdView) rootView.findViewById(R.id.ad_banner_smart));
        InterstitialAdHelper.showAdIfNecessary();
    }

    private void getDedicationMoods()
    {
        VolleyRequest<String> request =
                new VolleyRequest<>(Request.Method.GET, ApiHelper.getMoodList(), String.class,false);
        // The current time in milliseconds goes out as rnd, so each call's query differs from the
        // previous one.
        request.putParam("rnd", TimeStampUtils.getCurrentTimeMillis());
        request.listener(response -> {
            processMoodsResponse(response);
        });
        request.errorListener(error -> VolleyErrorHandler.handle(mContext, request, error, true));
        RequestManager.getInstance().addToRequestQueue(request, "API_DEDICATION_MOODS_LIST");
    }
    private void processMoodsResponse(String response)
    {
        try {
            // A null response does nothing. A missing moods array, or a card without title or
            // type, throws; the catch logs it and shows a generic error.
            if (response != null) {
                JSONObject jsonObject = new JSONObject(response);
                JSONArray moodsJSONArray = jsonObject.getJSONArray("moods");
                DedicationCard moodCard;
                for (int i = 0; i < moodsJSONArray.length(); i++) {
                    moodCard = new DedicationCard();
                    moodCard.setTitle(moodsJSONArray.getJSONObject(i).getString("title"));
                    moodCard.setKeyword(moodsJSONArray.getJSONObject(i).getString("type"));
                    // isfilter is optional and defaults to 0, which makes loadMoodTracks send the
                    // keyword as m.
                    moodCard.setFilter(moodsJSONArray.getJSONObject(i).optInt("isfilter", 0));
                    moodsList.add(moodCard);
                }
                setMoodsAdapter();
                // With no moods, no track request is made and the song list stays empty; otherwise
                // the first card is highlighted and page one is requested, pageCurrentCount still
                // being 1.
                if(moodsList.size()!=0)
                {
                    moodsAdapter.setSelectedIndex(0);
                    loadMoodTracks(moodsList.get(0).getKeyword(),moodsList.get(0).isFilter(),false);
                }
            }
        }
        catch (Exception e)
        {
            Logger.writeExceptionFile(e);
            Helper.errorMessage(mContext);
        }
    }

    private void setMoodsAdapter()
    {
        // Built once per moods response over moodsList; card clicks go to onChildClickListener,
        // which loads that mood's first page.
        moodsAdapter = new DedicationCardAdapter(mContext,moodsList, 1, onChildClickListener, false, moodsRV);
        moodsRV.setLayoutManager(new LinearLayoutManager(mContext, RecyclerView.HORIZONTAL, false));
        moodsRV.setAdapter(moodsAdapter);
        moodsAdapter.notifyDataSetChanged();
    }
    /**
     * pageCurrentCount is the page last requested and pageTotalCount the server's totalpages from
     * the latest track response. Every write to either is made under the fragment's monitor,
     * because load-more runs from a pool thread.
     */
    int pageTotalCount = 1;
    int pageCurrentCount = 1;
    /**
     * Page size, sent as c on every track request.
     */
    private int segmentCount = 20;
    // Bumped on each first-page load and each search; track responses from an older value are dropped.
    private volatile int moodGeneration = 0;
    /**
     * isLoadMore is false for the first page of a mood and true for later pages. It decides whether
     * parseMoodData appends or replaces.
     */
    final void loadMoodTracks(String keyword, int isfilter,boolean isLoadMore) {
        // The page number is read from pageCurrentCount, so callers set it first: 1 for a new
        // mood, or one higher for load-more.
        VolleyRequest<String> request =
                new VolleyRequest<>(Request.Method.GET, ApiHelper.getMoodTracks(),
                        String.class,false);
        request.putParam("l", PreferenceManager.getPreferredLanguageCode());
        // A non-zero filter flag means the keyword is a year rather than a mood
        if(isfilter==0) {
            request.putParam("m",keyword);
            request.putParam("year","");
        }
        else {
            request.putParam("m","");
            request.putParam("year",keyword);
        }
        request.putParam("v","1");
        request.putParam("c",""+segmentCount);
        // Example: a mood's second load-more sends c=20 and p=3, since page 1 came first and each
        // load-more adds one.
        request.putParam("p",""+pageCurrentCount);
        request.putParam("lutf", PreferenceManager.getDisplayLanguageCode());
        // Only a first-page load starts a new generation; later pages reuse the current one.
        // Example: mood A loads at generation 4 and its page 2 captures 4; the user taps mood B,
        // raising it to 5, so A's page 2 response is ignored when it arrives.
        if (!isLoadMore) {
            moodGeneration++;
        }
        final int generation = moodGeneration;
        request.listener(response -> {
            if (generation == moodGeneration) {
                parseMoodData(isLoadMore, response);
            }
        });
        request.errorListener(error -> VolleyErrorHandler.handle(mContext, request, error, true));
        RequestManager.getInstance().addToRequestQueue(request, "API_DEDICATION_MOOD_TRACKS");
    }

    private void parseMoodData(boolean loadMore, String response)
    {
        try {
            JSONObject jsonObject = new JSONObject(response);
            synchronized (this) {
                // A missing totalpages counts as one page, which stops load-more after this
                // response.
                pageTotalCount = jsonObject.optInt("totalpages", 1);
            }
            // Size before appending, so the adapter can be told where the new rows start.
            int previousSize = moodTracksList.size();
            if (loadMore) {
                moodTracksList.addAll(
                        new GsonBuilder().create().fromJson(String.valueOf(jsonObject.getJSONArray("player_songs")),
                                new TypeToken<ArrayList<Song>>() {
                                }.getType()));
                Logger.d("DedicationSongFragment", "getPlaylistDetails lazy load  pageCurrentCount " + pageCurrentCount);
                Logger.d("DedicationSongFragment", "getPlaylistDetails lazy load  PlaylistsArrayList size " + moodTracksList.size());

            } else {
                // A first page replaces the list object, so the adapter is rebuilt below around
                // the new instance.
                moodTracksList = new GsonBuilder().create().fromJson(String.valueOf(jsonObject.getJSONArray("player_songs")),
                        new TypeToken<ArrayList<Song>>() {
                        }.getType());
            }
            if (loadMore) {
                // Example: 20 rows plus a 20-song page gives notifyItemRangeInserted(20, 20).
                moodTracksAdapter.notifyItemRangeInserted(previousSize, moodTracksList.size() - previousSize);
            } else {
                // Each first page gets a fresh adapter with the load-more listener attached and a
                // new vertical layout manager.
                moodTracksAdapter = new DedicationSongAdapter(mContext, moodTracksList, moodTracksRV, mDedicationsListener, TAG, false);
                moodTracksAdapter.setOnLoadMoreListener(mLoadMoreListener);
                moodTracksRV.setLayoutManager(new LinearLayoutManager(mContext, RecyclerView.VERTICAL, false));
                moodTracksRV.setAdapter(moodTracksAdapter);
                moodTracksAdapter.setData(moodTracksList);
            }
            // Reached after both the append and the replace branch; a parse exception skips it.
            moodTracksAdapter.setLoaded();
        }
        catch (Exception e)
        {
            Logger.writeExceptionFile(e);
        }
    }

    OnLoadMoreListener mLoadMoreListener = new OnLoadMoreListener() {
        @Override
        public void onLoadMore() {
            // Waits 300 ms on the handler, then checks and advances the page on a thread-pool
            // AsyncTask. Check and increment run under the fragment's monitor, so a mood click or
            // search reset cannot interleave with them.
            handler.postDelayed(() -> new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    synchronized (DedicationSongFragment.this) {
                        // Example: with totalpages 3 and page 1, calls request page 2 and then 3;
                        // at page 3 nothing is fetched and the call only logs.
                        if (pageTotalCount > pageCurrentCount) {
                            pageCurrentCount = pageCurrentCount + 1;
                            Logger.d("DedicationSongFragment", "mLoadMoreListener  pageCurrentCount " + pageCurrentCount);
                            // Keyword and filter come from the currently selected card, so paging
                            // always continues the mood the user last picked.
                            loadMoodTracks(moodsList.get(moodsAdapter.getSelectedIndex()).getKeyword(),moodsList.get(moodsAdapter.getSelectedIndex()).isFilter(),true);
                        }
                        else {
                            Logger.d("DedicationSongFragment", "mLoadMoreListener CurrentCount  reached TotalCount");
                        }
                    }
                    return null;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR), 300L);
        }
    };

    private DedicationCardAdapter.OnChildItemClickListener onChildClickListener = new DedicationCardAdapter.OnChildItemClickListener() {
        @Override
        public void onPositionClick(int position) {
            // Taps while offline are ignored and leave the highlight unchanged.
            if (MyMethod.isNetworkAvailable()) {
                synchronized (DedicationSongFragment.this) {
                    // Reset before the request because loadMoodTracks reads pageCurrentCount while
                    // building its query.
                    pageCurrentCount=1;
                    moodsAdapter.setSelectedIndex(position);
                    loadMoodTracks(moodsList.get(position).getKeyword(),moodsList.get(position).isFilter(),false);
                }
            }
        }
    };

    private DedicationSongAdapter.DedicationsListener mDedicationsListener = new DedicationSongAdapter.DedicationsListener() {

        @Override
        public void OnSongPreviewClicked(View v, int position) {

        }

        @Override
        public void OnDedicationClicked(View v, int position) {

            // position indexes moodTracksList, which is also the adapter's list, so the two must
            // stay the same object.
            Song selectedSong = moodTracksList.get(position);
            if (PreferenceManager.isUserLoggedIn()) {
                mSelectedSong=selectedSong;
                Bundle bundle = new Bundle();
                bundle.putString("from", DedicationSongAdapter.class.getSimpleName());
                bundle.putParcelable("song", mSelectedSong);
                IntentHelper.openDedication(mContext, bundle);
            }
            else {
                // Stored before sign-in so onActivityResult can use it later.
                mSelectedSong=selectedSong;
                IntentHelper.openSignInScreen(mContext);
            }
        }

    };


    private void initialOperations() {
        // The box text copied here is what gets URL-encoded for the search request.
        queryString = mEtSearchBox.getText().toString();
    }
    private void initObjects() {
        mInputMethodManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        moodTracksRV = (RecyclerView) rootView.findViewById(R.id.dedication_recycler_view);
        dedicationTxt = (TextView) rootView.findViewById(R.id.dedication_txt);
        dedicationTxt.setText("Dedicate a song to your Special one & say what you need to say with a personalized message \uD83C\uDF81");
        moodsTitle = (TextView) rootView.findViewById(R.id.suggested_title);
        moodsTitle.setText(getResources().getString(R.string.suggested_song));
        mEtSearchBox = (EditText) rootView.findViewById(R.id.et_search_box);
        moodsRV = (RecyclerView) rootView.findViewById(R.id.suggested_recycler_view);
        // The listener returns true for every editor action, so the event is consumed even when no
        // search starts.
        mEtSearchBox.setOnEditorActionListener((v, actionId, event) -> {
            searchText = mEtSearchBox.getText().toString();
            // Only the search action with text that is not blank after trimming starts a search;
            // whitespace-only input is ignored.
            if (actionId == EditorInfo.IME_ACTION_SEARCH && !TextUtils.isEmpty(searchText.trim())) {
                if (mInputMethodManager != null) {
                    mInputMethodManager.toggleSoftInput(0, InputMethodManager.SHOW_IMPLICIT);
                }
                if (searchText.length() != 0) {
                    initialOperations();
                    try {
                        // URLEncoder turns spaces into '+', which is swapped for %20; for example
                        // 'love songs' becomes 'love%20songs'. The next line needs a BaseActivity
                        // host, and a failing cast is caught below, logged and reported as an
                        // error.
                        String encodedQuery = URLEncoder.encode(queryString, "UTF-8").replace("+", "%20");
                        ((BaseActivity) mContext).showLoadingDialog(true);
                        VolleyRequest<SearchGSON> request = new VolleyRequest<>(ApiHelper.getSearchInstant(), SearchGSON.class,true);
                        request.putParam("lang", PreferenceManager.getSelectedLanguageCodes());
                        request.putParam("lutf", PreferenceManager.getDisplayLanguageCode());
                        request.putParam("fsize", "0");
                        request.putParam("usize", "50");
                        request.putParam("fser", "1");
                        request.putParam("srchtxt", encodedQuery);
                        request.listener(response -> {
                            parseSearchData(response);
                        });
                        request.errorListener(error -> VolleyErrorHandler.handle(mContext, request, error, true));
                        RequestManager.getInstance().addToRequestQueue(request, "API_SEARCH_ITEMS");
                        mInputMethodManager.hideSoftInputFromWindow(mEtSearchBox.getWindowToken(), 0);
                    }
                    catch (Exception e)
                    {
                        Logger.writeExceptionFile(e);
                        Helper.errorMessage(mContext);
                    }
                }
            }
            return true;
        });
    }

    /**
     * Hides the suggestion section and refills the track list in place. Builds the track adapter
     * if no mood load has built it yet.
     */
    private void parseSearchData(SearchGSON response)
    {
        if (response != null) {
            // A null response leaves the suggestions and the loading dialog as they are.
            rootView.findViewById(R.id.suggested_lay).setVisibility(View.GONE);
            ((BaseActivity) mContext).hideLoadingDialog();
            synchronized (this) {
                // Search results are a single page: a total of 1 stops load-more, and the new
                // generation discards any mood page still in flight.
                pageCurrentCount = 1;
                pageTotalCount = 1;
                moodGeneration++;
            }
            // Cleared and refilled in place, so an existing adapter, which holds this same list,
            // only needs notifyDataSetChanged.
            moodTracksList.clear();
            moodTracksList.addAll(response.getSongs());
            // If no mood response has built the adapter yet, one is made here without a load-more
            // listener.
            if (moodTracksAdapter == null) {
                moodTracksAdapter = new DedicationSongAdapter(mContext, moodTracksList, moodTracksRV, mDedicationsListener, TAG, false);
                moodTracksRV.setLayoutManager(new LinearLayoutManager(mContext, RecyclerView.VERTICAL, false));
                moodTracksRV.setAdapter(moodTracksAdapter);
            }
            moodTracksAdapter.notifyDataSetChanged();
        }
    }

}
