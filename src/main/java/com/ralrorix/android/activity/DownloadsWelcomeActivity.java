/*
 * Shows a downloads welcome screen: a toolbar with a close icon, a search view, the
 * recommended-downloads fragment and a burst of confetti. onCreate wires these in order and logs a
 * page visit, and the options menu is left empty.
 */
package com.ralrorix.android.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.FragmentTransaction;

import com.ralrorix.android.R;
import com.ralrorix.android.fragment.DownloadRecommendedParentFragment;
import com.ralrorix.android.utils.FirebaseHelper;

import nl.dionsegijn.konfetti.KonfettiView;
import nl.dionsegijn.konfetti.models.Shape;
import nl.dionsegijn.konfetti.models.Size;

public class DownloadsWelcomeActivity extends BaseActivity {

    private static final String TAG = DownloadsWelcomeActivity.class.getSimpleName();

    private KonfettiView konfettiView;

    @Override
    protected int getContentViewId() {
        return R.layout.activity_downloads_welcome;
    }

    @Override
    protected int getNavigationMenuItemId() {
        return 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarWithTitle(R.string.downloads, R.drawable.ic_close_small, false);
        baseToolbar.setNavigationOnClickListener(view -> {
            super.onBackPressed();
        });

        konfettiView = (KonfettiView) findViewById(R.id.konfettiView);

        SearchView searchView = (SearchView) findViewById(R.id.search_view);
        searchView.clearFocus();

        // Both callbacks return false, leaving queries to the SearchView's default handling;
        // nothing here reacts to the text.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                return false;
            }
        });

        loadDownloadSuggestionFragment();

        // Streams yellow, green and magenta rectangles and circles at 500 particles per second for
        // 5000 ms from an emitter at x 0, y -50. Each particle moves at speed 4 to 8, lives 4000
        // ms and fades out.
        konfettiView.build().addColors(Color.YELLOW, Color.GREEN, Color.MAGENTA).setSpeed(4f, 8f).setFadeOutEnabled(true).setTimeToLive(4000L).addShapes(Shape.RECT, Shape.CIRCLE).addSizes(new Size(8, 5f)).setDirection(0.0, -200.0).setPosition(0f, -50f).streamFor(500, 5000L);
        FirebaseHelper.logEvent("FE_" + TAG, "PAGE_VISIT");


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return true;
    }

    private void loadDownloadSuggestionFragment() {
        DownloadRecommendedParentFragment fragment = DownloadRecommendedParentFragment.newInstance();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.download_welcome_fragment_container, fragment, fragment.getClass().getSimpleName());
        // Kept off the back stack, so back closes the activity.
        transaction.disallowAddToBackStack();
        transaction.commit();
    }
}
