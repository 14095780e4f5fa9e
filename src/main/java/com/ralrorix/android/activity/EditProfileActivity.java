/*
 * Lets the signed-in user edit their profile. It fills the form from values held by
 * PreferenceManager, lets the user pick a birth year from a bottom sheet, fills the city from a
 * GPS fix through the Geocoder, and picks a photo through PhotoChooser. On save, an attached photo
 * goes out as an Ion multipart upload and the text fields always go out as a Volley request; the
 * two run independently and each stores its own results on success. The isImageAttached flag links
 * the photo result handlers to the upload.
 */
package com.ralrorix.android.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;
import com.ralrorix.android.R;
import com.ralrorix.android.constant.ApiHelper;
import com.ralrorix.android.network.RequestManager;
import com.ralrorix.android.network.VolleyErrorHandler;
import com.ralrorix.android.network.VolleyRequest;
import com.ralrorix.android.singleton.GlideApp;
import com.ralrorix.android.utils.Helper;
import com.ralrorix.android.utils.IntentHelper;
import com.ralrorix.android.utils.Logger;
import com.ralrorix.android.utils.PhotoChooser;
import com.ralrorix.android.utils.PreferenceManager;
import com.ralrorix.android.utils.ToastHelper;
import com.ralrorix.android.widget.RecyclerView.BottomSheetListView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditProfileActivity extends BaseActivity {

    TextView tvDisplayName;
    EditText etFullName, etUserName;
    ImageView ivProfile;
    ConstraintLayout uploadImg;
    private BottomSheetDialog bottomSheetDialog;
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    public static final int PERMISSIONS_REQUEST_LOCATION = 99;
    private LocationManager mLocationManager;
    private LocationListener mLocationListener;
    /**
     * Created anew on each tap of the image area by pickImage, and used afterwards by the
     * activity-result and permission callbacks.
     */
    private PhotoChooser mPhotoChooser;
    /**
     * Assigned only from a successful 102 result; it is read by the 101 branch and supplies the
     * file path for the upload.
     */
    private Uri profileImgUri;
    private Geocoder geocoder;
    /**
     * Set when a picked image is shown. It decides whether save uploads a photo, and is cleared
     * after a successful upload or a non-OK 102 result.
     */
    private boolean isImageAttached = false;
    private String selectedYear = "";
    private ImageView imgLocation;
    private ConstraintLayout btnBirthLay;
    private TextView tvBirth;
    private EditText etMobileNo;
    private TextView tvCity;
    private RadioGroup radioGender;
    /**
     * Stays null until readGender finds a checked button; until then a null value is what gets put
     * as "gender".
     */
    private String genderValue;
    TextView tvEmail;
    /**
     * Used only for the request made after a permission grant: updates at least 10 meters and
     * 60000 ms (1000 * 60 * 1) apart.
     */
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 10;
    private static final long MIN_TIME_BW_UPDATES = 1000 * 60 * 1;
    private Locale locale;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views must be looked up before getOnProfileData writes into them and attaches listeners
        // to them.
        initObjects();
        getOnProfileData();
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_edit_profile;
    }

    @Override
    protected int getNavigationMenuItemId() {
        return 0;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_edit_profile, menu);
        // Returning true makes the inflated menu show.
        return true;
    }

    private void getOnProfileData() {
        // The names are shown through Helper.toCamelCase, so if the user leaves them unchanged,
        // the converted text is what save sends and stores.
        etFullName.setText(Helper.toCamelCase(PreferenceManager.getFullName()));
        etUserName.setText(Helper.toCamelCase(PreferenceManager.getUserName()));
        etMobileNo.setText(PreferenceManager.getUserPhoneNum());
        tvDisplayName.setText(Helper.toCamelCase(PreferenceManager.getDisplayName()));
        tvEmail.setText(PreferenceManager.getUserEmail());
        // With nothing stored, these views keep their layout text, and on save that text is sent
        // as dob and stored locally.
        if (!TextUtils.isEmpty(PreferenceManager.getUserDob())) {
            tvBirth.setText(PreferenceManager.getUserDob());
        }
        if (!TextUtils.isEmpty(PreferenceManager.getUserLocation())) {
            tvCity.setText(PreferenceManager.getUserLocation());
        }

        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Reverse geocoding uses the device's default locale, so city names come back in that
        // language.
        geocoder = new Geocoder(mContext, Locale.getDefault());
        mLocationListener = new LocationListener() {

            @Override
            public void onLocationChanged(Location location) {
                Logger.e("Location", location.toString());
                final double latitude = location.getLatitude();
                final double longitude = location.getLongitude();
                try {
                    // Asks for at most one address for the fix and shows its locality. An empty
                    // list leaves the city text as it was.
                    List<Address> addressList = geocoder.getFromLocation(latitude, longitude, 1);
                    if (addressList != null && addressList.size() > 0) {
                        String city = addressList.get(0).getLocality();

                        Logger.d("location city", "city:  " + city);
                        tvCity.setText(city);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {

            }

            @Override
            public void onProviderEnabled(String provider) {

            }

            @Override
            public void onProviderDisabled(String provider) {

            }
        };

        imgLocation.setOnClickListener(v -> {
            // On API 23 and above the fine permission is checked at run time; if it is missing,
            // both fine and coarse are requested and updates start in onRequestPermissionsResult
            // instead. Here updates use zero time and distance, so the listener fires on every fix
            // and stays registered until onDestroy.
            if (Build.VERSION.SDK_INT >= 23) {
                if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(EditProfileActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSIONS_REQUEST_LOCATION);
                } else {
                    mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mLocationListener);
                }
            } else {
                mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mLocationListener);
            }
        });

        // Glide loads the stored image only when a value exists; otherwise the layout's image
        // stays.
        if (!TextUtils.isEmpty(PreferenceManager.getProfileImage()))
            GlideApp.with(mContext).load(PreferenceManager.getProfileImage()).into(ivProfile);

        // The gender is read here, and again on save, from whichever radio button is checked.
        // Only this value is sent as "gender" on save.
        readGender();

        btnBirthLay.setOnClickListener(v -> displayYearList());

        uploadImg.setOnClickListener(v -> pickImage());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {

            case 101:
                // A successful 101 result is handed to PhotoChooser and the case ends without
                // touching isImageAttached. On any other result, an earlier 102 URI is shown again
                // and marked as attached.
                if (resultCode == Activity.RESULT_OK) { // gallery results carry data, camera results do not
                    if (data != null && data.getData() != null) {
                        mPhotoChooser.handleGalleryResult(data);
                    } else {
                        mPhotoChooser.handleCameraResult(mPhotoChooser.getCameraUri());
                    }
                    break;
                }
                if (profileImgUri != null) {
                    isImageAttached = true;
                    ivProfile.setImageURI(profileImgUri);
                }
                break;
            case 102:
                // Only a successful 102 result stores and shows the URI; any other result clears
                // the flag, so save skips the upload.
                if (resultCode == Activity.RESULT_OK) {
                    profileImgUri = this.mPhotoChooser.getCropImageUrl();
                    isImageAttached = true;
                    ivProfile.setImageURI(mPhotoChooser.getCropImageUrl());
                    break;
                }
                isImageAttached = false;
                break;
        }
    }

    private void initObjects() {
        setToolbarWithTitle("Edit Profile", R.drawable.ic_back_arrow_small);
        baseToolbar.setNavigationOnClickListener(v -> onBackPressed());
        tvDisplayName = findViewById(R.id.tv_display_name);
        etFullName = findViewById(R.id.et_full_name);
        etUserName = findViewById(R.id.et_username);
        ivProfile = findViewById(R.id.editprofileimg);
        imgLocation = findViewById(R.id.iv_location);
        btnBirthLay = findViewById(R.id.btn_birth_lay);
        tvBirth = findViewById(R.id.tv_birth);
        etMobileNo = findViewById(R.id.tv_mobile_no);
        tvCity = findViewById(R.id.tv_city);
        uploadImg = findViewById(R.id.editprofileimg_lay);
        radioGender = findViewById(R.id.radioGender);
        tvEmail = findViewById(R.id.tv_user_email);
        // One dialog is reused for every opening of the year list.
        bottomSheetDialog = new BottomSheetDialog(mContext);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The upload, when flagged, is started first, then the text update always runs. Both
            // are asynchronous, so they may finish in either order, and the text update's success
            // path may leave the screen before the upload callback runs.
            case R.id.action_save:
                if (isImageAttached)
                    submitDataToServer();
                updateProfileDetail();
                break;
            case R.id.toolbar_search:
                IntentHelper.launchWithAnimation(this, SearchActivity.class);

                break;
        }
        // Every item is reported as handled, including ids not matched above.
        return true;
    }

    private void pickImage() {
        mPhotoChooser = new PhotoChooser(this, true);
    }

    private void submitDataToServer() {
        if (isImageAttached) {
            // Multipart request carrying the user id as "uid", with upload progress logged and a
            // timeout of 5 * 60 * 1000 = 300000 ms.
            Builders.Any.M request = Ion.with(this)
                    .load(ApiHelper.updateProfileImage())
                    .uploadProgressHandler((uploaded, total) -> Logger.d("Uploaded ", uploaded + "/" + total))
                    .setTimeout(5 * 60 * 1000)
                    .setMultipartParameter("uid", PreferenceManager.getRalrorixGuid());
            if (isImageAttached)
                request.setMultipartFile("profileImg", new File(profileImgUri.getPath()));
            request.asJsonObject()
                    .setCallback((e, result) -> {
                        String msg_img = "";
                        String upload_img_path = "";
                        if (e == null) {
                            hideLoadingDialog();
                            // The result is turned back into a string and re-parsed with org.json.
                            // A missing "Ralrorix_User" array, "profileImg" or "msg" key drops to
                            // the catch, which shows the failure toast and leaves isImageAttached
                            // set.
                            String output = String.valueOf(result);
                            JSONObject jsonObject;
                            try {
                                jsonObject = new JSONObject(output);
                                JSONArray jsonArray = jsonObject.getJSONArray("Ralrorix_User");
                                // If the array has several entries, the last one's path and
                                // message win. If the array is empty, the empty defaults are what
                                // get shown and stored.
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    jsonObject = jsonArray.getJSONObject(i);
                                    upload_img_path = jsonObject.getString("profileImg");
                                    msg_img = jsonObject.getString("msg");
                                }
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                                ToastHelper.showLong(mContext, "Upload Failed!");
                                return;
                            }

                            ToastHelper.showLong(mContext, msg_img);
                            // Stores the path the server returned and clears the flag, so the next
                            // save sends only the text fields.
                            PreferenceManager.storeProfileImage(upload_img_path);
                            isImageAttached = false;
                        } else {
                            // On a request error the flag stays set, so the next save tries the
                            // upload again.
                            ToastHelper.showLong(mContext, "Upload Failed!");
                            Logger.writeExceptionFile(e);
                            hideLoadingDialog();
                        }
                    });

            // The dialog is shown after the request is started; both callback branches hide it.
            showLoadingDialog(true);
        } else {
            ToastHelper.showLong(mContext, "Choose Profile image");
        }
    }

    private void updateProfileDetail() {
        // Email and country code come from stored values, not from the form, and zip is always
        // sent empty.
        VolleyRequest<JSONObject> request = new VolleyRequest<>(ApiHelper.updateProfileDetails(), JSONObject.class, true);
        request.putParam("user_id", PreferenceManager.getRalrorixGuid());
        request.putParam("name", etFullName.getText().toString());
        request.putParam("username", etUserName.getText().toString());
        request.putParam("dob", tvBirth.getText().toString());
        request.putParam("cc", PreferenceManager.getCountryCode());
        request.putParam("email", PreferenceManager.getUserEmail());
        request.putParam("phone", etMobileNo.getText().toString());
        // Gender is read again so the button checked at save time is what gets sent.
        readGender();
        request.putParam("gender", genderValue);
        request.putParam("zip", "");
        request.listener(jsonResponse -> {
            JSONObject root;
            // A null response is ignored without any message.
            if (jsonResponse != null) {
                try
                {
                    root = jsonResponse.getJSONObject("Ralrorix_User");
                    String status = root.getString("status");
                    String msg = root.getString("msg");
                    ToastHelper.showShort(mContext, msg);
                    // Status is compared as the string "1", ignoring case. On any other status
                    // only the server's message shows and the screen stays open. The city is
                    // stored locally here but is not among the request params.
                    if (status.equalsIgnoreCase("1")) {
                        PreferenceManager.storeFullName(etFullName.getText().toString());
                        PreferenceManager.storeUserName(etUserName.getText().toString());
                        PreferenceManager.storeUserPhoneNum(etMobileNo.getText().toString());
                        PreferenceManager.storeUserDob(tvBirth.getText().toString());
                        PreferenceManager.storeUserLocation(tvCity.getText().toString());

                        onBackPressed();
                    }
                } catch (Exception e) {
                    ToastHelper.showShort(mContext, "OOPS something went wrong!!!");
                    e.printStackTrace();
                }
            }
        });
        request.errorListener(e -> {
            ToastHelper.showShort(mContext, "OOPS something went wrong!!!");
            // After the toast, the failure goes to VolleyErrorHandler with the request and a false
            // flag.
            VolleyErrorHandler.handle(mContext, request, e, false);
        });
        RequestManager.getInstance().addToRequestQueue(request, "API_UPDATE_PROFILE");
    }

    private void displayYearList() {
        // Each opening inflates a fresh view into the shared dialog, so the listener below is
        // bound anew every time.
        View contentView = LayoutInflater.from(mContext).inflate(R.layout.bottom_sheet_year, null);
        bottomSheetDialog.setContentView(contentView);
        bottomSheetDialog.show();
        BottomSheetListView yearListView = contentView.findViewById(R.id.year_list);
        int year = Calendar.getInstance().get(Calendar.YEAR);
        ArrayList<String> yearList = new ArrayList<>();
        // Years run from the current one down to 1900 inclusive, newest first. If the current year
        // is Y, the list has Y - 1900 + 1 entries and index 0 is Y.
        for (int i = year; i >= 1900; i--) {
            yearList.add(Integer.toString(i));
        }
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(mContext, R.layout.item_spinner_text_center, R.id.spinner_text, yearList);
        yearListView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        yearListView.setOnItemClickListener((parent, view, position, id) -> {
            selectedYear = yearList.get(position);
            // Only the year is written into the birth field, and that text is what save sends as
            // dob.
            tvBirth.setText(selectedYear);
            bottomSheetDialog.dismiss();
        });
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Both fields are set in getOnProfileData. Removing the listener stops updates from
        // whichever request path registered it.
        if (mLocationManager != null && mLocationListener != null)
            mLocationManager.removeUpdates(mLocationListener);
        super.onDestroy();
    }

    private void readGender() {
        // With nothing checked the id is -1 and no view is found, so genderValue keeps its
        // previous value. When a button is found, its label text is the value sent.
        RadioButton checked = findViewById(radioGender.getCheckedRadioButtonId());
        if (checked != null)
            genderValue = checked.getText().toString();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PERMISSIONS_REQUEST_LOCATION:
                // Updates start only if the first result is granted and fine location is now held;
                // a grant of coarse alone starts nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                    mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, mLocationListener);
                }
                break;

            // The PhotoChooser dialog is shown for this code whatever the grant result was.
            case 103:
                mPhotoChooser.showAlertDialog(true);
                break;
        }
    }
}
