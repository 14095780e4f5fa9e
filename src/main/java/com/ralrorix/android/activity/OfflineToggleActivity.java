/*
 * Shows a screen with two choices: open downloads, or leave offline mode. The downloads button
 * opens the downloads screen for a logged-in user and the sign-in screen otherwise. The online
 * button clears the offline flag through PreferenceManager and launches HomeActivity. Both the
 * back key and the toolbar arrow go through doBack. Each creation logs a page-visit analytics
 * event.
 */
package com.ralrorix.android.activity;

import android.os.Bundle;
import android.view.Menu;

import com.ralrorix.android.R;
import com.ralrorix.android.utils.FirebaseHelper;
import com.ralrorix.android.utils.IntentHelper;
import com.ralrorix.android.utils.PreferenceManager;

public class OfflineToggleActivity extends BaseActivity {
    private static final String TAG = OfflineToggleActivity.class.getSimpleName();

    @Override
    public void onBackPressed() {
        doBack();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initObjects();
        // TAG is the class's simple name, so the event name here is "FE_OfflineToggleActivity".
        FirebaseHelper.logEvent("FE_" + TAG, "PAGE_VISIT");
    }
    private void initObjects() {
        setToolbarWithTitle(R.string.offline, R.drawable.ic_back_arrow_small, false);
        baseToolbar.setNavigationOnClickListener(v -> doBack());
        findViewById(R.id.btn_goto_downloads).setOnClickListener(v->{
            if (PreferenceManager.isUserLoggedIn()) {
                IntentHelper.openDownloads(OfflineToggleActivity.this);
            } else {
                IntentHelper.openSignInScreen(OfflineToggleActivity.this);
            }
        });
        findViewById(R.id.btn_go_online).setOnClickListener(v->{
            // The offline flag is written before HomeActivity is launched, so the new screen
            // starts after the preference has already changed.
            PreferenceManager.switchOfflineMode(false);
            IntentHelper.launchWithAnimation(OfflineToggleActivity.this, HomeActivity.class);
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true without inflating anything gives an empty options menu.
        return true;
    }

    @Override
    protected int getNavigationMenuItemId() {
        return R.id.action_discover;
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_offline_toggle;
    }
}
