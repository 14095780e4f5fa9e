/*
 * Shows one image full screen, loaded with Glide from the "preview" extra, and falls back to a
 * default square drawable if loading fails. The close button finishes the activity.
 */
package com.ralrorix.android.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageView;

import com.ralrorix.android.R;
import com.ralrorix.android.singleton.GlideApp;

public class ImagePreviewActivity extends Activity {


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_preview);
        String previewImg = getIntent().getStringExtra("preview");
        ImageView mClose = findViewById(R.id.iv_close_btn);
        ImageView previewImage = findViewById(R.id.iv_preview_image);
        mClose.setOnClickListener(v -> finish());
       // A null or empty extra skips loading, so the view keeps whatever its layout defines.
       if(!TextUtils.isEmpty(previewImg)){
        GlideApp.with(ImagePreviewActivity.this).load(previewImg).error(R.drawable.img_default_square).into(previewImage);
       }
    }
}
