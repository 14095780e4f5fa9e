/*
 * Builds a vertical feed of artist rows, where each row is either an ad slot or an artist card.
 * getItemViewType picks the kind from the artist's cast type, onCreateViewHolder builds the
 * matching holder, and onBindViewHolder fills only the artist cards. Each card owns a horizontal
 * album list whose AlbumAdapter is created once per holder and refilled on every bind. Binding
 * also sets the bottom padding of the outer RecyclerView given to the constructor. Clicks open the
 * artist screen, start the artist's radio, or follow the artist; setOrigin must run before a click
 * for its value to reach the artist screen.
 */
package com.ralrorix.android.adapter;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrorix.android.R;
import com.ralrorix.android.activity.ArtistOverviewHomeActivity;
import com.ralrorix.android.data.Album;
import com.ralrorix.android.data.Artist;
import com.ralrorix.android.holder.AdViewLargeDynamicHolder;
import com.ralrorix.android.singleton.GlideApp;
import com.ralrorix.android.utils.EventHelper;
import com.ralrorix.android.utils.FavoritesHelper;
import com.ralrorix.android.utils.IntentHelper;
import com.ralrorix.android.utils.PlaybackHelper;
import com.ralrorix.android.utils.PreferenceManager;
import com.ralrorix.android.utils.ToastHelper;

import java.util.ArrayList;

public class ArtistSpecialAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type ids. Only a cast type equal to "AD_LARGE_DYNAMIC", ignoring case, maps to the ad
     * type; every other row, including one with an empty cast type, is ARTIST_FEED.
     */
    private static final int AD_LARGE_DYNAMIC = 1;
    private static final int ARTIST_FEED = 2;

    private Context mContext;
    /**
     * Outer list that shows this adapter; onBindViewHolder changes its padding and clipping.
     */
    private RecyclerView mCatRecyclerView;
    private ArrayList<Artist> mDataList;
    /**
     * Stays null until setOrigin is called and is read at click time, so a later setOrigin also
     * affects rows that are already bound.
     */
    private String contentOrigin;

    /**
     * Keeps the caller's list reference rather than a copy, so changes to that list show here once
     * the adapter is notified.
     */
    public ArtistSpecialAdapter(Context context, ArrayList<Artist> artistList, RecyclerView catRecyclerView) {
        this.mContext = context;
        this.mDataList = artistList;
        this.mCatRecyclerView = catRecyclerView;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        if (viewType == AD_LARGE_DYNAMIC) {
            // Ad rows come from the holder's own factory and never reach the ItemViewHolder cast
            // in onBindViewHolder.
            return AdViewLargeDynamicHolder.create(mContext, viewGroup);
        } else {
            // Inflated with the parent for layout params but not attached, because RecyclerView
            // attaches the row itself.
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.adapter_artists_special_row, viewGroup, false);
            return new ArtistSpecialAdapter.ItemViewHolder(mContext, view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The outer list keeps bottom padding equal to the player peek height while it has rows
        // and does not clip to it, so the last row can scroll above the collapsed player while
        // other rows still draw beneath it.
        mCatRecyclerView.setClipToPadding(false);
        if (mDataList.size() > 0) {
            // The peek height is a dimension resource converted to whole pixels.
            mCatRecyclerView.setPadding(0, 0, 0, mContext.getResources().getDimensionPixelSize(R.dimen.bottom_sheet_player_peek_height));
        } else {
            mCatRecyclerView.setPadding(0, 0, 0, 0);
        }

        // ad rows are bound by their own holder
        if (holder.getItemViewType() != AD_LARGE_DYNAMIC) {
            final ArtistSpecialAdapter.ItemViewHolder itemHolder = (ArtistSpecialAdapter.ItemViewHolder) holder;

            itemHolder.artistTitle.setText(mDataList.get(position).getName());
            // The counts are joined as plain text with the mid_dot_space string between them, so
            // 12 albums and 140 songs read "12 Albums ", then the separator, then "140 Songs "
            // with a trailing space.
            itemHolder.artistFanCount.setText((mDataList.get(position).getAlbumCount() + " Albums " + mContext.getResources().getString(R.string.mid_dot_space) + mDataList.get(position).getSongCount() + " Songs "));

            // The follow button is restyled from FavoritesHelper on every bind, so a recycled
            // holder never keeps the previous artist's follow look.
            if (FavoritesHelper.isArtistFav(mDataList.get(position).getProfileGUID())) {
                itemHolder.artistFollowBtn.setText(R.string.following);
                itemHolder.artistFollowBtn.setTextColor(mContext.getResources().getColor(R.color.white));
                itemHolder.artistFollowBtn.setBackground(mContext.getResources().getDrawable(R.drawable.shape_rect_btn_bg_fill));
            } else {
                itemHolder.artistFollowBtn.setText(R.string.follow);
                itemHolder.artistFollowBtn.setTextColor(mContext.getResources().getColor(R.color.button_bg));
                itemHolder.artistFollowBtn.setBackground(mContext.getResources().getDrawable(R.drawable.shape_rect_btn_bg_stroke));
            }

            // The radio button shows only for artists that have a channel.
            if (mDataList.get(position).getHasChannel()) {
                itemHolder.artistRadioBtn.setVisibility(View.VISIBLE);
            } else {
                itemHolder.artistRadioBtn.setVisibility(View.GONE);
            }

            // A null or empty profile image shows the default artist drawable. Otherwise both the
            // placeholder and a failed load show the default artist drawable.
            if (!TextUtils.isEmpty(mDataList.get(position).getProfileImage())) {
                GlideApp.with(mContext)
                        .load(mDataList.get(position).getProfileImage())
                        .placeholder(R.drawable.ic_default_artists)
                        .error(R.drawable.ic_default_artists)
                        .into(itemHolder.artistImage);
            } else {
                // Clearing first cancels any pending Glide request on this recycled view, so an
                // earlier artist's image cannot replace the default drawable when it finishes.
                GlideApp.with(mContext).clear(itemHolder.artistImage);
                itemHolder.artistImage.setImageResource(R.drawable.ic_default_artists);
            }

            // With no top albums the inner list is only hidden; its adapter is not refilled, so it
            // still holds the albums of the artist last bound to this holder.
            if (mDataList.get(position).getArtistTopAlbumsList().size() > 0) {
                itemHolder.mAlbumAdapter.setData(mDataList.get(position).getArtistTopAlbumsList());
                itemHolder.artistRecyclerView.setVisibility(View.VISIBLE);
            } else {
                itemHolder.artistRecyclerView.setVisibility(View.GONE);
            }

            // The row click passes the whole Artist as a Parcelable under "data", together with
            // the current origin, to the artist overview screen.
            itemHolder.itemView.setOnClickListener(view -> {
                Bundle bundle = new Bundle();
                bundle.putParcelable("data", mDataList.get(position));
                bundle.putString("content_origin", contentOrigin);
                IntentHelper.launch(mContext, ArtistOverviewHomeActivity.class, bundle);
            });

            itemHolder.artistRadioBtn.setOnClickListener(view -> {
                // The event is logged with the English name before playback opens the radio for
                // the artist's language code, English name, cast type name and image.
                EventHelper.logFBEvent("RALRORIX_PLAY_RADIO_CLICKED", mDataList.get(position).getNameEn());
                PlaybackHelper.openRadio(mContext, mDataList.get(position).getLanguageCode(),
                        mDataList.get(position).getNameEn(),
                        mDataList.get(position).getCastTypeName(),
                        mDataList.get(position).getProfileImage());
            });

            // Signed-out users are sent to sign-in. For signed-in users the button takes the
            // following style only after the favourite call succeeds, matching the bind-time
            // style, and a toast shows the returned message in either case.
            itemHolder.artistFollowBtn.setOnClickListener(view -> {
                if (PreferenceManager.isUserLoggedIn()) {
                    FavoritesHelper.addArtistFav(mDataList.get(position), (successfully, message) -> {
                        if (successfully) {
                            itemHolder.artistFollowBtn.setText(R.string.following);
                            itemHolder.artistFollowBtn.setTextColor(mContext.getResources().getColor(R.color.white));
                            itemHolder.artistFollowBtn.setBackground(mContext.getResources().getDrawable(R.drawable.shape_rect_btn_bg_fill));
                            ToastHelper.showShort(mContext, message);
                        } else {
                            ToastHelper.showShort(mContext, message);
                        }
                    });
                } else {
                    IntentHelper.openSignInScreen(mContext);
                }
            });
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Reading the cast type needs a non-null list entry at every position.
        Artist content = mDataList.get(position);
        String castType;
        if (!TextUtils.isEmpty(content.getCastType())) {
            castType = content.getCastType();
            if (castType.equalsIgnoreCase("AD_LARGE_DYNAMIC")) {
                return AD_LARGE_DYNAMIC;
            } else {
                return ARTIST_FEED;
            }
        } else {
            return ARTIST_FEED;
        }
    }

    @Override
    public int getItemCount() {
        // A null or empty list yields zero rows.
        return (mDataList != null && mDataList.size() > 0) ? mDataList.size() : 0;
    }

    /**
     * Holds the views of one artist card plus that card's own album list.
     */
    protected static class ItemViewHolder extends RecyclerView.ViewHolder {

        ImageView artistImage;
        TextView artistTitle;
        TextView artistFanCount;
        Button artistRadioBtn;
        TextView artistFollowBtn;
        RecyclerView artistRecyclerView;
        /**
         * Created once per holder and reused across binds; onBindViewHolder only replaces its
         * data.
         */
        public AlbumAdapter mAlbumAdapter;
        /**
         * Starts empty and is handed to AlbumAdapter, which shows nothing until setData is called.
         */
        private ArrayList<Album> mAlbumList = new ArrayList<>();

        public ItemViewHolder(Context context, @NonNull View itemView) {
            super(itemView);
            artistImage = itemView.findViewById(R.id.artists_special_image);
            artistTitle = itemView.findViewById(R.id.artists_special_title);
            artistFanCount = itemView.findViewById(R.id.artists_special_fan_count);
            artistRecyclerView = itemView.findViewById(R.id.artists_special_recycler_view);
            artistRadioBtn = itemView.findViewById(R.id.artists_special_play_radio);
            artistFollowBtn = itemView.findViewById(R.id.artists_special_follow_btn);
            // The adapter is tagged with this class's simple name and given the inner RecyclerView
            // it fills.
            mAlbumAdapter = new AlbumAdapter(context, ArtistSpecialAdapter.class.getSimpleName(), null, mAlbumList, artistRecyclerView);
            mAlbumAdapter.setOrigin("Artists");
            // Albums scroll sideways inside each vertical artist row.
            artistRecyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
            artistRecyclerView.setAdapter(mAlbumAdapter);
        }
    }

    /**
     * Stores the origin that row clicks send as "content_origin".
     */
    public void setOrigin(String origin) {
        contentOrigin = origin;
    }
}
