/*
 * Shows a list of Artist rows, each with an image, title, subtitle and a like button, in a
 * RecyclerView. Every bind loads the row's image and text, makes a tap open the artist's radio,
 * and sets the like button from FavoritesHelper. Liking while signed in goes through
 * makeArtistsFavourite, which adds the favourite and marks the button liked once the add succeeds.
 * Unliking while signed in removes an existing favourite. When signed out, either toggle opens the
 * sign-in screen. setData swaps the backing list only when given a different reference.
 */
package com.ralrorix.android.activity;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.like.LikeButton;
import com.like.OnLikeListener;
import com.ralrorix.android.R;
import com.ralrorix.android.data.Artist;
import com.ralrorix.android.singleton.GlideApp;
import com.ralrorix.android.utils.EventHelper;
import com.ralrorix.android.utils.FavoritesHelper;
import com.ralrorix.android.utils.IntentHelper;
import com.ralrorix.android.utils.PlaybackHelper;
import com.ralrorix.android.utils.PreferenceManager;
import com.ralrorix.android.utils.ToastHelper;

import java.util.ArrayList;

class InstrumentsAdapter extends RecyclerView.Adapter {
    Context mContext;

    /**
     * Backing list read by position in onBindViewHolder and sized in getItemCount; only setData
     * replaces it.
     */
    private ArrayList<Artist> mInstrumentData;

    public InstrumentsAdapter(Context mContext, ArrayList<Artist> mInstrumentData) {
        this.mContext = mContext;
        this.mInstrumentData = mInstrumentData;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ItemViewHolder(LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.item_row_instrument_detail, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ItemViewHolder vItem = (ItemViewHolder) holder;

        Artist mInstrument = mInstrumentData.get(position);

        // Glide loads the profile image only when its URL is non-empty, and shows
        // img_default_square if the load fails.
        if (!TextUtils.isEmpty(mInstrument.getProfileImage())) {
            GlideApp.with(mContext)
                    .load(mInstrument.getProfileImage())
                    .error(R.drawable.img_default_square)
                    .into(vItem.imgSong);
        }

        // The subtitle is written only when the name is non-empty, so both texts are updated
        // together or not at all.
        if (!TextUtils.isEmpty(mInstrument.getName())) {
            vItem.tvSongTitle.setText(mInstrument.getName());
            vItem.tvSongSubTitle.setText(mInstrument.getSubtitle());
        }

        // The radio opens under the English name when getNameEn() is non-empty and under getName()
        // otherwise; the language code, cast type and image are passed either way.
        vItem.itemView.setOnClickListener(view -> {
            EventHelper.logFBEvent("RALRORIX_PLAY_RADIO_CLICKED", mInstrument.getName());

            if (!TextUtils.isEmpty(mInstrument.getNameEn())) {
                PlaybackHelper.openRadio(mContext, mInstrument.getLanguageCode(), mInstrument.getNameEn(), mInstrument.getCastTypeName(), mInstrument.getProfileImage());
            } else {
                PlaybackHelper.openRadio(mContext, mInstrument.getLanguageCode(), mInstrument.getName(), mInstrument.getCastTypeName(), mInstrument.getProfileImage());
            }
        });

        // Holders are recycled, so the like state is set on every bind from the stored favourites
        // rather than left from a previous row.
        if (FavoritesHelper.isArtistFav(mInstrument.getProfileGUID())) {
            vItem.containerLike.setLiked(true);
        } else {
            vItem.containerLike.setLiked(false);
        }

        // The listener is replaced on every bind so that it captures this row's artist and holder.
        vItem.containerLike.setOnLikeListener(new OnLikeListener() {
            @Override
            public void liked(LikeButton likeButton) {
                if (PreferenceManager.isUserLoggedIn()) {
                    // If the artist is already a favourite, the like is not sent again; the button
                    // stays liked and an "Already in favorites!" toast is shown.
                    if (FavoritesHelper.isArtistFav(mInstrument.getProfileGUID())) {
                        makeArtistsFavourite(false, vItem, mInstrument);
                    } else {
                        makeArtistsFavourite(true, vItem, mInstrument);
                    }
                } else {
                    IntentHelper.openSignInScreen(mContext);
                }
            }

            @Override
            public void unLiked(LikeButton likeButton) {
                if (PreferenceManager.isUserLoggedIn()) {
                    // A favourite is removed. An artist that is not one is left unliked.
                    if (FavoritesHelper.isArtistFav(mInstrument.getProfileGUID())) {
                        FavoritesHelper.removeArtistFav(mInstrument.getProfileGUID());
                    }
                } else {
                    IntentHelper.openSignInScreen(mContext);
                }
            }

        });

    }

    /**
     * With like true, the favourite is added asynchronously. The callback marks the button liked
     * and shows the returned message on success, or shows only the message on failure. With like
     * false, nothing is sent; the button is kept liked and a fixed toast is shown.
     */
    private void makeArtistsFavourite(boolean like, ItemViewHolder itemHolder, Artist artist) {
        if (like) {
            FavoritesHelper.addArtistFav(artist, (success, message) -> {
                if (success) {
                    itemHolder.containerLike.setLiked(true);
                    ToastHelper.showShort(mContext, message);
                } else {
                    ToastHelper.showShort(mContext, message);
                }
            });
        } else {
            itemHolder.containerLike.setLiked(true);
            ToastHelper.showShort(mContext, "Already in favorites!");
        }
    }


    @Override
    public int getItemCount() {
        return mInstrumentData.size();
    }

    /**
     * Only a different list reference is taken. It is reported as a changed data set.
     */
    public void setData(ArrayList<Artist> instrumentData) {
        // Passing the same list again after changing it in place does not notify, because only a
        // new reference triggers notifyDataSetChanged.
        if (mInstrumentData != instrumentData) {
            mInstrumentData = instrumentData;
            notifyDataSetChanged();
        }
    }

    /**
     * Finds the row's views once when the row is inflated, so binding reuses them without further
     * lookups.
     */
    private class ItemViewHolder extends RecyclerView.ViewHolder {
        ImageView imgSong;
        TextView tvSongTitle;
        TextView tvSongSubTitle;
        LikeButton containerLike;

        public ItemViewHolder(View view) {
            super(view);
            imgSong = view.findViewById(R.id.iv_album_cd_image);
            tvSongTitle = view.findViewById(R.id.tv_album_title);
            tvSongSubTitle = view.findViewById(R.id.tv_music_director_name);
            containerLike = view.findViewById(R.id.iv_fav_item);
        }
    }
}
