package com.ralrorix.android.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrorix.android.R;

/**
 * One radio station shown as a wide card (adapter_radio_wrap): a round image over a blurred
 * profile image with an opacity filter, the station name, its language and a more button.
 */
public class RadioDetailHolder extends RecyclerView.ViewHolder {

    public ImageView ivArtistRadioImage;
    public ImageView radioProfileImage;
    public View opacityFilter;
    public TextView tvRadioName;
    public TextView tvRadioSubName;
    public ImageView radioMore;

    public RadioDetailHolder(View view) {
        super(view);
        ivArtistRadioImage = view.findViewById(R.id.iv_artist_radio_image);
        radioProfileImage = view.findViewById(R.id.radio_profile_image);
        opacityFilter = view.findViewById(R.id.opacity_filter);
        tvRadioName = view.findViewById(R.id.adapter_radio_title);
        tvRadioSubName = view.findViewById(R.id.adapter_radio_music_lang);
        radioMore = view.findViewById(R.id.adapter_radio_more);
    }
}
