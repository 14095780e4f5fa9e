/*
 * Lets the user pick moods and year filters from a list the server supplies, shows how many songs
 * match the current picks, and opens a results screen with them. The layout is inflated once, and
 * initWidgets starts the mood-list request. parseResponse turns the "moods" array into one
 * tappable tag per item in a flow container. Each tap toggles the item's type in either the year
 * set or the mood set, rebuilds that set's comma-joined string, and requests a match count with
 * both strings. Continue passes both strings to MoodChildFragment when at least one of them is
 * non-empty.
 */
package com.ralrorix.android.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.Request;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.ralrorix.android.R;
import com.ralrorix.android.activity.ManageMyPlaylistActivity;
import com.ralrorix.android.ads.InterstitialAdHelper;
import com.ralrorix.android.constant.ApiHelper;
import com.ralrorix.android.data.MoodItems;
import com.ralrorix.android.network.RequestManager;
import com.ralrorix.android.network.VolleyErrorHandler;
import com.ralrorix.android.network.VolleyRequest;
import com.ralrorix.android.utils.FirebaseHelper;
import com.ralrorix.android.utils.Logger;
import com.ralrorix.android.utils.PreferenceManager;
import com.ralrorix.android.utils.TimeStampUtils;
import com.ralrorix.android.utils.ToastHelper;
import com.ralrorix.android.widget.FlowLayout;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONObject;

public class SmartPlMoodsFragment extends Fragment  {

    private static final String TAG = SmartPlMoodsFragment.class.getSimpleName();
    private View view;
    InputMethodManager mInputMethodManager;
    /**
     * Sets of type values for the currently selected tags; year-filter items go into selectedYears
     * and all other items into selectedMoods, so the two groups are tracked and sent separately.
     */
    private HashSet<String> selectedMoods = new HashSet<>();
    private HashSet<String> selectedYears = new HashSet<>();
    private ImageView closeBtn;
    TextView moodSelectedCnt;
    /**
     * Comma-joined forms of the two selection sets, sent as query parameters for the count and
     * handed to the next screen; an empty string means nothing is selected in that group.
     */
    private String resultValues = "";
    private String resultYears = "";
    private ArrayList<MoodItems> moodList = new ArrayList<>();
    private FlowLayout artistsTagContainer;
    TextView moodContinueTxt;
    ManageMyPlaylistActivity mContext;
    private RelativeLayout continue_lay;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast ties this fragment to ManageMyPlaylistActivity: any other host throws
        // ClassCastException here, and the close button and requests rely on this reference.
        this.mContext = (ManageMyPlaylistActivity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mInputMethodManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The inflated view is kept in a field, so when the fragment comes back from the back
        // stack the same view, its tags and the selections are reused instead of being inflated
        // and fetched again.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_mood, container, false);

            initWidgets();
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        InterstitialAdHelper.showAdIfNecessary();
        FirebaseHelper.logEvent("FE_" + TAG, "PAGE_VISIT");
    }

    private void initWidgets(){
        closeBtn = view.findViewById(R.id.close_btn);
        moodSelectedCnt = view.findViewById(R.id.mood_selected_cnt_txt);
        moodContinueTxt = view.findViewById(R.id.mood_continue_txt);
        continue_lay = view.findViewById(R.id.continue_lay);
        artistsTagContainer = view.findViewById(R.id.artists_tag_container);

        closeBtn.setOnClickListener(v -> mContext.finish());

        moodList();

        moodContinueTxt.setOnClickListener(v -> {
            // Either a mood or a year selection is enough to continue. Both branches build the
            // same arguments, and the group with nothing selected is passed as an empty string.
            if(!resultValues.equals("")) {
                Fragment mFragment = new MoodChildFragment();
                Bundle args = new Bundle();
                args.putString("MoodResultValues", resultValues);
                args.putString("MoodResultYears", resultYears);
                mFragment.setArguments(args);
                FragmentTransaction transaction = mContext.getSupportFragmentManager()
                        .beginTransaction().replace(R.id.mood_playlist_container, mFragment,
                                mFragment.getClass().getSimpleName());
                // Adding the transaction to the back stack lets Back return to this picker with
                // its selections intact.
                transaction.addToBackStack(mFragment.getClass().getSimpleName());
                transaction.commit();
            }
            else if(!resultYears.equals("")){
                Fragment mFragment = new MoodChildFragment();
                Bundle args = new Bundle();
                args.putString("MoodResultValues", resultValues);
                args.putString("MoodResultYears", resultYears);
                mFragment.setArguments(args);
                FragmentTransaction transaction = mContext.getSupportFragmentManager()
                        .beginTransaction().replace(R.id.mood_playlist_container, mFragment,
                                mFragment.getClass().getSimpleName());
                transaction.addToBackStack(mFragment.getClass().getSimpleName());
                transaction.commit();
            }
            else{
                ToastHelper.showLong(mContext, "Please Choose a Mood to continue");
            }

        });

    }

    private void moodList() {
        VolleyRequest<String> request = new VolleyRequest<>(Request.Method.GET,
                ApiHelper.getMoodList(), String.class, false);

        // The current time in milliseconds is sent as "rnd", so the query string differs on each
        // call.
        request.putParam("rnd", TimeStampUtils.getCurrentTimeMillis());
        request.listener(response -> parseResponse(response));
        request.errorListener(error -> VolleyErrorHandler.handle(mContext, request, error, true));

        RequestManager.getInstance().addToRequestQueue(request, "API_MOOD_ITEMS");
    }

    private void parseResponse(String response) {
        if (response != null) {
            try {
                JSONObject jObject = new JSONObject(response);
                // A response without "moods" leaves moodList as it was; with it, the list is
                // cleared first so earlier items are not kept alongside the new ones.
                if (jObject.has("moods")) {
                    moodList.clear();
                    Gson gson = new GsonBuilder().create();
                    // Gson reads the JSON array's text into MoodItems objects through a TypeToken,
                    // because a generic ArrayList type cannot be passed as a plain class.
                    moodList.addAll(gson.fromJson(String.valueOf(jObject.getJSONArray("moods")), new TypeToken<ArrayList<MoodItems>>() {
                    }.getType()));
                }
                if(!moodList.isEmpty()){
                    for(MoodItems items:moodList){
                        addNameToLayout(items);
                    }
                }
            } catch (Exception e) {
                // Malformed JSON or a field that fails to convert is only logged, and any tags
                // already added stay on screen.
                Logger.writeExceptionFile(e);
            }
        }
    }

    private void addNameToLayout(MoodItems items) {
        // Each item gets its own inflated view, and the click listener below captures that item
        // and its two views, so a tap only restyles its own tag.
        View mView = LayoutInflater.from(getContext()).inflate(R.layout.text_mood, null);

        TextView nameTextValue = mView.findViewById(R.id.artist_name);
        RelativeLayout nameTextValueLay = mView.findViewById(R.id.artist_name_lay);


        nameTextValue.setText(items.getTitle());
        nameTextValue.setOnClickListener(v -> {
            continue_lay.setVisibility(View.VISIBLE);

            // Filter items toggle years, the rest toggle moods
            HashSet<String> values;
            // Only an isfilter value of 1 routes the item to the year set; any other value treats
            // it as a mood. The matching result string is cleared here and rebuilt below from the
            // whole set.
            if (items.getIsfilter() == 1) {
                values = selectedYears;
                resultYears = "";
            } else {
                 values = selectedMoods;
                resultValues = "";
            }

            StringBuilder builder = new StringBuilder();


            // Selection is keyed by the item's type, not its title, so two items sharing a type
            // share one set entry. For example, with moods {"a"} selected, tapping "b" gives
            // {"a","b"} and a builder of "a,b,". The set is a HashSet, so the joined order follows
            // its iteration order, not the tap order.
            if (!values.contains(items.getType())) {
                values.add(items.getType());

                nameTextValue.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_round_tick_active, 0);
                nameTextValue.setCompoundDrawablePadding(14);
                nameTextValueLay.setBackgroundResource(R.drawable.shape_card_accent_fill);
                nameTextValueLay.setSelected(false);

                nameTextValue.setTextColor(getResources().getColor(R.color.white));


                // Empty types are skipped, so blank entries never produce doubled commas in the
                // joined string.
                for (String value : values) {
                    if (!TextUtils.isEmpty(value)) {
                        builder.append(value).append(",");
                    }
                }


            } else {
                values.remove(items.getType());

                nameTextValue.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_add, 0);
                nameTextValue.setCompoundDrawablePadding(6);
                nameTextValueLay.setBackgroundResource(R.drawable.shape_card_text_secondary_stroke);
                nameTextValueLay.setSelected(true);

                nameTextValue.setTextColor(getResources().getColor(R.color.text_primary));

                for (String value : values) {
                    if (!TextUtils.isEmpty(value)) {
                        builder.append(value).append(",");
                    }
                }

            }

            if (items.getIsfilter() == 1) {
                selectedYears = values;
                // Cutting at the last comma drops the trailing separator, turning "a,b," into
                // "a,b". An empty builder, whether from an empty set or one holding only blank
                // types, yields an empty string.
                if (builder.length() != 0)
                    resultYears = builder.substring(0, builder.lastIndexOf(","));
                else
                    resultYears = "";
            } else {
                selectedMoods = values;
                if (builder.length() != 0)
                    resultValues = builder.substring(0, builder.lastIndexOf(","));
                else
                    resultValues = "";
            }
            // The count is re-requested on every toggle, including deselecting the last tag, with
            // both current strings.
            moodSelectCount();
        });

        artistsTagContainer.addView(mView);
    }
    private void moodSelectCount() {
        String languageCode = PreferenceManager.getPreferredLanguageCode();

        VolleyRequest<String> request = new VolleyRequest<>(Request.Method.GET,
                ApiHelper.getMoodTracks(), String.class, false);
        request.putParam("l", languageCode);
        request.putParam("m", resultValues);
        request.putParam("year", resultYears);
        // The "count" parameter of "1" is sent with the mood and year strings on the mood-tracks
        // endpoint, and parseCountResponse reads only an integer "count" from the reply.
        request.putParam("count", "1");
        request.listener(response -> parseCountResponse(response));
        request.errorListener(error -> VolleyErrorHandler.handle(mContext, request, error, true));

        RequestManager.getInstance().addToRequestQueue(request, "API_MOOD_TRACKS_COUNT");
    }

    private void parseCountResponse(String response) {

        try {
            // A reply with no integer "count", or one that is not JSON, throws here and is only
            // logged, so the label keeps its previous text.
            moodcount(new JSONObject(response).getInt("count"));

        }
        catch (Exception e){
            Logger.writeExceptionFile(e);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Hides the soft keyboard for this fragment's window. getView() is non-null here because
        // onCreateView already returned the view.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private void moodcount(int count) {
        moodSelectedCnt.setVisibility(View.VISIBLE);
        // The label starts out hidden in the layout's default state and is shown the first time a
        // count arrives.
        moodSelectedCnt.setText("songs found "+count);
    }

}
