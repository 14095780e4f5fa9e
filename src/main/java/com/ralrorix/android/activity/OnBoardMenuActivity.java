/*
 * Lets the user pick one or more onboarding menus from tags fetched from the server and hands the
 * picks to OnBoardArtistActivity. moodList requests the menu list, parseResponse turns its menus
 * array into MoodItems, and addNameToLayout inflates one tag per item into the flow layout. Each
 * tag's click toggles membership in the shared selectedMoods set and rebuilds selectedVal, which
 * the continue button stores as the onboarding preference and forwards as an intent extra. A close
 * button appears after a delay and offers to skip straight to HomeActivity.
 */
package com.ralrorix.android.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.ralrorix.android.R;
import com.ralrorix.android.constant.ApiHelper;
import com.ralrorix.android.data.MoodItems;
import com.ralrorix.android.network.RequestManager;
import com.ralrorix.android.network.VolleyErrorHandler;
import com.ralrorix.android.network.VolleyRequest;
import com.ralrorix.android.utils.AlertHelper;
import com.ralrorix.android.utils.FirebaseHelper;
import com.ralrorix.android.utils.Helper;
import com.ralrorix.android.utils.IntentHelper;
import com.ralrorix.android.utils.Logger;
import com.ralrorix.android.utils.MyMethod;
import com.ralrorix.android.utils.PreferenceManager;
import com.ralrorix.android.utils.SessionManager;
import com.ralrorix.android.widget.FlowLayout;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONObject;

public class OnBoardMenuActivity extends AppCompatActivity {

    private Context mContext;
    private static final String TAG = OnBoardMenuActivity.class.getSimpleName();
    private ImageView btnClose;
    /**
     * Time of the last menu response in milliseconds; 0 until one arrives.
     */
    private long mLastResponseTime;
    /**
     * Serves both as the close button's reveal delay and as the minimum gap between processed menu
     * responses.
     */
    private static final long MIN_DELAY_MS = 5000;
    private FlowLayout artistsTagContainer;
    TextView moodContinueTxt;
    private RelativeLayout continue_lay;
    /**
     * Moods picked across all tags; membership follows MoodItems' equals and hashCode, and HashSet
     * iteration order is not insertion order.
     */
    private HashSet<MoodItems> selectedMoods = new HashSet<>();
    /**
     * Comma-joined Gson JSON of the selected moods without surrounding brackets; null until a tag
     * sets it and empty when nothing is selected.
     */
    String selectedVal;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.activity_onboard_menu);
        SessionManager.setOnBoardingdPromptSession(false);
        initWidgets();
        FirebaseHelper.logEvent("FE_" + TAG, "PAGE_VISIT");

    }
    private void initWidgets() {

        btnClose  = findViewById(R.id.btn_close);

        // Reveals the close button 5000 ms after setup.
        btnClose.postDelayed(() -> btnClose.setVisibility(View.VISIBLE), MIN_DELAY_MS);

        btnClose.setOnClickListener(view -> {
            AlertHelper.showMessage(mContext,
                    101,
                    getResources().getString(R.string.onboard_prompt),
                    getResources().getString(R.string.onboarding),
                    getResources().getString(R.string.continuee),
                    (dialogType, choice, dialog) -> {
                        // Choice 1 leaves onboarding for HomeActivity without saving anything; any
                        // other choice just closes the dialog.
                        if (choice == 1) {
                            dialog.dismiss();
                            finish();
                            IntentHelper.launch(OnBoardMenuActivity.this, HomeActivity.class);
                        } else {
                            dialog.dismiss();
                        }
                    }, getResources().getString(R.string.cancel), "", false);
        });
        moodContinueTxt = findViewById(R.id.mood_continue_txt);
        continue_lay = findViewById(R.id.continue_lay);
        artistsTagContainer = findViewById(R.id.artists_tag_container);
        moodList();
        moodContinueTxt.setOnClickListener(view -> {

            // Continue does nothing until at least one mood has been selected.
            if (selectedVal !=null && !TextUtils.isEmpty(selectedVal)){
                Log.e("val", selectedVal);
                // Stored so that OnBoardArtistActivity, which reads the preference before the
                // extra, and a later visit to this screen through addNameToLayout both see the
                // choice.
                PreferenceManager.setOnBoardPref(selectedVal);
               Bundle intentBundle = new Bundle();
                intentBundle.putString("onboardSelectedMenu",selectedVal);
                IntentHelper.launchWithAnimation(mContext, OnBoardArtistActivity.class,intentBundle);
                finish();
            }

        });

    }
    private void moodList() {
        if (MyMethod.isNetworkAvailable()) {
            // The body is requested as a raw String and parsed by parseResponse; only the language
            // codes are sent.
            VolleyRequest<String> request = new VolleyRequest<>(Request.Method.GET,ApiHelper.getOnBoardMenuList(),String.class,false);
            request.putParam("l", PreferenceManager.getSelectedLanguageCodes());
            request.listener(response -> {

                // Responses arriving within MIN_DELAY_MS of the previous one are ignored
                long now = System.currentTimeMillis();
                // mLastResponseTime starts at 0, so the first response always passes. The stamp is
                // updated even for ignored responses. With responses at 10000, 13000 and 17000 ms,
                // only the first is parsed: 3000 and 4000 are both under 5000.
                boolean canProcessRequest = (now - mLastResponseTime) >= MIN_DELAY_MS;
                mLastResponseTime = now;
                if (!canProcessRequest) {
                    Logger.d("Too fast: ignored", "onboard moodList request");
                } else {
                    try {
                        parseResponse(response);
                    } catch (Exception e) {
                        Logger.writeExceptionFile(e);
                        Helper.errorMessage(mContext);
                    }
                }
            });
            request.errorListener(error -> VolleyErrorHandler.handle(mContext, request, error, true));
            RequestManager.getInstance().addToRequestQueue(request, "API_ON_BOARD_MENU_ITEMS");
        }
    }

    private void parseResponse(String response) {
        if (response!=null){
            try {
                JSONObject dataObject = new JSONObject(response);
                // A body without a menus key leaves the existing tags untouched.
                if (dataObject.has("menus")){
                    ArrayList<MoodItems> moodItems = new ArrayList<>();
                    moodItems.addAll(new GsonBuilder().create().fromJson(String.valueOf(dataObject.getJSONArray("menus")), new TypeToken<ArrayList<MoodItems>>() {}.getType()));
                    // Old tags are removed first so a repeated parse does not duplicate them;
                    // selectedMoods is not cleared here.
                    artistsTagContainer.removeAllViews();
                    for (MoodItems moodItem : moodItems) {
                        addNameToLayout(moodItem);
                    }
                }
            }catch (Exception e){
                Logger.writeExceptionFile(e);
            }
        }
    }

    /**
     * Builds one tag for a mood, preselects it when its title appears in the stored preference,
     * and wires a click toggle. Its StringBuilder belongs to this tag, is shared with its click
     * listener, and is emptied before each rebuild.
     */
    private void addNameToLayout(MoodItems moodItems) {

        View viewNameTag = LayoutInflater.from(this).inflate(R.layout.text_onboard_menu,null);
        TextView moodTxt = viewNameTag.findViewById(R.id.artist_name);
        moodTxt.setText(moodItems.getTitle());
        // Local alias of the field captured by the click listener; it is the same set object, so
        // every tag reads and changes one shared selection.
        HashSet<MoodItems> selectedMoods = this.selectedMoods;
        StringBuilder stringBuilder = new StringBuilder();
        if (!TextUtils.isEmpty(PreferenceManager.getOnBoardPref())){
            // This is a substring test: the tag counts as selected if its title occurs anywhere in
            // the stored JSON string.
            if (PreferenceManager.getOnBoardPref().contains(moodItems.getTitle())){
                moodTxt.setBackgroundResource(R.drawable.shape_rect_accent_fill);
                // On this screen the selected look is accent fill with white text and
                // setSelected(false); the unselected look uses setSelected(true).
                moodTxt.setSelected(false);
                moodTxt.setTextColor(getResources().getColor(R.color.white));
                selectedMoods.add(moodItems);
                for (MoodItems mood : selectedMoods) {
                    String json = new Gson().toJson(mood);
                    if (!TextUtils.isEmpty(json)) {
                        stringBuilder.append(json);
                        stringBuilder.append(",");
                    }
                }
                this.selectedMoods = selectedMoods;
                if (stringBuilder.length() > 0) {
                    // Cuts the trailing comma: with two moods the builder holds {a},{b}, and the
                    // substring up to the last comma gives {a},{b}.
                    selectedVal = stringBuilder.substring(0, stringBuilder.lastIndexOf(","));
                    continue_lay.setVisibility(View.VISIBLE);
                }
            }else {
                // Runs for every stored-preference tag whose title does not match; selectedVal
                // is reset to empty only while nothing is selected.
                if (selectedMoods.isEmpty()) {
                    selectedVal = "";
                }
            }
        }
        moodTxt.setOnClickListener(view -> {
            // The look is chosen from membership before this click: an unselected tag switches to
            // the selected style, and a selected one returns to the stroke style.
            if (!selectedMoods.contains(moodItems)){
                moodTxt.setBackgroundResource(R.drawable.shape_rect_accent_fill);
                moodTxt.setSelected(false);
                moodTxt.setTextColor(getResources().getColor(R.color.white));
            }else {
                moodTxt.setBackgroundResource(R.drawable.shape_rect_primary_stroke);
                moodTxt.setSelected(true);
                moodTxt.setTextColor(getResources().getColor(R.color.text_primary));
            }

            if (!selectedMoods.contains(moodItems)){
                selectedMoods.add(moodItems);
            }else {
                selectedMoods.remove(moodItems);
                stringBuilder.setLength(0);
            }

            // The builder is emptied and refilled from the whole set on every click, so
            // selectedVal covers every selected tag, not just this one.
            stringBuilder.setLength(0);
            for (MoodItems mood : selectedMoods) {
                String json = new Gson().toJson(mood);
                if (!TextUtils.isEmpty(json)) {
                    stringBuilder.append(json);
                    stringBuilder.append(",");
                }
            }

            this.selectedMoods = selectedMoods;
            if (stringBuilder.length() > 0) {

                selectedVal = stringBuilder.substring(0,stringBuilder.lastIndexOf(","));
                continue_lay.setVisibility(View.VISIBLE);

            } else {
                // Deselecting the last mood empties selectedVal and hides the continue area, and
                // the continue click then does nothing.
                selectedVal = "";
                continue_lay.setVisibility(View.GONE);
            }
        });
        artistsTagContainer.addView(viewNameTag);
    }
}
