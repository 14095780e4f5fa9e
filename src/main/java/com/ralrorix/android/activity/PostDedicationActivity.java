/*
 * Lets the user post a dedication card: it shows the picture and song handed over by the previous
 * screen, collects a title, a location and tagged friends, and uploads them all as one multipart
 * request. onCreate reads the intent extras into fields, then initObject binds the views and
 * derives the hex text colour, then prepObject fills the views; this order matters because both
 * later steps read those fields. The location comes from stored preferences or, when no country
 * name is stored, from a geo-IP lookup on tap. Tagged friend ids come back through
 * onActivityResult and stay in tagId until the upload reads them.
 */
package com.ralrorix.android.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;
import com.ralrorix.android.R;
import com.ralrorix.android.constant.ApiHelper;
import com.ralrorix.android.data.Song;
import com.ralrorix.android.network.RequestManager;
import com.ralrorix.android.network.VolleyErrorHandler;
import com.ralrorix.android.network.VolleyRequest;
import com.ralrorix.android.singleton.GlideApp;
import com.ralrorix.android.utils.Helper;
import com.ralrorix.android.utils.IntentHelper;
import com.ralrorix.android.utils.Logger;
import com.ralrorix.android.utils.MyMethod;
import com.ralrorix.android.utils.PreferenceManager;
import com.ralrorix.android.utils.ToastHelper;

import java.io.File;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screen that is its own click listener, so every button routes into one onClick switch keyed by
 * view id.
 */
public class PostDedicationActivity extends BaseActivity implements View.OnClickListener {
    private ImageView ivDedication;
    private TextView tvTitle;
    /**
     * Tappable rows; btnLocation gets a listener only when no country name is stored yet.
     */
    ConstraintLayout btnTitle, btnLocation, btnTagFriends;
    private TextView tvLocation;
    private EditText etTitle;
    private TextView tvSettings;
    private TextView tvSongTitle;
    private TextView tvSubTitle;
    private ImageView ivAlbumImage;
    private TextView btnPost;
    /**
     * Comma-separated or otherwise server-defined friend ids from TagFriendsActivity, sent as the
     * "friends" part; stays empty when nobody is tagged.
     */
    private String tagId = "";

    /**
     * Card image made on the previous screen; it is shown in ivDedication and uploaded as the
     * "image" file part.
     */
    File pictureFile;
    private Song mSong;
    private String fontName = "";
    private String bgImage;
    private String content;
    private String fontColorCode = "";
    /**
     * Raw ARGB colour int from the intent; only its RGB part is sent, through fontColorCode.
     */
    private int fontSize, fontColor;

    @Override
    protected int getContentViewId() {
        return R.layout.activity_post_dedication;
    }

    @Override
    protected int getNavigationMenuItemId() {
        return 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reads every preview setting by key; the picture arrives under "from" and the Song under
        // "id", so the previous screen must put these exact keys.
        if (getIntent() != null) {
            pictureFile = (File) getIntent().getExtras().get("from");
            mSong = (Song) getIntent().getExtras().get("id");
            // Cast to int unboxes the stored Integer, so the previous screen has to put both font
            // extras as ints.
            fontSize = (int) getIntent().getExtras().get("preview_dedication_font_size");
            fontColor = (int) getIntent().getExtras().get("preview_dedication_font_color");
            fontName = (String) getIntent().getExtras().get("preview_dedication_font_type");
            bgImage = (String) getIntent().getExtras().get("preview_dedication_bg_image");
            content = (String) getIntent().getExtras().get("preview_dedication_content");
            Logger.i("Content", content);
        }

        // Must run after the extras are read, since initObject formats fontColor and prepObject
        // reads mSong and pictureFile.
        initObject();

        prepObject();

    }

    /**
     * Binds views, derives fontColorCode and wires listeners; it does not fill song data, which
     * prepObject does next.
     */
    private void initObject() {
        findViewById(R.id.iv_back_btn).setOnClickListener(view -> finish());

        ivDedication = (ImageView) findViewById(R.id.dedication_img);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        btnTitle = (ConstraintLayout) findViewById(R.id.btn_title_lay);
        etTitle = (EditText) findViewById(R.id.et_title);
        btnLocation = (ConstraintLayout) findViewById(R.id.btn_city_lay);
        tvLocation = (TextView) findViewById(R.id.tv_city);
        btnTagFriends = (ConstraintLayout) findViewById(R.id.btn_tag_friends);
        tvSettings = (TextView) findViewById(R.id.tv_settings);
        tvSongTitle = (TextView) findViewById(R.id.tv_song_title);
        tvSubTitle = (TextView) findViewById(R.id.tv_sub_title);
        ivAlbumImage = (ImageView) findViewById(R.id.iv_album_image);
        btnPost = (TextView) findViewById(R.id.btn_post);


        // Masks off the alpha byte and prints six hex digits, for example fontColor 0xFF336699
        // gives 0x336699 and then "#336699"; an opaque black gives "#000000".
        fontColorCode = String.format("#%06X", 0xFFFFFF & fontColor);

        btnTitle.setOnClickListener(PostDedicationActivity.this);
        // With a stored country name the row only shows it and stays untappable; otherwise tapping
        // it starts the geo-IP lookup.
        if (!TextUtils.isEmpty(PreferenceManager.getCountryName())) {
            tvLocation.setText(PreferenceManager.getCountryName());
        } else {
            btnLocation.setOnClickListener(PostDedicationActivity.this);
        }
        btnTagFriends.setOnClickListener(PostDedicationActivity.this);
        tvSettings.setOnClickListener(PostDedicationActivity.this);
        btnPost.setOnClickListener(PostDedicationActivity.this);

    }

    /**
     * Loads the card picture and album art with the same default drawable for placeholder and
     * error, and copies the song title into the editable post title as a starting value.
     */
    private void prepObject() {
        GlideApp.with(mContext)
                .load(pictureFile)
                .placeholder(R.drawable.img_default_square)
                .error(R.drawable.img_default_square)
                .into(ivDedication);

        tvSongTitle.setText(mSong.getSongTitle());
        etTitle.setText(mSong.getSongTitle());
        tvSubTitle.setText(mSong.getAlbumName());
        // Runs after initObject, so a stored user location replaces any country name shown there.
        if (!TextUtils.isEmpty(PreferenceManager.getUserLocation())) {
            tvLocation.setText(PreferenceManager.getUserLocation());
        }

        GlideApp.with(mContext)
                .load(mSong.getAlbumArt())
                .placeholder(R.drawable.img_default_square)
                .error(R.drawable.img_default_square)
                .into(ivAlbumImage);

    }

    @Override
    public void onClick(View v) {
        // Ids with no case here fall to default and do nothing.
        switch (v.getId()) {
            case R.id.btn_city_lay:
                ((BaseActivity) mContext).showLoadingDialog(true);
                getGeoAPI();
                break;
            case R.id.btn_post:
                // Blank titles are refused with a toast before any dialog or request starts; the
                // dialog shown here is hidden by the upload's callbacks on every outcome.
                if (!TextUtils.isEmpty(etTitle.getText().toString()))
                {
                    ((BaseActivity) mContext).showLoadingDialog(true);
                    uploadDedicationImageToServer();
                }
                else
                    ToastHelper.showShort(mContext,"Please enter the title for the post");

                break;
            case R.id.btn_tag_friends:
                Intent intent = new Intent(PostDedicationActivity.this, TagFriendsActivity.class);
                // Request code 2 is what onActivityResult checks to pick up the tagged friends.
                startActivityForResult(intent, 2);
                break;
            default:
                break;
        }
    }

    /**
     * Expects the loading dialog to be showing already; every branch, including no network, hides
     * it.
     */
    private void getGeoAPI() {
        if (MyMethod.isNetworkAvailable()) {
            VolleyRequest<JSONObject> request = new VolleyRequest<>(ApiHelper.getGeoIp(),
                    JSONObject.class, true);
            request.listener(response -> {
                try {
                    ((BaseActivity) mContext).hideLoadingDialog();
                    //JSON geo

                    JSONArray jsonArray = response.getJSONArray("geo");
                    // Only the first entry of the "geo" array is used; a missing or empty array
                    // throws and lands in the catch.
                    JSONObject jObj = jsonArray.getJSONObject(0);

                    // Each field falls back to an empty string, so a partial answer still stores
                    // something for every key.
                    PreferenceManager.storeCountryCode(jObj.optString("country_code", ""));
                    PreferenceManager.storeCountryName(jObj.optString("country_name", ""));
                    PreferenceManager.storeRegionName(jObj.optString("region_name", ""));
                    PreferenceManager.storeCityName(jObj.optString("city", ""));
                    PreferenceManager.storeLatitude(jObj.optString("latitude", ""));
                    PreferenceManager.storeLongitude(jObj.optString("longitude", ""));

                    // Shows the country name just stored, which is also what the upload later
                    // sends as "location".
                    tvLocation.setText(PreferenceManager.getCountryName());
                } catch (Exception e) {
                    ((BaseActivity) mContext).hideLoadingDialog();
                    Logger.writeExceptionFile(e);
                }
            });
            // Network or HTTP failures hide the dialog and pass handling to VolleyErrorHandler
            // without the retry flag.
            request.errorListener(error -> {
                ((BaseActivity) mContext).hideLoadingDialog();
                VolleyErrorHandler.handle(PostDedicationActivity.this, request, error, false);
            });
            // Tag "API_GEO_IP" identifies this request in the shared queue.
            RequestManager.getInstance().addToRequestQueue(request, "API_GEO_IP");
        } else {
            ((BaseActivity) mContext).hideLoadingDialog();
        }
    }

    /**
     * Builds and sends the card in one multipart POST to ApiHelper.getDedicationCardGenerater();
     * the loading dialog shown by onClick is hidden in each callback branch and in the outer
     * catch.
     */
    private void uploadDedicationImageToServer() {
        try {

            // This string is only written to the log and never sent; the real request is built
            // below.
            Logger.i("API_DEDICATION_POST:", "http://www.cardservice.example/friends_song_dedication_card_generate_elastic.php?" +
                    "songid=" + mSong.getSongId() + "/" +
                    "fromusername=" + PreferenceManager.getUserName() + "/" +
                    "fromrguid=" + PreferenceManager.getRalrorixGuid() + "/" +
                    "songname=" + URLEncoder.encode(mSong.getSongTitle(), "UTF-8") + "/" +
                    "album=" + URLEncoder.encode(mSong.getAlbumName(), "UTF-8") + "/" +
                    "text=" + URLEncoder.encode(mSong.getSongTitle(), "UTF-8") + "/" +
                    "postcard=" + 'T' + "/" +
                    "content=" + URLEncoder.encode(content, "UTF-8") + "/" +
                    "textcolor=" + fontColorCode + "/" +
                    "textfont=" + fontName + "/" +
                    "opacity=" + "" + "/" +
                    "font_size=" + fontSize + "/" +
                    "bgimg=" + bgImage + "/" +
                    "lang=" + mSong.getLanguage() + "/" +
                    "image=" + pictureFile + "/" +
                    "countrycode=" + PreferenceManager.getCountryCode() + "/" +
                    "titlecard=" + URLEncoder.encode(etTitle.getText().toString(), "UTF-8") + "/" +
                    "friends=" + tagId + "/" +
                    "locaion=" + PreferenceManager.getCountryName() + "/" +
                    "platform=" + "2" + "/" +
                    "devicetoken=" + Helper.getDeviceMac() + "/" +
                    "devicename=" + Build.DEVICE.replaceAll("\\s+", "") + "/" +
                    "devicemodel=" + Build.MODEL.replaceAll("\\s+", "") + "/" +
                    "deviceversion=" + String.valueOf(Build.VERSION.SDK_INT) + "/" +
                    "appversion=" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName + "/" +
                    "textalignment=" + "");

            // Chained builder sets the endpoint, progress logging, timeout and text parts; the
            // remaining parts are added through m.
            Builders.Any.M m = Ion.with(mContext)
                    .load(ApiHelper.getDedicationCardGenerater())
                    .uploadProgressHandler((uploaded, total) ->
                            Logger.d("Uploaded ", uploaded + "/" + total))
                    .setTimeout(5 * 60 * 1000) //Timeout: 5 minutes
                    .setMultipartParameter("songid", mSong.getSongId())
                    .setMultipartParameter("fromrguid", PreferenceManager.getRalrorixGuid())
                    .setMultipartParameter("fromusername", PreferenceManager.getUserName())
                    .setMultipartParameter("songname", mSong.getSongTitle())
                    .setMultipartParameter("album", mSong.getAlbumName())
                    .setMultipartParameter("content", content)
                    .setMultipartParameter("textcolor", fontColorCode)
                    .setMultipartParameter("textalignment", "")
                    .setMultipartParameter("textfont", fontName.replace("_", " "))
                    .setMultipartParameter("text", content)
                    .setMultipartParameter("opacity", "")
                    .setMultipartParameter("font_size", String.valueOf(fontSize))
                    .setMultipartParameter("bgimg", bgImage)
                    .setMultipartParameter("titlecard", etTitle.getText().toString()) // updated title
                    .setMultipartParameter("location", PreferenceManager.getCountryName())
                    .setMultipartParameter("friends", tagId)
                    .setMultipartParameter("postcard", "T")
                    .setMultipartParameter("lang", mSong.getLanguage());
            // The only file part; all other parts are plain strings.
            m.setMultipartFile("image", pictureFile); // will send the file as a multipart item
            m.setMultipartParameter("countrycode", PreferenceManager.getCountryCode());
            m.setMultipartParameter("platform", "2");
            // Whitespace is stripped, so a model string "My Phone X" is sent as "MyPhoneX".
            m.setMultipartParameter("devicename", Build.DEVICE.replaceAll("\\s+", ""));
            m.setMultipartParameter("devicemodel", Build.MODEL.replaceAll("\\s+", ""));
            m.setMultipartParameter("deviceversion", String.valueOf(Build.VERSION.SDK_INT));
            m.setMultipartParameter("devicetoken", Helper.getDeviceMac());
            m.setMultipartParameter("appversion", getPackageManager().getPackageInfo(getPackageName(), 0).versionName);

            // Success is decided only by e being null, whatever the result body says. On success
            // the user goes to MyRalrorixActivity with the "DEDICATION" and "My Lyric Card" extras,
            // and this screen closes.
            m.asString().setCallback((e, result) -> {
                Logger.d("API_DEDICATION_POST", ApiHelper.getDedicationCardGenerater());
                Logger.d("API_DEDICATION_POST result", result);
                Logger.d("API_DEDICATION_POST e", e);
                // response
                if (e == null) {
                    try {
                        ((BaseActivity) mContext).hideLoadingDialog();
                        ToastHelper.showShort(mContext, "Uploaded successfully!!");
                        Bundle bundle = new Bundle();
                        bundle.putString("from", "DEDICATION");
                        bundle.putString("load","My Lyric Card");
                        IntentHelper.launch(mContext, MyRalrorixActivity.class, bundle);
                        finish();
                    } catch (Exception ex) {
                        ((BaseActivity) mContext).hideLoadingDialog();
                        ex.printStackTrace();
                    }
                } else {
                    ((BaseActivity) mContext).hideLoadingDialog();
                    ToastHelper.showLong(mContext, "Upload Failed!");
                    Logger.d("API_DEDICATION_POST EXCEPTION", e.getMessage());
                    e.printStackTrace();
                }
            });
        } catch (Exception e) {
            ((BaseActivity) mContext).hideLoadingDialog();
            // This catches failures while building the request, such as encoding or package
            // lookup. It hides the dialog, tells the user the upload failed and records the
            // error.
            ToastHelper.showLong(mContext, "Upload Failed!");
            Logger.writeExceptionFile(e);
        }
    }

    /**
     * Picks up friend ids from TagFriendsActivity; resultCode is not checked, so any returned
     * Intent with request code 2 updates tagId.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.i("tag data", String.valueOf(data));
        Logger.i("tag requestCode", requestCode + "");
        Logger.i("tag resultCode", resultCode + "");
        if (data != null && requestCode == 2) {
            // getStringExtra gives null when "friendsId" is absent, and that null is then sent as
            // the friends part.
            tagId = data.getStringExtra("friendsId");
            Logger.i("friendsId", tagId);
        }
    }

}
