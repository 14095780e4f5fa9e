/*
 * Shows one feature slide. newInstance copies the title, image address and description from a JSON
 * entry into the fragment's arguments, and onCreateView reads them back, fills the text views and
 * loads the image with Glide. Keeping the values in the arguments lets the framework recreate the
 * slide with the same content.
 */
package com.ralrorix.android.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ralrorix.android.R;
import com.ralrorix.android.singleton.GlideApp;
import com.ralrorix.android.utils.Logger;

import org.json.JSONObject;

public class RegistrationHomeSlideFragment extends Fragment {

    static final String EXTRA_URL = "EXTRA_URL";
    static final String EXTRA_TITLE = "EXTRA_TITLE";
    static final String EXTRA_DESCRIPTION = "EXTRA_DESCRIPTION";
    Context mContext;
    ImageView sliderIco;
    TextView sliderTitle;
    TextView sliderDesc;

    public RegistrationHomeSlideFragment() {
    }

    public static RegistrationHomeSlideFragment newInstance(JSONObject jsonObject) {
        RegistrationHomeSlideFragment fragment = new RegistrationHomeSlideFragment();
        Bundle args = new Bundle();
        // getString throws on the first missing key, so later keys are not stored. For example, if
        // "image" is missing, only the title is kept. The exception is logged and the arguments
        // are still attached, leaving the skipped values null.
        try {
            args.putString(EXTRA_TITLE, jsonObject.getString("title"));
            args.putString(EXTRA_URL, jsonObject.getString("image"));
            args.putString(EXTRA_DESCRIPTION, jsonObject.getString("description"));
        } catch (Exception e) {
            Logger.writeExceptionFile(e);
        }

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.mContext = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_registration_slider, container, false);
        // Without arguments, the inflated layout is returned unfilled and the view fields stay
        // unset.
        if (getArguments() != null) {
            String sliderTitle = getArguments().getString(EXTRA_TITLE);
            String sliderUrl = getArguments().getString(EXTRA_URL);
            String sliderDescription = getArguments().getString(EXTRA_DESCRIPTION);
            sliderIco = view.findViewById(R.id.slider_ico);
            this.sliderTitle = view.findViewById(R.id.slider_title);
            sliderDesc = view.findViewById(R.id.slider_desc);
            loadContents(sliderUrl, sliderTitle, sliderDescription);
        }
        return view;
    }

    private void loadContents(String url, String title, String description) {
        // mContext is set in onAttach, which runs before onCreateView, so it is available here.
        GlideApp.with(mContext)
                .load(url)
                .into(sliderIco);

        sliderTitle.setText(title);
        sliderDesc.setText(description);
        // The colors are applied in code after the text is set, so every slide gets the same
        // primary and secondary text colors.
        sliderTitle.setTextColor(getResources().getColor(R.color.text_primary));
        sliderDesc.setTextColor(getResources().getColor(R.color.text_secondary));
    }
}
