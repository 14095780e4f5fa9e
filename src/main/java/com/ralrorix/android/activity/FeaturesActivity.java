/*
 * Runs the first-launch introduction: a static intro with Skip and Explore buttons, then a pager
 * of feature slides loaded from the server. prepareObjects shows the intro, attaches an adapter
 * over the initially empty slide list and requests the slides. The response fills that list and
 * schedules the auto-advance. Explore hides the intro views, shows the pager and adds the page
 * listener that keeps the auto-advance running and shows Complete on the last slide. Skip, through
 * its dialog's positive button, and Complete both call proceedToNextScreen, which clears the
 * first-launch flag and opens sign-in or home.
 */
package com.ralrorix.android.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Response;
import com.google.android.material.tabs.TabLayout;
import com.ralrorix.android.R;
import com.ralrorix.android.constant.ApiHelper;
import com.ralrorix.android.fragment.FeatureSlideFragment;
import com.ralrorix.android.fragment.RegistrationHomeFragment;
import com.ralrorix.android.network.RequestManager;
import com.ralrorix.android.network.VolleyErrorHandler;
import com.ralrorix.android.network.VolleyRequest;
import com.ralrorix.android.pageradapter.MyFragmentStatePagerAdapter;
import com.ralrorix.android.utils.AlertHelper;
import com.ralrorix.android.utils.EventHelper;
import com.ralrorix.android.utils.IntentHelper;
import com.ralrorix.android.utils.Logger;
import com.ralrorix.android.utils.PreferenceManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeaturesActivity extends AppCompatActivity {


    ViewPager viewPager;
    TabLayout tabIndicator;
    private TextView tvSkip;
    private ImageView ivIntro;
    private TextView tvIntro2;
    private Button btnExplore;
    private Button btnComplete;
    /**
     * Slide fragments handed to the pager adapter; getFeatureSlides rebuilds this list from each
     * response.
     */
    private ArrayList<Fragment> sliderFragments = new ArrayList<>();
    MyFragmentStatePagerAdapter mSlidePagerAdapter;

    /**
     * Runs pageViewer after a delay; onPageSelected cancels and reposts it, so each page change
     * restarts the delay.
     */
    Handler mPagerHandler = new Handler();
    /**
     * Milliseconds each slide stays before it auto-advances.
     */
    static final long ANIM_VIEWPAGER_DELAY = 4000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_features);
        initViews();
        prepareObjects();
    }

    void initViews() {
        viewPager = findViewById(R.id.viewpager);
        tabIndicator = findViewById(R.id.tab_indicator);
        tvSkip = findViewById(R.id.skip_btn);
        ivIntro = findViewById(R.id.iv_intro);
        tvIntro2 = findViewById(R.id.tv_intro_2);
        btnExplore = findViewById(R.id.bnt_explore);
        btnComplete = findViewById(R.id.bnt_complete);
    }

    private void prepareObjects() {
        // The intro string is rendered as HTML markup.
        tvIntro2.setText(Html.fromHtml(getString(R.string.app_intro_message_2)));
        tvSkip.setOnClickListener(v -> {
            AlertHelper.Builder builder = new AlertHelper.Builder(FeaturesActivity.this);
            builder.setMessage("Trust us, it will be worth it and won't take over a minute. Would you like to continue?");
            builder.setPositiveBtnText("Yes");
            builder.setNegativeBtnText("Skip");
            builder.setListener((who, id, alertDialog) -> {
                // Only the positive id logs "Skipped" and leaves the intro; id 1 just closes the
                // dialog, and any other id does nothing here.
                switch (id) {
                    case DialogInterface.BUTTON_POSITIVE:
                        EventHelper.appIntroEvent("Skipped");
                        proceedToNextScreen();
                        alertDialog.dismiss();
                        break;
                    case 1:
                        alertDialog.dismiss();
                        break;
                }
            });
            builder.setCancelable(false);
            builder.show();
        });

        btnExplore.setOnClickListener(v -> {
            // Swaps the intro views for the pager; if the slides are still loading, the pager
            // starts empty.
            tvSkip.setVisibility(View.INVISIBLE);
            ivIntro.setVisibility(View.INVISIBLE);
            btnExplore.setVisibility(View.INVISIBLE);
            findViewById(R.id.tv_intro_1).setVisibility(View.INVISIBLE);
            findViewById(R.id.tv_intro_2).setVisibility(View.INVISIBLE);
            findViewById(R.id.tv_intro_3).setVisibility(View.INVISIBLE);
            findViewById(R.id.tv_intro_4).setVisibility(View.INVISIBLE);
            viewPager.setVisibility(View.VISIBLE);
            tabIndicator.setVisibility(View.VISIBLE);
            setupViewPager();
            EventHelper.appIntroEvent("Explored");
        });

        btnComplete.setOnClickListener(v -> proceedToNextScreen());

        // The adapter is created before the request, over the same list that getFeatureSlides
        // later fills.
        mSlidePagerAdapter = new MyFragmentStatePagerAdapter(getSupportFragmentManager(), sliderFragments);
        viewPager.setAdapter(mSlidePagerAdapter);
        tabIndicator.setupWithViewPager(viewPager, true);

        // Initial state: the intro is visible, and the pager and indicator stay hidden until
        // Explore.
        tvSkip.setVisibility(View.VISIBLE);
        ivIntro.setVisibility(View.VISIBLE);
        btnExplore.setVisibility(View.VISIBLE);
        findViewById(R.id.tv_intro_1).setVisibility(View.VISIBLE);
        findViewById(R.id.tv_intro_2).setVisibility(View.VISIBLE);
        findViewById(R.id.tv_intro_3).setVisibility(View.VISIBLE);
        findViewById(R.id.tv_intro_4).setVisibility(View.VISIBLE);
        viewPager.setVisibility(View.INVISIBLE);
        tabIndicator.setVisibility(View.INVISIBLE);

        getFeatureSlides();
    }

    // Advances the pager by one slide until the last one is reached
    Runnable pageViewer = new Runnable() {
        @Override
        public void run() {
            // Example with 3 slides: items 0 and 1 advance to the next; at item 2 the pending run
            // is removed and advancing stops.
            if (viewPager.getCurrentItem() < mSlidePagerAdapter.getCount() - 1) {
                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
            } else {
                mPagerHandler.removeCallbacks(this);
            }
        }
    };

    private void setupViewPager() {

        // Without this listener nothing reposts pageViewer, so before Explore the pager advances
        // at most once.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                mPagerHandler.removeCallbacks(pageViewer);
                mPagerHandler.postDelayed(pageViewer, ANIM_VIEWPAGER_DELAY);
                // Complete shows only on the last slide, e.g. position 2 of 3.
                if (position == mSlidePagerAdapter.getCount() - 1) {
                    btnComplete.setVisibility(View.VISIBLE);
                } else {
                    btnComplete.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        tabIndicator.setupWithViewPager(viewPager);
        // Returns to the first slide when the pager is revealed.
        viewPager.setCurrentItem(0, true);

    }

    private void proceedToNextScreen() {
        // The first-launch flag is cleared before leaving by either route.
        PreferenceManager.clearFirstLaunch();
        if (!PreferenceManager.isUserLoggedIn()) {
            Bundle bundle = new Bundle();
            // Users who are not signed in go to SignInActivity, told through the "load" extra to
            // open the registration-home fragment.
            bundle.putString("load", RegistrationHomeFragment.class.getSimpleName());
            IntentHelper.launchWithAnimation(FeaturesActivity.this, SignInActivity.class, bundle);
        } else {
            IntentHelper.launchWithAnimation(FeaturesActivity.this, HomeActivity.class);
        }
        // Finishing keeps Back from returning to the intro.
        finish();
    }

    void getFeatureSlides() {
        VolleyRequest mVolleyRequest = new VolleyRequest<>(ApiHelper.getFeaturesUpdate(), JSONObject.class, false);
        // A fixed app version string is sent with the request.
        mVolleyRequest.putParam("appVersion", "8.2.22");
        mVolleyRequest.listener((Response.Listener<JSONObject>) response -> {
            try {
                JSONArray features = response.getJSONArray("features");
                // Clearing only after the array was read keeps the old slides if "features" is
                // missing, and avoids duplicates if the response arrives again.
                sliderFragments.clear();
                for (int i = 0; i < features.length(); i++) {
                    // One slide fragment per object in the array, in order.
                    sliderFragments.add(FeatureSlideFragment.newInstance(features.getJSONObject(i)));
                }
                mSlidePagerAdapter.notifyDataSetChanged();
                // The first auto-advance is scheduled here, once slides exist.
                mPagerHandler.postDelayed(pageViewer, ANIM_VIEWPAGER_DELAY);
            } catch (Exception e) {
                Logger.writeExceptionFile(e);
            }

        });
        mVolleyRequest.errorListener(error -> VolleyErrorHandler.handle(this, mVolleyRequest, error, true));
        RequestManager.getInstance().addToRequestQueue(mVolleyRequest, "API_FEATURE_LIST");

    }


}
