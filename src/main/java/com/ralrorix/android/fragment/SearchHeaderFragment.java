/*
 * Shows a header for a single artist above a tabbed pager of result pages. The data comes from a
 * JSON string passed in the "data" argument. onCreate parses that argument, onViewCreated binds
 * the views, and then the "celebdata" object is mapped to an Artist to fill the header. The tab
 * lists are filled last and the pager is told to refresh. Tapping the header opens radio playback
 * for that artist.
 */
package com.ralrorix.android.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.ralrorix.android.R;
import com.ralrorix.android.data.Artist;
import com.ralrorix.android.pageradapter.MyFragmentStatePagerAdapter;
import com.ralrorix.android.singleton.GlideApp;
import com.ralrorix.android.utils.FirebaseHelper;
import com.ralrorix.android.utils.Helper;
import com.ralrorix.android.utils.PlaybackHelper;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Header for create tab layout viewpager.
 */
public class SearchHeaderFragment extends Fragment {
    private static final String TAG = SearchHeaderFragment.class.getSimpleName();
    private View view;
    private Context mContext;
    private ConstraintLayout celebHeader;
    private ImageView ivArtistProfile;
    private TextView tvArtistTitle, tvArtistSubTitle;
    private ViewPager vpLayoutSearch;
    private TabLayout tabLayoutSearch;
    /**
     * Stays null when there are no arguments or the "data" string fails to parse. In that case no
     * header is filled and no tabs are created.
     */
    private JSONObject mRootObj;
    private PagerAdapter mPagerAdapter;
    /**
     * Stays null when "celebdata" is absent or Gson fails. The click handler and loadTabs both
     * check it before use.
     */
    private Artist headerArtistData = null;
    /**
     * This list and mTitles are shared with the pager adapter and must stay in step: the title at
     * index i names the fragment at index i.
     */
    private ArrayList<Fragment> mFragments = new ArrayList<>();
    private ArrayList<String> mTitles = new ArrayList<>();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            try {
                // A missing or malformed "data" string throws here. The exception is caught and
                // mRootObj stays null.
                mRootObj = new JSONObject(getArguments().getString("data"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_search_header, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initObjects must run first because prepareObjects writes into the views it looks up.
        initObjects(view);
        prepareObjects();
        FirebaseHelper.logEvent("FE_" + TAG, "PAGE_VISIT");
    }

    private void initObjects(View view) {
        celebHeader = view.findViewById(R.id.search_celeb_header);
        // Uses the English name when it is non-empty and falls back to getName otherwise. Does
        // nothing before the artist has been parsed.
        celebHeader.setOnClickListener((v) -> {
            if (headerArtistData != null) {
                if (!TextUtils.isEmpty(headerArtistData.getNameEn())) {
                    PlaybackHelper.openRadio(mContext, headerArtistData.getLanguageCode(), headerArtistData.getNameEn(), headerArtistData.getCastTypeName(), headerArtistData.getProfileImage());
                } else {
                    PlaybackHelper.openRadio(mContext, headerArtistData.getLanguageCode(), headerArtistData.getName(), headerArtistData.getCastTypeName(), headerArtistData.getProfileImage());
                }
            }
        });
        ivArtistProfile = view.findViewById(R.id.iv_artist_thumb);
        tvArtistTitle = view.findViewById(R.id.tv_artist_title);
        tvArtistSubTitle = view.findViewById(R.id.tv_artist_subtitle);
        vpLayoutSearch = view.findViewById(R.id.vp_layout_search);
        tabLayoutSearch = view.findViewById(R.id.search_tab_layout);
    }

    private void prepareObjects() {
        // The adapter starts with the empty shared lists. loadTabs fills them and then notifies
        // it.
        mPagerAdapter = new MyFragmentStatePagerAdapter(getChildFragmentManager(), mFragments, mTitles);
        vpLayoutSearch.setAdapter(mPagerAdapter);
        // The tabs take their labels from the adapter's page titles.
        tabLayoutSearch.setupWithViewPager(vpLayoutSearch);
        if (mRootObj != null) {
            if (mRootObj.has("celebdata")) {
                try {
                    // headerArtistData is assigned before the text is set. If a later line throws,
                    // for example when the cast type is null at the equalsIgnoreCase check, the
                    // artist stays non-null and the SONGS and ALBUMS tabs are still added.
                    headerArtistData = new GsonBuilder().create().fromJson(mRootObj.getJSONObject("celebdata").toString(), new TypeToken<Artist>() {
                    }.getType());
                    tvArtistTitle.setText(headerArtistData.getName());
                    if (headerArtistData.getCastTypeName().equalsIgnoreCase("gods")) {
                        // The cast type "gods", in any case, is shown as "Deity". Any other value
                        // goes through Helper.toCamelCase.
                        tvArtistSubTitle.setText("Deity");
                    } else {
                        tvArtistSubTitle.setText(Helper.toCamelCase(headerArtistData.getCastTypeName()));
                    }
                    // The same default artist drawable is shown while the image loads and if
                    // loading fails.
                    GlideApp.with(mContext)
                            .load(headerArtistData.getProfileImage())
                            .placeholder(R.drawable.ic_default_artists)
                            .error(R.drawable.ic_default_artists)
                            .into(ivArtistProfile);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Called only when mRootObj parsed, so without valid "data" the pager stays empty.
            loadTabs();
        }
    }

    private void loadTabs() {
        // Clearing first means a repeated call replaces the tabs instead of appending to them.
        mFragments.clear();
        mTitles.clear();
        if (mRootObj != null) {
            // The LISTENS tab receives the whole root object and reads its own sections from it.
            mFragments.add(SearchListensFragment.newInstance(mRootObj));
            mTitles.add("LISTENS");
        }
        // With an artist there are three tabs (LISTENS, SONGS, ALBUMS). Without one there is only
        // LISTENS.
        if (headerArtistData != null) {
            mFragments.add(SearchArtistsTabFragment.newInstance("songs", headerArtistData));
            mTitles.add("SONGS");
            mFragments.add(SearchArtistsTabFragment.newInstance("albums", headerArtistData));
            mTitles.add("ALBUMS");
        }
        mPagerAdapter.notifyDataSetChanged();
    }
}
