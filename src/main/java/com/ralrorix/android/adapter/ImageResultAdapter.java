/*
 * Lists Song, Album and Artist match results in one row layout each, with a thumbnail, title and
 * confidence display. Songs and albums get a square thumbnail and show their confidence on the
 * progress bar. Artists get an oval thumbnail, show their confidence as subtitle text and reset
 * the bar to 0. Taps report only the adapter position to MyClickListener, and the caller looks the
 * item up in its own list.
 */
package com.ralrorix.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrorix.android.R;
import com.ralrorix.android.data.Album;
import com.ralrorix.android.data.Artist;
import com.ralrorix.android.data.Song;
import com.ralrorix.android.singleton.GlideApp;
import com.ralrorix.android.widget.CustomImage.SelectableRoundedImageView;

import java.util.ArrayList;

public class ImageResultAdapter extends RecyclerView.Adapter<ImageResultAdapter.ItemViewHolder> {
    Context mContext;
    private ArrayList<Object> mDataList;
    private ImageResultAdapter.MyClickListener mMyClickListener;
    private String propText = "";


    public ImageResultAdapter(Context mContext, ArrayList<Object> mDataList, MyClickListener myClickListener) {
        this.mContext = mContext;
        this.mDataList = mDataList;
        mMyClickListener = myClickListener;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        //Inflate the layout, initialize the View Holder
        final View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_vision_result, parent, false);
        return new ItemViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final ItemViewHolder holder, final int position) {

        // The object's runtime type picks the branch; an object of any other type binds nothing
        // and the recycled row keeps its old contents.
        final Object contentObj = mDataList.get(position);

        if (contentObj instanceof Song) {
            final Song mSong = (Song) contentObj;

            // The oval flag is set on every bind because a holder may have last shown an artist,
            // whose thumbnail is oval.
            holder.ivThumb.setOval(false);

            GlideApp.with(mContext)
                    .load(mSong.getAlbumArt())
                    .placeholder(R.drawable.img_default_square)
                    .error(R.drawable.img_default_square)
                    .into(holder.ivThumb);

            // The title joins song and album names, e.g. "Song A - Album B", and the subtitle is
            // cleared.
            holder.tvTitle.setText(String.format("%s - %s", mSong.getSongTitle(), mSong.getAlbumName()));
            holder.mConfidenceLevel.setProgress(mSong.getConfidence());
            holder.tvSubTitle.setText("");
            holder.ivPlayIcon.setVisibility(View.VISIBLE);
        } else if (contentObj instanceof Album) {
            final Album mAlbum = (Album) contentObj;

            holder.ivThumb.setOval(false);

            GlideApp.with(mContext)
                    .load(mAlbum.getAlbumArt())
                    .placeholder(R.drawable.img_default_square)
                    .error(R.drawable.img_default_square)
                    .into(holder.ivThumb);

            holder.tvTitle.setText(mAlbum.getAlbumName());
            holder.mConfidenceLevel.setProgress(mAlbum.getConfidence());
            holder.tvSubTitle.setText("");
            holder.ivPlayIcon.setVisibility(View.VISIBLE);
        } else if (contentObj instanceof Artist) {
            final Artist mArtist = (Artist) contentObj;

            holder.ivThumb.setOval(true);

            GlideApp.with(mContext)
                    .load(mArtist.getProfileImage())
                    .placeholder(R.drawable.img_default_square)
                    .error(R.drawable.img_default_square)
                    .into(holder.ivThumb);

            holder.tvTitle.setText(mArtist.getName());
            // For artists the confidence goes into the subtitle, and the bar is zeroed so a
            // recycled row does not keep a song's or album's progress.
            holder.tvSubTitle.setText(mArtist.getConfidence());
            holder.mConfidenceLevel.setProgress(0);
            holder.ivPlayIcon.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return mDataList.size();
    }

    class ItemViewHolder extends RecyclerView.ViewHolder {
        SelectableRoundedImageView ivThumb;
        ImageView ivPlayIcon;
        ProgressBar mConfidenceLevel;
        TextView tvTitle, tvSubTitle, tvIndex;

        ItemViewHolder(View itemView) {
            super(itemView);

            ivThumb = itemView.findViewById(R.id.iv_thumb);
            ivPlayIcon = itemView.findViewById(R.id.iv_play_icon);
            tvTitle = itemView.findViewById(R.id.tv_title);
            tvSubTitle = itemView.findViewById(R.id.tv_sub_title);
            tvIndex = itemView.findViewById(R.id.tv_index_no);
            mConfidenceLevel = itemView.findViewById(R.id.progress_confidence);
            // The listener is attached once per holder. It reads getAdapterPosition at click time,
            // so it reports the current position after list changes and ignores clicks while the
            // position is NO_POSITION.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        mMyClickListener.onItemClicked(position);
                    }
                }
            });

        }
    }

    /**
     * Receives the clicked adapter position, not the item itself.
     */
    public interface MyClickListener {
        void onItemClicked(int position);
    }
}
