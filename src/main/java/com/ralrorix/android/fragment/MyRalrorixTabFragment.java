/*
 * Shows a scrollable tab strip over a non-swipeable pager holding six MyRalrorixTabChildFragment
 * pages, and opens on the tab named by the load argument. onViewCreated binds the views, then
 * prepareObjects wires the toolbar, adapter and TabLayout before loadTabs fills the title and
 * fragment lists and switchToDefaultPos picks the start page. Each tab selection reports a
 * content-type event and a page view for a category URL. Both the toolbar arrow and the hardware
 * back key replace this screen with MyRalrorixHomeFragment.
 */
package com.ralrorix.android.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.ralrorix.android.R;
import com.ralrorix.android.activity.MyRalrorixActivity;
import com.ralrorix.android.ads.InterstitialAdHelper;
import com.ralrorix.android.pageradapter.MyFragmentStatePagerAdapter;
import com.ralrorix.android.utils.EventHelper;
import com.ralrorix.android.utils.FirebaseHelper;
import com.ralrorix.android.utils.LinkHelper;
import com.ralrorix.android.widget.NonSwipeableViewPager;

import java.util.ArrayList;

/**
 * Hosts the My Ralrorix pager with six fixed tabs. The tab order built in loadTabs is repeated in the
 * position tables of switchToDefaultPos and onTabSelected, so all three have to change together.
 */
public class MyRalrorixTabFragment extends Fragment implements TabLayout.OnTabSelectedListener {

    public static final String TYPE_FAV_PLAYLISTS = "Fav Playlists";
    public static final String TYPE_PLAYLISTS = "My Playlists";
    public static final String TYPE_MY_LIKES = "My Likes";
    public static final String TYPE_ALBUMS = "Albums";
    public static final String TYPE_ARTISTS = "Artists";
    public static final String TYPE_FAV_SHOWS = "Shows";
    public static final String TYPE_MY_FAVS = "My Favs";
    public static final String TYPE_MY_LYRIC_CARDS = "My Lyric Card";
    public static final String TYPE_RECENTLY_PLAYED = "Recently played";

    private static final String TAG = MyRalrorixTabFragment.class.getSimpleName();
    public static final String IS_FROM = "album";
    private TabLayout tabLayout;
    private NonSwipeableViewPager viewpager;

    private MyFragmentStatePagerAdapter mPagerAdapter;
    /**
     * Passed to the pager adapter in prepareObjects and filled afterwards by loadTabs, which then
     * calls notifyDataSetChanged so the adapter picks up the pages.
     */
    private ArrayList<Fragment> mFragments = new ArrayList<>();
    private ArrayList<String> mTitles = new ArrayList<>();
    private MyRalrorixActivity mContext;
    /**
     * Tab to open first. It stays TYPE_ALBUMS when no arguments are given, and switchToDefaultPos
     * has no case for TYPE_ALBUMS, so the pager then stays on its first page.
     */
    private String load = TYPE_ALBUMS;
    private String from = "";
    View mRootView;

    /**
     * load picks the starting tab, and from is forwarded only to the My Playlists and My Favs
     * child pages.
     */
    public static MyRalrorixTabFragment newInstance(String load, String from) {
        MyRalrorixTabFragment fragment = new MyRalrorixTabFragment();
        Bundle args = new Bundle();
        args.putString("load", load);
        args.putString("from", from);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a MyRalrorixActivity; any other activity fails this cast when the fragment
        // attaches.
        mContext = ((MyRalrorixActivity) context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // A missing load key falls back to TYPE_ALBUMS, while from has no default.
            load = getArguments().getString("load", TYPE_ALBUMS);
            from = getArguments().getString("from");
            Log.e("tab from", from);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_myraaga_tab, container, false);
        return mRootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initObjects(view);
        prepareObjects();
        InterstitialAdHelper.showAdIfNecessary();
        FirebaseHelper.logEvent("FE_" + TAG, "PAGE_VISIT");
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getView() == null) {
            return;
        }
        // The root view must be focusable in touch mode and hold focus, otherwise it receives no
        // key events and the back listener below never fires.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener((v, keyCode, event) -> {
            // Only the key-up of BACK is consumed, so its key-down and every other key are
            // returned unhandled.
            if (event.getAction() == KeyEvent.ACTION_UP) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    doBack();
                    return true;
                }
            }
            return false;
        });
    }

    void initObjects(View view) {
        tabLayout = view.findViewById(R.id.tab_layout);
        viewpager = view.findViewById(R.id.viewpager);
    }

    /**
     * Shared by the toolbar navigation arrow and the hardware back key, so both leave this screen
     * the same way.
     */
    private void doBack() {
        mContext.loadHomeFragment(new MyRalrorixHomeFragment());
    }

    void prepareObjects() {
        mContext.setToolbarWithTitle(R.string.my_ralrorix, R.drawable.ic_back_arrow_small, false);
        mContext.baseToolbar.setNavigationOnClickListener(v -> doBack());

        mPagerAdapter = new MyFragmentStatePagerAdapter(getChildFragmentManager(), mFragments, mTitles);
        viewpager.setAdapter(mPagerAdapter);
        // Keeps one page on each side of the current one alive.
        viewpager.setOffscreenPageLimit(1);

        // The tabs are built from the adapter's titles, which are still empty at this point; they
        // appear once loadTabs notifies the adapter.
        tabLayout.setupWithViewPager(viewpager);
        tabLayout.addOnTabSelectedListener(this);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        loadTabs();
        // Must run after loadTabs, because the pager has no pages to move to before the adapter is
        // filled.
        switchToDefaultPos();
    }

    private void loadTabs() {
        mFragments.clear();

        // Only the My Playlists and My Favs pages receive from; the other pages get an empty
        // string.
        mTitles.add(TYPE_PLAYLISTS);
        mFragments.add(MyRalrorixTabChildFragment.newInstance(TYPE_PLAYLISTS, from));

        mTitles.add(TYPE_MY_LIKES);
        mFragments.add(MyRalrorixTabChildFragment.newInstance(TYPE_MY_LIKES, ""));

        mTitles.add(TYPE_RECENTLY_PLAYED);
        mFragments.add(MyRalrorixTabChildFragment.newInstance(TYPE_RECENTLY_PLAYED, ""));

        mTitles.add(TYPE_MY_FAVS);
        mFragments.add(MyRalrorixTabChildFragment.newInstance(TYPE_MY_FAVS, from));

        mTitles.add(TYPE_FAV_SHOWS);
        mFragments.add(MyRalrorixTabChildFragment.newInstance(TYPE_FAV_SHOWS, ""));

        mTitles.add(TYPE_MY_LYRIC_CARDS);
        mFragments.add(MyRalrorixTabChildFragment.newInstance(TYPE_MY_LYRIC_CARDS, ""));

        mPagerAdapter.notifyDataSetChanged();

    }

    private void switchToDefaultPos() {
        if (this.load != null) {
            // Maps the load title to its tab index. A title without a case, such as TYPE_ALBUMS,
            // leaves pos at -1, and the second switch then does nothing. For example, load =
            // TYPE_RECENTLY_PLAYED gives pos 2, the third page added in loadTabs.
            int pos = -1;
            switch (this.load) {
                case TYPE_PLAYLISTS:
                    pos = 0;
                    break;
                case TYPE_MY_LIKES:
                    pos = 1;
                    break;
                case TYPE_MY_FAVS:
                    pos = 3;
                    break;
                case TYPE_FAV_SHOWS:
                    pos = 4;
                    break;
                case TYPE_MY_LYRIC_CARDS:
                    pos = 5;
                    break;
                case TYPE_RECENTLY_PLAYED:
                    pos = 2;
                    break;
            }
            switch (pos) {
                case 0:
                    viewpager.setCurrentItem(0);
                    break;
                case 1:
                    viewpager.setCurrentItem(1);
                    break;
                case 2:
                    viewpager.setCurrentItem(2);
                    break;
                case 3:
                    viewpager.setCurrentItem(3);
                    break;
                case 4:
                    viewpager.setCurrentItem(4);
                    break;
                case 5:
                    viewpager.setCurrentItem(5);
                    break;
            }
        }
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // The content-type event is sent only when the tab has text; the page view below is
        // reported either way.
        if (!TextUtils.isEmpty(tab.getText())) {
            EventHelper.eventContentType("RALRORIX_TAB_MYRAAGA", tab.getText().toString());
        }
        // Any position outside 0 to 5 keeps the playlists default. For example, position 3 gives
        // myfavs, and the URL built from that category is reported as a page view.
        String linkCategory = "playlists";
        switch (tab.getPosition()) {
            case 0:
                linkCategory = "playlists";
                break;
            case 1:
                linkCategory = "mylikes";
                break;
            case 2:
                linkCategory = "recent";
                break;
            case 3:
                linkCategory = "myfavs";
                break;
            case 4:
                linkCategory = "shows";
                break;
            case 5:
                linkCategory = "lyriccard";
                break;
        }
        EventHelper.pageViewed(LinkHelper.getMyRalrorixCategoryURL(linkCategory));
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }
}
