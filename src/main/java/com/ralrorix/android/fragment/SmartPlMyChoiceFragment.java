/*
 * Builds a playlist from the user's own picks. The screen holds a search box, three tabbed child
 * lists and a save action. A non-blank search sends an instant-search request and pushes a
 * SmartPlaylistSearchFragment holding the returned songs into the search container. Save reads the
 * keys of the host activity's selectedSongs, joins them with commas and, for a logged-in user,
 * passes them to Helper.showCreatePlaylist along with a tag string built from setValue. The tabs
 * are MyChoiceChildFragment instances, each told its index through "tabPos".
 */
package com.ralrorix.android.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.ogaclejapan.smarttablayout.utils.v4.Bundler;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems;
import com.ralrorix.android.R;
import com.ralrorix.android.activity.ManageMyPlaylistActivity;
import com.ralrorix.android.ads.InterstitialAdHelper;
import com.ralrorix.android.constant.ApiHelper;
import com.ralrorix.android.data.SearchGSON;
import com.ralrorix.android.data.Song;
import com.ralrorix.android.network.RequestManager;
import com.ralrorix.android.network.VolleyErrorHandler;
import com.ralrorix.android.network.VolleyRequest;
import com.ralrorix.android.utils.FirebaseHelper;
import com.ralrorix.android.utils.Helper;
import com.ralrorix.android.utils.Logger;
import com.ralrorix.android.utils.PreferenceManager;
import com.ralrorix.android.utils.ToastHelper;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;

public class SmartPlMyChoiceFragment extends Fragment {

    private static final String TAG = SmartPlMyChoiceFragment.class.getSimpleName();
    private View view;
    EditText mEtSearchBox;
    private SmartTabLayout createPlaylistTabLay;
    private ViewPager createPlaylistPager;
    private ArrayList<Song> mSongList = new ArrayList<>();
    private String searchText;
    private ManageMyPlaylistActivity mContext;
    private String queryString;
    InputMethodManager mInputMethodManager;
    private String selectedSongIds;
    /**
     * Strings joined in addToPlaylist into the comma-separated value passed to the playlist
     * dialog.
     */
    private HashSet<String> setValue = new HashSet<>();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be ManageMyPlaylistActivity, because save reads its selectedSongs and
        // close finishes it; any other host throws ClassCastException.
        this.mContext = (ManageMyPlaylistActivity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mInputMethodManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The view is inflated only once, so returning from the back stack keeps the tabs and
        // search box as they were instead of building them again.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_my_choise, container, false);

            initWidgets();
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        InterstitialAdHelper.showAdIfNecessary();
        FirebaseHelper.logEvent("FE_" + TAG, "PAGE_VISIT");
    }

    private void initWidgets(){
        ImageView closeBtn = view.findViewById(R.id.close_btn);
        TextView saveTxt = view.findViewById(R.id.save_txt);
        TextView selectedCntSave = view.findViewById(R.id.selected_cnt_save);
        mEtSearchBox = view.findViewById(R.id.et_search_box);
        createPlaylistTabLay = view.findViewById(R.id.create_playlist_tab_lay);
        createPlaylistPager = view.findViewById(R.id.add_friends_pager);
        selectedCntSave.setVisibility(View.INVISIBLE);

        closeBtn.setOnClickListener(v -> mContext.finish());

        // The listener returns true for every editor action, so the box consumes all of them, not
        // only searches.
        mEtSearchBox.setOnEditorActionListener((v, actionId, event) -> {

            searchText = mEtSearchBox.getText().toString();
            // Only the search action with text that is not just whitespace starts a query; an
            // empty or blank query does nothing.
            if (actionId == EditorInfo.IME_ACTION_SEARCH &&
                    !TextUtils.isEmpty(searchText.trim())) {
                if (mInputMethodManager != null) {
                    mInputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
                }
                if (searchText.length() == 0)
                    return true;
                // queryString takes the raw, untrimmed text, so leading and trailing spaces are
                // encoded into the request too.
                initialOperations();
                try {

                    String encodedQuery = URLEncoder.encode(queryString, "UTF-8");
                    // URLEncoder encodes spaces as "+", and this turns them into "%20"; for
                    // example "old songs" becomes "old+songs" and then "old%20songs". A literal
                    // plus typed by the user was already encoded as "%2B", so it is not affected.
                    encodedQuery = encodedQuery.replace("+", "%20");

                    VolleyRequest<SearchGSON> request = new VolleyRequest<>(ApiHelper.getSearchInstant(), SearchGSON.class, true);
                    request.putParam("lang", PreferenceManager.getSelectedLanguageCodes());
                    request.putParam("lutf", PreferenceManager.getDisplayLanguageCode());

                    request.putParam("fser", "1");
                    request.putParam("fsize", "0");
                    request.putParam("usize", "50");
                    request.putParam("srchtxt", encodedQuery);
                    request.listener(response -> parseSearchData(response));
                    request.errorListener(error -> VolleyErrorHandler.handle(mContext, request, error, true));
                    RequestManager.getInstance().addToRequestQueue(request, "API_SEARCH_ITEMS");
                    // The keyboard is hidden only after the request is queued; an encoding failure
                    // skips this step and is only logged.
                    mInputMethodManager.hideSoftInputFromWindow(mEtSearchBox.getWindowToken(), 0);
                } catch (Exception e) {
                    Logger.writeExceptionFile(e);
                }
            }
            return true;
        });

        saveTxt.setOnClickListener(v -> {
            // The limits are at least one and at most 100 tracks, so exactly 100 is allowed.
            int selectedSize = mContext.selectedSongs.size();
            if (selectedSize == 0) {
                ToastHelper.showShort(mContext, "Select atleast one track to save");
            } else if (selectedSize > 100) {
                ToastHelper.showShort(mContext, "Each playlist is limited to a maximum of 100 songs.");
            } else {
                StringBuilder songs = new StringBuilder();
                // Keys are joined in the collection's index order, with a comma before every key
                // except the first; for example keys 12 and 45 give "12,45".
                for (int i = 0; i < mContext.selectedSongs.size(); i ++){
                    int key = mContext.selectedSongs.keyAt(i);
                    if (i != 0){
                        songs.append(",");
                    }
                    songs.append(key);
                }
                selectedSongIds = songs.toString();
                addToPlaylist();
            }
        });


        tabActivityElements();
    }

    private void addToPlaylist() {
        // For a user who is not logged in, nothing happens and no message is shown.
        if (PreferenceManager.isUserLoggedIn()) {
            String value = "";
            // Each entry is trimmed, and its inner spaces become "+", before it is joined with
            // commas. For example {" rock ", "lo fi"} gives "rock,lo+fi", though the order follows
            // HashSet iteration.
            for(String str:setValue){
                if(value.length() == 0){
                    value = str.trim();
                    value = value.replace(" ", "+");
                }else{
                    value = value.concat(",").concat(str.trim());
                    value = value.replace(" ", "+");
                }
            }

            Helper.showCreatePlaylist(mContext, selectedSongIds,"mychoise",value);
        }
    }

    private void initialOperations() {
        queryString = mEtSearchBox.getText().toString();
    }
    private void parseSearchData(SearchGSON searchGSON){
        if(searchGSON != null) {
            // The list field is replaced by the response's song list and then passed to the
            // results fragment as the "Songs" argument.
            mSongList = searchGSON.getSongs();
            elementsSearch();
        }
    }
    private void elementsSearch() {
        // Each search pushes a new results fragment onto the back stack, so Back returns to the
        // previous results. The response can arrive after the screen was left or saved its state,
        // so the transaction allows state loss.
        Fragment mFragment = new SmartPlaylistSearchFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList("Songs", mSongList);
        mFragment.setArguments(args);
        FragmentTransaction transaction = mContext.getSupportFragmentManager()
                .beginTransaction().replace(R.id.search_lay, mFragment,
                        mFragment.getClass().getSimpleName());
        transaction.addToBackStack(mFragment.getClass().getSimpleName());
        transaction.commitAllowingStateLoss();
    }
    private void tabActivityElements() {
        // All three tabs use the same child fragment class and differ only by tabPos 0, 1 or 2,
        // which the child reads to choose its content.
        FragmentPagerItems.Creator creator = FragmentPagerItems.with(mContext)
                .add("Trending", MyChoiceChildFragment.class, new Bundler().putInt("tabPos", 0).get())
                .add("Recent Plays", MyChoiceChildFragment.class, new Bundler().putInt("tabPos", 1).get())
                .add("My Fav", MyChoiceChildFragment.class, new Bundler().putInt("tabPos", 2).get());
        FragmentPagerItemAdapter adapter = new FragmentPagerItemAdapter(getChildFragmentManager(),
                creator.create());
        // Set Adapter to View Pager
        createPlaylistPager.setAdapter(adapter);
        // Set View Pager to The Tab
        createPlaylistTabLay.setViewPager(createPlaylistPager);
        // Set Offset Limitation
        createPlaylistPager.setOffscreenPageLimit(0);
        // Set ViewPager Listener
         createPlaylistPager
                .addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageSelected(int position) {
                    }

                    @Override
                    public void onPageScrolled(int position,
                                               float positionOffset, int positionOffsetPixels) {
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {
                    }
                });

    }
}
