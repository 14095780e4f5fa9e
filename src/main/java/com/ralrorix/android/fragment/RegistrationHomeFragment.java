/*
 * Shows the entry screen, where a user chooses sign-in, sign-up, a social login or skipping, above
 * a pager of feature slides. The slides come from a Volley request made in prepareObjects. Each
 * "features" entry becomes a RegistrationHomeSlideFragment appended to sliderFragments, the list
 * passed to the pager adapter, and the adapter is then notified. Auto-advance runs on
 * mPagerHandler: pageViewer moves one page ahead, and each page change reposts it after
 * ANIM_VIEWPAGER_DELAY, so the slides step forward until the last one. Taps on every button except
 * skip go to the host activity, which onAttach requires to implement SignInActivityInterface.
 */
package com.ralrorix.android.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Response;
import com.google.android.material.tabs.TabLayout;
import com.ralrorix.android.R;
import com.ralrorix.android.activity.HomeActivity;
import com.ralrorix.android.constant.ApiHelper;
import com.ralrorix.android.interfaces.SignInActivityInterface;
import com.ralrorix.android.network.RequestManager;
import com.ralrorix.android.network.VolleyErrorHandler;
import com.ralrorix.android.network.VolleyRequest;
import com.ralrorix.android.pageradapter.MyFragmentStatePagerAdapter;
import com.ralrorix.android.utils.FirebaseHelper;
import com.ralrorix.android.utils.IntentHelper;
import com.ralrorix.android.utils.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * ============================================================
 * This class RegistrationHomeFragment is available to help user choose between Login & Signup options.
 * <p>
 * Interactions are delegated back to mListener
 * </p>
 * ============================================================
 */
public class RegistrationHomeFragment extends Fragment implements View.OnClickListener {

    /**
     * Wait in milliseconds before each automatic page advance: 4000 ms is four seconds.
     */
    static final long ANIM_VIEWPAGER_DELAY = 4000;
    private static final String TAG = RegistrationHomeFragment.class.getSimpleName();
    Context mContext;
    View mRootView;
    SignInActivityInterface mListener;

    /* ====================================================================================================
     *  Slider Contents.
     * ==================================================================================================== */
    MyFragmentStatePagerAdapter mSlidePagerAdapter;
    ViewPager registrationPager;
    TabLayout registrationTabIndicator;
    Handler mPagerHandler = new Handler();
    /**
     * Moves ahead one page while not on the last page. On the last page it only removes its own
     * pending posts, so the slides stop rather than wrap around. With no slides, getCount() - 1 is
     * -1 and the else branch runs.
     */
    Runnable pageViewer = new Runnable() {
        @Override
        public void run() {
            if (registrationPager.getCurrentItem() < mSlidePagerAdapter.getCount() - 1) {
                registrationPager.setCurrentItem(registrationPager.getCurrentItem() + 1, true);
            } else {
                mPagerHandler.removeCallbacks(this);
            }
        }
    };

    /**
     * Filled only by the callback in getFeatureSlides. It stays empty until the response arrives.
     */
    private ArrayList<Fragment> sliderFragments = new ArrayList<>();

    public RegistrationHomeFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;

        if (context instanceof SignInActivityInterface) {
            mListener = (SignInActivityInterface) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement SignInActivityInterface");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return mRootView = inflater.inflate(R.layout.fragment_registration_home, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initObjects(view);
        prepareObjects();

        FirebaseHelper.logEvent("FE_" + TAG, "PAGE_VISIT");
    }

    /**
     * Initialize views to be used in the view component
     */
    void initObjects(View rootView) {
        // Slider Contents
        registrationPager = rootView.findViewById(R.id.registration_pager);
        registrationTabIndicator = rootView.findViewById(R.id.registration_tab_indicator);

        // Show the skip login button after a delay
        rootView.findViewById(R.id.skip_login_btn)
                .postDelayed(() -> rootView.findViewById(R.id.skip_login_btn).setVisibility(View.VISIBLE), 10000);

        //Set Click Listener
        rootView.findViewById(R.id.skip_login_btn).setOnClickListener(this);
        rootView.findViewById(R.id.btn_open_sign_in).setOnClickListener(this);
        rootView.findViewById(R.id.btn_open_sign_up).setOnClickListener(this);
        rootView.findViewById(R.id.google_login_btn).setOnClickListener(this);
        rootView.findViewById(R.id.facebook_login_btn).setOnClickListener(this);
    }

    /**
     * Init and add adapters to be used in the view component
     */
    void prepareObjects() {
        mSlidePagerAdapter = new MyFragmentStatePagerAdapter(getChildFragmentManager(), sliderFragments);
        registrationPager.setAdapter(mSlidePagerAdapter);
        // Passing true lets the tab indicator follow adapter changes, so the indicator dots appear
        // once the slides are added.
        registrationTabIndicator.setupWithViewPager(registrationPager, true);

        registrationPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Removing before posting keeps at most one advance pending from this listener.
                // Without it, manual swipes would queue extra advances and pages could be skipped.
                mPagerHandler.removeCallbacks(pageViewer);
                mPagerHandler.postDelayed(pageViewer, ANIM_VIEWPAGER_DELAY);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        registrationTabIndicator.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // On any tab other than the last, this schedules another advance. On the last tab,
                // pending advances are dropped.
                if (registrationPager.getCurrentItem() < mSlidePagerAdapter.getCount() - 1) {
                    if (mPagerHandler != null)
                        mPagerHandler.postDelayed(pageViewer, ANIM_VIEWPAGER_DELAY);
                } else {
                    if (mPagerHandler != null)
                        mPagerHandler.removeCallbacks(pageViewer);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        getFeatureSlides();
    }

    void getFeatureSlides() {
        final VolleyRequest volleyRequest = new VolleyRequest<>(ApiHelper.getFeaturesUpdate(), JSONObject.class, false);

        volleyRequest.putParam("appVersion", "8.2.22");
        volleyRequest.listener((Response.Listener<JSONObject>) jsonObject -> {
            try {
                // A response without a "features" array throws, and the catch below still notifies
                // the adapter.
                JSONArray jsonArray = jsonObject.getJSONArray("features");

                for (int pos = 0; pos < jsonArray.length(); pos++) {
                    sliderFragments.add(RegistrationHomeSlideFragment.newInstance(jsonArray.getJSONObject(pos)));
                }

                // Notifying once after all entries are appended lets the pager and its tab dots
                // pick up every slide together. The first automatic advance is posted only after
                // this.
                mSlidePagerAdapter.notifyDataSetChanged();

                // Start auto-advancing the slides
                mPagerHandler.postDelayed(pageViewer, ANIM_VIEWPAGER_DELAY);

            } catch (Exception e) {
                // If parsing fails partway through, the slides added before the failure are still
                // shown.
                mSlidePagerAdapter.notifyDataSetChanged();
                Logger.writeExceptionFile(e);
            }
        });
        volleyRequest.errorListener(error -> {
            VolleyErrorHandler.handle(mContext, volleyRequest, error, true);
        });
        RequestManager.getInstance().addToRequestQueue(volleyRequest, "API_FEATURE_LIST");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        try {
            // Removing pending posts stops pageViewer from moving the pager after the fragment
            // leaves its activity.
            mPagerHandler.removeCallbacks(pageViewer);
        } catch (Exception e) {
            e.printStackTrace();
        }

        mListener = null;
    }

    /**
     * Callback for the sign-in, sign-up, social login and skip buttons.
     *
     * @param v - View from which the callback is received.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btn_open_sign_in:
            case R.id.btn_open_sign_up:
            case R.id.facebook_login_btn:
            case R.id.google_login_btn:
                // The four buttons share this path, and the host tells them apart by the id of v.
                // return here has the same effect as break.
                mListener.onClickAtView(this, v, new Bundle());
                return;

            case R.id.skip_login_btn:
                // Skip opens the home screen directly, without going through the host.
                IntentHelper.launch(mContext, HomeActivity.class, new Bundle(), true);
                break;
        }
    }

}
