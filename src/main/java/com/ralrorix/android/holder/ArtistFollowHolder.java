/*
 * Shows one artist card with a thumbnail, name and follow button. create inflates the row and the
 * constructor finds its views; setData then styles the button from the artist's favourite state,
 * loads the image, and sets click handlers that open the artist screen or, for a logged-in user,
 * add the artist to favourites and restyle the button. Because setData sets every style and
 * listener again, a recycled holder shows only the artist passed last.
 */
package com.ralrorix.android.holder;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.ralrorix.android.R;
import com.ralrorix.android.activity.ArtistOverviewHomeActivity;
import com.ralrorix.android.data.Artist;
import com.ralrorix.android.singleton.GlideApp;
import com.ralrorix.android.utils.FavoritesHelper;
import com.ralrorix.android.utils.IntentHelper;
import com.ralrorix.android.utils.PreferenceManager;
import com.ralrorix.android.utils.ToastHelper;
import com.ralrorix.android.widget.CustomImage.SelectableRoundedImageView;

public class ArtistFollowHolder extends RecyclerView.ViewHolder {

    private ConstraintLayout mRootView;
    private SelectableRoundedImageView ivArtistThumb;
    private TextView tvArtistName;
    private TextView btnArtistFollow;

    private ArtistFollowHolder(View view) {
        super(view);
        //get the root container
        mRootView = (ConstraintLayout) view.findViewById(R.id.container_artists);
        //get image view
        ivArtistThumb = (SelectableRoundedImageView) view.findViewById(R.id.adapter_artists_image);
        //get the artist name
        tvArtistName = (TextView) view.findViewById(R.id.tv_artist_name);
        //get the button
        btnArtistFollow = (TextView) view.findViewById(R.id.btn_artist_follow);
    }

    public static ArtistFollowHolder create(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_artist_follow, parent, false);
        return new ArtistFollowHolder(view);
    }

    /**
     * Glide shows the default square image while loading, when the URL is null (fallback) and on
     * error; thumbnail(0.3f) first shows a copy at 30% of the size, and dontAnimate drops the
     * crossfade.
     */
    public void setData(final Context context, final Artist artist) {
        // The follow button shows only when the artist has a profile GUID; INVISIBLE keeps its
        // space in the layout.
        if (!TextUtils.isEmpty(artist.getProfileGUID())) {

            btnArtistFollow.setVisibility(View.VISIBLE);

        } else {
            btnArtistFollow.setVisibility(View.INVISIBLE);
        }

        // Both states are set in full, since a recycled row may still carry the other style.
        if (FavoritesHelper.isArtistFav(artist.getProfileGUID())) {
            btnArtistFollow.setText(R.string.following);
            btnArtistFollow.setTextColor(context.getResources().getColor(R.color.white));
            btnArtistFollow.setBackground(context.getResources().getDrawable(R.drawable.shape_rect_btn_bg_fill));
        } else {
            btnArtistFollow.setText(R.string.follow);
            btnArtistFollow.setTextColor(context.getResources().getColor(R.color.button_bg));
            btnArtistFollow.setBackground(context.getResources().getDrawable(R.drawable.shape_rect_btn_bg_stroke));
        }

        tvArtistName.setText(artist.getName());

        // The whole card opens ArtistOverviewHomeActivity with the artist under "data" and "Album"
        // as "content_origin".
        mRootView.setOnClickListener(v -> {
            Bundle bundle = new Bundle();
            bundle.putParcelable("data", artist);
            bundle.putString("content_origin", "Album");
            IntentHelper.launch(context, ArtistOverviewHomeActivity.class, bundle);
        });

        btnArtistFollow.setOnClickListener(v -> {
            //Check if the user is login..
            if (PreferenceManager.isUserLoggedIn()) {
                // The button is restyled only when the callback reports success; the message is
                // shown as a toast either way, and a logged-out user is sent to sign in instead.
                FavoritesHelper.addArtistFav(artist, (isSuccess, message) -> {
                    if (isSuccess) {
                        //update the UI
                        btnArtistFollow.setText(R.string.following);
                        btnArtistFollow.setTextColor(context.getResources().getColor(R.color.white));
                        btnArtistFollow.setBackground(context.getResources().getDrawable(R.drawable.shape_rect_btn_bg_fill));

                        ToastHelper.showShort(context, message);
                    } else {
                        ToastHelper.showShort(context, message);
                    }
                });
            } else {
                //open sign in screen
                IntentHelper.openSignInScreen(context);
            }
        });

        //load artist image
        GlideApp.with(context)
                .load(artist.getProfileImage())
                .placeholder(R.drawable.img_default_square)
                .fallback(R.drawable.img_default_square)
                .error(R.drawable.img_default_square)
                .thumbnail(0.3f)
                .dontAnimate()
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .into(ivArtistThumb);
    }
}
