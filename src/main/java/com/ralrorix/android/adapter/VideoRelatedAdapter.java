/*
 * Shows each Video as a row with a small thumbnail, a URL-decoded title, and a subtitle joined
 * from album and label, then reports taps by position. The list is stored by reference and there
 * is no setter, so an owner that changes it must notify the adapter. The position it receives
 * indexes that same list.
 */
package com.ralrorix.android.adapter;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrorix.android.R;
import com.ralrorix.android.data.Video;
import com.ralrorix.android.singleton.GlideApp;

import java.net.URLDecoder;
import java.util.ArrayList;

/**
 * Compact list of videos (thumbnail, title, album and label). A tap is reported by position to the
 * VideoClickListener, which opens the player.
 */
public class VideoRelatedAdapter extends RecyclerView.Adapter<VideoRelatedAdapter.ItemViewHolder> {

    /**
     * Receives the position of the tapped video in the list given to the adapter.
     */
    public interface VideoClickListener {
        void onItemClicked(int position);
    }

    private Context mContext;
    private ArrayList<Video> mDataList;
    private VideoClickListener mListener;

    public VideoRelatedAdapter(Context context, ArrayList<Video> dataList, VideoClickListener listener) {
        this.mContext = context;
        this.mDataList = dataList;
        this.mListener = listener;
    }

    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_video_search, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
        Video video = mDataList.get(position);
        GlideApp.with(mContext).load(video.getImageSmall()).placeholder(R.drawable.img_default_land).error(R.drawable.img_default_land).into(holder.ivThumb);
        // The one-argument URLDecoder.decode uses the platform default charset and turns "+" and
        // %XX escapes back into text, so "Love%20Song+2" becomes "Love Song 2".
        holder.tvTitle.setText(URLDecoder.decode(video.getSongTitle()));
        // "Album • Label", leaving out an empty part; the entities render as spaces and a bullet.
        String subTitle = "";
        if (!TextUtils.isEmpty(video.getAlbumTitle())) {
            subTitle = URLDecoder.decode(video.getAlbumTitle());
        }
        if (!TextUtils.isEmpty(video.getLabelName())) {
            if (!TextUtils.isEmpty(subTitle)) {
                // The separator is added only when an album part exists. Album "Hits" with label
                // "Studio" gives "Hits &#160; &#8226; &#160; Studio", a label alone gives just the
                // label, and neither leaves the subtitle empty.
                subTitle = subTitle + " &#160; &#8226; &#160; ";
            }
            subTitle = subTitle + URLDecoder.decode(video.getLabelName());
        }
        // Html.fromHtml also reads the decoded names as markup, so an entity such as &amp; in an
        // album title shows as "&".
        holder.tvSubTitle.setText(Html.fromHtml(subTitle));
        // The position is read when the tap happens, not captured at bind time, so it stays right
        // after items move. For a row already removed but not yet rebound, it is
        // RecyclerView.NO_POSITION, which is -1.
        holder.itemView.setOnClickListener(view -> mListener.onItemClicked(holder.getAdapterPosition()));
    }

    @Override
    public int getItemCount() {
        return mDataList.size();
    }

    static class ItemViewHolder extends RecyclerView.ViewHolder {
        ImageView ivThumb;
        TextView tvTitle, tvSubTitle;

        ItemViewHolder(View itemView) {
            super(itemView);
            ivThumb = itemView.findViewById(R.id.adapter_video_banner_image);
            tvTitle = itemView.findViewById(R.id.adapter_video_title);
            tvSubTitle = itemView.findViewById(R.id.adapter_sub_title);
        }
    }
}
