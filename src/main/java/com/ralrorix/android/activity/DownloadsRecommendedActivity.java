/*
 * Shows recommended downloads by placing a DownloadRecommendedParentFragment under a toolbar whose
 * close icon goes back. onCreate sets the toolbar, inserts the fragment and logs a page visit,
 * while onCreateOptionsMenu returns true without inflating anything, so the toolbar has no menu
 * items.
 */
package com.ralrorix.android.activity;

import android.os.Bundle;
import android.view.Menu;

import androidx.fragment.app.FragmentTransaction;

import com.ralrorix.android.R;
import com.ralrorix.android.fragment.DownloadRecommendedParentFragment;
import com.ralrorix.android.utils.FirebaseHelper;

public class DownloadsRecommendedActivity extends BaseActivity {

    private static final String TAG = DownloadsRecommendedActivity.class.getSimpleName();

    @Override
    protected int getContentViewId() {
        return R.layout.activity_downloads_recommended;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    protected int getNavigationMenuItemId() {
        return 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarWithTitle(R.string.recommended_downloads, R.drawable.ic_close_small, false);
        baseToolbar.setNavigationOnClickListener(view -> {
            super.onBackPressed();
        });
        loadDownloadSuggestionFragment();
        FirebaseHelper.logEvent("FE_" + TAG, "PAGE_VISIT");
    }

    private void loadDownloadSuggestionFragment() {
        DownloadRecommendedParentFragment fragment = DownloadRecommendedParentFragment.newInstance();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.download_suggestions_fragment_container, fragment, fragment.getClass().getSimpleName());
        // The transaction is kept off the back stack, so back leaves the activity rather than
        // removing the fragment first.
        transaction.disallowAddToBackStack();
        transaction.commit();
    }
}
