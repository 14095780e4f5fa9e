/*
 * Lets the user choose who may see their playlists, favourites and listening activity, plus an
 * overall private switch, and posts the choice to the manage-details service. Each spinner lists
 * Public, Private and Friends. Its position is stored as a mode in a matching field: position 0
 * becomes mode 1, position 1 becomes mode 0, and position 2 becomes mode 2. onCreate runs
 * initObjects, which finds views and wires listeners, before prepareObjects, which loads the saved
 * modes and privacy flag and applies them. Turning privacy on disables the spinners and forces
 * every mode to 0. The save button writes the fields to preferences and sends them.
 */
package com.ralrorix.android.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.appcompat.widget.SwitchCompat;

import com.android.volley.Response;
import com.ralrorix.android.R;
import com.ralrorix.android.constant.ApiHelper;
import com.ralrorix.android.network.RequestManager;
import com.ralrorix.android.network.VolleyErrorHandler;
import com.ralrorix.android.network.VolleyRequest;
import com.ralrorix.android.utils.MyMethod;
import com.ralrorix.android.utils.PreferenceManager;
import com.ralrorix.android.utils.ToastHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ManageSettingsActivity extends BaseActivity implements AdapterView.OnItemSelectedListener {

    private Spinner spinnerPlaylist;

    private Spinner spinnerFav;

    private Spinner spinnerListen;

    private SwitchCompat switchPrivacy;

    /**
     * Mode codes are 1 to show, 0 to hide and 2 for Friends. All three fields start at 1 and
     * prepareObjects overwrites them from preferences.
     */
    private int showMyPlSelectedMode = 1;

    private int showFavSelectedMode = 1;

    private int showListenSelectedMode = 1;

    /**
     * While this is true, updateSpinnerStates and onItemSelected hold all three modes at 0.
     */
    private boolean isPrivate = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initObjects();
        prepareObjects();
    }

    private void initObjects() {
        setToolbarWithTitle(R.string.manage_settings, R.drawable.ic_back_arrow_small, false);
        baseToolbar.setNavigationOnClickListener(v -> onBackPressed());
        spinnerPlaylist = findViewById(R.id.sp_my_playlist);
        spinnerFav = findViewById(R.id.sp_my_fav);
        spinnerListen = findViewById(R.id.sp_my_listen);
        switchPrivacy = findViewById(R.id.switch_privacy);

        // Tapping the row toggles the switch, which then runs the same checked-change listener as
        // a direct tap on the switch.
        findViewById(R.id.btn_privacy_lay).setOnClickListener(v -> {
            switchPrivacy.toggle();
        });

        findViewById(R.id.tv_save_privacy_settigns).setOnClickListener(v -> {
            saveUserPreference();
        });

        // Registered before prepareObjects calls setChecked, so restoring a saved true value
        // already runs togglePrivacy once.
        switchPrivacy.setOnCheckedChangeListener((buttonView, isChecked) -> togglePrivacy(isChecked));

        spinnerPlaylist.setOnItemSelectedListener(this);
        spinnerFav.setOnItemSelectedListener(this);
        spinnerListen.setOnItemSelectedListener(this);
    }

    private void prepareObjects() {
        isPrivate = PreferenceManager.getManageSettingsPrivacy();
        showMyPlSelectedMode = PreferenceManager.getManageSettingsShowPl();
        showFavSelectedMode = PreferenceManager.getManageSettingsShowFav();
        showListenSelectedMode = PreferenceManager.getManageSettingsShowListen();

        // One list backs all three adapters. Its order defines the position-to-mode mapping used
        // in updateSpinnerStates and onItemSelected.
        List<String> listPublic = new ArrayList<>();
        listPublic.add("Public");
        listPublic.add("Private");
        listPublic.add("Friends");

        ArrayAdapter<String> adapterPl = new ArrayAdapter<>(mContext, R.layout.text_theme_spinner_list_manage, R.id.spinner_text, listPublic);
        adapterPl.setDropDownViewResource(R.layout.text_spinner_dropdown_item);
        spinnerPlaylist.setAdapter(adapterPl);

        ArrayAdapter<String> adapterFav = new ArrayAdapter<>(mContext, R.layout.text_theme_spinner_list_manage, R.id.spinner_text, listPublic);
        adapterFav.setDropDownViewResource(R.layout.text_spinner_dropdown_item);
        spinnerFav.setAdapter(adapterFav);

        ArrayAdapter<String> adapterListen = new ArrayAdapter<>(mContext, R.layout.text_theme_spinner_list_manage, R.id.spinner_text, listPublic);
        adapterListen.setDropDownViewResource(R.layout.text_spinner_dropdown_item);
        spinnerListen.setAdapter(adapterListen);

        switchPrivacy.setChecked(isPrivate);
        // Called explicitly because setChecked fires the listener only when the value changes, and
        // it does not change for a saved false.
        updateSpinnerStates();
    }

    /**
     * Converts modes back to positions, so with privacy on the modes 0, 0, 0 select Private in all
     * three spinners. Turning privacy off again re-enables the spinners but keeps the modes at 0,
     * so each still shows Private until the user picks again. A stored mode outside 0 to 2 leaves
     * that spinner's selection as it was.
     */
    private void updateSpinnerStates() {
        if (isPrivate) {
            spinnerPlaylist.setEnabled(false);
            spinnerFav.setEnabled(false);
            spinnerListen.setEnabled(false);
            this.showMyPlSelectedMode = 0;
            this.showFavSelectedMode = 0;
            this.showListenSelectedMode = 0;
        } else {
            spinnerPlaylist.setEnabled(true);
            spinnerFav.setEnabled(true);
            spinnerListen.setEnabled(true);
        }
        if (showMyPlSelectedMode == 0) {
            spinnerPlaylist.setSelection(1);
        } else if (showMyPlSelectedMode == 1) {
            spinnerPlaylist.setSelection(0);
        } else if (showMyPlSelectedMode == 2) {
            spinnerPlaylist.setSelection(2);
        }
        if (showFavSelectedMode == 0) {
            spinnerFav.setSelection(1);
        } else if (showFavSelectedMode == 1) {
            spinnerFav.setSelection(0);
        } else if (showFavSelectedMode == 2) {
            spinnerFav.setSelection(2);
        }
        if (showListenSelectedMode == 0) {
            spinnerListen.setSelection(1);
        } else if (showListenSelectedMode == 1) {
            spinnerListen.setSelection(0);
        } else if (showListenSelectedMode == 2) {
            spinnerListen.setSelection(2);
        }
    }

    private void togglePrivacy(boolean isChecked) {
        isPrivate = isChecked;
        updateSpinnerStates();
    }


    /**
     * Selections made in code by updateSpinnerStates also arrive here. For example, choosing
     * Friends (position 2) on the favourites spinner sets showFavSelectedMode to 2. While private,
     * any selection resets all three modes to 0 whatever the position.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (!isPrivate) {
            switch (parent.getId()) {

                case R.id.sp_my_playlist:
                    if (position == 0) {
                        showMyPlSelectedMode = 1;
                    } else if (position == 1) {
                        showMyPlSelectedMode = 0;
                    } else if (position == 2) {
                        showMyPlSelectedMode = 2;
                    }
                    break;

                case R.id.sp_my_fav:
                    if (position == 0) {
                        showFavSelectedMode = 1;
                    } else if (position == 1) {
                        showFavSelectedMode = 0;
                    } else if (position == 2) {
                        showFavSelectedMode = 2;
                    }
                    break;
                case R.id.sp_my_listen:
                    if (position == 0) {
                        showListenSelectedMode = 1;
                    } else if (position == 1) {
                        showListenSelectedMode = 0;
                    } else if (position == 2) {
                        showListenSelectedMode = 2;
                    }
                    break;
            }
        } else {
            this.showMyPlSelectedMode = 0;
            this.showFavSelectedMode = 0;
            this.showListenSelectedMode = 0;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Preferences are written locally first, so offline they persist but nothing is sent and the
     * screen stays open. The screen closes only on a non-null response with a non-zero status; a
     * zero status restores the previous local values and keeps the screen open, as do errors.
     * "showmain" is "1" exactly when private.
     */
    private void saveUserPreference() {
        // The old values are read before the new ones are written, so the zero-status branch can
        // put them back.
        final boolean prevPrivate = PreferenceManager.getManageSettingsPrivacy();
        final int prevPl = PreferenceManager.getManageSettingsShowPl();
        final int prevFav = PreferenceManager.getManageSettingsShowFav();
        final int prevListen = PreferenceManager.getManageSettingsShowListen();
        PreferenceManager.setManageSettingsPrivacy(isPrivate);
        PreferenceManager.setManageSettingsShowPl(showMyPlSelectedMode);
        PreferenceManager.setManageSettingsShowFav(showFavSelectedMode);
        PreferenceManager.setManageSettingsShowListen(showListenSelectedMode);

        if (MyMethod.isNetworkAvailable()) {
            VolleyRequest request = new VolleyRequest<>(ApiHelper.getManageDetails(), JSONObject.class, true);
            request.putParam("rguid", PreferenceManager.getRalrorixGuid());
            request.putParam("showpl", String.valueOf(showMyPlSelectedMode));//1 => yes i.e show , 0 => no i.e hide
            request.putParam("showfav", String.valueOf(showFavSelectedMode));//1 => yes i.e show , 0 => no i.e hide
            request.putParam("showlisten", String.valueOf(showListenSelectedMode));//1 => yes i.e show , 0 => no i.e hide
            // When private, the request carries showmain "1" with showpl, showfav and showlisten
            // all "0", because privacy forced those modes.
            request.putParam("showmain", isPrivate?"1":"0");
            request.listener((Response.Listener<JSONObject>) object -> {
                // A null response neither closes the screen nor restores the previous values.
                if (object != null) {
                    String msg = object.optString("msg");
                    int status = object.optInt("status", 0);
                    ToastHelper.showShort(mContext, msg);
                    if (status != 0) {
                        finish();
                    } else {
                        PreferenceManager.setManageSettingsPrivacy(prevPrivate);
                        PreferenceManager.setManageSettingsShowPl(prevPl);
                        PreferenceManager.setManageSettingsShowFav(prevFav);
                        PreferenceManager.setManageSettingsShowListen(prevListen);
                    }
                }
            });
            // Errors go to VolleyErrorHandler without restoring the old preferences, so the new
            // values stay stored locally.
            request.errorListener(error -> VolleyErrorHandler.handle(mContext, request, error, false));
            RequestManager.getInstance().addToRequestQueue(request, "API_MANAGE_DETAILS");
        }
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_manage_settings;
    }

    @Override
    protected int getNavigationMenuItemId() {
        return 0;
    }

    /**
     * Returns true without inflating anything, so the options menu has no items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
}
