/*
 * Lets the user choose a radio length from five duration buttons and enter artists as chips in an
 * autocomplete field. onCreate binds the views first and then wires them up. prepareObjects fills
 * the suggestion list with ten placeholder artists and attaches a prefix-filtering adapter. It
 * then checks the 30-minute button, which runs onCheckedChanged and leaves exactly that one
 * checked. onCheckedChanged keeps the five buttons mutually exclusive and stores the chosen
 * minutes in selectedDuration, while chip add and remove events are only logged.
 */
package com.ralrorix.android.activity;

import android.content.Context;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.ralrorix.android.R;
import com.ralrorix.android.data.Artist;
import com.ralrorix.android.singleton.MyContextWrapper;
import com.ralrorix.android.utils.Logger;
import com.ralrorix.android.utils.PreferenceManager;
import com.ralrorix.android.widget.ChipCompletionView;
import com.tokenautocomplete.FilteredArrayAdapter;
import com.tokenautocomplete.TokenCompleteTextView;

import java.util.ArrayList;

public class CreateRadioActivity extends BaseActivity implements TokenCompleteTextView.TokenListener, CompoundButton.OnCheckedChangeListener {

    private RadioButton radio30Min, radio45Min, radio60Min, radio90Min, radio120Min;
    private ChipCompletionView chipEditText;
    private ArrayList<Artist> mArtistList = new ArrayList<>();
    /**
     * Minutes of the checked button, always one of 30, 45, 60, 90 or 120; it starts at 30 to match
     * the button checked at the end of prepareObjects.
     */
    private int selectedDuration = 30;

    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context with the display language code so resources resolve in that
        // language before anything is inflated.
        super.attachBaseContext(MyContextWrapper.wrap(base, PreferenceManager.getDisplayLanguageCode()));
    }

    @Override
    protected int getNavigationMenuItemId() {
        return 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters: prepareObjects dereferences the views that initObjects looks up, so
        // swapping these calls would throw a NullPointerException.
        initObjects();
        prepareObjects();
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_create_radio;
    }

    void initObjects() {
        radio30Min = findViewById(R.id.radio_30_min);
        radio45Min = findViewById(R.id.radio_45_min);
        radio60Min = findViewById(R.id.radio_60_min);
        radio90Min = findViewById(R.id.radio_90_min);
        radio120Min = findViewById(R.id.radio_120_min);
        chipEditText = findViewById(R.id.chip_edit_text);
    }

    void prepareObjects() {
        radio30Min.setOnCheckedChangeListener(this);
        radio45Min.setOnCheckedChangeListener(this);
        radio60Min.setOnCheckedChangeListener(this);
        radio90Min.setOnCheckedChangeListener(this);
        radio120Min.setOnCheckedChangeListener(this);

        // Builds ten placeholder suggestions named "Name 0" through "Name 9".
        for (int i = 0; i < 10; i++) {
            Artist artist = new Artist();
            artist.setName("Name " + i);
            mArtistList.add(artist);
        }

        //Initialize adapter
        FilteredArrayAdapter<Artist> adapter = new FilteredArrayAdapter<Artist>(this, android.R.layout.simple_list_item_1, mArtistList) {
            @Override
            protected boolean keepObject(Artist obj, String mask) {
                // Case-insensitive prefix match, for example mask "NA" keeps every "Name i", while
                // mask "3" keeps none because matching is only at the start of the name.
                mask = mask.toLowerCase();
                return obj.getName().toLowerCase().startsWith(mask) || obj.getName().toLowerCase().startsWith(mask);
            }
        };

        chipEditText.setAdapter(adapter);
        // The same artist cannot be added twice as a chip.
        chipEditText.allowDuplicates(false);
        chipEditText.setTokenListener(this);
        // Done after the listeners are attached so the resulting onCheckedChanged call runs and
        // sets selectedDuration to 30.
        radio30Min.setChecked(true);
    }

    @Override
    public void onTokenAdded(Object token) {
        Logger.d("onTokenAdded", ((Artist) token).getName());
    }

    @Override
    public void onTokenRemoved(Object token) {
        Logger.d("onTokenRemoved", ((Artist) token).getName());
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        // Only a check event acts; unchecking the other buttons below re-enters this method with b
        // false, which falls straight through.
        if (b) {
            radio30Min.setChecked(false);
            radio45Min.setChecked(false);
            radio60Min.setChecked(false);
            radio90Min.setChecked(false);
            radio120Min.setChecked(false);
            // Maps the clicked button's id to its minutes, for example radio_90_min re-checks
            // radio90Min and stores 90; an unknown id leaves every button unchecked.
            switch (compoundButton.getId()) {
                case R.id.radio_30_min:
                    radio30Min.setChecked(true);
                    selectedDuration = 30;
                    break;
                case R.id.radio_45_min:
                    radio45Min.setChecked(true);
                    selectedDuration = 45;
                    break;
                case R.id.radio_60_min:
                    radio60Min.setChecked(true);
                    selectedDuration = 60;
                    break;
                case R.id.radio_90_min:
                    radio90Min.setChecked(true);
                    selectedDuration = 90;
                    break;
                case R.id.radio_120_min:
                    radio120Min.setChecked(true);
                    selectedDuration = 120;
                    break;
            }
        }
    }
}
