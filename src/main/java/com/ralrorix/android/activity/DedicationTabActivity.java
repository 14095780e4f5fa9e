/*
 * Hosts dedication creation: a toolbar with a close icon, a pager with Cards and Songs fragment
 * tabs, and a button that opens the background chooser. onCreate reads the pos extra, binds the
 * views, then builds the pager, so the requested tab is selected after the adapter is set.
 */
package com.ralrorix.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems;
import com.ralrorix.android.R;
import com.ralrorix.android.fragment.DedicationCardFragment;
import com.ralrorix.android.fragment.DedicationSongFragment;
import com.ralrorix.android.singleton.MyContextWrapper;
import com.ralrorix.android.utils.IntentHelper;
import com.ralrorix.android.utils.PreferenceManager;

public class DedicationTabActivity extends BaseActivity {
    private TabLayout dedicationTabLay;
    private ViewPager dedicationPager;
    /**
     * Index of the tab to open; pos 0 is Cards and 1 is Songs, and a missing extra leaves 0.
     */
    int tabPosition = 0;

    
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(MyContextWrapper.wrap(newBase, PreferenceManager.getDisplayLanguageCode()));
    }
    
    @Override
    protected int getContentViewId() {
        return R.layout.activity_dedication_tab;
    }
    
    @Override
    protected int getNavigationMenuItemId() {
        return 0;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null)
            tabPosition = getIntent().getIntExtra("pos", 0);
        
        initWidgets();
        tabActivityElements();
    }
    
    private void initWidgets() {
        setToolbarWithTitle(getResources().getString(R.string.dedication), R.drawable.ic_close_small);
        // The close icon behaves like the back key.
        baseToolbar.setNavigationOnClickListener(view -> onBackPressed());
        dedicationTabLay = findViewById(R.id.create_playlist_tab_lay);
        dedicationPager=findViewById((R.id.add_friends_pager));

        findViewById(R.id.fab_create_dedication)
                .setOnClickListener(view -> IntentHelper.launch(mContext, ChooseBackGroundActivity.class));
    }

    private void tabActivityElements() {
        FragmentPagerItems.Creator creator = FragmentPagerItems.with(mContext);
        // The order of these adds fixes the tab indexes that pos refers to.
        creator.add("Cards", DedicationCardFragment.class);
        creator.add("Songs", DedicationSongFragment.class);

        FragmentPagerItemAdapter adapter = new FragmentPagerItemAdapter(
                getSupportFragmentManager(), creator.create());
        dedicationPager.setAdapter(adapter);
        // Tab titles come from the adapter's page titles.
        dedicationTabLay.setupWithViewPager(dedicationPager);
        dedicationPager.setOffscreenPageLimit(0);
        // ViewPager clamps the index to the page range, so a pos of 5 opens Songs and a negative
        // one opens Cards.
        dedicationPager.setCurrentItem(tabPosition);

        dedicationPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {

            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

}
