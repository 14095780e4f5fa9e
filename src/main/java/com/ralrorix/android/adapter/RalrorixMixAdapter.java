/*
 * Lists SmartMix songs by title and starts recommended playback from a tapped song. Each song's
 * availability flag decides both its title color and what a tap does. Available songs log an event
 * and start playback seeded with the song id, while unavailable ones only show a not-available
 * toast.
 */
package com.ralrorix.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrorix.android.R;
import com.ralrorix.android.data.SmartMix;
import com.ralrorix.android.utils.EventHelper;
import com.ralrorix.android.utils.PlaybackHelper;
import com.ralrorix.android.utils.ToastHelper;

import java.util.ArrayList;

public class RalrorixMixAdapter extends RecyclerView.Adapter {

    private final Context mContext;
    private ArrayList<SmartMix> mDataList;

    /**
     * Starts with an empty list so getItemCount works before setData is called.
     */
    public RalrorixMixAdapter(Context context) {
        mContext = context;
        mDataList = new ArrayList<>();
    }

    /**
     * Lists are compared by reference. A new list is reported as a changed data set.
     */
    public void setData(Context context, ArrayList<SmartMix> list) {
        // A different list object replaces the current one and redraws all rows. The same object
        // passed again does nothing.
        if (mDataList != list) {
            mDataList = list;
            notifyDataSetChanged();
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_ralrorix_mix, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ItemViewHolder itemHolder = (ItemViewHolder) holder;
        itemHolder.tvSongTitle.setText(mDataList.get(position).getSongTitle());
        // Unavailable songs are drawn in the secondary text color.
        if (mDataList.get(position).getAvailStatus())
            itemHolder.tvSongTitle.setTextColor(mContext.getResources().getColor(R.color.text_primary));
        else
            itemHolder.tvSongTitle.setTextColor(mContext.getResources().getColor(R.color.text_secondary));
        itemHolder.itemView.setOnClickListener(view -> {
            if (mDataList.get(position).getAvailStatus()) {
                // The event is logged with the song id before playback starts.
                EventHelper.logFBEvent("RALRORIX_SMARTMIX_CLICKED", mDataList.get(position).getSongid());
                PlaybackHelper.playRecommendedSongs(true, mDataList.get(position).getSongid());
            } else
                ToastHelper.showContentNotAvailableToast(mContext);
        });
    }

    @Override
    public int getItemCount() {
        return mDataList.size();
    }

    protected static class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView tvSongTitle;

        ItemViewHolder(View view) {
            super(view);
            tvSongTitle = view.findViewById(R.id.tv_ralrorix_mix_song_title);
        }
    }
}
