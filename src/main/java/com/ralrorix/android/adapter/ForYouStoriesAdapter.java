/*
 * Shows story cards, each built from a ForYouData with a title, a subtitle and an image that falls
 * back to a default square when loading fails. The play button picks one of two actions by whether
 * the entry has a collection id. With one, it looks up the episode by the entry's id and plays it;
 * without one, it logs a click event and opens the entry as a radio.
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
import com.ralrorix.android.utils.EventHelper;
import com.ralrorix.android.utils.PlaybackHelper;

import java.util.ArrayList;

public class ForYouStoriesAdapter extends RecyclerView.Adapter {
    /**
     * Not final because setData replaces it; getItemCount calls size() on it directly, so it must
     * not be null.
     */
    private ArrayList<ForYouData> forYouDataArrayList;
    private final Context mContext;

    public ForYouStoriesAdapter(Context mContext, ArrayList<ForYouData> forYouDataArrayList) {
        this.mContext = mContext;
        this.forYouDataArrayList = forYouDataArrayList;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_foryou_storie, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
        ForYouData forYouData = forYouDataArrayList.get(position);
        itemViewHolder.storiesTitle.setText(forYouData.getTitle());
        itemViewHolder.storiesSubTitle.setText(forYouData.getSubtitle());
        // The request is made with no emptiness check and no placeholder; the error drawable
        // covers a failed load.
        GlideApp.with(mContext).load(forYouData.getImage()).error(R.drawable.img_default_square).into(itemViewHolder.image);

        // For example, an entry with collection id "c1" and id "e9" fetches episode "e9" and plays
        // it. An entry with an empty collection id logs RALRORIX_PLAY_RADIO_CLICKED with its title
        // and opens its channel as a radio. This bind attaches the listener to the button only,
        // not to the whole card.
        itemViewHolder.btnPlaySong.setOnClickListener(view -> {
            if (!TextUtils.isEmpty(forYouData.getCollectionId())) {
                PlaybackHelper.getEpisodeDetailsByIdAndPlay(mContext, forYouData.getId());
            } else {
                EventHelper.logFBEvent("RALRORIX_PLAY_RADIO_CLICKED", forYouData.getTitle());
                PlaybackHelper.openRadio(mContext, forYouData.getChId(), forYouData.getTitle(), forYouData.getType(), forYouData.getImage());
            }
        });
    }

    @Override
    public int getItemCount() {
        return forYouDataArrayList.size();
    }

    /**
     * Same rule as the other adapters: only a different instance replaces the list, and the
     * whole data set is reported as changed.
     */
    public void setData(ArrayList forYouDataArrayList) {
        if (this.forYouDataArrayList != forYouDataArrayList) {
            this.forYouDataArrayList = forYouDataArrayList;
            notifyDataSetChanged();
        }
    }

    /**
     * Private inner class; btnPlaySong is a TextView that acts as the play button.
     */
    private class ItemViewHolder extends RecyclerView.ViewHolder {

        ImageView image;
        TextView storiesTitle , storiesSubTitle , btnPlaySong ;

        public ItemViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.adapter_recommended_image);
            storiesTitle = itemView.findViewById(R.id.adapter_recommended_title);
            storiesSubTitle = itemView.findViewById(R.id.adapter_recommended_subtitle);
            btnPlaySong = itemView.findViewById(R.id.btn_add_song);
        }
    }
}
