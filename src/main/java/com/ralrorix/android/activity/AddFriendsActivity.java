/*
 * Hosts AddFriendsFragment in the add_friends_container view, configured from intent extras.
 * onCreate first reads SEEALL, OPEN_DEFAULT_FACEBOOK and FRIEND_ID, then sets up the toolbar and
 * disables the swipe refresh. It then adds the fragment through one of two paths. The
 * Facebook-default path passes FREINDSHOME false and OPEN_DEFAULT_FACEBOOK true. The normal path
 * passes FREINDSHOME true and also runs the interstitial-ad check and the content-view event.
 */
package com.ralrorix.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ralrorix.android.R;
import com.ralrorix.android.ads.InterstitialAdHelper;
import com.ralrorix.android.fragment.AddFriendsFragment;
import com.ralrorix.android.utils.EventHelper;
import com.ralrorix.android.utils.FirebaseHelper;

public class AddFriendsActivity extends BaseActivity {

    private static final String TAG = AddFriendsActivity.class.getSimpleName();

    private boolean isSeeAll = false;
    private boolean openFbDefault = false;
    /**
     * Replaced by the FRIEND_ID extra whenever an intent is present, so it can become null if that
     * extra is absent.
     */
    private String friendsRalrorixId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null) {
            isSeeAll = intent.getBooleanExtra("SEEALL", false);
            openFbDefault=intent.getBooleanExtra("OPEN_DEFAULT_FACEBOOK",false);
            friendsRalrorixId=intent.getStringExtra("FRIEND_ID");
        }
        // Runs before either fragment branch, so both branches get the toolbar and the disabled
        // swipe view.
        initObjects();

        if(openFbDefault){

            // Builds the same fragment as prepareObjects but with different flags. This path shows
            // no interstitial ad and logs no content-view event.
            Fragment frag = new AddFriendsFragment();
            Bundle arg = new Bundle();
            arg.putBoolean("SEEALL", isSeeAll);
            arg.putBoolean("FREINDSHOME", false);
            arg.putBoolean("OPEN_DEFAULT_FACEBOOK", true);
            arg.putString("FRIEND_ID", friendsRalrorixId);

            frag.setArguments(arg);
            FragmentTransaction fragmentManager = getSupportFragmentManager().beginTransaction();
            // replace() swaps out any fragment already in the container instead of stacking a
            // second one.
            fragmentManager.replace(R.id.add_friends_container, frag, frag.getClass().getSimpleName()).commit();


        }else {
            prepareObjects();
            InterstitialAdHelper.showAdIfNecessary();
            EventHelper.eventContentHomeViewed("Add Friends");
        }

        FirebaseHelper.logEvent("FE_" + TAG, "PAGE_VISIT");

    }

    private void initObjects() {
        final SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe);
        // Swipe-to-refresh is turned off for this screen.
        swipeRefreshLayout.setEnabled(false);

        setToolbarWithTitle(R.string.add_friends, R.drawable.ic_back_arrow_small, false);
        // The toolbar's back arrow goes through onBackPressed, so it behaves the same as the
        // system back button.
        baseToolbar.setNavigationOnClickListener(view -> onBackPressed());
    }

    private void prepareObjects() {
        Fragment frag = new AddFriendsFragment();
        Bundle arg = new Bundle();
        arg.putBoolean("SEEALL", isSeeAll);
        arg.putBoolean("FREINDSHOME", true);
        arg.putString("FRIEND_ID", friendsRalrorixId);
        frag.setArguments(arg);
        FragmentTransaction fragmentManager = getSupportFragmentManager().beginTransaction();
        fragmentManager.replace(R.id.add_friends_container, frag, frag.getClass().getSimpleName()).commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the menu is shown with no items.
        return true;
    }

    @Override
    protected int getNavigationMenuItemId() {
        return 0;
    }

    @Override
    protected int getContentViewId() {
        // Supplies activity_add_friends as the content layout id for the base class.
        return R.layout.activity_add_friends;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
}
