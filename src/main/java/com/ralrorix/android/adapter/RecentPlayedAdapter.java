/*
 * Shows the recently played history, one RecentPlay per row, and uses each entry's source string
 * to choose the row's images and its tap action. Radio entries whose cast type is in a fixed set
 * of codes show a round image over a blurred copy. Other radio entries, and all non-radio entries,
 * show a square album image. Each bind of a radio, track or album row also passes the entry's
 * title to FavoritesHelper. A tap queues a track, opens ContentDetailActivity with a Bundle for
 * albums and playlists, opens the radio, or does nothing.
 */
package com.ralrorix.android.adapter;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.request.RequestOptions;
import com.ralrorix.android.R;
import com.ralrorix.android.activity.ContentDetailActivity;
import com.ralrorix.android.data.Playlist;
import com.ralrorix.android.data.RecentPlay;
import com.ralrorix.android.singleton.GlideApp;
import com.ralrorix.android.utils.FavoritesHelper;
import com.ralrorix.android.utils.Helper;
import com.ralrorix.android.utils.IntentHelper;
import com.ralrorix.android.utils.PlaybackHelper;
import com.ralrorix.android.widget.CustomImage.BlurTransform;

import java.util.ArrayList;

public class RecentPlayedAdapter extends RecyclerView.Adapter<RecentPlayedAdapter.ItemViewHolder> {
    /**
     * Stored as passed in. A null list shows no rows.
     */
    private ArrayList<RecentPlay> mDataList;
    private Context mContext;

    public RecentPlayedAdapter(Context context, ArrayList<RecentPlay> dataList) {
        this.mContext = context;
        this.mDataList = dataList;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_recent_played, parent, false));
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        final RecentPlay adapterData = mDataList.get(position);
        // The type label is the source string passed through Helper.toCamelCase.
        holder.adapter_type.setText(Helper.toCamelCase(adapterData.getSource()));
        holder.adapter_album_title.setText(adapterData.getSourceTitle());
        // Only "playlist", in any case, gets the suffix. For example, a subtitle of "12" shows "12
        // tracks". Every other source shows the subtitle as it is.
        if (adapterData.getSource().equalsIgnoreCase("playlist")) {
            holder.adapter_album_music.setText(adapterData.getSourceSubTitle() + " tracks");
        } else {
            holder.adapter_album_music.setText(adapterData.getSourceSubTitle());
        }
        // Here "radio" is matched in any case, while the tap switch below accepts only "radio" and
        // "Radio".
        if(adapterData.getSource().equalsIgnoreCase("radio")){
            // These six cast codes get the round-image layout. Any other code takes the square
            // album-image layout, with the radio indicator still shown.
            if(adapterData.getRadioData().getCastType().equalsIgnoreCase("A") ||
                    adapterData.getRadioData().getCastType().equalsIgnoreCase("AC") ||
                    adapterData.getRadioData().getCastType().equalsIgnoreCase("MD") ||
                    adapterData.getRadioData().getCastType().equalsIgnoreCase("S") ||
                    adapterData.getRadioData().getCastType().equalsIgnoreCase("L") ||
                    adapterData.getRadioData().getCastType().equalsIgnoreCase("IN")) {
                holder.adapter_album_image.setVisibility(View.INVISIBLE);
                holder.adapter_radio_image.setVisibility(View.VISIBLE);
                holder.adapter_radio_indicator.setVisibility(View.VISIBLE);
                // With no image URL, both loads are skipped and the views show the default image.
                if (!TextUtils.isEmpty(adapterData.getSourceImg())) {
                    // The same URL is loaded twice: once circle-cropped into adapter_radio_image,
                    // and once blurred, with error and fallback defaults, into
                    // adapter_radio_profile_image.
                    GlideApp.with(mContext).load(adapterData.getSourceImg()).apply(RequestOptions.circleCropTransform()).placeholder(R.drawable.img_default_square).into(holder.adapter_radio_image);
                    GlideApp.with(mContext).load(adapterData.getSourceImg()).transform(new BlurTransform(mContext, 15)).placeholder(R.drawable.img_default_square).error(R.drawable.img_default_square).fallback(R.drawable.img_default_square).into(holder.adapter_radio_profile_image);
                } else {
                    // Clearing cancels loads left pending by a row this holder showed earlier, so
                    // they cannot overwrite the default image.
                    GlideApp.with(mContext).clear(holder.adapter_radio_image);
                    holder.adapter_radio_image.setImageResource(R.drawable.img_default_square);
                    GlideApp.with(mContext).clear(holder.adapter_radio_profile_image);
                    holder.adapter_radio_profile_image.setImageResource(R.drawable.img_default_square);
                }
            } else {
                String songImageUrl = adapterData.getSourceImg();
                holder.adapter_album_image.setVisibility(View.VISIBLE);
                holder.adapter_radio_image.setVisibility(View.INVISIBLE);
                // The indicator is visible for every radio entry, whichever image layout is used.
                holder.adapter_radio_indicator.setVisibility(View.VISIBLE);
                if (!TextUtils.isEmpty(songImageUrl)){
                    GlideApp.with(mContext).load(songImageUrl).placeholder(R.drawable.img_default_square).into(holder.adapter_album_image);
                } else {
                    GlideApp.with(mContext).clear(holder.adapter_album_image);
                    holder.adapter_album_image.setImageResource(R.drawable.img_default_square);
                }
            }
            // Runs on every bind of a radio row, not only when the row is tapped.
            FavoritesHelper.setRecentPlayedRadio(adapterData.getSourceTitle());
        }
        else {
            // Non-radio rows hide both radio views, which a recycled holder may still be showing.
            holder.adapter_album_image.setVisibility(View.VISIBLE);
            holder.adapter_radio_image.setVisibility(View.INVISIBLE);
            holder.adapter_radio_indicator.setVisibility(View.INVISIBLE);

            if (!TextUtils.isEmpty(adapterData.getSourceImg())) {
                GlideApp.with(mContext).load(adapterData.getSourceImg()).placeholder(R.drawable.img_default_square).into(holder.adapter_album_image);
            } else {
                GlideApp.with(mContext).clear(holder.adapter_album_image);
                holder.adapter_album_image.setImageResource(R.drawable.img_default_square);
            }

            // Only "Track"/"track" and "Album"/"album" are recorded. Other sources, or other
            // casings, record nothing.
            switch (adapterData.getSource()){
                case "Track":
                case "track":
                    FavoritesHelper.setRecentPlayedSong(adapterData.getSourceTitle());
                    break;
                case "Album":
                case "album":
                    FavoritesHelper.setRecentPlayedAlbum(adapterData.getSourceTitle());
                    break;
            }
        }




        // The listener captures this bind's entry, so each rebind replaces it with the entry now
        // at that position.
        holder.itemView.setOnClickListener(view -> {
            switch (adapterData.getSource()) {
                case "track":
                case "Track":
                    // Tracks go to the playback queue from the stored song data, and no activity
                    // is launched.
                    PlaybackHelper.insertSongToQueue(adapterData.getSongData(), true);
                    break;
                case "Album":
                case "album":
                    // The source id fills both "from" and "album_id". Year and language are sent
                    // as empty strings.
                    Bundle bundle = new Bundle();
                    bundle.putString("from", adapterData.getSourceId());
                    bundle.putString("load", "album");
                    bundle.putString("album_id", adapterData.getSourceId());
                    bundle.putString("album_title", adapterData.getSourceTitle());
                    bundle.putString("album_year", "");
                    bundle.putString("album_language", "");
                    bundle.putString("album_image", adapterData.getSourceImg());
                    bundle.putString("content_origin", "RecentPlay");
                    IntentHelper.launch(mContext, ContentDetailActivity.class, bundle);
                    break;
                case "playlist":
                case "playlists":
                case "Playlist":
                case "Playlists":
                    Bundle playListBundle = new Bundle();
                    playListBundle.putString("from", adapterData.getSourceId());
                    playListBundle.putString("load", "public_playlist");
                    // An empty Playlist goes under "data", while the id, title and image are sent
                    // as separate strings.
                    playListBundle.putParcelable("data", new Playlist());
                    playListBundle.putString("playlist_id", adapterData.getSourceId());
                    playListBundle.putString("playlist_title", adapterData.getSourceTitle());
                    playListBundle.putString("playlist_image", adapterData.getSourceImg());
                    IntentHelper.launch(mContext, ContentDetailActivity.class, playListBundle);
                    break;
                // Artist entries are matched, but a tap on them does nothing.
                case "artist":
                case "artists":
                case "Artist":
                case "Artists":
                    break;
                case "radio":
                case "Radio":
                    // The cast type passed to openRadio is the lower-cased subtitle, not the radio
                    // data's cast type. The subtitle must therefore be non-null for radio rows.
                    PlaybackHelper.openRadio(mContext, adapterData.getRadioData().getChId(), adapterData.getSourceTitle(), adapterData.getSourceSubTitle().toLowerCase(), adapterData.getSourceImg());
                    break;
                default:
                    break;
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list and an empty list both give 0.
        if (mDataList != null && mDataList.size() > 0) {
            return mDataList.size();
        } else {
            return 0;
        }
    }

    /**
     * Acts only when a different list instance is passed, then reports the data set as changed.
     */
    public void setData(ArrayList<RecentPlay> dataList) {
        if (mDataList != dataList) {
            this.mDataList = dataList;
            notifyDataSetChanged();
        }
    }

    protected static class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView adapter_album_title, adapter_album_music, adapter_type;
        ImageView adapter_album_image, adapter_radio_image, adapter_radio_indicator,adapter_radio_profile_image;

        ItemViewHolder(View itemView) {
            super(itemView);

            adapter_album_title = (TextView) itemView.findViewById(R.id.adapter_album_title);
            adapter_album_music = (TextView) itemView.findViewById(R.id.adapter_album_music);
            adapter_type = (TextView) itemView.findViewById(R.id.adapter_type);
            adapter_album_image = (ImageView) itemView.findViewById(R.id.adapter_album_image);
            adapter_radio_image = (ImageView) itemView.findViewById(R.id.adapter_radio_image);
            adapter_radio_indicator = (ImageView) itemView.findViewById(R.id.adapter_radio_indicator);
            adapter_radio_profile_image = (ImageView) itemView.findViewById(R.id.radio_profile_image);
            // Both radio views start hidden. Each bind then sets them for its entry.
            adapter_radio_image.setVisibility(View.INVISIBLE);
            adapter_radio_indicator.setVisibility(View.INVISIBLE);
        }
    }
}
