/*
 * Feeds a ViewPager one image page per carousel entry. It inflates a fresh view for each page and
 * removes that view when the pager destroys the page. The page object is the view itself, which
 * isViewFromObject checks by identity.
 */
package com.ralrorix.android.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.ralrorix.android.R;
import com.ralrorix.android.data.CarousalData;
import com.ralrorix.android.singleton.GlideApp;

import java.util.ArrayList;

public class CarousalAdapter extends PagerAdapter {

    private Context mContext;
    private ArrayList<CarousalData> mDatalist;
    private ImageView slideImage;

    public CarousalAdapter(Context context, ArrayList<CarousalData> mDatalist) {
        this.mContext = context;
        this.mDatalist = mDatalist;
    }

    @Override
    public int getCount() {
        // A null list gives zero pages rather than an exception.
        if (mDatalist != null) {
            return mDatalist.size();
        }
        return 0;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.adapter_carousal, container, false);

        // The field only ever holds the image of the most recently instantiated page.
        slideImage = view.findViewById(R.id.carousal_image);

        // An entry with an empty image keeps the layout's default image content.
        if (!TextUtils.isEmpty(mDatalist.get(position).getImage())) {
            GlideApp.with(mContext)
                    .load(mDatalist.get(position)
                            .getImage())
                    .into(slideImage);
        }

        // The view must be added to the container before it is returned, or the pager would have
        // nothing to show.
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }
}
