/*
 * Binds recently played radio entries, each a ForYouData, to rows of the radio layout, showing
 * artwork, a title and a language label taken from the channel id. A tap on the row opens the
 * radio through PlaybackHelper, and the more button shares it unless the app is in offline mode.
 * setData swaps the list, and getItemCount treats a null list as empty.
 */
package com.ralrorix.android.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrorix.android.R;
import com.ralrorix.android.data.ForYouData;
import com.ralrorix.android.singleton.GlideApp;
import com.ralrorix.android.utils.Helper;
import com.ralrorix.android.utils.PlaybackHelper;
import com.ralrorix.android.utils.PreferenceManager;
import com.ralrorix.android.utils.ShareHelper;

import java.util.ArrayList;

public class ForYouRecentRadioAdapter extends RecyclerView.Adapter {

    private Context mContext;

    private ArrayList<ForYouData> mDataList;

    public ForYouRecentRadioAdapter(Context mContext, ArrayList<ForYouData> mDataList) {
        this.mContext = mContext;
        this.mDataList = mDataList;
    }

    /**
     * The list is replaced only for a different instance, and the data set is reported as changed.
     */
    public void setData(ArrayList mDataList){
        if(this.mDataList != mDataList) {
            this.mDataList = mDataList;
            notifyDataSetChanged();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_radio, parent, false);

        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ItemViewHolder itemViewHolder = (ItemViewHolder) holder;

        final ForYouData radioData = mDataList.get(position);

        // The artwork view is made visible on every bind, so a recycled row shows it regardless of
        // its earlier state.
        itemViewHolder.radioProfileImage.setVisibility(View.VISIBLE);

        // Glide runs only for a non-empty URL. The default square shows while loading and also
        // replaces an image that fails to load.
        if(!TextUtils.isEmpty(radioData.getImage())) {
            GlideApp.with(mContext)
                    .load(radioData.getImage())
                    .placeholder(R.drawable.img_default_square)
                    .error(R.drawable.img_default_square)
                    .into(itemViewHolder.radioProfileImage);
        }
        // Opening the radio needs the channel id, title, type and image, all read from the entry
        // captured at bind time.
        itemViewHolder.itemView.setOnClickListener(view -> PlaybackHelper.openRadio(mContext, radioData.getChId(), radioData.getTitle(), radioData.getType(), radioData.getImage()));

        // In offline mode the tap is ignored; otherwise the entry is passed to ShareHelper.
        itemViewHolder.radioMore.setOnClickListener(view -> {
            if (!PreferenceManager.isInOfflineMode())
                ShareHelper.share(mContext, radioData);
        });

        itemViewHolder.radioTitle.setText(radioData.getTitle());
        // The language label is derived from the channel id, not from a separate field of the
        // entry.
        itemViewHolder.radioMusicLang.setText(Helper.convertCodeToLanguage(radioData.getChId()));
    }

    @Override
    public int getItemCount() {
        return (mDataList != null && mDataList.size() > 0) ? mDataList.size() : 0;
    }

    /**
     * Static, so it keeps no adapter reference; its views are found once per inflated row.
     */
    protected static class ItemViewHolder extends RecyclerView.ViewHolder {

        ImageView radioProfileImage;
        ImageView radioIndicatorImage;
        TextView radioTitle;
        TextView radioMusicLang;
        ImageView radioMore;

        public ItemViewHolder(View itemView) {
            super(itemView);
            radioProfileImage = (ImageView) itemView.findViewById(R.id.adapter_radio_image);
            radioIndicatorImage = (ImageView) itemView.findViewById(R.id.adapter_radio_indicator_image);
            radioTitle = (TextView) itemView.findViewById(R.id.adapter_radio_title);
            radioMusicLang = (TextView) itemView.findViewById(R.id.adapter_radio_music_lang);
            radioMore = (ImageView) itemView.findViewById(R.id.adapter_radio_more);
        }
    }
}
