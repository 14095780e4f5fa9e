/*
 * Lets the user pick one streaming quality level for Wi-Fi and one for cellular. Each level has a
 * checkbox, and the stored preference decides which box is checked. updateStreamSettingsView
 * clears all ten boxes and checks the one matching each stored value, so each row behaves like a
 * radio group. Premium users' taps store the new level. Others have both levels set to 1 and their
 * taps go to openPremiumPrompt instead. The final values are reported as an event when the screen
 * is destroyed.
 */
package com.ralrorix.android.activity;

import android.content.Context;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.ralrorix.android.R;
import com.ralrorix.android.singleton.MyContextWrapper;
import com.ralrorix.android.utils.EventHelper;
import com.ralrorix.android.utils.PreferenceManager;

public class StreamQualityActivity extends BaseActivity {

    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context with the stored display language code, so resources such as the
        // toolbar title load in that language.
        super.attachBaseContext(MyContextWrapper.wrap(base, PreferenceManager.getDisplayLanguageCode()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initObjects();
        prepareObjects();
    }

    void initObjects() {
        setToolbarWithTitle(R.string.streaming_quality, R.drawable.ic_close_small, false);
        // The toolbar's navigation icon acts as back.
        baseToolbar.setNavigationOnClickListener(view -> onBackPressed());
    }

    // Quality levels: 0 auto, 1 regular, 2 medium, 3 high, 4 HD
    void prepareObjects() {
        if(PreferenceManager.getPremiumState()) {
            // The boxes are drawn before any listener is attached, so these setChecked calls fire
            // no preference updates.
            updateStreamSettingsView();

            getCbWifiAuto().setOnCheckedChangeListener((compoundButton, isChecked) -> updateWifiPreference(0, isChecked));
            getCbWifiRegular().setOnCheckedChangeListener((compoundButton, isChecked) -> updateWifiPreference(1, isChecked));
            getCbWifiMedium().setOnCheckedChangeListener((compoundButton, isChecked) -> updateWifiPreference(2, isChecked));
            getCbWifiHigh().setOnCheckedChangeListener((compoundButton, isChecked) -> updateWifiPreference(3, isChecked));
            getCbWifiHd().setOnCheckedChangeListener((compoundButton, isChecked) -> updateWifiPreference(4, isChecked));

            getCbCellularAuto().setOnCheckedChangeListener((compoundButton, isChecked) -> updateCellularPreference(0, isChecked));
            getCbCellularRegular().setOnCheckedChangeListener((compoundButton, isChecked) -> updateCellularPreference(1, isChecked));
            getCbCellularMedium().setOnCheckedChangeListener((compoundButton, isChecked) -> updateCellularPreference(2, isChecked));
            getCbCellularHigh().setOnCheckedChangeListener((compoundButton, isChecked) -> updateCellularPreference(3, isChecked));
            getCbCellularHd().setOnCheckedChangeListener((compoundButton, isChecked) -> updateCellularPreference(4, isChecked));
        } else {
            // Non-premium users are always reset to level 1 on both networks before the boxes are
            // drawn.
            PreferenceManager.setCellularStreamQuality(1);
            PreferenceManager.setWifiStreamQuality(1);
            updateStreamSettingsView();

            getCbWifiAuto().setOnCheckedChangeListener((compoundButton, isChecked) -> openPremiumPrompt(compoundButton, isChecked));
            getCbWifiRegular().setOnCheckedChangeListener((compoundButton, isChecked) -> openPremiumPrompt(compoundButton, isChecked));
            getCbWifiMedium().setOnCheckedChangeListener((compoundButton, isChecked) -> openPremiumPrompt(compoundButton, isChecked));
            getCbWifiHigh().setOnCheckedChangeListener((compoundButton, isChecked) -> openPremiumPrompt(compoundButton, isChecked));
            getCbWifiHd().setOnCheckedChangeListener((compoundButton, isChecked) -> openPremiumPrompt(compoundButton, isChecked));

            getCbCellularAuto().setOnCheckedChangeListener((compoundButton, isChecked) -> openPremiumPrompt(compoundButton, isChecked));
            getCbCellularRegular().setOnCheckedChangeListener((compoundButton, isChecked) -> openPremiumPrompt(compoundButton, isChecked));
            getCbCellularMedium().setOnCheckedChangeListener((compoundButton, isChecked) -> openPremiumPrompt(compoundButton, isChecked));
            getCbCellularHigh().setOnCheckedChangeListener((compoundButton, isChecked) -> openPremiumPrompt(compoundButton, isChecked));
            getCbCellularHd().setOnCheckedChangeListener((compoundButton, isChecked) -> openPremiumPrompt(compoundButton, isChecked));
        }
    }

    private void openPremiumPrompt(CompoundButton compoundButton, boolean isChecked) {
        // Runs for every box change on the non-premium screen and sets the box's checked state
        // directly.
        if(isChecked && compoundButton.getId() != R.id.cb_cellular_regular || compoundButton.getId() != R.id.cb_wifi_regular){
            compoundButton.setChecked(false);
        } else {
            compoundButton.setChecked(true);
        }
    }

    /**
     * Only a box becoming checked stores a value. Unchecking the box that matches the stored
     * value refreshes the view so it stays checked; other uncheck events are ignored.
     */
    private void updateWifiPreference(int quality, boolean isChecked) {
        // Example: with Wi-Fi stored as 2, checking HD stores 4, and the refresh unchecks Medium
        // and leaves only HD checked.
        if (isChecked) {
            PreferenceManager.setWifiStreamQuality(quality);
            updateStreamSettingsView();
        } else if (PreferenceManager.getWifiStreamQuality() == quality) {
            updateStreamSettingsView();
        }
    }

    /**
     * Same rule as updateWifiPreference, applied to the cellular value.
     */
    private void updateCellularPreference(int quality, boolean isChecked) {
        if (isChecked) {
            PreferenceManager.setCellularStreamQuality(quality);
            updateStreamSettingsView();
        } else if (PreferenceManager.getCellularStreamQuality() == quality) {
            updateStreamSettingsView();
        }
    }

    /**
     * Every box is unchecked first, so only the stored level stays checked in each row. A stored
     * value outside 0 to 4 leaves that row with no box checked. The unchecks also reach the
     * listeners attached in prepareObjects.
     */
    private void updateStreamSettingsView() {
        getCbWifiAuto().setChecked(false);
        getCbWifiRegular().setChecked(false);
        getCbWifiMedium().setChecked(false);
        getCbWifiHigh().setChecked(false);
        getCbWifiHd().setChecked(false);

        getCbCellularAuto().setChecked(false);
        getCbCellularRegular().setChecked(false);
        getCbCellularMedium().setChecked(false);
        getCbCellularHigh().setChecked(false);
        getCbCellularHd().setChecked(false);

        switch (PreferenceManager.getWifiStreamQuality()) {
            case 0:
                getCbWifiAuto().setChecked(true);
                break;
            case 1:
                getCbWifiRegular().setChecked(true);
                break;
            case 2:
                getCbWifiMedium().setChecked(true);
                break;
            case 3:
                getCbWifiHigh().setChecked(true);
                break;
            case 4:
                getCbWifiHd().setChecked(true);
                break;
        }

        switch (PreferenceManager.getCellularStreamQuality()) {
            case 0:
                getCbCellularAuto().setChecked(true);
                break;
            case 1:
                getCbCellularRegular().setChecked(true);
                break;
            case 2:
                getCbCellularMedium().setChecked(true);
                break;
            case 3:
                getCbCellularHigh().setChecked(true);
                break;
            case 4:
                getCbCellularHd().setChecked(true);
                break;
        }
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_stream_quality;
    }

    @Override
    protected int getNavigationMenuItemId() {
        return 0;
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Reads both stored values after super.onDestroy, so the event reports whatever the user
        // left selected.
        EventHelper.eventStreamQuality(PreferenceManager.getCellularStreamQuality(), PreferenceManager.getWifiStreamQuality());
    }

    /**
     * Each getter looks up the view from the layout again on every call, and none of them is
     * cached.
     */
    private CheckBox getCbWifiAuto() {
        return findViewById(R.id.cb_wifi_auto);
    }

    private CheckBox getCbCellularAuto() {
        return findViewById(R.id.cb_cellular_auto);
    }

    private CheckBox getCbWifiRegular() {
        return findViewById(R.id.cb_wifi_regular);
    }

    private CheckBox getCbCellularRegular() {
        return findViewById(R.id.cb_cellular_regular);
    }

    private CheckBox getCbWifiMedium() {
        return findViewById(R.id.cb_wifi_medium);
    }

    private CheckBox getCbCellularMedium() {
        return findViewById(R.id.cb_cellular_medium);
    }

    private CheckBox getCbWifiHigh() {
        return findViewById(R.id.cb_wifi_high);
    }

    private CheckBox getCbCellularHigh() {
        return findViewById(R.id.cb_cellular_high);
    }

    private CheckBox getCbWifiHd() {
        return findViewById(R.id.cb_wifi_hd);
    }

    private CheckBox getCbCellularHd() {
        return findViewById(R.id.cb_cellular_hd);
    }
}
