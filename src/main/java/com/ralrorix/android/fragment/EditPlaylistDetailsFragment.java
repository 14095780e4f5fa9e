/*
 * Lets the user edit an existing playlist's name, cover image, visibility mode and theme, then
 * sends the changes to the server. When the view is created it fetches the theme catalogue and
 * groups child themes under their parents; the theme bottom sheet and the visibility spinner store
 * the chosen ids and mode in fields. Tapping Done first uploads an attached image through a
 * multipart Ion request, whose success callback then posts the details through Volley; with no
 * image the details are posted at once. Only the details response can close the hosting activity.
 */
package com.ralrorix.android.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;
import com.ralrorix.android.R;
import com.ralrorix.android.activity.ManageMyPlaylistActivity;
import com.ralrorix.android.adapter.AdapterThemeExpandableListView;
import com.ralrorix.android.constant.ApiHelper;
import com.ralrorix.android.data.PlThemes;
import com.ralrorix.android.data.Playlist;
import com.ralrorix.android.network.RequestManager;
import com.ralrorix.android.network.VolleyErrorHandler;
import com.ralrorix.android.network.VolleyRequest;
import com.ralrorix.android.singleton.App;
import com.ralrorix.android.singleton.GlideApp;
import com.ralrorix.android.utils.BottomSheetExpandableListView;
import com.ralrorix.android.utils.EventHelper;
import com.ralrorix.android.utils.FirebaseHelper;
import com.ralrorix.android.utils.Helper;
import com.ralrorix.android.utils.Logger;
import com.ralrorix.android.utils.PhotoChooser;
import com.ralrorix.android.utils.PreferenceManager;
import com.ralrorix.android.utils.ToastHelper;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import static android.app.Activity.RESULT_OK;

/**
 * Registered as its own spinner listener in initWidgets, so onItemSelected turns the visibility
 * choice into selectedMode.
 */
public class EditPlaylistDetailsFragment extends Fragment implements AdapterView.OnItemSelectedListener {
    private static final String TAG = EditPlaylistDetailsFragment.class.getSimpleName();
    private View view;
    private ImageView imgPlaylistImage;
    ManageMyPlaylistActivity mContext;
    private EditText etPlaylistName;
    private TextView tvThemeText;
    int size = 20;
    Playlist plData = new Playlist();
    ArrayList<PlThemes> mParentThemeList = new ArrayList<>();
    ArrayList<PlThemes> mChildThemeList = new ArrayList<>();
    /**
     * Maps each parent theme id to the child themes whose parentId matches it case-insensitively;
     * parseResponse builds it and showCategoryList hands it to the list adapter.
     */
    HashMap<String, ArrayList<PlThemes>> mPlSubThemes = new HashMap<>();
    /**
     * Starts at 0, so the first expansion of any other group collapses group 0 even if it was
     * never opened.
     */
    private int lastExpandedGroupPosition;
    private PlThemes groupBeanSel;
    private PlThemes childBeanSel;
    String selectedGroupThemeId = "";
    String selectedChildThemeId = "";
    /**
     * Defaults to 1, the same value the spinner's first position (public) maps to, so the mode is
     * consistent before the user picks.
     */
    int selectedMode = 1;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The cast requires the host to be ManageMyPlaylistActivity; any other host throws a
        // ClassCastException on attach.
        this.mContext = (ManageMyPlaylistActivity) context;
    }

    /**
     * Fills the parent list, the child list and the parent-to-children map from a JSON object
     * holding "parent" and "child" arrays, both decoded with Gson into PlThemes lists.
     */
    private void parseResponse(String resp) {
        if (resp != null) {
            try {
                JSONObject jsonObject = new JSONObject(resp);
                // Clearing first means a repeated response replaces the data rather than appending
                // duplicates.
                mParentThemeList.clear();
                mChildThemeList.clear();
                mPlSubThemes.clear();

                JSONArray jsonArrayParentThemes = jsonObject.getJSONArray("parent");
                JSONArray jsonArrayChildThemes = jsonObject.getJSONArray("child");

                ArrayList<PlThemes> parentList = new GsonBuilder().create().fromJson(String.valueOf(jsonArrayParentThemes), new TypeToken<ArrayList<PlThemes>>() {
                }.getType());
                mParentThemeList.addAll(parentList);

                ArrayList<PlThemes> plSubThemeList = new ArrayList<>();
                plSubThemeList = new GsonBuilder().create().fromJson(String.valueOf(jsonArrayChildThemes), new TypeToken<ArrayList<PlThemes>>() {
                }.getType());

                mChildThemeList = plSubThemeList;
                for (int i = 0; i < mParentThemeList.size(); i++) {
                    ArrayList<PlThemes> subThemeList = new ArrayList<>();
                    for (int j = 0; j < mChildThemeList.size(); j++) {
                        // Matching ignores case: a parent with id "A" collects children whose
                        // parentId is "a" or "A". The nested loop costs parents times children
                        // comparisons.
                        if (mParentThemeList.get(i).getId().equalsIgnoreCase(mChildThemeList.get(j).getParentId())) {
                            subThemeList.add(mChildThemeList.get(j));
                        }
                    }
                    // A parent with no matching child still gets an empty list, so a lookup by any
                    // parent id finds a list.
                    mPlSubThemes.put(mParentThemeList.get(i).getId(), subThemeList);
                }
            } catch (Exception e) {
                // If either array is missing, the exception comes after the clears, so all three
                // collections stay empty and the theme sheet shows nothing.
                Logger.writeExceptionFile(e);
            }
        }
    }

    /**
     * Reads the playlist name from the text field at call time and queues a Volley update carrying
     * the name, mode and group theme id.
     */
    private void sendUpdatedDataToServer() {

        String versionName;
        try {
            versionName = App.getInstance().getPackageManager().getPackageInfo(App.getInstance().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // A fixed fallback string is sent as appversion when the package lookup fails.
            versionName = "8.0.0";
        }
        try {
            VolleyRequest<String> request = new VolleyRequest<String>(ApiHelper.playlistModule(), String.class, false);
            request.putParam("ip", PreferenceManager.getRalrorixGuid());
            request.putParam("type", "updatepl");
            request.putParam("plid", plData.getId());
            // The name is URL-encoded here, and initWidgets URL-decodes the stored name, so the
            // text round-trips through the server.
            request.putParam("name", URLEncoder.encode(etPlaylistName.getText().toString(), "UTF-8"));
            request.putParam("plMode", URLEncoder.encode("" + selectedMode, "UTF-8"));
            request.putParam("deviceid", Helper.getDeviceMac());
            request.putParam("appversion", versionName);
            // Only the group theme id is sent; it is an empty string until a group is clicked in
            // the theme sheet.
            request.putParam("plTheme", URLEncoder.encode(selectedGroupThemeId, "UTF-8"));

            request.listener(response -> parseUpdatePlaylist(response));
            request.errorListener(error -> {
                VolleyErrorHandler.handle(mContext, request, error, true);
            });
            RequestManager.getInstance().addToRequestQueue(request, "API_PLAYLIST_DETAILS_UPDATE");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // Camera or gallery pick.
            case PhotoChooser.REQUEST_PICK_IMAGE:
                if (resultCode == RESULT_OK) {
                    // A gallery pick returns a content URI in the intent; a camera capture returns
                    // none, so the chooser's stored camera URI is used instead.
                    if (!(data == null || data.getData() == null)) {
                        mPhotoChooser.handleGalleryResult(data);
                    } else {
                        mPhotoChooser.handleCameraResult(mPhotoChooser.getCameraUri());
                    }
                } else {
                    // On a cancelled pick, an image chosen earlier is shown again and kept as
                    // attached.
                    if (this.profileImgUri != null) {
                        isImageAttached = true;
                        imgPlaylistImage.setImageURI(this.profileImgUri);
                    }
                }
                break;

            // Crop result.
            case PhotoChooser.REQUEST_CROP_IMAGE:
                if (resultCode == RESULT_OK) {
                    // A confirmed crop replaces profileImgUri, and its path becomes the file sent
                    // by uploadImageToServer.
                    this.profileImgUri = mPhotoChooser.getCropImageUrl();
                    isImageAttached = true;
                    imgPlaylistImage.setImageURI(mPhotoChooser.getCropImageUrl());
                } else {
                    // If the crop is not confirmed, the URI returned in the intent is used
                    // instead. profileImgUri takes that value only when it is not null.
                    Uri profileImgURITemp = data != null ? data.getData() : null;
                    if (profileImgURITemp != null) {
                        this.profileImgUri = profileImgURITemp;
                        isImageAttached = true;
                        imgPlaylistImage.setImageURI(profileImgURITemp);
                    }
                }
                break;
        }

    }

    /**
     * Holds the URI of the last chosen or cropped image; uploadImageToServer turns its path into
     * the uploaded File.
     */
    private Uri profileImgUri;

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The theme catalogue is requested each time the view is created, and parseResponse
        // replaces the previous data.
        playlistThemeRequest();
        FirebaseHelper.logEvent("FE_" + TAG, "PAGE_VISIT");
    }

    private void playlistThemeRequest() {
        VolleyRequest<String> request = new VolleyRequest<String>(ApiHelper.getPlThemesAndSubThemes(), String.class, false);
        request.listener(response -> parseResponse(response));
        request.errorListener(error -> {
            VolleyErrorHandler.handle(mContext, request, error, true);
        });
        RequestManager.getInstance().addToRequestQueue(request, "API_THEMES");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The chooser dialog reopens only when this request code comes back with its first
        // permission granted; a denial or empty result does nothing.
        if (requestCode == MY_PERMISSION_STORAGE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                mPhotoChooser.showAlertDialog(false);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Replaces the empty default Playlist with the one passed in the arguments under
            // "playlist".
            plData = getArguments().getParcelable("playlist");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is cached in a field, so a recreated view reuses it and initWidgets
        // and the feature event run once per fragment instance.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_edit_playlists_details, container, false);
            EventHelper.eventFeatureUsed("EditPlaylist Details");
            initWidgets();
        }
        return view;
    }

    private void pickImage() {
        // A new chooser is built on every tap and stored in mPhotoChooser, which onActivityResult
        // and onRequestPermissionsResult then use.
        mPhotoChooser = new PhotoChooser(EditPlaylistDetailsFragment.this, false);
    }

    private PhotoChooser mPhotoChooser = null;
    static final int MY_PERMISSION_STORAGE = 103;
    /**
     * Set only in onActivityResult; it decides whether Done goes through the image upload before
     * the details update.
     */
    private boolean isImageAttached = false;

    private TextView tvDone;

    public void initWidgets() {
        imgPlaylistImage = view.findViewById(R.id.img_playlist_prof_img);
        etPlaylistName = view.findViewById(R.id.et_playlist_name);
        tvThemeText = view.findViewById(R.id.tv_playlist_theme);
        Spinner spinner = view.findViewById(R.id.sp_edit_drop_down);
        tvDone = view.findViewById(R.id.label_done);
        ImageView imgUploadImage = view.findViewById(R.id.img_playlist_image_upload);

        // The stored name is URL-decoded for display, matching the encoding applied in
        // sendUpdatedDataToServer.
        if (!TextUtils.isEmpty(plData.getPlName())) {
            try {
                etPlaylistName.setText(URLDecoder.decode(plData.getPlName(), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        if (!TextUtils.isEmpty(plData.getPlImage())) {
            GlideApp.with(mContext).load(plData.getPlImage()).placeholder(R.drawable.img_default_square).error(R.drawable.img_default_square).into(imgPlaylistImage);
        }
        imgUploadImage.setOnClickListener(v -> pickImage());

        // The image upload is started first. When an image is attached, the details update is
        // sent only after the upload succeeds; otherwise it is sent at once. The update response
        // alone decides whether the screen closes.
        tvDone.setOnClickListener(v -> {
            // With no image attached this call does nothing and the next line sends the details;
            // with an image, the upload callback sends them instead, so the update is sent once
            // either way.
            uploadImageToServer();
            if (!isImageAttached)
                sendUpdatedDataToServer();
        });

        spinner.setOnItemSelectedListener(EditPlaylistDetailsFragment.this);
        // Visibility options for the playlist
        List<String> categories = new ArrayList<>();
        // Order matters: onItemSelected maps position 0, 1 and 2 to these three entries.
        categories.add(getResources().getString(R.string.public_access));
        categories.add(getResources().getString(R.string.private_access));
        categories.add(getResources().getString(R.string.friends_access));

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(mContext, R.layout.text_theme_spinner_list, R.id.spinner_text, categories);
        // Specify the layout to use when the list of choices appears
        dataAdapter.setDropDownViewResource(R.layout.text_spinner_dropdown_item);
        spinner.setAdapter(dataAdapter);

        tvThemeText.setOnClickListener(v -> showCategoryList());
    }

    /**
     * Posts the playlist id, user guid and image file as multipart data and calls
     * sendUpdatedDataToServer only after the upload completes without an exception.
     */
    private void uploadImageToServer() {
        if (isImageAttached) {
            Builders.Any.M ionBuilder = Ion.with(EditPlaylistDetailsFragment.this).load(ApiHelper.updatePlaylist())
                    .uploadProgressHandler(((uploaded, total) -> {
                        Logger.d("Uploaded ", uploaded + "/" + total);
                    }))
                    .setTimeout(300 * 1000)
                    .setMultipartParameter("plId", plData.getId())
                    .setMultipartParameter("uid", PreferenceManager.getRalrorixGuid());
            if (isImageAttached)
                ionBuilder.setMultipartFile("pl_pic_photo_file", new File(profileImgUri.getPath()));
            // On an exception the user is told and the details are not sent; otherwise the
            // details update follows.
            ionBuilder.asJsonObject().setCallback((e, result) -> {
                if (e != null) {
                    e.printStackTrace();
                    ToastHelper.showShort(mContext, "OOPS, something went wrong!");
                    return;
                }
                sendUpdatedDataToServer();
            });
        }
    }

    /**
     * A status of 1 shows the server message and closes the activity with its exit transition; a
     * missing status defaults to 0 and, like any other value, only shows the message.
     */
    private void parseUpdatePlaylist(String response) {
        if (response != null) {
            try {
                JSONObject jsonObject = new JSONObject(response);

                int status = jsonObject.optInt("status", 0);
                String statusMsg = jsonObject.optString("statusMsg");

                Logger.t("statusMsg", statusMsg);
                if (status == 1) {
                    ToastHelper.showShort(mContext, statusMsg);
                    mContext.supportFinishAfterTransition();
                } else {
                    ToastHelper.showShort(mContext, statusMsg);
                }
            } catch (Exception e) {
                // Unparseable JSON shows a generic toast, leaving the screen open so the user can
                // retry.
                ToastHelper.showShort(mContext, "OOPS, something went wrong!");
                Logger.writeExceptionFile(e);
            }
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

    public void showCategoryList() {
        // A new dialog and adapter are built on every call, but the adapter receives the
        // fragment's shared lists, so selection flags set on the theme beans carry over to the
        // next opening.
        BottomSheetDialog mBottomSheetDialog = new BottomSheetDialog(mContext, R.style.BottomSheetTheme_Transparent);
        View sheetView = LayoutInflater.from(mContext).inflate(R.layout.bottom_sheet_theme_list_old, null);
        mBottomSheetDialog.setContentView(sheetView);
        mBottomSheetDialog.setCanceledOnTouchOutside(true);
        TextView txtOK = (TextView) sheetView.findViewById(R.id.theme_selection_ok);
        txtOK.setText("Done");
        txtOK.setOnClickListener(view -> mBottomSheetDialog.dismiss());

        // Setup action handlers
        final BottomSheetExpandableListView selectThemeListView = sheetView.findViewById(R.id.select_theme_list);
        AdapterThemeExpandableListView listAdapter = new AdapterThemeExpandableListView(mContext,
                mParentThemeList, mPlSubThemes);
        selectThemeListView.setAdapter(listAdapter);
        selectThemeListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {

                PlThemes themeBean = (PlThemes) listAdapter.getGroup(groupPosition);
                // The clicked group is marked selected and every other parent is cleared, so at
                // most one group carries the flag after a click.
                themeBean.setSelected(true);
                groupBeanSel = themeBean;

                clearOtherSelectedBeanStatus(groupPosition);
                listAdapter.notifyDataSetChanged();
                tvThemeText.setText(groupBeanSel.getTitle());
                selectedGroupThemeId = groupBeanSel.getId();
                // Returning false lets the list run its default expand or collapse for the group.
                return false;
            }

            private void clearOtherSelectedBeanStatus(int groupPosition) {
                for (int i = 0; i < mParentThemeList.size(); i++) {
                    if (i != groupPosition)
                        mParentThemeList.get(i).setSelected(false);
                }
            }
        });

        selectThemeListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                                        int childPosition, long id) {

                PlThemes themeBean = (PlThemes) listAdapter.getGroup(groupPosition);

                // getChild is cast to the whole sublist here, and the clicked entry is then picked
                // out by childPosition.
                ArrayList<PlThemes> subMenuList = (ArrayList<PlThemes>) listAdapter.getChild(groupPosition, childPosition);

                subMenuList.get(childPosition).setSelected(true);
                // Sibling children are cleared and the list refreshed only when the parent is
                // already marked selected; otherwise the earlier child flags remain.
                if (themeBean.isSelected()) {
                    for (int i = 0; i < subMenuList.size(); i++) {
                        if (i != childPosition) {
                            subMenuList.get(i).setSelected(false);
                        }
                    }
                    listAdapter.notifyDataSetChanged();
                }

                childBeanSel = subMenuList.get(childPosition);
                groupBeanSel = themeBean;

                tvThemeText.setText(childBeanSel.getTitle());
                // The child id is kept apart from selectedGroupThemeId, and the label shows the
                // child title.
                selectedChildThemeId = childBeanSel.getId();

                return false;
            }
        });

        // Keep only one group expanded at a time
        selectThemeListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                // Expanding group 2 while lastExpandedGroupPosition is 0 collapses group 0 and
                // records 2, so only one group stays open.
                if (groupPosition != lastExpandedGroupPosition) {
                    selectThemeListView.collapseGroup(lastExpandedGroupPosition);
                }
                lastExpandedGroupPosition = groupPosition;
            }
        });
        listAdapter.notifyDataSetChanged();
        selectThemeListView.post(() -> {
        // Runs after layout so the last visible position is known; if the last parent row is not
        // visible, the list overflows and the sheet is given a fixed height.
        if (selectThemeListView.getLastVisiblePosition() != (mParentThemeList.size() - 1)) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            mContext.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            // The sheet takes three quarters of the screen: with a height of 2000 pixels, height
            // is 500 and peekHeight is 1500.
            int height = displayMetrics.heightPixels / 4;
            int peekHeight = displayMetrics.heightPixels - height;

            View bottomSheet = sheetView.findViewById(R.id.layout_bottom_sheet);
            BottomSheetBehavior.from((View) bottomSheet.getParent()).setPeekHeight(peekHeight);
            bottomSheet.getLayoutParams().height = peekHeight;
            bottomSheet.requestLayout();
        }
        });
        mBottomSheetDialog.show();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Positions map to server modes as public 0 to 1, private 1 to 0 and friends 2 to 2; any
        // other position leaves selectedMode unchanged.
        if (position == 0) {
            // Public
            selectedMode = 1;
        } else if (position == 1) {
            // Private
            selectedMode = 0;
        } else if (position == 2) {
            //Friends
            selectedMode = 2;
        }
    }

    /**
     * With nothing selected, the last mode, or the default of 1, is kept.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

}
