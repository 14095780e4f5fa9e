/*
 * Shows a list of Artist entries in a RecyclerView, with the row layout, text and click behaviour
 * chosen by simpleName, the name of the screen that built the adapter. getItemViewType turns an
 * artist whose cast type is "AD_LARGE_DYNAMIC" into an ad row, and every other entry becomes an
 * ItemViewHolder row. On the onboarding screen, rows draw their selection from mSelectedArtists
 * and pass clicks to OnBoardArtistsListener, and getSelectedItems reads that same sparse array
 * back by index. On the other screens, row clicks open the artist overview with the origin and
 * genre set through setOrigin and setDevGenre, and on all but onboarding the follow button works
 * through FavoritesHelper.
 */
package com.ralrorix.android.adapter;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrorix.android.R;
import com.ralrorix.android.activity.ArtistOverviewHomeActivity;
import com.ralrorix.android.activity.DevotionalMoreArtistActivity;
import com.ralrorix.android.activity.OnBoardArtistActivity;
import com.ralrorix.android.activity.SongInfoDetailsActivity;
import com.ralrorix.android.data.Artist;
import com.ralrorix.android.fragment.ArtistOverviewHomeFragment;
import com.ralrorix.android.fragment.ArtistOverviewTabFragment;
import com.ralrorix.android.fragment.DevotionalFragment;
import com.ralrorix.android.fragment.MyRalrorixTabChildFragment;
import com.ralrorix.android.holder.AdViewLargeDynamicHolder;
import com.ralrorix.android.interfaces.OnBoardArtistsListener;
import com.ralrorix.android.singleton.GlideApp;
import com.ralrorix.android.utils.FavoritesHelper;
import com.ralrorix.android.utils.Helper;
import com.ralrorix.android.utils.IntentHelper;
import com.ralrorix.android.utils.PreferenceManager;
import com.ralrorix.android.utils.ToastHelper;

import java.util.ArrayList;

public class ArtistAdapter extends RecyclerView.Adapter {
    private ArrayList<Artist> mDataList;
    private Context mContext;
    /**
     * contentOrigin and mArtistGenre are read only when a row is clicked, so values set after
     * binding still reach later clicks. Either one is null if its setter was never called.
     */
    private String contentOrigin, mArtistGenre, simpleName;
    /**
     * These view type ids are private to this adapter and only need to differ from each other.
     */
    private static final int AD_LARGE_DYNAMIC = 1;
    private static final int ARTIST_FEED = 2;
    /**
     * Keys are indices into the current mDataList, so an entry refers to whichever artist sits at
     * that index. This class only reads it, and a missing key counts as not selected.
     */
    public SparseBooleanArray mSelectedArtists;
    OnBoardArtistsListener mOnBoardArtistsListener;

    /**
     * simpleName must not be null, because both onCreateViewHolder and onBindViewHolder call
     * equalsIgnoreCase on it.
     */
    public ArtistAdapter(Context context, String simpleName, ArrayList<Artist> mDataList, OnBoardArtistsListener mOnBoardArtistsListener) {
        this.mContext = context;
        this.mDataList = mDataList;
        this.simpleName = simpleName;
        this.mOnBoardArtistsListener = mOnBoardArtistsListener;
        mSelectedArtists = new SparseBooleanArray();
    }

    /**
     * Only a different list instance triggers a change notice, and passing the same list again
     * does nothing. The new list is reported as a changed data set.
     */
    public void setData(ArrayList<Artist> mDataList) {
        // Passing null is accepted, and getItemCount then returns 0.
        if (this.mDataList != mDataList) {
            this.mDataList = mDataList;
            notifyDataSetChanged();
        }
    }

    public void setOrigin(String origin) {
        contentOrigin = origin;
    }

    public void setDevGenre(String genre) {
        mArtistGenre = genre;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        // Matching is case-insensitive. The home-overview and tab-child screens share the row
        // layout, the tab-overview and devotional-more screens share the wrap layout, and any
        // unlisted name falls back to adapter_artists. ItemViewHolder looks up every id, and
        // findViewById leaves null any view the chosen layout lacks, so bind code for a screen may
        // touch only views its layout has.
        switch (viewType) {
            case AD_LARGE_DYNAMIC:
                holder = AdViewLargeDynamicHolder.create(mContext, parent);
                break;
            default:
                View view = null;
                if (simpleName.equalsIgnoreCase(ArtistOverviewHomeFragment.class.getSimpleName())) {
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_artists_row, parent, false);
                } else if (simpleName.equalsIgnoreCase(ArtistOverviewTabFragment.class.getSimpleName())) {
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_artists_wrap, parent, false);
                } else if (simpleName.equalsIgnoreCase(DevotionalMoreArtistActivity.class.getSimpleName())) {
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_artists_wrap, parent, false);
                } else if (simpleName.equalsIgnoreCase(MyRalrorixTabChildFragment.class.getSimpleName())) {
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_artists_row, parent, false);
                } else if (simpleName.equalsIgnoreCase(OnBoardArtistActivity.class.getSimpleName())) {
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_artists_row_onboard, parent, false);
                } else if (simpleName.equalsIgnoreCase(SongInfoDetailsActivity.class.getSimpleName())) {
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_artists_row_song_detail, parent, false);
                } else {
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_artists, parent, false);
                }
                return new ItemViewHolder(view);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        switch (holder.getItemViewType()) {
            // Ad rows get no binding here; their holder received its context when it was created.
            case AD_LARGE_DYNAMIC:
                break;
            default:
                ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
                // The lambdas below capture this artist and the position for this bind, so each
                // click acts on the row as it was bound.
                Artist data = mDataList.get(position);
                itemViewHolder.artistTitle.setText(data.getName());
                // Every screen except song details starts with the camel-cased cast type name in
                // this view. The branches below then override it: hidden on the tab-child screen,
                // the follower count on the home screen, and on the devotional screen the cast
                // type and the language joined by a bullet between non-breaking spaces.
                if (!simpleName.equalsIgnoreCase(SongInfoDetailsActivity.class.getSimpleName())) {
                    itemViewHolder.artistFanCount.setText(Helper.toCamelCase(data.getCastTypeName()));
                }

                if (simpleName.equalsIgnoreCase(MyRalrorixTabChildFragment.class.getSimpleName())) {
                    itemViewHolder.artistFanCount.setVisibility(View.GONE);
                } else if (simpleName.equalsIgnoreCase(ArtistOverviewHomeFragment.class.getSimpleName())) {
                    itemViewHolder.artistFanCount.setText(mContext.getResources().getString(R.string.artists_followers, data.getFollowCount()));
                } else if (simpleName.equalsIgnoreCase(DevotionalFragment.class.getSimpleName())) {
                    itemViewHolder.artistFanCount.setText(Html.fromHtml(Helper.toCamelCase(data.getCastTypeName()) + " &#160; &#8226; &#160;" + Helper.convertCodeToLanguage(data.getLanguageCode())));
                } else if (simpleName.equalsIgnoreCase(SongInfoDetailsActivity.class.getSimpleName())) {
                    itemViewHolder.artistTitle.setText(mDataList.get(position).getName());

                    // Maps each cast-type code to a role label, with both "S" and "CL" shown as
                    // singer. Any other non-empty code shows the generic artists label, and an
                    // empty or null code leaves the subtitle untouched.
                    if (!TextUtils.isEmpty(mDataList.get(position).getCastType())) {
                        switch (mDataList.get(position).getCastType()) {
                            case "L":
                                itemViewHolder.artistSubTitle.setText(R.string.lyricist);
                                break;
                            case "S":
                                itemViewHolder.artistSubTitle.setText(R.string.singer);
                                break;
                            case "A":
                                itemViewHolder.artistSubTitle.setText(R.string.actor);
                                break;
                            case "D":
                                itemViewHolder.artistSubTitle.setText(R.string.deity);
                                break;
                            case "HI":
                                itemViewHolder.artistSubTitle.setText(R.string.hindustani);
                                break;
                            case "MD":
                                itemViewHolder.artistSubTitle.setText(R.string.music_dir);
                                break;
                            case "CL":
                                itemViewHolder.artistSubTitle.setText(R.string.singer);
                                break;
                            case "IN":
                                itemViewHolder.artistSubTitle.setText(R.string.instrumentalist);
                                break;
                            case "AC":
                                itemViewHolder.artistSubTitle.setText(R.string.actress);
                                break;
                            default:
                                itemViewHolder.artistSubTitle.setText(R.string.artists);
                                break;
                        }
                    }

                    if (!TextUtils.isEmpty(mDataList.get(position).getProfileImage())) {
                        // The general image load after this branch targets the same view, and
                        // Glide's later into() on a view replaces this earlier request for it.
                        GlideApp.with(mContext).load(mDataList.get(position).getProfileImage()).error(R.drawable.ic_friends_circle).into(itemViewHolder.artistImage);
                    }

                    // The follow button's look is reset on every bind from the favourite state of
                    // this artist's profile GUID, so a recycled row doesn't keep the previous
                    // artist's state.
                    if (FavoritesHelper.isArtistFav(data.getProfileGUID())) {
                        itemViewHolder.artistFollowBtn.setText(R.string.following);
                        itemViewHolder.artistFollowBtn.setTextColor(mContext.getResources().getColor(R.color.white));
                        itemViewHolder.artistFollowBtn.setBackground(mContext.getResources().getDrawable(R.drawable.shape_rect_btn_bg_fill));
                    } else {
                        itemViewHolder.artistFollowBtn.setText(R.string.follow);
                        itemViewHolder.artistFollowBtn.setTextColor(mContext.getResources().getColor(R.color.button_bg));
                        itemViewHolder.artistFollowBtn.setBackground(mContext.getResources().getDrawable(R.drawable.shape_rect_btn_bg_stroke));
                    }

                    // The handler always calls addArtistFav, whatever the button currently shows.
                    // The result arrives in a callback: success switches the button to the
                    // following style and shows the message, failure only shows the message. Users
                    // who are not logged in are sent to the sign-in screen instead.
                    itemViewHolder.artistFollowBtn.setOnClickListener(v -> {
                        if (PreferenceManager.isUserLoggedIn()) {
                            FavoritesHelper.addArtistFav(data, (isSuccess, message) -> {
                                if (isSuccess) {
                                    itemViewHolder.artistFollowBtn.setText(R.string.following);
                                    itemViewHolder.artistFollowBtn.setTextColor(mContext.getResources().getColor(R.color.white));
                                    itemViewHolder.artistFollowBtn.setBackground(mContext.getResources().getDrawable(R.drawable.shape_rect_btn_bg_fill));
                                    ToastHelper.showShort(mContext, message);
                                } else {
                                    ToastHelper.showShort(mContext, message);
                                }
                            });
                        } else {
                            IntentHelper.openSignInScreen(mContext);
                        }
                    });
                } else if (!simpleName.equalsIgnoreCase(OnBoardArtistActivity.class.getSimpleName())) {
                    if (FavoritesHelper.isArtistFav(data.getProfileGUID())) {
                        itemViewHolder.artistFollowBtn.setText(R.string.following);
                        itemViewHolder.artistFollowBtn.setTextColor(mContext.getResources().getColor(R.color.white));
                        itemViewHolder.artistFollowBtn.setBackground(mContext.getResources().getDrawable(R.drawable.shape_rect_btn_bg_fill));
                    } else {
                        itemViewHolder.artistFollowBtn.setText(R.string.follow);
                        itemViewHolder.artistFollowBtn.setTextColor(mContext.getResources().getColor(R.color.button_bg));
                        itemViewHolder.artistFollowBtn.setBackground(mContext.getResources().getDrawable(R.drawable.shape_rect_btn_bg_stroke));
                    }
                    itemViewHolder.artistFollowBtn.setOnClickListener(v -> {
                        if (PreferenceManager.isUserLoggedIn()) {
                            FavoritesHelper.addArtistFav(data, (isSuccess, message) -> {
                                if (isSuccess) {
                                    itemViewHolder.artistFollowBtn.setText(R.string.following);
                                    itemViewHolder.artistFollowBtn.setTextColor(mContext.getResources().getColor(R.color.white));
                                    itemViewHolder.artistFollowBtn.setBackground(mContext.getResources().getDrawable(R.drawable.shape_rect_btn_bg_fill));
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
                // With a URL, the default artist drawable serves as both placeholder and error
                // image. With no URL, any pending Glide request on the view is cleared first, so
                // an earlier load for a recycled row can't overwrite the default image set after
                // it.
                if (!TextUtils.isEmpty(data.getProfileImage())) {
                    GlideApp.with(mContext).load(data.getProfileImage())
                            .error(R.drawable.ic_default_artists)
                            .placeholder(R.drawable.ic_default_artists)
                            .into(itemViewHolder.artistImage);
                } else {
                    GlideApp.with(mContext).clear(itemViewHolder.artistImage);
                    itemViewHolder.artistImage.setImageResource(R.drawable.ic_default_artists);
                }
                if (simpleName.equalsIgnoreCase(OnBoardArtistActivity.class.getSimpleName())) {
                    // A selected row shows the tint and the tick. An unselected row hides them
                    // with INVISIBLE, which keeps their layout space, so rows keep the same size
                    // either way.
                    if (mSelectedArtists.get(position, false)) {
                        itemViewHolder.opacityFilter.setVisibility(View.VISIBLE);
                        itemViewHolder.artistsSelected.setImageResource(R.drawable.ic_material_white_tick);
                        itemViewHolder.artistsSelected.setVisibility(View.VISIBLE);
                    } else {
                        itemViewHolder.opacityFilter.setVisibility(View.INVISIBLE);
                        itemViewHolder.artistsSelected.setVisibility(View.INVISIBLE);
                    }
                }
                itemViewHolder.itemView.setOnClickListener(v -> {
                    if (simpleName.equalsIgnoreCase(OnBoardArtistActivity.class.getSimpleName())) {
                        // Onboarding hands the clicked view and the bound position to the listener
                        // and does nothing else here.
                        mOnBoardArtistsListener.OnItemClicked(v, position);
                    } else {
                        // The artist travels as a Parcelable under "data", with the origin and
                        // genre under their own keys, possibly as null values.
                        Bundle mBundle = new Bundle();
                        mBundle.putParcelable("data", data);
                        mBundle.putString("content_origin", contentOrigin);
                        mBundle.putString("artist_genre", mArtistGenre);
                        IntentHelper.launch(mContext, ArtistOverviewHomeActivity.class, mBundle);
                    }
                });
                break;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // For example, a cast type of "ad_large_dynamic" matches regardless of case and gives type
        // 1. A null or empty cast type stays ARTIST_FEED because the emptiness check runs first.
        int type = ARTIST_FEED;

        Artist ad = mDataList.get(position);
        if (!TextUtils.isEmpty(ad.getCastType()) && ad.getCastType().equalsIgnoreCase("AD_LARGE_DYNAMIC")) {
            type = AD_LARGE_DYNAMIC;
        }

        return type;
    }

    @Override
    public int getItemCount() {
        // A null or empty list gives a count of 0, so no position lookups happen.
        if (mDataList != null && mDataList.size() > 0) {
            return mDataList.size();
        } else return 0;
    }

    /**
     * Looks up every view id used by any screen once, at creation; ids missing from the inflated
     * layout stay null.
     */
    protected static class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView artistTitle;
        TextView artistSubTitle;
        TextView artistFanCount;
        ImageView artistImage;
        TextView artistFollowBtn;
        View opacityFilter;
        ImageView artistsSelected;

        public ItemViewHolder(View itemView) {
            super(itemView);
            artistTitle = itemView.findViewById(R.id.adapter_artists_title);
            artistSubTitle = itemView.findViewById(R.id.adapter_sub_title);
            artistFanCount = itemView.findViewById(R.id.adapter_artists_fan_count);
            artistImage = itemView.findViewById(R.id.adapter_artists_image);
            artistFollowBtn = itemView.findViewById(R.id.adapter_artists_follow_btn);
            opacityFilter = itemView.findViewById(R.id.opacity_filter);
            artistsSelected = itemView.findViewById(R.id.adapter_artists_selected);
        }
    }

    /**
     * Walks the current list by index and collects, in list order, the artists whose index is
     * marked true. For example, with 4 artists and marks {0: true, 2: true, 3: false} it returns
     * the artists at 0 and 2. Marks at indices past the end of the list are ignored, and the list
     * must not be null.
     */
    public ArrayList<Artist> getSelectedItems() {
        ArrayList<Artist> selectedArtists = new ArrayList<>();
        for (int i = 0; i < mDataList.size(); i++) {
            if (mSelectedArtists.get(i, false)) {
                selectedArtists.add(mDataList.get(i));
            }
        }
        return selectedArtists;
    }
}
