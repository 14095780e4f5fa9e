/*
 * Lets the user name a new playlist, pick a visibility mode and a theme, and send it to the server
 * as a create request, optionally with songs passed in the arguments. On its first view creation
 * it wires the widgets and requests the theme list; parseResponse fills the parent list and a map
 * from parent id to child themes, and showCategoryList's bottom sheet reads those shared
 * collections by reference. Theme taps and spinner choices are only stored in fields, and the
 * create button reads them later to build the request. parseCreateResponse handles the reply: on
 * success it bumps a stored created count and finishes the host activity, and on failure it leaves
 * the screen open with the server's message. The sheet shows no entries until the theme response
 * has arrived.
 */
package com.ralrorix.android.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.instabug.survey.Surveys;
import com.ralrorix.android.R;
import com.ralrorix.android.activity.ManageMyPlaylistActivity;
import com.ralrorix.android.adapter.AdapterThemeExpandableListView;
import com.ralrorix.android.constant.ApiHelper;
import com.ralrorix.android.data.PlThemes;
import com.ralrorix.android.data.PlaylistResponse;
import com.ralrorix.android.network.RequestManager;
import com.ralrorix.android.network.VolleyErrorHandler;
import com.ralrorix.android.network.VolleyRequest;
import com.ralrorix.android.utils.BottomSheetExpandableListView;
import com.ralrorix.android.utils.EventHelper;
import com.ralrorix.android.utils.FirebaseHelper;
import com.ralrorix.android.utils.Helper;
import com.ralrorix.android.utils.Logger;
import com.ralrorix.android.utils.PreferenceManager;
import com.ralrorix.android.utils.ToastHelper;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class SmartPlCreatePlaylistFragment extends Fragment implements AdapterView.OnItemSelectedListener {
    /**
     * Also builds the page-visit event name, giving "FE_SmartPlCreatePlaylistFragment".
     */
    private static final String TAG = SmartPlCreatePlaylistFragment.class.getSimpleName();
    private View view;
    ManageMyPlaylistActivity mContext;
    /**
     * Both stay empty until a theme is tapped; only the child id is sent with the create request,
     * while the group id is stored but never sent.
     */
    String selectedGroupThemeId = "", selectedChildThemeId = "";
    EditText createPlaylistTitleEditText;

    ProgressBar progressbar;
    TextView themeText, createPlaylistNext;
    /**
     * An empty or null value takes the first create branch; any other value takes the second,
     * which also sends pltype, tvalue and dtype.
     */
    public String songId = "";
    /**
     * The default of 1 matches spinner position 0, "Public", under the mapping in onItemSelected.
     */
    int selectedMode = 1;
    String fromScreen = "";

    ArrayList<PlThemes> mParentThemeList = new ArrayList<>();
    ArrayList<PlThemes> mChildThemeList = new ArrayList<>();
    /**
     * Keyed by parent theme id; each value holds that parent's child themes and is rebuilt in
     * parseResponse.
     */
    HashMap<String, ArrayList<PlThemes>> mPlSubThemes = new HashMap<>();
    private PlThemes groupBeanSel, childBeanSel;
    /**
     * Starts at 0, so the first expansion of any other group also asks the list to collapse group
     * 0.
     */
    private int lastExpandedGroupPosition;
    private String type,tValue,fromSource;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The fragment must be attached to ManageMyPlaylistActivity; any other host makes this
        // cast throw.
        mContext = (ManageMyPlaylistActivity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing key yields null, so songId, fromScreen, type, fromSource and tValue may each
        // be null here.
        if (getArguments() != null) {
            songId = getArguments().getString("songId");
            fromScreen = getArguments().getString("from");
            type = getArguments().getString("type");
            fromSource = getArguments().getString("fromSource");
            tValue = getArguments().getString("tvalue");

        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FirebaseHelper.logEvent("FE_" + TAG, "PAGE_VISIT");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is cached, so widget wiring and the theme request run only once per
        // fragment instance, even when onCreateView is called again.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_create_playlist, container, false);
            initWidgets();
            playlistThemeRequest();
        }

        return view;
    }

    private void playlistThemeRequest() {
        // The raw response string goes to parseResponse; failures go to the shared handler along
        // with the request itself.
        VolleyRequest<String> request = new VolleyRequest<>(ApiHelper.getPlThemesAndSubThemes(), String.class, false);
        request.listener(response -> {
            SmartPlCreatePlaylistFragment.this.parseResponse(response);
        });
        request.errorListener(error -> {
            VolleyErrorHandler.handle(mContext, request, error, true);
        });
        RequestManager.getInstance().addToRequestQueue(request, "API_THEMES");
    }

    private void initWidgets() {
        ImageView close = view.findViewById(R.id.close_btn);
        themeText = view.findViewById(R.id.create_playlist_theme_text);
        createPlaylistTitleEditText = view.findViewById(R.id.create_playlist_title_edit_text);
        createPlaylistNext = view.findViewById(R.id.create_playlist_next);
        progressbar = view.findViewById(R.id.progress_bar);
        Spinner spinner = view.findViewById(R.id.mode_drop_down);
        // Finishes the whole host activity rather than just removing this fragment.
        close.setOnClickListener(view -> {
            getActivity().finish();
        });
        /*ClickListener for create button*/
        createPlaylistNext.setOnClickListener(view -> {
            if (validateFields()) {
                try {
                    // Null from the arguments is turned into "" so the equals check below cannot
                    // throw and "songs" is sent as empty.
                    if(songId == null){
                        songId = "";
                    }
                    if (songId.equals("")) {
                        VolleyRequest<String> request = new VolleyRequest<>(ApiHelper.createPlaylist(), String.class, false);
                        request.putParam("type", "create");
                        // The name and guid are URL-encoded as UTF-8, so "My Mix" is sent as
                        // "My+Mix"; songId is sent as is.
                        request.putParam("name", URLEncoder.encode(createPlaylistTitleEditText.getText().toString(), "UTF-8"));
                        request.putParam("ip", URLEncoder.encode(PreferenceManager.getRalrorixGuid(), "UTF-8"));
                        request.putParam("songs", songId);
                        // The int mode becomes its decimal text, so Private is sent as "0".
                        request.putParam("plMode", URLEncoder.encode(selectedMode + "", "UTF-8"));
                        // themeType and plTheme both carry the child theme id, which is "" when no
                        // child theme was tapped.
                        request.putParam("themeType", URLEncoder.encode(selectedChildThemeId, "UTF-8"));
                        request.putParam("plTheme", URLEncoder.encode(selectedChildThemeId, "UTF-8"));
                        request.putParam("pltype", "");
                        request.putParam("tvalue", "");
                        request.putParam("chId",PreferenceManager.getPreferredLanguageCode());
                        request.putParam("deviceid", Helper.getDeviceMac());
                        request.putParam("appversion","8.2.22");
                        request.listener(response -> {
                            SmartPlCreatePlaylistFragment.this.parseCreateResponse(response);
                        });
                        request.errorListener(error -> {
                            VolleyErrorHandler.handle(mContext, request, error, true);
                        });
                        RequestManager.getInstance().addToRequestQueue(request, "API_CREATE_PLAYLIST");
                    } else {
                        VolleyRequest<String> request = new VolleyRequest<>(ApiHelper.createPlaylist(), String.class, false);
                        request.putParam("type", "create");
                        request.putParam("name", URLEncoder.encode(createPlaylistTitleEditText.getText().toString(), "UTF-8"));
                        request.putParam("ip", URLEncoder.encode(PreferenceManager.getRalrorixGuid(), "UTF-8"));
                        request.putParam("songs", songId);
                        request.putParam("plMode", URLEncoder.encode(selectedMode + "", "UTF-8"));
                        request.putParam("themeType", URLEncoder.encode(selectedChildThemeId, "UTF-8"));
                        request.putParam("plTheme", URLEncoder.encode(selectedChildThemeId, "UTF-8"));
                        request.putParam("pltype", type);
                        // type and tValue come from the arguments and may be null.
                        request.putParam("tvalue", tValue);
                        request.putParam("chId",PreferenceManager.getPreferredLanguageCode());
                        request.putParam("deviceid", Helper.getDeviceMac());
                        request.putParam("dtype","2");
                        request.putParam("appversion","8.2.22");
                        request.listener(response -> {
                            SmartPlCreatePlaylistFragment.this.parseCreateResponse(response);
                        });
                        request.errorListener(error -> {
                            VolleyErrorHandler.handle(mContext, request, error, true);
                        });
                        RequestManager.getInstance().addToRequestQueue(request, "API_CREATE_PLAYLIST");
                    }
                } catch (Exception e) {
                    Logger.writeExceptionFile(e);
                }
            } else {
                // validateFields only rejects an empty title, so a title of spaces passes.
                ToastHelper.showShort(mContext, "Please Enter the Playlist Name");
            }
        });

        // SP - Select Playlist Mode
        spinner.setOnItemSelectedListener(this);
        // Order matters: onItemSelected maps positions 0, 1, 2 to modes 1, 0, 2.
        List<String> categories = new ArrayList<String>();
        categories.add("Public");
        categories.add("Private");
        categories.add("Friends");

        // Creating adapter for spinner
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(mContext, R.layout.text_theme_spinner_list,R.id.spinner_text, categories);


        // Drop down for spinner
        dataAdapter.setDropDownViewResource(R.layout.text_spinner_dropdown_item);

        // attaching data adapter to spinner
        spinner.setAdapter(dataAdapter);

        themeText.setOnClickListener((v) -> showCategoryList());
    }

    private void parseCreateResponse(String response) {
        // A null response is ignored without any message.
        if (response != null) {
            PlaylistResponse mResponse = new PlaylistResponse();
            try {
                // If parsing throws, mResponse stays the default-constructed object, and its
                // status decides which branch runs.
                mResponse = new GsonBuilder().create().fromJson(response, PlaylistResponse.class);
            } catch (Exception e) {
                Logger.writeExceptionFile(e);
            }
            if (mResponse.getStatus() == 1) {
                // The count is stored first and read back for the user property, so a count of 3
                // becomes 4 and the property is set to "4".
                PreferenceManager.setPlaylistCreatedCount(PreferenceManager.getPlaylistCreatedCount() + 1);
                FirebaseHelper.setUserProperty("FA_PlaylistCreatedCount",String.valueOf(PreferenceManager.getPlaylistCreatedCount()));
                // Only when the source is "smartpl" is the outcome logged and the configured
                // survey shown; this happens on both success and failure.
                if(fromSource.equalsIgnoreCase("smartpl")){
                    EventHelper.logFBEvent("RALRORIX_SMART_PLAYLIST","Completed");
                    Surveys.showSurvey(PreferenceManager.getSmartPlaylistSurvey());
                }
                ToastHelper.showShort(mContext, mResponse.getStatusMessage());

                // On success, remote preferences are fetched before the host activity closes with
                // its finishing transition.
                Helper.getRemoteUserPreferencesV2(mContext, "SMARTPL");
                mContext.supportFinishAfterTransition();
            } else {
                if(fromSource.equalsIgnoreCase("smartpl")){
                    EventHelper.logFBEvent("RALRORIX_SMART_PLAYLIST","Failed");
                    Surveys.showSurvey(PreferenceManager.getSmartPlaylistSurvey());
                }
                ToastHelper.showShort(mContext, mResponse.getStatusMessage());
            }
        }
    }
    public void showCategoryList() {
        // A new dialog and adapter are built on each call, but they share the fragment's lists, so
        // selection flags survive between openings.
        BottomSheetDialog categoryListDialog = new BottomSheetDialog(mContext, R.style.BottomSheetTheme_Transparent);
        View bottomSheetView = LayoutInflater.from(mContext).inflate(R.layout.bottom_sheet_theme_list_old, null);
        categoryListDialog.setContentView(bottomSheetView);
        categoryListDialog.setCanceledOnTouchOutside(true);
        TextView btnOK = bottomSheetView.findViewById(R.id.theme_selection_ok);
        btnOK.setOnClickListener((v) -> categoryListDialog.dismiss());

        BottomSheetExpandableListView listView = bottomSheetView.findViewById(R.id.select_theme_list);
        AdapterThemeExpandableListView listAdapter = new AdapterThemeExpandableListView(mContext, mParentThemeList, mPlSubThemes);
        listView.setAdapter(listAdapter);

        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View clickedView, int groupPosition, long id) {
                // The adapter's group object is the same instance held in mParentThemeList, so
                // flagging it here marks the shared list.
                PlThemes selectedBean = (PlThemes) listAdapter.getGroup(groupPosition);
                selectedBean.setSelected(true);
                groupBeanSel = selectedBean;
                clearOtherSelectedBeanStatus(groupPosition);
                listAdapter.notifyDataSetChanged();
                themeText.setText(groupBeanSel.getTitle());
                selectedGroupThemeId=groupBeanSel.getId();
                // Returning false leaves the list's default expand or collapse handling in place;
                // a previously chosen child id is not reset.
                return false;
            }

            private void clearOtherSelectedBeanStatus(int position) {
                for (int i = 0; i < mParentThemeList.size(); i++) {
                    if (i != position)
                        mParentThemeList.get(i).setSelected(false);
                }
            }
        });

        listView.setOnChildClickListener((ExpandableListView parent, View clickedView, int groupPosition, int childPosition, long id) -> {
            PlThemes selectedBean = (PlThemes) listAdapter.getGroup(groupPosition);
            // The adapter's getChild result is cast to the group's full child list, which is then
            // indexed by childPosition.
            ArrayList<PlThemes> childBeans = (ArrayList<PlThemes>) listAdapter.getChild(groupPosition, childPosition);
            PlThemes childSelectedBean = childBeans.get(childPosition);

            childSelectedBean.setSelected(true);
            // Sibling flags are cleared and the list refreshed only when the parent group is
            // already flagged selected.
            if (selectedBean.isSelected()) {
                for (int i = 0; i < childBeans.size(); i++) {
                    if (i != childPosition)
                        childBeans.get(i).setSelected(false);
                }
                listAdapter.notifyDataSetChanged();
            }
            childBeanSel = childBeans.get(childPosition);
            groupBeanSel = selectedBean;

            themeText.setText(childBeanSel.getTitle());
            // This id replaces any earlier choice and is what the create request sends.
            selectedChildThemeId=childBeanSel.getId();
            return false;
        });
        listView.setOnGroupExpandListener((groupPosition) -> {
            // Keeps at most one group open by collapsing the previously expanded one.
            if (groupPosition != lastExpandedGroupPosition)
                listView.collapseGroup(lastExpandedGroupPosition);

            lastExpandedGroupPosition = groupPosition;
        });
        listAdapter.notifyDataSetChanged();

        // The sheet is resized only when the last parent row is not reported as the last visible
        // position.
        if (listView.getLastVisiblePosition() != (mParentThemeList.size() - 1)) {

            DisplayMetrics displayMetrics = new DisplayMetrics();
            mContext.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            // A quarter of the screen height is the peek and the rest is the sheet height, so a
            // 2000 px screen gives peek 500 and height 1500.
            int peekHeight = displayMetrics.heightPixels / 4;
            int height = displayMetrics.heightPixels - peekHeight;


            View bottomSheetInternal = bottomSheetView.findViewById(R.id.layout_bottom_sheet);
            // The behavior is taken from the parent of the inner layout, the container the dialog
            // places the content in.
            BottomSheetBehavior bottomSheetBehaviour = BottomSheetBehavior.from((View) bottomSheetInternal.getParent());
            bottomSheetBehaviour.setPeekHeight(peekHeight);
            bottomSheetInternal.getLayoutParams().height = height;
        }
        categoryListDialog.show();
    }

    private void parseResponse(String response) {
        if (response != null) {
            try {
                JSONObject mainObject = new JSONObject(response);
                // The collections are cleared before refilling so a repeated response cannot
                // duplicate themes.
                mParentThemeList.clear();
                mChildThemeList.clear();
                mPlSubThemes.clear();
                mParentThemeList.addAll(new GsonBuilder().create().fromJson(String.valueOf(mainObject.getJSONArray("parent")), new TypeToken<ArrayList<PlThemes>>() {
                }.getType()));
                // The child list is reassigned rather than appended to, so the list object changes
                // on every parse.
                mChildThemeList = new GsonBuilder().create().fromJson(String.valueOf(mainObject.getJSONArray("child")), new TypeToken<ArrayList<PlThemes>>() {
                }.getType());
                // Every parent gets a map entry, even an empty one; children are matched
                // case-insensitively on parentId, and a child whose parentId matches no parent is
                // left out of the map.
                for (int i = 0; i < mParentThemeList.size(); i++) {
                    ArrayList<PlThemes> subThemes = new ArrayList<>();
                    for (int j = 0; j < mChildThemeList.size(); j++) {
                        if (mParentThemeList.get(i).getId().equalsIgnoreCase(mChildThemeList.get(j).getParentId()))
                            subThemes.add(mChildThemeList.get(j));
                    }
                    // A repeated parent id overwrites that key's earlier entry.
                    mPlSubThemes.put(mParentThemeList.get(i).getId(), subThemes);
                }
            } catch (Exception e) {
                // Because the collections were cleared first, a failure partway through leaves
                // them partly filled.
                Logger.writeExceptionFile(e);
            }
        }

    }

    /*validation for playlist creation*/
    private boolean validateFields() {
        // Compares the raw text with "", so only a fully empty field fails.
        if (!createPlaylistTitleEditText.getText().toString().equals("")) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    // SP - Select Playlist Mode
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The spinner position maps to the server mode value: Public to 1, Private to 0, Friends
        // to 2.
        if (position == 0) {
            selectedMode = 1;
        } else if (position == 1) {
            selectedMode = 0;
        } else if (position == 2) {
            selectedMode = 2;
        }
    }

    /**
     * Leaves selectedMode at its last value.
     */
    @Override
    public void onNothingSelected(AdapterView<?> arg0) {
    }
}
