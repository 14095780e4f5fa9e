/*
 * Attaches the platform Equalizer, BassBoost and Virtualizer effects to the audio session of the
 * music service's ExoPlayer and lets the user tune them. onCreate binds the views first. It then
 * creates each effect only when a player exists, restores seek bar positions and the preset choice
 * from PreferenceManager, and finally enables or disables every control from the shared isEnabled
 * flag. Seek bar and spinner listeners write each change straight to the effect and to
 * preferences. The toolbar switch turns all three effects and their controls on or off together,
 * and onDestroy releases whichever effects were created.
 */
package com.ralrorix.android.activity;

import android.content.Context;
import android.media.AudioManager;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.ralrorix.android.R;
import com.ralrorix.android.playback.MusicService;
import com.ralrorix.android.singleton.MyContextWrapper;
import com.ralrorix.android.utils.EventHelper;
import com.ralrorix.android.utils.FirebaseHelper;
import com.ralrorix.android.utils.PreferenceManager;
import com.ralrorix.android.widget.VerticalSeekBar;

import java.util.ArrayList;

public class EqualizerActivity extends BaseActivity {

    private static final String TAG = EqualizerActivity.class.getSimpleName();

    /**
     * Set true while a spinner preset pushes its band levels into the seek bars, so those
     * programmatic progress changes do not flip the spinner to Custom; a user drag clears it
     * again.
     */
    private boolean isPreset = false;
    private LinearLayout mEqualizersContainer;
    private Spinner mPresetSpinner;
    /**
     * Preset names reported by the equalizer, followed by one final "Custom" entry, so the last
     * index always stands for Custom.
     */
    private ArrayList<String> mEqualizerPresetList = new ArrayList<>();
    private Equalizer mEqualizer;
    private BassBoost mBassBoost;
    private Virtualizer mVirtualizer;

    private SeekBar mSeekBarBassBoost;
    private SeekBar mSeekBarSurround;

    /**
     * Read once when the activity is constructed; it decides whether effects and controls start
     * enabled and is rewritten by the menu switch.
     */
    private boolean isEnabled = PreferenceManager.getEqualizerState();


    @Override
    protected int getContentViewId() {
        return R.layout.activity_equalizer;
    }

    @Override
    protected int getNavigationMenuItemId() {
        return 0;
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Hands the stored display language code to the context wrapper before the activity uses
        // its base context.
        super.attachBaseContext(MyContextWrapper.wrap(base, PreferenceManager.getDisplayLanguageCode()));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views must be bound before the init methods, because those methods configure the seek
        // bars and spinner; updateViewStatuses runs last so its enabled states override any set by
        // the effects' status listeners.
        initViews();
        initEqualizer();
        initBassBoost();
        initSurroundSound();
        updateViewStatuses();
        FirebaseHelper.logEvent("FE_" + TAG, "PAGE_VISIT");
    }

    private void initViews() {
        setToolbarWithTitle(R.string.equalizer, R.drawable.ic_close_small, false);
        baseToolbar.setNavigationOnClickListener((View v) -> super.onBackPressed());
        mPresetSpinner = findViewById(R.id.spinner);
        mEqualizersContainer = findViewById(R.id.equalizer_container);
        mSeekBarBassBoost = findViewById(R.id.seek_bar_bass_boost);
        mSeekBarSurround = findViewById(R.id.seek_bar_surround);
    }

    private void initEqualizer() {
        // Makes the hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        try {
            if (MusicService.getInstance().getExoPlayer() != null) {
                // Priority 0 on the player's session; if creation throws, the exception is caught,
                // mEqualizer stays null and the band and preset views are never filled.
                mEqualizer =
                        new Equalizer(0, MusicService.getInstance().getExoPlayer().getAudioSessionId());
                mEqualizer.setEnabled(isEnabled);
                setupEqualizer();
            }
        } catch (Exception exec) {
            exec.printStackTrace();
        }
    }

    private void initBassBoost() {
        try {
            if (MusicService.getInstance() != null && MusicService.getInstance().getExoPlayer() != null) {
                mBassBoost = new BassBoost(0, MusicService.getInstance().getExoPlayer().getAudioSessionId());
                // Keeps the seek bar's enabled state in step with the effect's enabled state as
                // the framework reports it.
                mBassBoost.setEnableStatusListener(
                        (AudioEffect effect, boolean enabled) -> mSeekBarBassBoost.setEnabled(enabled));
                boolean strengthSupported = mBassBoost.getStrengthSupported();
                // Bass boost is only switched on when the device supports strength changes, so it
                // can stay off even while isEnabled is true.
                mBassBoost.setEnabled(isEnabled && strengthSupported);
                // Matches the BassBoost strength range of 0 to 1000, so every progress value maps
                // directly to a strength.
                mSeekBarBassBoost.setMax(1000);
                mSeekBarBassBoost.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Progress never exceeds 1000, so the short cast cannot overflow; the
                        // value is also saved for the next visit.
                        mBassBoost.setStrength((short) progress);
                        PreferenceManager.setBassBoost(progress);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        //intentionally empty
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        //intentionally empty
                    }
                });
                // The listener is attached first, so restoring the saved value also applies it to
                // the effect, but only when that value differs from the current progress.
                mSeekBarBassBoost.setProgress(PreferenceManager.getBassBoost());
            }
        } catch (Exception exec) {
            exec.printStackTrace();
        }
    }

    private void initSurroundSound() {
        try {
            if (MusicService.getInstance() != null && MusicService.getInstance().getExoPlayer() != null) {
                mVirtualizer = new Virtualizer(0, MusicService.getInstance().getExoPlayer().getAudioSessionId());
                mVirtualizer.setEnabled(isEnabled);
                mVirtualizer.setEnableStatusListener(
                        (AudioEffect effect, boolean enabled) -> mSeekBarSurround.setEnabled(enabled));
                boolean strengthSupported = mVirtualizer.getStrengthSupported();
                // This second setEnabled call decides the final state, adding the strength-support
                // check to the unconditional call above.
                mVirtualizer.setEnabled(isEnabled && strengthSupported);
                mSeekBarSurround.setMax(1000);
                mSeekBarSurround.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        mVirtualizer.setStrength((short) progress);
                        PreferenceManager.setSurroundSound(progress);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        //intentionally empty
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        //intentionally empty
                    }
                });
                // As with bass boost, restoring here triggers onProgressChanged and applies the
                // saved strength when it differs from the current progress.
                mSeekBarSurround.setProgress(PreferenceManager.getSurroundSound());
            }
        } catch (Exception exec) {
            exec.printStackTrace();
        }
    }

    private void setupEqualizer() {
        try {
            mEqualizerPresetList = new ArrayList<>();
            // Presets are added in index order, so spinner position i selects equalizer preset i.
            for (short i = 0; i < mEqualizer.getNumberOfPresets(); i++) {
                mEqualizerPresetList.add(mEqualizer.getPresetName(i));
            }
            mEqualizerPresetList.add("Custom");
            ArrayAdapter<String> spinnerArrayAdapter =
                    new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, mEqualizerPresetList);
            spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mPresetSpinner.setAdapter(spinnerArrayAdapter);
            displayEqualizer();
        } catch (Exception exec) {
            exec.printStackTrace();
        }
    }

    private void updateViewStatuses() {
        mPresetSpinner.setEnabled(isEnabled);
        mSeekBarBassBoost.setEnabled(isEnabled);
        mSeekBarSurround.setEnabled(isEnabled);
        try {
            // If mEqualizer is null, the exception lands in the catch below, after the spinner and
            // both seek bars have already been updated.
            for (short i = 0; i < mEqualizer.getNumberOfBands(); i++) {
                // Band seek bars are tagged with a boxed Short, so the loop index must also be a
                // short for findViewWithTag's equals check to match; an int index would box to
                // Integer and find nothing.
                mEqualizersContainer.findViewWithTag(i).setEnabled(isEnabled);
            }
        } catch (Exception exec) {
            exec.printStackTrace();
        }
    }

    private void displayEqualizer() {
        final short bands = mEqualizer.getNumberOfBands();
        // Levels are in millibels, so dividing by 100 gives decibels. For example, a range of
        // -1500..1500 gives the labels "15 db" and "-15 db" and a seek bar max of 3000.
        final short min = mEqualizer.getBandLevelRange()[0];
        final short max = mEqualizer.getBandLevelRange()[1];
        ((TextView) findViewById(R.id.tv_upper_band)).setText((max / 100) + " db");
        ((TextView) findViewById(R.id.tv_lower_band)).setText((min / 100) + " db");
        LayoutInflater layoutInflater = LayoutInflater.from(mContext);
        // Clears earlier band views so rebuilding does not duplicate them.
        mEqualizersContainer.removeAllViews();
        mEqualizersContainer.setWeightSum(bands);
        for (short i = 0; i < bands; i++) {
            View layout = layoutInflater.inflate(R.layout.item_equalizer, mEqualizersContainer, false);
            ((TextView) layout.findViewById(R.id.tv_band_frequency)).setText(getResources().getString(
                    R.string.format_frequency, mEqualizer.getCenterFreq(i) / 1000));
            VerticalSeekBar verticalSeekBar = layout.findViewById(R.id.vertical_seek_bar);
            verticalSeekBar.setTag(i);
            // Progress is an offset from min: 0 means the lowest level and max - min means the
            // highest.
            verticalSeekBar.setMax(max - min);
            final int finalI = i;
            verticalSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Converts the offset back to a level; for example, min -1500 and progress
                    // 1800 give 300 millibels.
                    mEqualizer.setBandLevel((short) finalI, (short) (min + progress));
                    PreferenceManager.setEqualizerSeek((short) finalI, progress);
                    // A user drag marks the state as custom and selects the last spinner entry;
                    // preset-driven updates arrive with fromUser false while isPreset is true, so
                    // the spinner stays on the preset.
                    if (fromUser) {
                        isPreset = false;
                    }
                    if (!isPreset) {
                        mPresetSpinner.setSelection(mEqualizerPresetList.size() - 1);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    //intentionally empty
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    //intentionally empty
                }
            });
            // This runs before the spinner listener exists, and isPreset starts false, so each
            // restore selects Custom; the saved preset position applied at the end of this method
            // overrides that.
            verticalSeekBar.setProgress(PreferenceManager.getEqualizerSeek(i));
            mEqualizersContainer.addView(layout);
        }

        mPresetSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                PreferenceManager.setEqualizerPresetPosition(position);

                // Any entry except the last applies that preset by index; choosing Custom keeps
                // the current band levels.
                if (position != mEqualizerPresetList.size() - 1) {
                    isPreset = true;
                    mEqualizer.usePreset((short) position);
                    for (short i = 0; i < bands; i++) {
                        short level = mEqualizer.getBandLevel(i);
                        VerticalSeekBar verticalSeekBar = mEqualizersContainer.findViewWithTag(i);
                        // Each setProgress fires onProgressChanged with fromUser false, which
                        // saves the preset's level for that band and leaves the selection alone
                        // because isPreset is true.
                        verticalSeekBar.setProgress(level - min);
                    }
                } else {
                    isPreset = false;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                //intentionally empty
            }
        });
        // A saved position at or beyond the Custom index, for example from a device with fewer
        // presets, falls back to Custom.
        if (PreferenceManager.getEqualizerPresetPosition() < mEqualizerPresetList.size() - 1) {
            mPresetSpinner.setSelection(PreferenceManager.getEqualizerPresetPosition());
        } else {
            mPresetSpinner.setSelection(mEqualizerPresetList.size() - 1);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The switch listener is reattached each time the menu is prepared, and setting the
        // checked state afterwards fires it whenever the state changes. Inside the lambda the
        // parameter shadows the field, hence the this.isEnabled writes.
        MenuItem menuItemEnable = menu.findItem(R.id.action_enable);
        ((Switch) menuItemEnable.getActionView()).setOnCheckedChangeListener(
                (CompoundButton buttonView, boolean isEnabled) -> {
                    try {
                        if (isEnabled) {
                            EventHelper.eventFeatureUsed("Equalizer_ON");
                        } else {
                            EventHelper.eventFeatureUsed("Equalizer_OFF");
                        }
                        this.isEnabled = isEnabled;
                        PreferenceManager.setEqualizerState(isEnabled);
                        mEqualizer.setEnabled(this.isEnabled);
                        mVirtualizer.setEnabled(this.isEnabled);
                        mBassBoost.setEnabled(this.isEnabled);
                        updateViewStatuses();
                    } catch (Exception exec) {
                        exec.printStackTrace();
                    }
                });
        ((Switch) menuItemEnable.getActionView()).setChecked(isEnabled);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.action_enable) {
            return false;
        }
        // Sets the opposite of the switch's current state; setChecked then fires the switch
        // listener, which applies the change to the effects, preferences and views.
        isEnabled = !((Switch) item.getActionView()).isChecked();
        ((Switch) item.getActionView()).setChecked(isEnabled);
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_equalizer, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        // Each effect is released only if it was created, which frees the native effect for this
        // session.
        if (mEqualizer != null) {
            mEqualizer.release();
        }
        if (mBassBoost != null) {
            mBassBoost.release();
        }
        if (mVirtualizer != null) {
            mVirtualizer.release();
        }
        super.onDestroy();
    }
}
