/*
 * Shows one feature slide, made of an image, a title and a description. newInstance copies the
 * three values from a JSON object into the fragment's arguments, and onCreateView reads them back,
 * binds the views and fills them through loadContents, using the context stored in onAttach for
 * Glide.
 */
package com.ralrorix.android.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.ralrorix.android.R;
import com.ralrorix.android.singleton.GlideApp;
import com.ralrorix.android.utils.Logger;

import org.json.JSONObject;

public class FeatureSlideFragment extends Fragment {

    static final String EXTRA_TITLE = "EXTRA_TITLE";
    static final String EXTRA_DESCRIPTION = "EXTRA_DESCRIPTION";
    static final String EXTRA_URL = "EXTRA_URL";

    ImageView sliderIco;
    TextView sliderTitle, sliderDesc;

    Context mContext;

    public FeatureSlideFragment() {
    }

    /**
     * Keys are read in the order title, image, description. If one is missing, getString throws,
     * the exception is logged and the values already stored remain, so a missing "image" keeps the
     * title but leaves the URL and description null when read back.
     */
    public static FeatureSlideFragment newInstance(JSONObject jsonObject) {
        FeatureSlideFragment featureSlideFragment = new FeatureSlideFragment();

        Bundle bundle = new Bundle();
        try {
            bundle.putString(FeatureSlideFragment.EXTRA_TITLE, jsonObject.getString("title"));
            bundle.putString(FeatureSlideFragment.EXTRA_URL, jsonObject.getString("image"));
            bundle.putString(FeatureSlideFragment.EXTRA_DESCRIPTION, jsonObject.getString("description"));

        } catch (Exception e) {
            Logger.writeExceptionFile(e);
        }
        featureSlideFragment.setArguments(bundle);
        return featureSlideFragment;

    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Kept for Glide in loadContents.
        mContext = context;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_feature_slider, container, false);

        // Without arguments, the views are neither looked up nor filled, and the layout appears as
        // inflated.
        if (getArguments() != null) {

            String title = getArguments().getString(EXTRA_TITLE);
            String imageUrl = getArguments().getString(EXTRA_URL);
            String description = getArguments().getString(EXTRA_DESCRIPTION);

            sliderIco = rootView.findViewById(R.id.slider_ico);
            sliderTitle = rootView.findViewById(R.id.slider_title);
            sliderDesc = rootView.findViewById(R.id.slider_desc);

            loadContents(imageUrl, title, description);

        }

        return rootView;
    }


    private void loadContents(String url, String title, String description) {

        GlideApp
                .with(mContext)
                .load(url)
                .into(sliderIco);

        sliderTitle.setText(title);
        sliderDesc.setText(description);

        // Text colours are set from the theme colour resources each time the slide's view is
        // built.
        sliderTitle.setTextColor(getResources().getColor(R.color.text_primary));
        sliderDesc.setTextColor(getResources().getColor(R.color.text_secondary));

    }
}
