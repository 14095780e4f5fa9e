/*
 * Builds a smart-playlist screen where the user picks artists and then either has the server
 * generate a track list or hand-picks tracks, and finally passes the chosen song ids to the
 * create-playlist dialog. onCreateView takes one of two paths. If "from" is "MUSICHOME", it
 * generates a list for the default artist id at once. Otherwise it fetches popular artists, fills
 * the horizontal artist strip and loads the first artist's songs. Tapping an artist fetches that
 * artist's tracks. In auto mode the tap also fills one of five slots, rebuilds the comma-joined
 * selectedArtistsId, and requests related artists and a song count. artistsData backs the artist
 * adapter, artistSongList backs the song list, and the host activity's selectedSongs holds manual
 * picks.
 */
package com.ralrorix.android.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.ethanhua.skeleton.Skeleton;
import com.ethanhua.skeleton.SkeletonScreen;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.ralrorix.android.R;
import com.ralrorix.android.activity.ManageMyPlaylistActivity;
import com.ralrorix.android.adapter.ArtistsPopularAdapter;
import com.ralrorix.android.adapter.SongRowEditableAdapter;
import com.ralrorix.android.ads.InterstitialAdHelper;
import com.ralrorix.android.constant.ApiHelper;
import com.ralrorix.android.data.Artist;
import com.ralrorix.android.data.SearchGSON;
import com.ralrorix.android.data.Song;
import com.ralrorix.android.network.RequestManager;
import com.ralrorix.android.network.VolleyErrorHandler;
import com.ralrorix.android.network.VolleyRequest;
import com.ralrorix.android.singleton.GlideApp;
import com.ralrorix.android.utils.FirebaseHelper;
import com.ralrorix.android.utils.Helper;
import com.ralrorix.android.utils.Logger;
import com.ralrorix.android.utils.MyMethod;
import com.ralrorix.android.utils.PreferenceManager;
import com.ralrorix.android.utils.TimeStampUtils;
import com.ralrorix.android.utils.ToastHelper;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Needs ManageMyPlaylistActivity as its host and reads two string arguments: "defaultValue", an
 * artist id, and "from", the calling screen.
 */
public class SmartPlArtistsFragment extends Fragment {

    private static final String TAG = SmartPlArtistsFragment.class.getSimpleName();
    /**
     * Set in onAttach by a cast, so attaching to any other activity throws ClassCastException.
     */
    ManageMyPlaylistActivity mContext;
    /**
     * Cached across onCreateView calls. When the fragment's view is requested again, the same tree
     * is returned, and inflation and the first network request are skipped.
     */
    private View mRootView;
    CardView savePlaylistLay;

    private CoordinatorLayout coordinatorLayout;

    private RecyclerView mRecyclerView;
    private ImageView closeBtn, ivBtnClose;
    private TextView generatedTxt, artistsGenTxt, artistsRegenTxt, artistsSongsFound, artistsSave, outOfTxt, songsFound, nextBtn;
    private TextView count10, count20, count50, count100, songsCountLay;
    private ArtistsPopularAdapter artistsPopularAdapter;
    private SongRowEditableAdapter mSongRowAdapter;
    RelativeLayout  count10Lay,count20Lay,count50Lay,count100Lay;
    private LinearLayout artistsSelectedRow;

    private RecyclerView artistsRecyclerView;
    private RelativeLayout searchLay, artistsLay, nonAutoMode, auto_mode, artistsLaySave, selectAllLay , switchCompatLay , searchLayout;

    /**
     * The auto-mode toggle. The static query string is shared by every instance.
     */
    private ToggleButton switchCompat;
    private SkeletonScreen skeletonScreen;
    private TextView artistsCount;
    /**
     * Backs ArtistsPopularAdapter. Most updates clear and refill this same list so the adapter
     * sees them; parseSearchData instead replaces the reference and builds a new adapter on the
     * new list.
     */
    ArrayList<Artist> artistsData = new ArrayList<>();
    /**
     * Tracks shown in the lower list. parseArtistTracks replaces the reference with each parsed
     * response. In auto mode the save button joins the ids of these songs.
     */
    ArrayList<Song> artistSongList = new ArrayList<>();
    /**
     * artistsName, artistImg and artistID hold the most recently tapped artist, and
     * defaultArtistsId comes from the "defaultValue" argument.
     */
    private String artistsName, defaultArtistsId, artistImg = "", artistID = "";
    /**
     * Comma-joined ids of the chosen artists, sent as "aid". For example, chosen ids {"7","9"}
     * give "7,9" or "9,7", depending on set order. It is null until the first selection or the
     * MUSICHOME path, and "" once every slot is cleared.
     */
    private String selectedArtistsId;
    /**
     * One of "10", "20", "50" or "100", sent as the generated-list "count". initWidgets sets "20",
     * and the MUSICHOME path then overrides it with "100".
     */
    String selectedCount;
    /**
     * Number of filled artist slots and the index of the next free slot, from 0 to 5. The tap
     * handler fills slot pos, but it is requestRelatedArtists that increments pos. Removing a slot
     * decrements it.
     */
    int pos = 0;
    private String addSongId;
    /**
     * Ids of the artists in the slots. A tap on an id already here is ignored. HashSet order
     * decides the order of ids in selectedArtistsId.
     */
    HashSet<String> chosenArtistIds = new HashSet<>();
    private LinearLayout songsLayCount, autoSaveLay;
    private boolean autoMode = true;
    static String queryString = "";
    private String fromScreen;
    EditText mEtSearchBox;
    private String searchText;
    InputMethodManager mInputMethodManager;
    /**
     * Display names kept alongside chosenArtistIds. Removal uses the slot's label text, and
     * addToPlaylist joins these names.
     */
    private HashSet<String> chosenArtistNames = new HashSet<>();

    /**
     * Built once in SetAdapter and reused by every adapter that parseSearchData creates, so taps
     * behave the same after a search.
     */
    private ArtistsPopularAdapter.OnChildItemClickListener onChildClickListener;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // onAttach runs before onCreate, so mContext is ready when onCreate asks it for the input
        // method service.
        mContext = (ManageMyPlaylistActivity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments both fields stay null.
        if(getArguments() != null) {
            defaultArtistsId = getArguments().getString("defaultValue");
            fromScreen = getArguments().getString("from");
        }
        // May be null; the search handler checks it before toggling the keyboard.
        mInputMethodManager = (InputMethodManager) mContext.getSystemService(
                Context.INPUT_METHOD_SERVICE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflates and wires the view only on the first call; later calls return the cached tree
        // unchanged.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_artists_smartpl, container, false);
            initWidgets();
            // fromScreen must be set. A missing "from" argument makes this equals call throw
            // NullPointerException.
            if(fromScreen.equals("MUSICHOME")){
                // Skips artist picking and requests a 100-song list for the passed artist id. This
                // overrides the "20" that initWidgets just set.
                selectedArtistsId = defaultArtistsId;
                selectedCount = "100";
                generatedData();
            }else {

                // Requests the popular-artists list with the selected language codes and the
                // user's guid. "rnd" carries the current time in milliseconds, so it differs from
                // call to call.
                VolleyRequest volleyRequest = new VolleyRequest<>(Request.Method.GET, ApiHelper.getArtistSmartPl(),
                        String.class, false);
                volleyRequest.putParam("l", PreferenceManager.getSelectedLanguageCodes());
                volleyRequest.putParam("uid", PreferenceManager.getRalrorixGuid());
                volleyRequest.putParam("rnd", TimeStampUtils.getCurrentTimeMillis());
                volleyRequest.putParam("op", "1");

                // The "default" flag makes the parser read the array under popular.celebs.
                volleyRequest.listener((Response.Listener<String>) response -> parsePopularArtistsData(response, "default"));
                volleyRequest.errorListener(error -> VolleyErrorHandler.handle(mContext, volleyRequest, error, true));

                RequestManager.getInstance().addToRequestQueue(volleyRequest, "API_ARTITS_ITEMS");
                // Creates artistsPopularAdapter and the five empty slots, which the response
                // handler needs when it refreshes the strip.
                SetAdapter();

            }
        }
        return mRootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs on every view creation, so returning to this screen can show an ad again and logs
        // another page visit.
        InterstitialAdHelper.showAdIfNecessary();
        FirebaseHelper.logEvent("FE_" + TAG, "PAGE_VISIT");

    }


    /**
     * With flag "default", reads artists from popular.celebs; with any other flag, reads them from
     * the top-level "artists" array. If the key is absent, artistsData keeps its old contents.
     * Afterwards it refreshes the strip, highlights the first artist in manual mode, and loads
     * that artist's songs. JSON errors, and an empty list reaching loadArtistsSongs, throw inside
     * the try; the exception is logged and swallowed.
     */
    private void parsePopularArtistsData(String response, String flag) {
        if (response != null) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                if (flag.equals("default")) {
                    JSONObject popular = jsonObject.getJSONObject("popular");
                    if (popular.has("celebs")) {
                        JSONArray celebsJa = popular.getJSONArray("celebs");
                        // Clears and refills the same list instance instead of replacing it,
                        // because the adapter holds this reference.
                        artistsData.clear();
                        ArrayList<Artist> popularArtists = new GsonBuilder().create().fromJson(String.valueOf(celebsJa), new TypeToken<ArrayList<Artist>>() {
                        }.getType());
                        artistsData.addAll(popularArtists);
                    }
                } else {
                    if (jsonObject.has("artists")) {
                        JSONArray artistsJa = jsonObject.getJSONArray("artists");
                        artistsData.clear();
                        ArrayList<Artist> popularArtists = new GsonBuilder().create().fromJson(String.valueOf(artistsJa), new TypeToken<ArrayList<Artist>>() {
                        }.getType());
                        artistsData.addAll(popularArtists);
                    }
                }
                artistsPopularAdapter.notifyDataSetChanged();
               if(!switchCompat.isChecked()) {
                   artistsPopularAdapter.setSelectedIndex(0);
               }
                // Always uses index 0, so the song list shows the first artist of the new list,
                // not the one the user tapped.
                loadArtistsSongs();
            } catch (Exception e) {
                Logger.writeExceptionFile(e);
            }
        }
    }


    /**
     * Looks up all views and sets the default song count. It also wires the auto-mode toggle, the
     * generate buttons, the search box and the save button. It reads mRootView, so it must run
     * after inflation.
     */
    private void initWidgets() {

        coordinatorLayout =  mRootView.findViewById(R.id.coordinatorLayout);
        closeBtn = mRootView.findViewById(R.id.close_btn);

        mEtSearchBox =  mRootView.findViewById(R.id.et_search_box);
        savePlaylistLay = mRootView.findViewById(R.id.save_lay);
        mRecyclerView =   mRootView.findViewById(R.id.save_playlist_child_list);
        searchLay = mRootView.findViewById(R.id.search_lay);
        nonAutoMode =  mRootView.findViewById(R.id.non_automode);
        generatedTxt =  mRootView.findViewById(R.id.generated);
        generatedTxt.setVisibility(View.GONE);
        auto_mode =   mRootView.findViewById(R.id.auto_mode);
        searchLayout =   mRootView.findViewById(R.id.toolbar_layout);
        artistsGenTxt =   mRootView.findViewById(R.id.artists_gen_txt);
        outOfTxt =  mRootView.findViewById(R.id.artists_selected_outof);
        // slider_pos is formatted with the filled-slot count and the cap of five; the tap and
        // remove handlers update it later.
        outOfTxt.setText(String.format(getString(R.string.slider_pos),0, 5));
        artistsSongsFound =   mRootView.findViewById(R.id.artists_songs_found);
        artistsSongsFound.setText(getString(R.string.songs_found,  0));
        artistsSelectedRow =   mRootView.findViewById(R.id.artists_selected_row);
        songsCountLay =   mRootView.findViewById(R.id.songs_count_lay);
        autoSaveLay =   mRootView.findViewById(R.id.aotu_lay_save);
        artistsLay =   mRootView.findViewById(R.id.artists_lay);
        selectAllLay = mRootView.findViewById(R.id.selectall_lay);

        artistsLaySave = mRootView.findViewById(R.id.artists_lay_save);
        artistsSave =  mRootView.findViewById(R.id.artists_save_txt);
        artistsRegenTxt = mRootView.findViewById(R.id.artists_regen_txt);
        artistsCount =  mRootView.findViewById(R.id.artists_selected_cnt_save);
        songsFound = mRootView.findViewById(R.id.songs_found_txt);
        switchCompat = mRootView.findViewById(R.id.switch_compat);
        songsLayCount = mRootView.findViewById(R.id.songs_count);
        switchCompatLay = mRootView.findViewById(R.id.switch_compat_lay);
        artistsRecyclerView = mRootView.findViewById(R.id.artists_popular_recyclerview);
        selectedCount = "20";
        songsCountLay.setText("20");
        // The count label opens the count picker dialog.
        songsCountLay.setOnClickListener(v -> artistsCountDisplay());

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false);
        artistsRecyclerView.setLayoutManager(linearLayoutManager);

        Collections.shuffle(artistsData);
        switchCompat.setBackgroundResource(R.drawable.img_auto_on);
        // Checked means auto mode: the auto panel and song-count row show, and the action button
        // reads generate. Unchecked means manual mode: the manual panel and save layout show, and
        // the action reads save. Both branches refresh the artist strip so its rows redraw.
        switchCompat.setOnClickListener(v -> {
            if (switchCompat.isChecked()) {
                switchCompat.setBackgroundResource(R.drawable.img_auto_on);
                auto_mode.setVisibility(View.VISIBLE);
                autoMode = true;
                nonAutoMode.setVisibility(View.INVISIBLE);
                artistsSave.setText(R.string.playlist_generate);
                autoSaveLay.setVisibility(View.VISIBLE);
                songsLayCount.setVisibility(View.VISIBLE);
                artistsLaySave.setVisibility(View.GONE);
                artistsPopularAdapter.notifyDataSetChanged();
            }else {
                switchCompat.setBackgroundResource(R.drawable.img_auto_off);
                autoMode = false;
                auto_mode.setVisibility(View.INVISIBLE);
                nonAutoMode.setVisibility(View.VISIBLE);
                artistsSave.setText(R.string.save);
                autoSaveLay.setVisibility(View.GONE);
                songsLayCount.setVisibility(View.GONE);
                artistsLaySave.setVisibility(View.VISIBLE);
                artistsPopularAdapter.notifyDataSetChanged();
            }
        });

        // The generate and regenerate listeners are attached only if the toggle is checked when
        // this runs. Toggling later neither adds nor removes them.
        if(switchCompat.isChecked()) {
            artistsGenTxt.setOnClickListener(v -> {
                generatedData();
            });

            artistsRegenTxt.setOnClickListener(v -> {
                generatedData();
            });
        }

        closeBtn.setOnClickListener(v -> mContext.finish());


        mEtSearchBox.setOnEditorActionListener((v, actionId, event) -> {
            searchText = mEtSearchBox.getText().toString();
            // Acts only on the keyboard's search action with text that is not blank. Any other
            // action, or whitespace-only text, does nothing.
            if (actionId == EditorInfo.IME_ACTION_SEARCH &&
                    !TextUtils.isEmpty(searchText.trim())) {

                if (mInputMethodManager != null) {
                    mInputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
                }
                if (searchText.length() != 0) {
                    // Copies the box text into queryString, which is then encoded and sent.
                    initialOperations();
                    searchLay.setVisibility(View.VISIBLE);
                    String encodedQuery = null;
                    try {
                        // URLEncoder writes spaces as "+", and the replace turns them into "%20".
                        // For example, "a r" becomes "a+r" and then "a%20r". Literal plus signs
                        // were already encoded as "%2B", so they are unaffected.
                        encodedQuery = URLEncoder.encode(queryString, "UTF-8").replace("+", "%20");
                        // Instant search parsed straight into SearchGSON and handled by
                        // parseSearchData. "usize" asks for up to 50 results.
                        VolleyRequest<SearchGSON> searchReq = new VolleyRequest<>(ApiHelper.getSearchInstant(),
                                SearchGSON.class, true);
                        searchReq.putParam("lang", PreferenceManager.getSelectedLanguageCodes());
                        searchReq.putParam("lutf", PreferenceManager.getDisplayLanguageCode());
                        searchReq.putParam("fser", "1");
                        searchReq.putParam("fsize", "0");
                        searchReq.putParam("usize", "50");
                        searchReq.putParam("srchtxt", encodedQuery);
                        searchReq.listener(response -> parseSearchData(response));
                        searchReq.errorListener(error -> VolleyErrorHandler.handle(mContext, searchReq, error, true));
                        RequestManager.getInstance().addToRequestQueue(searchReq, "API_ARTISTS_ITEMS");
                        // Hides the keyboard again by window token after queueing, in addition to
                        // the toggle above.
                        mInputMethodManager.hideSoftInputFromWindow(mEtSearchBox.getWindowToken(), 0);

                    } catch (Exception e) {
                        Logger.writeExceptionFile(e);
                    }
                }

            }
            // Returns true for every editor action, so the box consumes them all, including those
            // it ignores.
            return true;
        });

        // In manual mode, saves the songs checked in the host's selectedSongs. In auto mode, saves
        // every song in artistSongList. In both cases the ids are joined with commas into
        // addSongId. Zero songs or more than 100 show a toast; only 1 to 100 reach addToPlaylist.
        artistsSave.setOnClickListener(v -> {
            if(!switchCompat.isChecked()) {
                // save case
                StringBuilder s = new StringBuilder();
                // selectedSongs is read by index through keyAt, so the int keys are the song ids.
                // For example, keys 12 and 34 give "12,34".
                for (int i = 0; i < mContext.selectedSongs.size(); i++) {
                    int val = mContext.selectedSongs.keyAt(i);
                    if (i != 0) {
                        s.append(",");
                    }
                    s.append(val);

                }
                addSongId = s.toString();
                if(mContext.selectedSongs.size() == 0){
                    ToastHelper.showShort(mContext, "Select atleast one track to save");
                } else if(mContext.selectedSongs.size() > 100){
                    ToastHelper.showShort(mContext, "Each playlist is limited to a maximum of 100 songs.");
                }else {
                    addToPlaylist();
                }
            }else {
                // generated case
                StringBuilder s = new StringBuilder();
                // Same joining, but over the generated songs' string ids, in list order.
                for (int i = 0; i < artistSongList.size(); i++) {
                    String val = artistSongList.get(i).getSongId();
                    if (i != 0) {
                        s.append(",");
                    }
                    s.append(val);

                }
                addSongId = s.toString();
                if(artistSongList.size() == 0){
                    ToastHelper.showShort(mContext, "Select atleast one track to save");
                } else if(artistSongList.size() > 100){
                    ToastHelper.showShort(mContext, "Each playlist is limited to a maximum of 100 songs.");
                }else {
                    addToPlaylist();
                }
            }
        });

    }

    /**
     * Needs both selectedArtistsId and selectedCount; otherwise it shows a toast and sends
     * nothing. On success it hides the picking controls, shows the regenerate button, and requests
     * a generated list whose response goes to parseArtistTracks. The save layout is shown in every
     * case, including after a toast.
     */
    private void generatedData() {
        if (selectedArtistsId != null) {
            if (selectedCount != null) {
                artistSongList.clear();
                artistsLay.setVisibility(View.GONE);
                artistsCount.setVisibility(View.GONE);
                selectAllLay.setVisibility(View.GONE);
                artistsRecyclerView.setVisibility(View.GONE);
                switchCompatLay.setVisibility(View.GONE);
                switchCompat.setVisibility(View.GONE);
                auto_mode.setVisibility(View.GONE);
                searchLayout.setVisibility(View.GONE);
                nonAutoMode.setVisibility(View.VISIBLE);
                generatedTxt.setVisibility(View.GONE);
                songsFound.setVisibility(View.GONE);
                artistsCount.setVisibility(View.GONE);
                artistsSave.setText(R.string.save);
                autoSaveLay.setVisibility(View.GONE);
                artistsRegenTxt.setVisibility(View.VISIBLE);
                artistsRegenTxt.setText(R.string.regenrate);

                VolleyRequest volleyRequest = new VolleyRequest<>(Request.Method.GET, ApiHelper.getGeneratedList(),
                        String.class, false);
                // Uses the single preferred language code, not the selected codes used for the
                // popular list. "aid" may hold several comma-joined ids.
                volleyRequest.putParam("l", PreferenceManager.getPreferredLanguageCode());
                volleyRequest.putParam("aid", selectedArtistsId);
                volleyRequest.putParam("count", selectedCount);
                volleyRequest.putParam("v", "1");
                volleyRequest.putParam("rnd", TimeStampUtils.getCurrentTimeMillis());
                volleyRequest.listener((Response.Listener<String>) response -> parseArtistTracks( response));
                volleyRequest.errorListener(error -> VolleyErrorHandler.handle(mContext, volleyRequest, error, true));

                RequestManager.getInstance().addToRequestQueue(volleyRequest, "API_GENERATED_ARTIST_LIST");

            } else {
                ToastHelper.showShort(mContext, "Select Song Count");
            }
        } else {
            ToastHelper.showShort(mContext, "Select atleast one artist");
        }

        artistsLaySave.setVisibility(View.VISIBLE);
    }

    /**
     * Handles the responses of all three track requests: generated list, tapped artist and first
     * artist. If "tracks" is missing, the previous list is kept but still rebuilt. Each call
     * creates a new SongRowEditableAdapter. Checkboxes appear only in manual mode. Malformed JSON
     * is logged and the list is left as it was.
     */
    private void parseArtistTracks(String response) {

        if (response != null) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                if (jsonObject.has("tracks")) {
                    artistSongList.clear();
                    JSONArray tracks = jsonObject.getJSONArray("tracks");
                    // Gson returns a new list, so artistSongList now points to it. The clear above
                    // only emptied the old instance.
                    artistSongList = new GsonBuilder().create().fromJson(String.valueOf(tracks), new TypeToken<ArrayList<Song>>() {
                    }.getType());
                }

                mSongRowAdapter = new SongRowEditableAdapter(mContext, artistSongList, mRecyclerView);
                mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext, RecyclerView.VERTICAL, false));
                mSongRowAdapter.setShowAlbumArt(true);
                if(!switchCompat.isChecked()){
                    mSongRowAdapter.setShowCheckBox(true);
                }else {
                    mSongRowAdapter.setShowCheckBox(false);
                }

                // Shares the host's selection map with the adapter, so checked songs stay checked
                // when a different artist's tracks load.
                mSongRowAdapter.setSelectedSongs(mContext.selectedSongs);
                mRecyclerView.setAdapter(mSongRowAdapter);
                skeletonScreen = Skeleton.bind(mRecyclerView)
                        .adapter(mSongRowAdapter)
                        .shimmer(true)
                        .angle(10)
                        .frozen(false)
                        .duration(300)
                        .count(10)
                        .load(R.layout.layout_shimmer_song_items)
                        .show();
                skeletonScreen.hide();
                mSongRowAdapter.notifyDataSetChanged();
            } catch (Exception e) {
                Logger.writeExceptionFile(e);
            }
        }
    }



    /**
     * Does nothing when logged out. Names from chosenArtistNames are joined with commas, and their
     * spaces become "+". For example, {"A B"} gives "A+B". HashSet order is unspecified.
     */
    private void addToPlaylist() {
        if (PreferenceManager.isUserLoggedIn()) {

            String artistName = "";
            for(String item : chosenArtistNames){
                if(artistName.length() == 0){
                    artistName = item.trim().replace(" ","+");
                }else {
                    artistName = artistName.concat(",").concat(item.trim().replace(" ","+"));
                }
            }
            // addSongId must already be set; only the save button calls this, right after it
            // builds the id string. "artists" is passed as a fixed label.
            Helper.showCreatePlaylist(mContext, addSongId, "artists", artistName);
        }
    }


    /**
     * Reads the integer "count" and shows it. A missing key or bad JSON is logged, and the label
     * keeps its old value.
     */
    private void parseArtistsCountData(String response) {

        if (response != null) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                int count = jsonObject.getInt("count");
                artistsCounts(count);

            } catch (Exception e) {
                Logger.writeExceptionFile(e);
            }
        }
    }

    /**
     * Runs only while fewer than five slots are filled. It asks for artists related to the full
     * comma-joined id list; that response replaces the strip through the "request" flag and then
     * loads the first artist's songs. The strip is emptied at once, so it stays blank until the
     * response arrives. Incrementing pos here is what advances the next free slot.
     */
    private void requestRelatedArtists() {
        if (pos < 5) {
            VolleyRequest volleyRequest = new VolleyRequest<>(Request.Method.GET, ApiHelper.getRelatedArtist(),
                    String.class, false);
            volleyRequest.putParam("id", selectedArtistsId);
            volleyRequest.listener((Response.Listener<String>) response -> parsePopularArtistsData(response, "request"));
            volleyRequest.errorListener(error -> VolleyErrorHandler.handle(mContext, volleyRequest, error, true));

            RequestManager.getInstance().addToRequestQueue(volleyRequest, "API_RELEATED_ARTISTS");
            artistsData.clear();
            artistsPopularAdapter.notifyDataSetChanged();
            artistsCountRequest();
            pos++;
        }
    }



    /**
     * Shows a dialog listing the four song counts. The option matching selectedCount starts
     * highlighted. Tapping an option sets selectedCount at once, and next copies it to the label.
     * Closing with the close icon dismisses without updating the label, but any count already
     * tapped stays selected.
     */
    private void artistsCountDisplay() {

        View view = mContext.getLayoutInflater().inflate(R.layout.bottom_sheet_artists_count, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setCancelable(true);
        AlertDialog alertDialog = builder.create();
        // A transparent window background lets the inflated layout's own shape show. The no-title
        // feature is requested before show.
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        alertDialog.setView(view);
        alertDialog.show();

        DisplayMetrics displayMetrics = new DisplayMetrics();
        mContext.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(alertDialog.getWindow().getAttributes());
        // The width is 60% of the display width. For example, 1080 pixels gives 648.
        lp.width = (int) (width * 0.6f);
        alertDialog.getWindow().setAttributes(lp);
        count10 =  view.findViewById(R.id.songs_count_lay_10);
        count20 =  view.findViewById(R.id.songs_count_lay_20);
        count50 =  view.findViewById(R.id.songs_count_lay_50);
        count100 =  view.findViewById(R.id.songs_count_lay_100);

        count10Lay =  view.findViewById(R.id.songs_count_10);
        count20Lay =  view.findViewById(R.id.songs_count_20);
        count50Lay =  view.findViewById(R.id.songs_count_50);
        count100Lay =  view.findViewById(R.id.songs_count_100);
        ivBtnClose =  view.findViewById(R.id.iv_btn_close);
        nextBtn =  view.findViewById(R.id.next_btn);
        // A value other than the four options leaves every option unhighlighted. selectedCount is
        // never null here because initWidgets sets it.
        switch (selectedCount) {
            case "10":
                count10Lay.setBackground(getResources().getDrawable(R.drawable.shape_rect_btn_bg_fill));
                count10.setTextColor(getResources().getColor(R.color.text_secondary));
                break;
            case "20":
                count20Lay.setBackground(getResources().getDrawable(R.drawable.shape_rect_btn_bg_fill));
                count20.setTextColor(getResources().getColor(R.color.text_secondary));
                break;
            case "50":
                count50Lay.setBackground(getResources().getDrawable(R.drawable.shape_rect_btn_bg_fill));
                count50.setTextColor(getResources().getColor(R.color.text_secondary));
                break;
            case "100":
                count100Lay.setBackground(getResources().getDrawable(R.drawable.shape_rect_btn_bg_fill));
                count100.setTextColor(getResources().getColor(R.color.text_secondary));
                break;
        }

        // Each option gives itself the accent stroke and resets the other three to the plain
        // stroke, so only one looks selected. All four keep the same text color.
        count10.setOnClickListener(v -> {
            selectedCount = "10";
            count10Lay.setBackground(getResources().getDrawable(R.drawable.shape_card_accent_stroke));
            count10.setTextColor(getResources().getColor(R.color.text_secondary));
            count20Lay.setBackground(getResources().getDrawable(R.drawable.shape_rect_primary_fill_stroke));
            count20.setTextColor(getResources().getColor(R.color.text_secondary));
            count50Lay.setBackground(getResources().getDrawable(R.drawable.shape_rect_primary_fill_stroke));
            count50.setTextColor(getResources().getColor(R.color.text_secondary));
            count100Lay.setBackground(getResources().getDrawable(R.drawable.shape_rect_primary_fill_stroke));
            count100.setTextColor(getResources().getColor(R.color.text_secondary));
        });


        count20.setOnClickListener(v -> {
            selectedCount = "20";
            count10Lay.setBackground(getResources().getDrawable(R.drawable.shape_rect_primary_fill_stroke));
            count10.setTextColor(getResources().getColor(R.color.text_secondary));
            count20Lay.setBackground(getResources().getDrawable(R.drawable.shape_card_accent_stroke));
            count20.setTextColor(getResources().getColor(R.color.text_secondary));
            count50Lay.setBackground(getResources().getDrawable(R.drawable.shape_rect_primary_fill_stroke));
            count50.setTextColor(getResources().getColor(R.color.text_secondary));
            count100Lay.setBackground(getResources().getDrawable(R.drawable.shape_rect_primary_fill_stroke));
            count100.setTextColor(getResources().getColor(R.color.text_secondary));
        });

        count50.setOnClickListener(v -> {
            selectedCount = "50";
            count10Lay.setBackground(getResources().getDrawable(R.drawable.shape_rect_primary_fill_stroke));
            count10.setTextColor(getResources().getColor(R.color.text_secondary));
            count20Lay.setBackground(getResources().getDrawable(R.drawable.shape_rect_primary_fill_stroke));
            count20.setTextColor(getResources().getColor(R.color.text_secondary));
            count50Lay.setBackground(getResources().getDrawable(R.drawable.shape_card_accent_stroke));
            count50.setTextColor(getResources().getColor(R.color.text_secondary));
            count100Lay.setBackground(getResources().getDrawable(R.drawable.shape_rect_primary_fill_stroke));
            count100.setTextColor(getResources().getColor(R.color.text_secondary));
        });
        count100.setOnClickListener(v -> {
            selectedCount = "100";
            // Unlike the other three options, this one also updates the label immediately, before
            // next is pressed.
            songsCountLay.setText("100");
            count10Lay.setBackground(getResources().getDrawable(R.drawable.shape_rect_primary_fill_stroke));
            count10.setTextColor(getResources().getColor(R.color.text_secondary));
            count20Lay.setBackground(getResources().getDrawable(R.drawable.shape_rect_primary_fill_stroke));
            count20.setTextColor(getResources().getColor(R.color.text_secondary));
            count50Lay.setBackground(getResources().getDrawable(R.drawable.shape_rect_primary_fill_stroke));
            count50.setTextColor(getResources().getColor(R.color.text_secondary));
            count100Lay.setBackground(getResources().getDrawable(R.drawable.shape_card_accent_stroke));
            count100.setTextColor(getResources().getColor(R.color.text_secondary));
        });

        nextBtn.setOnClickListener(v -> {
            songsCountLay.setText(selectedCount);
            alertDialog.dismiss();
        });

        ivBtnClose.setOnClickListener(v -> alertDialog.dismiss());

    }


    /**
     * Skips the request when no artist is chosen. Both callers reach it only with a non-empty id
     * list, and its value is never null there. The response updates the songs-found label.
     */
    private void artistsCountRequest() {
        if (!selectedArtistsId.equals("")) {
            VolleyRequest volleyRequest = new VolleyRequest<>(Request.Method.GET, ApiHelper.getMultiArtistCount(),
                        String.class, false);
            volleyRequest.putParam("aid",selectedArtistsId);
            volleyRequest.putParam("l", PreferenceManager.getPreferredLanguageCode());
            volleyRequest.listener((Response.Listener<String>) response -> parseArtistsCountData(response));
            volleyRequest.errorListener(error -> VolleyErrorHandler.handle(mContext, volleyRequest, error, true));

            RequestManager.getInstance().addToRequestQueue(volleyRequest, "API_ARTISTS_COUNT");
        }
    }

    private void initialOperations() {
        queryString = mEtSearchBox.getText().toString();
    }


    /**
     * Fills the selected row with five placeholder slots with the remove icon hidden. It also
     * builds the shared tap listener and sets the artist adapter. The tap handler later replaces
     * these placeholders by index, so there must be exactly five.
     */
    private void SetAdapter() {
        LayoutInflater inflater = mContext.getLayoutInflater();
        for (int i = 0; i < 5; i++) {
            View child = inflater.inflate(R.layout.layout_empty_artists_selected, null);
            View removeClick = child.findViewById(R.id.remove_img);
            removeClick.setVisibility(View.GONE);
            // Padding is in raw pixels, not dp, so it looks smaller on dense screens.
            child.setPadding(15, 0, 15, 5);
            artistsSelectedRow.addView(child);
        }

        // Without network a tap does nothing. Otherwise it highlights the tapped artist, stores
        // its name, image and id, and fetches its songs into the lower list. In auto mode it also
        // adds the artist to a slot; a repeated artist, or a sixth one, adds nothing, and the
        // sixth shows a toast.
        onChildClickListener = (position, view) -> {

            if (MyMethod.isNetworkAvailable()) {
                artistsPopularAdapter.setSelectedIndex(position);
               artistsName = artistsData.get(position).getName();
               artistImg = artistsData.get(position).getProfileImage();
                artistID = artistsData.get(position).getArtistId();
                String castType = artistsData.get(position).getCastType();

                VolleyRequest volleyRequest = new VolleyRequest<>(ApiHelper.getArtistOverviewTabDetails(),
                        String.class, false);
                volleyRequest.putParam("l", artistsData.get(position).getLanguageCode());
                volleyRequest.putParam("cname", artistsData.get(position).getNameEn());
                volleyRequest.putParam("ct", castType);
                volleyRequest.putParam("group", "songs");
                // "c" asks for up to 5000 songs of this artist, far more than the first-artist
                // request's "count" of 50.
                volleyRequest.putParam("c", "5000");
                volleyRequest.listener((Response.Listener<String>) response -> parseArtistTracks(response));
                volleyRequest.errorListener(error -> VolleyErrorHandler.handle(mContext, volleyRequest, error, true));
                RequestManager.getInstance().addToRequestQueue(volleyRequest, "API_ARTISTS_TRACKS");

            if(switchCompat.isChecked()){
                artistsCount.setVisibility(View.GONE);
                // Tapping an artist that is already in a slot stops here, after the song request
                // above has been sent.
                if (chosenArtistIds.contains(artistID)) {
                    return;
                }

                if (pos < 5) {
                    LayoutInflater inflater1 = mContext.getLayoutInflater();
                    View child = inflater1.inflate(R.layout.layout_empty_artists_selected, null);
                    GlideApp.with(mContext).load(artistImg)
                            .into((ImageView)child.findViewById(R.id.selected_img));
                    ((TextView) child.findViewById(R.id.selected_artists)).setText(artistsName);
                    child.setTag(artistID);
                    child.setPadding(15, 0, 15, 5);
                    // Replaces the placeholder at the next free index, so filled slots stay packed
                    // at the front of the row.
                    artistsSelectedRow.removeViewAt(pos);
                    artistsSelectedRow.addView(child, pos);
                    // pos+1 is shown because pos is only incremented later, inside
                    // requestRelatedArtists.
                    outOfTxt.setText(String.format(getString(R.string.slider_pos), (pos+1), 5));
                    StringBuilder nameValue = new StringBuilder();
                    // add a newly selected artist and rebuild the comma-separated id list
                    if(!chosenArtistIds.contains(artistID)){
                        chosenArtistIds.add(artistID);
                        chosenArtistNames.add(artistsName);
                        // Rebuilds the id list from the whole set and skips empty ids. For
                        // example, {"7","9"} builds "7,9,", and the substring up to the last comma
                        // gives "7,9".
                        for (String value : chosenArtistIds) {
                            if (!value.equalsIgnoreCase("")) {
                                nameValue.append(value).append(",");
                            }
                        }
                        if (nameValue.length() != 0) {
                            selectedArtistsId = nameValue.substring(0, nameValue.lastIndexOf(","));
                        }
                    }

                    // Fetches related artists and the song count for the new selection, and
                    // advances pos.
                    if (!selectedArtistsId.equals("")) {
                        requestRelatedArtists();
                    }

                    // Tapping a filled slot removes it. The slot is found by its artist-id tag. A
                    // new placeholder goes in at the decremented pos, so the remaining artists
                    // stay packed at the front. For example, with A, B and C filled (pos 3),
                    // removing A gives B, C, then three placeholders, and pos becomes 2.
                    child.setOnClickListener(v -> {
                        if (artistsSelectedRow.findViewWithTag(child.getTag()) != null) {
                            artistsSelectedRow.removeView(artistsSelectedRow.findViewWithTag(child.getTag()));
                            View child1 = inflater1.inflate(R.layout.layout_empty_artists_selected, null);
                            View removeClick1 = child1.findViewById(R.id.remove_img);
                            removeClick1.setVisibility(View.GONE);
                            child1.setPadding(15, 0, 15, 5);
                            pos--;
                            artistsSelectedRow.addView(child1, pos);
                            outOfTxt.setText(String.format(getString(R.string.slider_pos), pos, 5));
                            StringBuilder nameValue1 = new StringBuilder();
                            String remove = String.valueOf(child.getTag());
                            // If Set contains remove value  remove from list
                            if(chosenArtistIds.contains(remove)) {
                                chosenArtistIds.remove(remove);
                                // Removes the name by the slot's label text, which was set from
                                // the same artistsName that was added.
                                chosenArtistNames.remove(String.valueOf(((TextView) child.findViewById(R.id.selected_artists)).getText()));
                                for (String value1 : chosenArtistIds) {
                                    if (!value1.equalsIgnoreCase("")) {
                                        nameValue1.append(value1).append(",");
                                    }
                                }
                                // With artists left, the id list is rebuilt and the count is
                                // requested again. With none left, the id list becomes "" and the
                                // label shows 0 without a request.
                                if (nameValue1.length() != 0) {
                                    selectedArtistsId = nameValue1.substring(0, nameValue1.lastIndexOf(","));
                                    artistsCountRequest();
                                } else {
                                    selectedArtistsId = "";
                                    artistsCounts(0);
                                }
                            }
                        }
                    });
                } else {
                    ToastHelper.showShort(mContext, "Only Five Artists Allowed");
                }
                }
            }
        };
        artistsPopularAdapter = new ArtistsPopularAdapter(mContext, artistsData, onChildClickListener);
        artistsRecyclerView.setAdapter(artistsPopularAdapter);
    }

    /**
     * Hands the current artists to ArtistsPlaylistSearchFragment inside search_lay. It adds the
     * transaction to the back stack, so Back returns here. It runs from the search response, which
     * can arrive after the screen saved its state, so the transaction allows state loss.
     */
    private void elementSearchedData() {
        Fragment newFragment = new ArtistsPlaylistSearchFragment();
        Bundle bundle = new Bundle();
        // putParcelableArrayList accepts only Parcelable element lists, so Artist must implement
        // Parcelable.
        bundle.putParcelableArrayList("artistList", artistsData);
        newFragment.setArguments(bundle);
        FragmentTransaction transaction = mContext.getSupportFragmentManager().beginTransaction()
                .replace(R.id.search_lay, newFragment, newFragment.getClass().getSimpleName());
        transaction.addToBackStack(newFragment.getClass().getSimpleName());
        transaction.commitAllowingStateLoss();
    }

    /**
     * Search results replace the artistsData reference, and a new adapter is built on the new
     * list. Manual mode also shows the results in a separate search fragment. An empty result
     * also shows a toast.
     */
    private void parseSearchData(SearchGSON response) {
        if (response != null) {
            artistsData = response.getArtists();
            artistsPopularAdapter = new ArtistsPopularAdapter(mContext, artistsData, onChildClickListener);
            artistsRecyclerView.setAdapter(artistsPopularAdapter);
            if (artistsData.size() <= 0) {
                ToastHelper.showShort(mContext, "No Artists Found");
            } else {
                if (switchCompat.isChecked()){
                    // Auto mode sets a new horizontal layout manager and then loads songs for the
                    // first search result.
                    LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false);
                    artistsRecyclerView.setLayoutManager(linearLayoutManager);
                   if(!switchCompat.isChecked()) {
                       artistsPopularAdapter.setSelectedIndex(0);
                   }
                    loadArtistsSongs();

                }else {
                    // Manual mode shows the results in the search fragment instead of loading
                    // songs here.
                    elementSearchedData();
                }
            }
        }
    }

    /**
     * Loads up to 50 songs, first page, for the first artist in artistsData; the response goes to
     * parseArtistTracks. Callers must ensure the list is not empty, because get(0) on an empty
     * list throws. Without network it does nothing.
     */
    private void loadArtistsSongs() {
        if (MyMethod.isNetworkAvailable()) {
            artistsName = artistsData.get(0).getName();
            String castType = artistsData.get(0).getCastType();
            VolleyRequest volleyRequest = new VolleyRequest<>(ApiHelper.getArtistOverviewTabDetails(),
                    String.class, false);
            volleyRequest.putParam("l", artistsData.get(0).getLanguageCode());
            volleyRequest.putParam("cname", artistsData.get(0).getNameEn());
            volleyRequest.putParam("ct", castType);
            volleyRequest.putParam("group", "songs");
            volleyRequest.putParam("count", "50");
            volleyRequest.putParam("page", "1");
            volleyRequest.listener((Response.Listener<String>) response -> parseArtistTracks(response));
            volleyRequest.errorListener(error -> VolleyErrorHandler.handle(mContext, volleyRequest, error,true));
            RequestManager.getInstance().addToRequestQueue(volleyRequest,"API_ARTISTS_TRACKS");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Hides the keyboard when the screen starts. getView() is non-null here because
        // onCreateView always returns mRootView.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);


    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    /**
     * Shows the song count in the songs_found string. Callers pass the count from the server, or 0
     * once every slot is cleared.
     */
    @SuppressLint("StringFormatMatches")
    private void artistsCounts(int count) {
        artistsSongsFound.setText(getString(R.string.songs_found, count));
    }

}
