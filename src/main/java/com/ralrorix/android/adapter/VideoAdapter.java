/*
 * Shows a list of Video items in a RecyclerView and opens VideoPlayerActivity when a row is
 * tapped. onCreateViewHolder picks one of two row layouts from templateId. onBindViewHolder fills
 * each row with a Glide-loaded banner, a URL-decoded title and an album/label subtitle, and also
 * adjusts the bottom padding of the RecyclerView passed to the constructor. setData swaps in a new
 * list and redraws every row, so getItemCount and the click extras always follow the current list.
 */
package com.ralrorix.android.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrorix.android.R;
import com.ralrorix.android.activity.VideoPlayerActivity;
import com.ralrorix.android.data.Video;
import com.ralrorix.android.singleton.GlideApp;

import java.net.URLDecoder;
import java.util.ArrayList;

public class VideoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * This is the only view type, because getItemViewType returns it for every position, so
     * onCreateViewHolder always builds an ItemViewHolder.
     */
    private static final int TYPE_ITEM = 1;
    Context mContext;
    RecyclerView mRecyclerView;
    private ArrayList<Video> mDataList;
    /**
     * Holds the subtitle text being built. It is cleared at the start of each bind, so no text
     * carries over from one row to the next.
     */
    private String propText = "";
    int templateId;

    public VideoAdapter(Context mContext, ArrayList<Video> mDataList, RecyclerView mRecyclerView, int templateId) {
        this.mContext = mContext;
        this.mDataList = mDataList;
        this.mRecyclerView = mRecyclerView;
        this.templateId = templateId;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        if (viewType == TYPE_ITEM) {
            View mView;
            // Template 2 uses the search row layout; every other value, including 0, falls back to
            // the standard video row.
            if (templateId == 2) {
                mView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_video_search, parent, false);
            } else {
                mView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_video, parent, false);
            }
            viewHolder = new ItemViewHolder(mView);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        Video mData = mDataList.get(position);
        // Binding the last row adds bottom padding equal to the player peek height. Binding any
        // other row sets it back to zero only while the last row is not shown.
        if (position == mDataList.size() - 1) {
            mRecyclerView.setPadding(0, 0, 0, mContext.getResources().getDimensionPixelSize(R.dimen.bottom_sheet_player_peek_height));
        } else if (mRecyclerView.findViewHolderForAdapterPosition(mDataList.size() - 1) == null) {
            mRecyclerView.setPadding(0, 0, 0, 0);
        }
        if (holder instanceof ItemViewHolder) {
            ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
            // The same default drawable is shown while the banner loads and if the load fails.
            GlideApp.with(mContext).load(mData.getImageBig()).placeholder(R.drawable.img_default_land).error(R.drawable.img_default_land).into(itemViewHolder.videoBanner);
            // Titles arrive URL-encoded, so "Hello%20World" or "Hello+World" is shown as "Hello
            // World".
            itemViewHolder.adapterTitle.setText(URLDecoder.decode(mData.getSongTitle()));
            propText = "";
            // getAlbumTitle and getLabelName must not be null here; an empty string means that
            // part is skipped.
            if (!mData.getAlbumTitle().equals("")) {
                propText = URLDecoder.decode(mData.getAlbumTitle());
            }
            // Album "A" with label "L" gives "A • L". An empty album with label "L" gives a
            // subtitle that starts with the bullet. If both are empty, the subtitle is blank.
            if (!mData.getLabelName().equals("")) {
                propText = propText + " &#160; &#8226; &#160; " + URLDecoder.decode(mData.getLabelName());
            }
            // fromHtml renders the &#160; entities as non-breaking spaces and &#8226; as a bullet,
            // giving "Album • Label".
            itemViewHolder.adapterSubTitle.setText(Html.fromHtml(propText));
            // The listener captures the bind-time position, so the tapped index and the full
            // current list reach VideoPlayerActivity as the "position" and "videoData" extras.
            itemViewHolder.itemView.setOnClickListener(view -> {
                Intent intent = new Intent(mContext, VideoPlayerActivity.class);
                intent.putExtra("position", position);
                intent.putExtra("videoData", mDataList);
                mContext.startActivity(intent);
            });
        }
    }

    @Override
    public int getItemCount() {
        // Counts the list most recently passed to the constructor or to setData.
        return mDataList.size();
    }

    public void setData(ArrayList<Video> videoData) {
        // Passing the same list instance does nothing. A new list is reported as a changed data
        // set.
        if (mDataList != videoData) {
            mDataList = videoData;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemViewType(int position) {
        return TYPE_ITEM;
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder {
        ImageView videoBanner;
        TextView adapterTitle, adapterSubTitle, adapterLabelTitle;

        public ItemViewHolder(View itemView) {
            super(itemView);
            videoBanner = itemView.findViewById(R.id.adapter_video_banner_image);
            adapterTitle = itemView.findViewById(R.id.adapter_video_title);
            adapterSubTitle = itemView.findViewById(R.id.adapter_sub_title);
            adapterLabelTitle = itemView.findViewById(R.id.adapter_label_title);
        }
    }
}
