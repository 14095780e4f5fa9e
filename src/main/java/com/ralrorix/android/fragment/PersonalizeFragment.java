/*
 * Lets a newly signed-in user add a profile picture and a year of birth, or skip straight to
 * HomeActivity. Taps are routed through onClick. The picture button starts a PhotoChooser whose
 * camera, gallery and crop results come back through onActivityResult and set profileImgUri and
 * isImageAttached. The year field opens a bottom sheet list that sets selectedYear.
 * submitDataToServer sends whichever of these is present as a multipart request through Ion,
 * drives the host's progress indicator through SignInActivityInterface and goes home on success,
 * so the host activity must implement that interface or onAttach throws.
 */
package com.ralrorix.android.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.textfield.TextInputEditText;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;
import com.ralrorix.android.R;
import com.ralrorix.android.activity.HomeActivity;
import com.ralrorix.android.constant.ApiHelper;
import com.ralrorix.android.interfaces.SignInActivityInterface;
import com.ralrorix.android.utils.AlertHelper;
import com.ralrorix.android.utils.IntentHelper;
import com.ralrorix.android.utils.Logger;
import com.ralrorix.android.utils.PhotoChooser;
import com.ralrorix.android.utils.PreferenceManager;
import com.ralrorix.android.utils.ToastHelper;
import com.ralrorix.android.widget.CustomImage.SelectableRoundedImageView;
import com.ralrorix.android.widget.RecyclerView.BottomSheetListView;
import com.ralrorix.android.widget.fab.FloatingActionButton;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

public class PersonalizeFragment extends Fragment implements View.OnClickListener {

    private FloatingActionButton btnChooseProfilePic;
    private SelectableRoundedImageView ivUserProfilePicture;
    private TextInputEditText etYearOfBirth;
    private Button submitButton;
    private TextView tvWelcomeHeader, tvWhy;
    private AppCompatTextView btnSkip;

    Context mContext;

    /**
     * A new chooser is created on each picture tap and kept here, so the later activity and
     * permission results reach the same instance.
     */
    private PhotoChooser mPhotoChooser = null;
    /**
     * Set only once an image URI has been obtained. Submit uses it both to require some input and
     * to decide whether to add the file part.
     */
    private boolean isImageAttached = false;
    private Uri profileImgUri;

    private BottomSheetDialog bottomSheetDialog;
    private SignInActivityInterface mListener;

    /**
     * Stays empty until a year is picked from the list, and it is sent as dob even when empty.
     */
    private String selectedYear = "";

    View mRootView;

    public PersonalizeFragment() {
        // Required empty public constructor
    }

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
                submitDataToServer();
                break;
            case R.id.et_year_of_birth:
                displayYearList();
                break;
            case R.id.tv_why:
                // Request code 107 identifies this dialog to the callback, whose only action is to
                // dismiss it.
                AlertHelper.showMessage(mContext, 107,
                        "We do not share your personal information with third parties. It helps in suggesting and fine tuning our recommendation engine. At Tunebox, we treat your information with utmost importance at will not violate your trust in any which way or form.",
                        "Tunebox", "Got it", (requestCode, which, dialogInterface) -> {
                            dialogInterface.dismiss();
                        }, "", "", false);
                break;
        }
    }

    private void pickImage() {
        mPhotoChooser = new PhotoChooser(this, true);
    }

    private void displayYearList() {
        // A new content view is inflated on each open and placed into the single dialog created in
        // prepareObjects.
        @SuppressLint("InflateParams") final View dialogView = LayoutInflater.from(mContext).inflate(R.layout.bottom_sheet_year, null);
        bottomSheetDialog.setContentView(dialogView);
        bottomSheetDialog.show();

        final BottomSheetListView yearList = dialogView.findViewById(R.id.year_list);
        final ArrayList<String> years = new ArrayList<>();
        int currentYear = Calendar.getInstance().get(Calendar.YEAR);

        // Lists years from the current calendar year down to 1900 inclusive, newest first.
        // Position 0 is therefore the current year, and the list holds (current year - 1899)
        // entries.
        while (currentYear >= 1900) {
            years.add(Integer.toString(currentYear));
            currentYear--;
        }
        final ArrayAdapter<String> yearAdapter = new ArrayAdapter<>(mContext, R.layout.item_spinner_text_center, R.id.spinner_text, years);
        yearList.setAdapter(yearAdapter);
        yearAdapter.notifyDataSetChanged();

        // The tapped row's text becomes selectedYear and is copied into the read-only field before
        // the sheet closes.
        yearList.setOnItemClickListener((parent, view, position, id) -> {
            selectedYear = years.get(position);
            etYearOfBirth.setText(selectedYear);
            bottomSheetDialog.dismiss();
        });
    }

    /**
     * Navigate the user to home screen
     */
    private void navigateToHomeScreen() {
        // The stored preferred language is cleared to an empty string. HomeActivity is then
        // launched with from set to this class's name and data set to true.
        PreferenceManager.storePreferredLanguage("");
        final Bundle bundle = new Bundle();
        bundle.putString("from", this.getClass().getName());
        bundle.putBoolean("data", true);
        IntentHelper.launch(mContext, HomeActivity.class, bundle);
    }

    /**
     * Upload data to server to personalize the user
     */
    private void submitDataToServer() {
        // At least one of image or year must be present; with neither, only a toast is shown and
        // nothing is sent.
        if (!isImageAttached && TextUtils.isEmpty(selectedYear)) {
            ToastHelper.showLong(mContext, "Choose either Profile image or year of birth!");
        } else {
            if (isImageAttached)
                Logger.d("API_UPDATE_PROFILE", ApiHelper.updateProfile() + "?dob=" + selectedYear + "&uid=" + PreferenceManager.getRalrorixGuid() + "&profileImg=" + profileImgUri.getPath());
            else
                Logger.d("API_UPDATE_PROFILE", ApiHelper.updateProfile() + "?dob=" + selectedYear + "&uid=" + PreferenceManager.getRalrorixGuid());

            // The timeout is 300000 ms, which is five minutes. Upload progress is logged as bytes
            // sent over total.
            final Builders.Any.M requestBuilder = Ion.with(this).load(ApiHelper.updateProfile()).
                    uploadProgressHandler((downloaded, total) ->
                            Logger.d("Uploaded ", downloaded + "/" + total)).setTimeout(300000)
                    .setMultipartParameter("dob", selectedYear)
                    .setMultipartParameter("uid", PreferenceManager.getRalrorixGuid());
            // The year is saved locally before the server answers, so it stays stored even if the
            // upload then fails.
            if (!selectedYear.equals(""))
                PreferenceManager.storeUserDob(selectedYear);

            if (isImageAttached) {
                requestBuilder.setMultipartFile("profileImg", new File(profileImgUri.getPath()));
            }

            // Runs when the request finishes. The progress indicator turned on below is switched
            // off in both the success and failure outcomes.
            requestBuilder.asJsonObject().setCallback((e, result) -> {
                if (e == null) {
                    mListener.onProgressChanged(false, true);
                    navigateToHomeScreen();
                    // The profileImg string from the response is stored after the home screen
                    // launch has already been started.
                    PreferenceManager.storeProfileImage(result.get("profileImg").getAsString());
                } else {
                    ToastHelper.showLong(mContext, "Upload Failed!, " + e.getMessage());
                    Logger.writeExceptionFile(e);
                    mListener.onProgressChanged(false, true);
                }
            });
            // Turns the progress indicator on right after the request is issued, since the
            // callback above is the only place that turns it off.
            mListener.onProgressChanged(true, false);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case PhotoChooser.REQUEST_PICK_IMAGE:
                // Exceptions from this branch are printed and otherwise ignored.
                try {
                    if (resultCode == Activity.RESULT_OK) {
                        // A result Intent carrying a URI is treated as a gallery pick; otherwise
                        // the image is taken from the camera URI the chooser holds.
                        if (data != null && data.getData() != null)//Gallery
                            mPhotoChooser.handleGalleryResult(data);
                        else    //Camera
                            mPhotoChooser.handleCameraResult(mPhotoChooser.getCameraUri());
                    } else if (data.getData() != null && profileImgUri != null) {
                        // On a result that is not OK, an image counts as attached only if the
                        // Intent carries a URI and profileImgUri was already set earlier.
                        isImageAttached = true;
                        ivUserProfilePicture.setImageURI(profileImgUri);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case PhotoChooser.REQUEST_CROP_IMAGE:
                try {
                    if (resultCode == Activity.RESULT_OK) {
                        // A successful crop replaces the image with the chooser's cropped file
                        // URI.
                        profileImgUri = mPhotoChooser.getCropImageUrl();
                        isImageAttached = true;
                        ivUserProfilePicture.setImageURI(mPhotoChooser.getCropImageUrl());
                    } else {
                        // When the crop result is not OK, the URI in the returned Intent, if there
                        // is one, is used uncropped as the profile image.
                        if (data.getData() != null) {
                            profileImgUri = data.getData();
                            if (profileImgUri != null) {
                                isImageAttached = true;
                                ivUserProfilePicture.setImageURI(profileImgUri);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PhotoChooser.REQUEST_STORAGE_PERMISSION) {
            // Granting storage access hands control back to the chooser through
            // showAlertDialog(true); a denial only shows a toast.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                mPhotoChooser.showAlertDialog(true);
            } else
                ToastHelper.showLong(mContext, "Grant permissions to read storage in the settings page!");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
        if (context instanceof SignInActivityInterface) {
            mListener = (SignInActivityInterface) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement SignInActivityInterface");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_personalize, container, false);
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initObjects(view);
        prepareObjects();
    }

    void initObjects(View view) {
        ivUserProfilePicture = view.findViewById(R.id.iv_user_profile_picture);
        btnChooseProfilePic = view.findViewById(R.id.btn_choose_profile_pic);
        etYearOfBirth = view.findViewById(R.id.et_year_of_birth);
        tvWelcomeHeader = view.findViewById(R.id.tv_personalize_header);
        tvWhy = view.findViewById(R.id.tv_why);
        btnSkip = view.findViewById(R.id.btn_skip_personalize);
        submitButton = view.findViewById(R.id.btn_submit);
    }

    void prepareObjects() {
        tvWelcomeHeader.setText("Welcome " + PreferenceManager.getUserName());
        btnChooseProfilePic.setOnClickListener(this);
        tvWhy.setOnClickListener(this);
        btnSkip.setOnClickListener(this);
        // TYPE_NULL keeps the soft keyboard from opening, so the year can only be set through the
        // bottom sheet list that opens on click.
        etYearOfBirth.setInputType(InputType.TYPE_NULL);
        etYearOfBirth.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        // Created once here and reused by every displayYearList call, so year picking works only
        // after this method has run.
        bottomSheetDialog = new BottomSheetDialog(mContext);
    }
}
