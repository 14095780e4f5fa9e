/*
 * Collects the profile details a signed-in user still lacks (a profile image, an email and a birth
 * year), sends them to the server, and then opens the home screen. prepareObjects shows each
 * section whose stored preference value is empty. onClick reads those same stored values to decide
 * which of two requests to send: uploadProfileImage posts the image as multipart data through Ion,
 * and updateProfileDetail queues a Volley request carrying only the fields still missing. The
 * image reaches the form through PhotoChooser and onActivityResult, which set profileImgUri and
 * isImageAttached, and the birth year comes from a bottom-sheet list of years. Both requests
 * report to the host activity through onProgressChanged, and onAttach requires the host to
 * implement it.
 */
package com.ralrorix.android.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.android.volley.Response;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;
import com.ralrorix.android.R;
import com.ralrorix.android.activity.HomeActivity;
import com.ralrorix.android.constant.ApiHelper;
import com.ralrorix.android.interfaces.SignInActivityInterface;
import com.ralrorix.android.network.RequestManager;
import com.ralrorix.android.network.VolleyErrorHandler;
import com.ralrorix.android.network.VolleyRequest;
import com.ralrorix.android.utils.AlertHelper;
import com.ralrorix.android.utils.Helper;
import com.ralrorix.android.utils.IntentHelper;
import com.ralrorix.android.utils.Logger;
import com.ralrorix.android.utils.PhotoChooser;
import com.ralrorix.android.utils.PreferenceManager;
import com.ralrorix.android.utils.ToastHelper;
import com.ralrorix.android.widget.RecyclerView.BottomSheetListView;
import com.ralrorix.android.widget.fab.FloatingActionButton;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationCompleteFragment extends Fragment implements View.OnClickListener {

    private Context mContext;
    private SignInActivityInterface mListener;
    private View mRootView;
    private AppCompatTextView btnSkip;
    private TextView tvWelcomeUser, hintProfileImage, tvWhy, tvBirth;
    private ImageView ivUserProfilePicture;
    private ConstraintLayout btnEmailLay, btnBirthLay;
    private EditText edEmail;
    private FloatingActionButton btnChooseProfilePic;
    /**
     * Replaced on every tap of the choose-picture button. onActivityResult and
     * onRequestPermissionsResult dereference it, so those callbacks assume a pick has already been
     * started.
     */
    private PhotoChooser mPhotoChooser = null;
    /**
     * Set together with isImageAttached in onActivityResult. uploadProfileImage sends this Uri's
     * getPath() as a File, so it must point at a local file path.
     */
    private Uri profileImgUri;
    /**
     * Gates both the upload and the navigation. While it is true, the detail request leaves
     * navigation to the upload callback.
     */
    private boolean isImageAttached = false;
    private Button submitButton;
    private BottomSheetDialog bottomSheetDialog;
    /**
     * Holds the last year picked in the bottom sheet. The requests read the year back from
     * tvBirth, so the text of tvBirth is what gets sent and stored.
     */
    private String selectedYear = "";

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_choose_profile_pic:
                pickImage();
                break;
            case R.id.btn_skip_personalize:
                navigateToHomeScreen();
                break;
            case R.id.btn_submit:
                // A stored profile image decides the path unless an image is attached. Without one,
                // an attached image is required first. With one and nothing attached, only the
                // missing email and/or birth year are sent. If both are already stored, the tap
                // does nothing.
                if (TextUtils.isEmpty(PreferenceManager.getProfileImage()) || isImageAttached) {
                    if (!isImageAttached) {
                        ToastHelper.showLong(mContext, "Kindly choose your profile image");
                    } else {
                        if (TextUtils.isEmpty(PreferenceManager.getUserEmail())) {
                            if (!Helper.isValidEmail(edEmail.getText().toString())) {
                                ToastHelper.showLong(mContext, "Kindly enter valid email address");
                            } else {
                                // Both requests run at the same time. The upload callback opens
                                // the home screen on success, and the detail callback does not
                                // because isImageAttached is true, so this path launches
                                // HomeActivity only once.
                                uploadProfileImage();
                                updateProfileDetail();
                            }
                        } else {
                            uploadProfileImage();
                            // With the email already stored, details are sent only when the birth
                            // year is still missing, and the text of tvBirth is sent as it stands.
                            if (TextUtils.isEmpty(PreferenceManager.getUserDob()))
                                updateProfileDetail();
                        }
                    }
                } else {
                    // No new image is involved here, so the detail request's callback opens the
                    // home screen itself.
                    if (TextUtils.isEmpty(PreferenceManager.getUserEmail())) {
                        if (!Helper.isValidEmail(edEmail.getText().toString())) {
                            ToastHelper.showLong(mContext, "Kindly enter valid email address");
                        } else {
                            updateProfileDetail();
                        }
                    } else if (TextUtils.isEmpty(PreferenceManager.getUserDob())) {
                        updateProfileDetail();
                    }

                }
                break;
        }
    }

    private void pickImage() {
        // Each tap builds a fresh chooser. The result callbacks use whichever instance was created
        // last.
        mPhotoChooser = new PhotoChooser(this, true);
    }

    private void navigateToHomeScreen() {
        // The class name under "from" and the flag under "data" travel to HomeActivity as extras
        // through IntentHelper.
        Bundle bundle = new Bundle();
        bundle.putString("from", getClass().getName());
        bundle.putBoolean("data", true);
        IntentHelper.launch(mContext, HomeActivity.class, bundle);
    }

    /**
     * To Upload selected image to server.
     */
    private void uploadProfileImage() {
        if (isImageAttached) {
            Logger.d("API_UPDATE_PROFILE", ApiHelper.updateProfileImage() + "?uid=" + PreferenceManager.getRalrorixGuid() + "&profileImg=" + profileImgUri.getPath());
            // The timeout is 5 * 60 * 1000 = 300000 ms, which is five minutes. Upload progress is
            // only logged and is not shown to the user.
            Builders.Any.M requestBuilder = Ion.with(mContext)
                    .load(ApiHelper.updateProfileImage())
                    .uploadProgressHandler((uploaded, total) -> Logger.d("Uploaded ", uploaded + "/" + total))
                    .setTimeout(5 * 60 * 1000)
                    .setMultipartParameter("uid", PreferenceManager.getRalrorixGuid());

            if (isImageAttached)
                requestBuilder.setMultipartFile("profileImg", new File(profileImgUri.getPath()));

            requestBuilder.asJsonObject()
                    .setCallback((e, result) -> {
                        if (e == null) {
                            String errorMessage = "";
                            JSONObject jsonObject;
                            try {
                                // Ion hands back its own JSON type, and converting it through
                                // String.valueOf lets org.json parse it. A missing "Ralrorix_User"
                                // array throws JSONException, which is reported as a failed upload
                                // without navigating.
                                jsonObject = new JSONObject(String.valueOf(result));
                                JSONArray jsonArray = jsonObject.getJSONArray("Ralrorix_User");
                                // Every entry overwrites the stored image and message, so the last
                                // entry in "Ralrorix_User" wins.
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    jsonObject = jsonArray.getJSONObject(i);
                                    String str_image = jsonObject.getString("profileImg");
                                    errorMessage = jsonObject.getString("msg");

                                    // Once an image is stored, the next time the screen opens
                                    // prepareObjects hides the image section, and onClick takes
                                    // the stored-image path.
                                    PreferenceManager.storeProfileImage(str_image);
                                }


                            } catch (JSONException e1) {
                                e1.printStackTrace();
                                ToastHelper.showLong(mContext, "Upload Failed!");
                                mListener.onProgressChanged(false, true);
                                return;
                            }
                            // If the array held no entries, this toast shows the empty initial
                            // message.
                            ToastHelper.showLong(mContext, errorMessage);

                            mListener.onProgressChanged(false, true);
                            navigateToHomeScreen();
                        } else {
                            // A non-null e means Ion failed to complete or parse the request. The
                            // user stays on this screen and can submit again.
                            ToastHelper.showLong(mContext, "Upload Failed!");
                            Logger.writeExceptionFile(e);
                            mListener.onProgressChanged(false, true);
                        }
                    });


        } else {
            ToastHelper.showLong(mContext, "Kindly choose your profile image");
        }
    }


    private void updateProfileDetail() {
        VolleyRequest volleyRequest = new VolleyRequest<>(ApiHelper.updateProfileDetails(), JSONObject.class, true);
        volleyRequest.putParam("user_id", PreferenceManager.getRalrorixGuid());
        // Fields that are already stored are left out, so the server receives only what is still
        // missing. user_id is sent every time.
        if (TextUtils.isEmpty(PreferenceManager.getUserDob())) {
            volleyRequest.putParam("dob", tvBirth.getText().toString());
        }
        // Every path in onClick that reaches this point with the email missing has already
        // validated it, so a missing email is sent whenever this method runs.
        if (TextUtils.isEmpty(PreferenceManager.getUserEmail()) && Helper.isValidEmail(edEmail.getText().toString())) {
            volleyRequest.putParam("email", edEmail.getText().toString());
        }

        volleyRequest.listener((Response.Listener<JSONObject>) jsonObject -> {
            if (jsonObject != null) {
                try {
                    JSONObject userObject = jsonObject.getJSONObject("Ralrorix_User");
                    String errorCode = userObject.getString("status");
                    String errorMessage = userObject.getString("msg");
                    ToastHelper.showShort(mContext, errorMessage);
                    // Status "1" marks success. Only then are the entered values saved, so the
                    // matching sections stay hidden the next time prepareObjects runs.
                    if (errorCode.equalsIgnoreCase("1")) {
                        if (!TextUtils.isEmpty(tvBirth.getText().toString()))
                            PreferenceManager.storeUserDob(tvBirth.getText().toString());
                        if (Helper.isValidEmail(edEmail.getText().toString()))
                            PreferenceManager.storeUserEmail(edEmail.getText().toString());
                    }
                    // When an image was attached, navigation is left to the upload callback so
                    // that HomeActivity is not launched twice.
                    if (!isImageAttached) {
                        navigateToHomeScreen();

                    }
                } catch (Exception e) {
                    ToastHelper.showShort(mContext, "OOPS something went wrong!!!");
                    e.printStackTrace();
                }
                // The progress state is cleared whether parsing succeeded or threw.
                mListener.onProgressChanged(false, true);
            } else {
                ToastHelper.showLong(mContext, "Upload Failed!");
                mListener.onProgressChanged(false, true);
            }
        });
        volleyRequest.errorListener(error -> {
            ToastHelper.showShort(mContext, "OOPS something went wrong!!!");
            VolleyErrorHandler.handle(mContext, volleyRequest, error, false);
        });
        RequestManager.getInstance()
                .addToRequestQueue(volleyRequest, "API_UPDATE_PROFILE");
    }


    /**
     * Handles the results of the gallery/camera pick (101) and the image crop (102).
     *
     * @param requestCode - Request code of the finished activity
     * @param resultCode  - Result status returned by the activity
     * @param data        - Data returned by the activity
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case PhotoChooser.REQUEST_PICK_IMAGE:
                try {
                    if (resultCode == Activity.RESULT_OK) {
                        // A result that carries a data Uri is handled as a gallery pick. Without
                        // one, the image is taken from the camera Uri the chooser set up.
                        if (data != null && data.getData() != null)
                            mPhotoChooser.handleGalleryResult(data);
                        else {
                            mPhotoChooser.handleCameraResult(mPhotoChooser.getCameraUri());
                        }
                    } else {

                        // After a non-OK pick, the image counts as attached only when the intent
                        // returned a Uri and an earlier profileImgUri exists. The earlier Uri is
                        // the one displayed.
                        if (data.getData() != null && profileImgUri != null) {
                            isImageAttached = true;
                            ivUserProfilePicture.setImageURI(profileImgUri);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case PhotoChooser.REQUEST_CROP_IMAGE:
                try {
                    if (resultCode == Activity.RESULT_OK) {
                        // A successful crop replaces profileImgUri with the Uri of the cropped
                        // image, and that is what uploadProfileImage later sends.
                        profileImgUri = mPhotoChooser.getCropImageUrl();
                        isImageAttached = true;
                        ivUserProfilePicture.setImageURI(mPhotoChooser.getCropImageUrl());
                    } else if (data.getData() != null) {
                        profileImgUri = data.getData();
                        if (profileImgUri != null) {
                            isImageAttached = true;
                            ivUserProfilePicture.setImageURI(profileImgUri);
                        }
                    } else {
                        isImageAttached = false;
                    }
                } catch (Exception e) {
                    // Any failure while reading the result also clears the attachment, so no
                    // partial state is uploaded.
                    isImageAttached = false;
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * Callback for the result from requesting permissions.
     *
     * @param requestCode  The request code passed when requesting.
     * @param permissions  The requested permissions.
     * @param grantResults The grant results for the corresponding permissions.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked.
        if (requestCode == PhotoChooser.REQUEST_STORAGE_PERMISSION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                mPhotoChooser.showAlertDialog(true); //True - gallery & camera
            } else {
                ToastHelper.showLong(mContext, "Grant permissions to read storage in the settings page!");
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;

        // The host must implement the interface or attaching throws. Every later mListener call
        // relies on this check.
        if (context instanceof SignInActivityInterface) {
            mListener = (SignInActivityInterface) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement SignInActivityInterface");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return mRootView = inflater.inflate(R.layout.fragment_registration_complete, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initObjects(view);
        prepareObjects();
        // Makes the same onProgressChanged(false, true) call that each request callback makes when
        // it finishes.
        mListener.onProgressChanged(false, true);
    }

    /**
     * Initialize views to be used in the view component
     */
    void initObjects(View rootView) {
        // One dialog is created per view and reused for every year pick. displayYearList swaps its
        // content view on each opening.
        bottomSheetDialog = new BottomSheetDialog(mContext);
        btnSkip = rootView.findViewById(R.id.btn_skip_personalize);
        tvWelcomeUser = rootView.findViewById(R.id.tv_welcome_user);
        ivUserProfilePicture = rootView.findViewById(R.id.iv_user_profile_picture);
        btnChooseProfilePic = rootView.findViewById(R.id.btn_choose_profile_pic);
        hintProfileImage = rootView.findViewById(R.id.tv_hint_profile_image);
        btnEmailLay = rootView.findViewById(R.id.btn_email_lay);
        edEmail = rootView.findViewById(R.id.ed_user_email);
        btnBirthLay = rootView.findViewById(R.id.btn_birth_lay);
        tvBirth = rootView.findViewById(R.id.tv_birth);
        tvWhy = rootView.findViewById(R.id.tv_why);
        submitButton = rootView.findViewById(R.id.btn_submit);

    }

    /**
     * Init and listener registrations and other ui interaction goes here.
     */
    void prepareObjects() {
        btnChooseProfilePic.setOnClickListener(this);
        btnSkip.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        btnBirthLay.setOnClickListener(view -> displayYearList());

        // 107 is passed as the request code to AlertHelper. The button callback only dismisses the
        // dialog.
        tvWhy.setOnClickListener(view -> AlertHelper.showMessage(mContext, 107,
                "We do not share your personal information with third parties. It helps in suggesting and fine tuning our recommendation engine. At Ralrorix, we treat your information with utmost importance at will not violate your trust in any which way or form.", "Ralrorix", "Got it", (requestCode, which, dialog) -> {
                    dialog.dismiss();
                }, "", "", false));
        tvWelcomeUser.setText("Welcome " + PreferenceManager.getUserName());
        // A stored image whose address contains "s96-c/photo.jpg" is treated like having no image,
        // so the picker, preview and hint stay visible.
        if (PreferenceManager.getProfileImage().contains("s96-c/photo.jpg") || TextUtils.isEmpty(PreferenceManager.getProfileImage())) {
            ivUserProfilePicture.setVisibility(View.VISIBLE);
            btnChooseProfilePic.setVisibility(View.VISIBLE);
            hintProfileImage.setVisibility(View.VISIBLE);
        } else {
            ivUserProfilePicture.setVisibility(View.GONE);
            btnChooseProfilePic.setVisibility(View.GONE);
            hintProfileImage.setVisibility(View.GONE);
        }
        if (TextUtils.isEmpty(PreferenceManager.getUserEmail())) {
            btnEmailLay.setVisibility(View.VISIBLE);
        } else {
            btnEmailLay.setVisibility(View.GONE);
        }
        if (TextUtils.isEmpty(PreferenceManager.getUserDob())) {
            btnBirthLay.setVisibility(View.VISIBLE);
        } else {
            btnBirthLay.setVisibility(View.GONE);
        }

    }

    private void displayYearList() {

        View view = LayoutInflater.from(mContext).inflate(R.layout.bottom_sheet_year, null);

        bottomSheetDialog.setContentView(view);
        bottomSheetDialog.show();

        BottomSheetListView year_list = view.findViewById(R.id.year_list);
        List<String> yearList = new ArrayList<>();
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        // Years run from the current year down to 1900 inclusive, newest first. If the current
        // year is Y, the list has Y − 1899 entries, so position 0 is the current year.
        while (year >= 1900) {
            yearList.add(Integer.toString(year));
            --year;
        }

        ArrayAdapter arrayAdapter = new ArrayAdapter<>(mContext,
                R.layout.item_spinner_text_center, R.id.spinner_text, yearList);
        year_list.setAdapter(arrayAdapter);

        arrayAdapter.notifyDataSetChanged();

        year_list.setOnItemClickListener((parent, field_view, position, id) -> {
            // The adapter shows yearList in its own order, so position indexes the list directly.
            selectedYear = yearList.get(position);
            tvBirth.setText(selectedYear);
            bottomSheetDialog.dismiss();
        });


    }

}
