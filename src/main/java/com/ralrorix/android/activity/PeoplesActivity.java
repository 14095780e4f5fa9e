/*
 * Shows the people screen with a hamburger toolbar that opens and closes the navigation drawer
 * from the base activity. The first opening records in preferences that the drawer has been used.
 * It may show an interstitial ad on creation, and it refreshes the left navigation on each resume.
 */
package com.ralrorix.android.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;

import com.ralrorix.android.R;
import com.ralrorix.android.ads.InterstitialAdHelper;
import com.ralrorix.android.singleton.MyContextWrapper;
import com.ralrorix.android.utils.PreferenceManager;

public class PeoplesActivity extends BaseActivity {
    @Override
    protected void attachBaseContext(Context newBase) {
        // Applies the stored display language code to this screen's context.
        super.attachBaseContext(MyContextWrapper.wrap(newBase, PreferenceManager.getDisplayLanguageCode()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarWithTitle(R.string.people, R.drawable.ic_hamburger, true);
        // Replaces the toolbar's navigation action, so the hamburger toggles the start-side
        // drawer.
        baseToolbar.setNavigationOnClickListener(view -> {
            if (mHomeDrawerLayout.isDrawerOpen(Gravity.START)) {
                mHomeDrawerLayout.closeDrawer(Gravity.START);
            } else {
                // The flag is only ever switched to true, the first time the drawer is opened from
                // here.
                if (!PreferenceManager.isDrawerUsed()) {
                    PreferenceManager.setDrawerUsed(true);
                }
                mHomeDrawerLayout.openDrawer(Gravity.START);
            }
        });
        InterstitialAdHelper.showAdIfNecessary();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the drawer's contents are brought up to date when returning to
        // this screen.
        setLeftNavigation();
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_peoples;
    }

    @Override
    protected int getNavigationMenuItemId() {
        // Marks the action_myraaga navigation item as the current one for this screen.
        return R.id.action_myraaga;
    }


}
