/*
 * Binds a mixed list of Playlist, Album and Artist objects into RecyclerView rows, with templateID
 * choosing the style. Template 1 uses compact cards with a more-menu, plus a trailing "see more"
 * cell when the list is cut short. Any other template uses a vertical layout, and the like button
 * is wired only for template 2 (and for artists under any template but 1). getItemCount caps the
 * rows at 11 for the friends-profile screen, and getItemViewType turns the last row into SEE_MORE
 * whenever that cap hides items. That cell reads its count and click action from the two callbacks
 * set through setOnShowItemCount and setOnShowMoreClicked, so both must be set before such a row
 * binds or is tapped.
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

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.like.LikeButton;
import com.like.OnLikeListener;
import com.ralrorix.android.R;
import com.ralrorix.android.activity.ArtistOverviewHomeActivity;
import com.ralrorix.android.activity.ContentDetailActivity;
import com.ralrorix.android.activity.FriendsProfileActivity;
import com.ralrorix.android.data.Album;
import com.ralrorix.android.data.Artist;
import com.ralrorix.android.data.Playlist;
import com.ralrorix.android.singleton.GlideApp;
import com.ralrorix.android.utils.FavoritesHelper;
import com.ralrorix.android.utils.Helper;
import com.ralrorix.android.utils.IntentHelper;
import com.ralrorix.android.utils.PreferenceManager;
import com.ralrorix.android.utils.ToastHelper;

import java.util.ArrayList;

public class FriendsFavouritesAdapter extends RecyclerView.Adapter {

    /**
     * View type of the trailing "see more" cell; getItemViewType returns 0 for every other row.
     */
    private static final int SEE_MORE = 1;
    private final Context mContext;
    private ArrayList<Object> mDataList;
    private FriendsProfileActivity.OnShowMoreClicked mOnShowMoreClicked;
    private FriendsProfileActivity.OnShowItemsCount mOShowItemsCount;
    /**
     * With templateID 2, true hides the like button after each row binds.
     */
    private boolean isMyFav;
    /**
     * Compared with FriendsProfileActivity's simple name in getItemCount to decide whether the
     * 11-row cap applies.
     */
    private final String simpleName;
    /**
     * 1 selects compact cards, the more-menu and the see-more cell; 2 selects the like-button
     * wiring for playlists and albums; any other value gets the vertical layout.
     */
    private final int templateID;
    /**
     * Sent under the "load" key when a playlist row is tapped; loadTypeAlbum plays the same part
     * for albums.
     */
    private String loadType = "public_playlist";
    private String loadTypeAlbum = "album";

    public FriendsFavouritesAdapter(Context mContext, ArrayList<Object> mDataList, String simpleName, int templateID, boolean isMyFav) {
        this.mContext = mContext;
        this.mDataList = mDataList;
        this.isMyFav = isMyFav;
        this.simpleName = simpleName;
        this.templateID = templateID;

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView;
        // Only template 1 has a separate see-more layout; under other templates every view type
        // inflates the vertical layout. All three layouts share ItemViewHolder, whose lookups give
        // null for views a layout lacks.
        if (templateID == 1) {
            if (viewType == SEE_MORE) {
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_see_more, parent, false);
            } else {
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_friends_fav, parent, false);
            }
        } else {
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_friends_fav_ver, parent, false);
        }
        return new ItemViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holderItem, int position) {
        final ItemViewHolder holder = (ItemViewHolder) holderItem;
        final int itemViewType = getItemViewType(position);
        if (itemViewType == SEE_MORE) {
            // Shows the callback's count less the 10 data rows ahead of this cell at the 11-row
            // cap, so a count of 25 reads "15 +".
            int itemCount = mOShowItemsCount.onShowItemsCount() - 10;
            holder.tvPLTitleCount.setText(itemCount + " +");
            holder.itemView.setOnClickListener(v -> {
                // Re-checks the type at click time with the position captured at bind, so the
                // callback fires only while that position is still the see-more row.
                if (getItemViewType(position) == SEE_MORE)
                    mOnShowMoreClicked.onShowMoreClicked();
            });

        } else {
            // Each branch sets both image views' visibility because holders are recycled between
            // playlists, albums and artists.
            if (mDataList.get(position) instanceof Playlist) {
                final Playlist mPlayList = (Playlist) mDataList.get(position);
                holder.adapterAlbumImage.setVisibility(View.VISIBLE);
                holder.adapterArtistsImage.setVisibility(View.INVISIBLE);
                holder.adapterAlbumTitle.setText(mPlayList.getPlName());
                if (!TextUtils.isEmpty(mPlayList.getPlImage())) {
                    // Rewrites "/300/" and "/450/" path segments to "/150/", so ".../300/a.jpg"
                    // loads ".../150/a.jpg"; URLs without either segment load unchanged.
                    final String thumbnail = mPlayList.getPlImage().replace("/300/", "/150/").replace("/450/", "/150/");
                    GlideApp
                            .with(mContext)
                            .load(thumbnail)
                            .placeholder(R.drawable.img_default_square)
                            .error(R.drawable.img_default_square)
                            .into(holder.adapterAlbumImage);
                } else {
                    // Clearing cancels any Glide load still pending for the previous item, so it
                    // cannot overwrite the default image on this recycled view.
                    GlideApp.with(mContext).clear(holder.adapterAlbumImage);
                    holder.adapterAlbumImage.setImageResource(R.drawable.img_default_square);
                }
                if (templateID == 1) {
                    holder.artistType.setVisibility(View.GONE);
                    holder.adapterArtistsTitle.setVisibility(View.GONE);
                    holder.adapterAlbumTitle.setVisibility(View.VISIBLE);
                    holder.ivMoreMenu.setVisibility(View.VISIBLE);
                    // The more-menu gets this playlist, a null second argument and the
                    // "FriendsFav" tag.
                    holder.ivMoreMenu.setOnClickListener(view -> Helper.showPlaylistMoreMenu(mContext, mPlayList, null, "FriendsFav"));
                }

                if (templateID == 2) {
                    holder.artistType.setVisibility(View.VISIBLE);
                    holder.artistType.setText(mPlayList.getPlUserName());

                    // The initial like state comes from FavoritesHelper at bind time, not from the
                    // Playlist object.
                    if (FavoritesHelper.isPlaylistFav(mPlayList.getId())) {
                        holder.ivFavItem.setLiked(true);
                    } else {
                        holder.ivFavItem.setLiked(false);
                    }
                    holder.ivFavItem.setOnLikeListener(new OnLikeListener() {
                        @Override
                        public void liked(LikeButton likeButton) {
                            // A playlist with an empty id cannot be favourited and only shows a
                            // toast. The already-favourite check comes before the login check, so
                            // that path runs even when signed out.
                            if (!TextUtils.isEmpty(mPlayList.getId())) {
                                if (FavoritesHelper.isPlaylistFav(mPlayList.getId())) {
                                    makePlaylistFavourite(false, holder, mPlayList);
                                } else if (PreferenceManager.isUserLoggedIn()) {
                                    makePlaylistFavourite(true, holder, mPlayList);
                                } else {
                                    IntentHelper.openSignInScreen(mContext);
                                }
                            } else {
                                ToastHelper.showLong(mContext, "Private playlist cannot be added to favorites!!!");
                            }
                        }

                        @Override
                        public void unLiked(LikeButton likeButton) {
                            // A favourite is removed. A playlist that is not one is left unliked.
                            if (PreferenceManager.isUserLoggedIn()) {
                                if (FavoritesHelper.isPlaylistFav(mPlayList.getId())) {
                                    FavoritesHelper.removePlaylistFav(mPlayList.getId());
                                }
                            } else {
                                IntentHelper.openSignInScreen(mContext);
                            }
                        }
                    });

                }
                holder.itemView.setOnClickListener(view -> {
                    Bundle bundle = new Bundle();
                    // The playlist id goes under both "from" and "playlist_id".
                    bundle.putString("from", mPlayList.getId());
                    bundle.putString("load", loadType);
                    bundle.putParcelable("data", mPlayList);
                    bundle.putString("playlist_id", mPlayList.getId());
                    bundle.putString("playlist_title", mPlayList.getPlName());
                    bundle.putString("playlist_image", mPlayList.getPlImage());
                    bundle.putString("content_origin", "FriendsProfileHome");
                    // Shared-element launch needs API 21 and a non-empty id, because the id is
                    // used as the transition name; otherwise a plain launch is used.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                        if (!TextUtils.isEmpty(mPlayList.getId())) {
                            holder.adapterAlbumImage.setTransitionName(mPlayList.getId());
                            IntentHelper.launchWithTransition(mContext, ContentDetailActivity.class, bundle,
                                    false, holder.adapterAlbumImage, mPlayList.getId());
                        } else {
                            IntentHelper.launch(mContext, ContentDetailActivity.class, bundle);
                        }
                    } else {
                        IntentHelper.launch(mContext, ContentDetailActivity.class, bundle);
                    }
                });
            } else if (mDataList.get(position) instanceof Album) {
                Album mAlbum = (Album) mDataList.get(position);
                holder.adapterAlbumImage.setVisibility(View.VISIBLE);
                holder.adapterArtistsImage.setVisibility(View.INVISIBLE);
                holder.adapterAlbumTitle.setText(mAlbum.getAlbumName());
                // Unlike playlists, album art is loaded with its URL unchanged.
                if (!TextUtils.isEmpty(mAlbum.getAlbumArt())) {
                    GlideApp
                            .with(mContext)
                            .load(mAlbum.getAlbumArt())
                            .placeholder(R.drawable.img_default_square)
                            .error(R.drawable.img_default_square)
                            .into(holder.adapterAlbumImage);
                } else {
                    GlideApp.with(mContext).clear(holder.adapterAlbumImage);
                    holder.adapterAlbumImage.setImageResource(R.drawable.img_default_square);
                }
                if (templateID == 1) {
                    holder.artistType.setVisibility(View.GONE);
                    holder.adapterArtistsTitle.setVisibility(View.GONE);
                    holder.adapterAlbumTitle.setVisibility(View.VISIBLE);
                    holder.ivMoreMenu.setVisibility(View.VISIBLE);
                    holder.ivMoreMenu.setOnClickListener(view -> Helper.showAlbumMoreMenu(mContext, mAlbum, "FriendsFav"));
                }
                if (templateID == 2) {
                    holder.artistType.setVisibility(View.VISIBLE);
                    // The subtitle shows the album's getMusic() value.
                    holder.artistType.setText(mAlbum.getMusic());
                    if (FavoritesHelper.isAlbumFav(mAlbum.getAlbumId())) {
                        holder.ivFavItem.setLiked(true);
                    } else {
                        holder.ivFavItem.setLiked(false);
                    }
                    holder.ivFavItem.setOnLikeListener(new OnLikeListener() {
                        @Override
                        public void liked(LikeButton likeButton) {
                            if (PreferenceManager.isUserLoggedIn()) {
                                // Decides from mAlbum.isUserFav(), not from the FavoritesHelper
                                // lookup that set the initial state, and checks login first.
                                if (mAlbum.isUserFav()) {
                                    makeAlbumFavourite(false, holder, mAlbum);
                                } else {
                                    makeAlbumFavourite(true, holder, mAlbum);
                                }
                            } else {
                                IntentHelper.openSignInScreen(mContext);
                            }
                        }

                        @Override
                        public void unLiked(LikeButton likeButton) {
                            if (PreferenceManager.isUserLoggedIn()) {
                                if (FavoritesHelper.isAlbumFav(mAlbum.getAlbumId())) {
                                    FavoritesHelper.removeAlbumFav(mAlbum.getAlbumId());
                                }
                            } else {
                                IntentHelper.openSignInScreen(mContext);
                            }
                        }
                    });
                }

                holder.itemView.setOnClickListener(view -> {
                    Bundle bundle = new Bundle();
                    bundle.putString("from", mAlbum.getAlbumId());
                    bundle.putString("load", loadTypeAlbum);
                    bundle.putString("album_id", mAlbum.getAlbumId());
                    bundle.putString("album_title",mAlbum.getAlbumName());
                    bundle.putString("album_year",mAlbum.getAlbumRelYear());
                    bundle.putString("album_language",mAlbum.getLanguage());
                    bundle.putString("album_image",mAlbum.getAlbumArt());
                    bundle.putString("content_origin", "FriendsAlbum");
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                        // No empty-id check here, and this uses the launchWithTransition overload
                        // without the boolean argument.
                        holder.adapterAlbumImage.setTransitionName(mAlbum.getAlbumId());
                        IntentHelper.launchWithTransition(mContext, ContentDetailActivity.class, bundle,
                                holder.adapterAlbumImage, mAlbum.getAlbumId());
                    } else {
                        IntentHelper.launch(mContext, ContentDetailActivity.class, bundle);
                    }
                });
            } else if (mDataList.get(position) instanceof Artist) {
                Artist mArtist = (Artist) mDataList.get(position);
                holder.artistType.setVisibility(View.VISIBLE);
                // Template 1 shows the artist image and artist title and hides the album title and
                // more-menu.
                if (templateID == 1) {
                    holder.adapterAlbumImage.setVisibility(View.INVISIBLE);
                    holder.adapterArtistsImage.setVisibility(View.VISIBLE);
                    holder.adapterArtistsTitle.setVisibility(View.VISIBLE);
                    holder.adapterAlbumTitle.setVisibility(View.GONE);
                    holder.ivMoreMenu.setVisibility(View.GONE);
                    // With an empty name the title is not written and keeps whatever text the
                    // holder last had.
                    if (!TextUtils.isEmpty(mArtist.getName())) {
                        holder.adapterArtistsTitle.setText(mArtist.getName());
                    }

                } else {
                    // Any template other than 1 lands here, so artists get like wiring even when
                    // templateID is neither 1 nor 2. Favourites are keyed by getProfileGUID().
                    holder.adapterAlbumImage.setVisibility(View.INVISIBLE);
                    holder.adapterArtistsImage.setVisibility(View.VISIBLE);
                    holder.adapterAlbumTitle.setVisibility(View.VISIBLE);
                    if (!TextUtils.isEmpty(mArtist.getName())) {
                        holder.adapterAlbumTitle.setText(mArtist.getName());
                    }
                    if (FavoritesHelper.isArtistFav(mArtist.getProfileGUID())) {
                        holder.ivFavItem.setLiked(true);
                    } else {
                        holder.ivFavItem.setLiked(false);
                    }
                    holder.ivFavItem.setOnLikeListener(new OnLikeListener() {
                        @Override
                        public void liked(LikeButton likeButton) {
                            if (PreferenceManager.isUserLoggedIn()) {
                                if (FavoritesHelper.isArtistFav(mArtist.getProfileGUID())) {
                                    makeArtistsFavourite(false, holder, mArtist);
                                } else {
                                    makeArtistsFavourite(true, holder, mArtist);
                                }
                            } else {
                                IntentHelper.openSignInScreen(mContext);
                            }
                        }

                        @Override
                        public void unLiked(LikeButton likeButton) {
                            if (PreferenceManager.isUserLoggedIn()) {
                                if (FavoritesHelper.isArtistFav(mArtist.getProfileGUID())) {
                                    FavoritesHelper.removeArtistFav(mArtist.getProfileGUID());
                                }
                            } else {
                                IntentHelper.openSignInScreen(mContext);
                            }
                        }
                    });
                }
                // The artist image loads under every template, into the artist image view rather
                // than the album one.
                if (!TextUtils.isEmpty(mArtist.getProfileImage())) {
                    GlideApp.with(mContext)
                            .load(mArtist.getProfileImage())
                            .placeholder(R.drawable.img_default_square)
                            .error(R.drawable.img_default_square)
                            .into(holder.adapterArtistsImage);
                } else {
                    GlideApp.with(mContext).clear(holder.adapterArtistsImage);
                    holder.adapterArtistsImage.setImageResource(R.drawable.img_default_square);
                }
                // Each known code sets its string resource, and "S" and "CL" both show the singer
                // string. Unknown codes show the generic artists string, and an empty code leaves
                // the subtitle text as it was.
                final String castType = mArtist.getCastType();
                if (!TextUtils.isEmpty(castType)) {
                    switch (castType) {
                        case "S":
                            holder.artistType.setText(R.string.singer);
                            break;
                        case "MD":
                            holder.artistType.setText(R.string.music_dir);
                            break;
                        case "A":
                            holder.artistType.setText(R.string.actor);
                            break;
                        case "AC":
                            holder.artistType.setText(R.string.actress);
                            break;
                        case "L":
                            holder.artistType.setText(R.string.lyricist);
                            break;
                        case "HI":
                            holder.artistType.setText(R.string.hindustani);
                            break;
                        case "CL":
                            holder.artistType.setText(R.string.singer);
                            break;
                        case "IN":
                            holder.artistType.setText(R.string.instrumentalist);
                            break;
                        case "D":
                            holder.artistType.setText(R.string.deity);
                            break;
                        default:
                            holder.artistType.setText(R.string.artists);
                            break;
                    }
                }

                // Artists open ArtistOverviewHomeActivity with the parcelled Artist and no
                // shared-element transition.
                holder.itemView.setOnClickListener(view -> {
                    final Bundle bundle = new Bundle();
                    bundle.putParcelable("data", mArtist);
                    bundle.putString("content_origin", "ArtistOverview");
                    IntentHelper.launch(mContext, ArtistOverviewHomeActivity.class, bundle);
                });
            }
            if (isMyFav && templateID == 2) {
                // INVISIBLE keeps the button's space in the layout. isMyFav is fixed per adapter,
                // so recycled holders stay consistent.
                holder.ivFavItem.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Only the last row can be SEE_MORE, and only when the cap hides items. With 15 items the
        // count is 11 and row 10 is SEE_MORE; with exactly 11 items the count equals the size and
        // row 10 is a normal row.
        if (position + 1 == getItemCount()) {
            if (getItemCount() != mDataList.size()) {
                return SEE_MORE;
            } else
                return 0;
        } else {
            return 0;
        }
    }

    /**
     * With didTap true, the add runs through FavoritesHelper, and its callback marks the button
     * liked on success and toasts the returned message either way; a failure leaves the button
     * state untouched here. With false, the button is kept liked and an "already in library" toast
     * shows.
     */
    private void makePlaylistFavourite(boolean didTap, ItemViewHolder holder, Playlist mPlayList) {
        if (didTap) {
            FavoritesHelper.addPlaylistFav(mPlayList.getId(), (isSuccess, message) -> {
                if (isSuccess) {
                    holder.ivFavItem.setLiked(true);
                    ToastHelper.showShort(mContext, message);
                } else {
                    ToastHelper.showShort(mContext, message);
                }
            });

        } else {
            holder.ivFavItem.setLiked(true);
            ToastHelper.showShort(mContext, "Playlist already in your library!");
        }
    }

    /**
     * Same flow as makePlaylistFavourite, keyed by album id.
     */
    private void makeAlbumFavourite(boolean didTap, ItemViewHolder holder, Album mAlbum) {
        if (didTap) {
            FavoritesHelper.addAlbumFav(mAlbum.getAlbumId(), (isSuccess, message) -> {
                if (isSuccess) {
                    holder.ivFavItem.setLiked(true);
                    ToastHelper.showShort(mContext, message);
                } else {
                    ToastHelper.showShort(mContext, message);
                }
            });

        } else {
            holder.ivFavItem.setLiked(true);
            ToastHelper.showShort(mContext, "Already in favorites!");
        }
    }

    private void makeArtistsFavourite(boolean didTap, ItemViewHolder holder, Artist mArtist) {
        if (didTap) {
            // Unlike playlists and albums, the whole Artist object is passed to the add call.
            FavoritesHelper.addArtistFav(mArtist, (isSuccess, message) -> {
                if (isSuccess) {
                    holder.ivFavItem.setLiked(true);
                    ToastHelper.showShort(mContext, message);
                } else {
                    ToastHelper.showShort(mContext, message);
                }
            });

        } else {
            holder.ivFavItem.setLiked(true);
            ToastHelper.showShort(mContext, "Already in favorites!");
        }
    }

    @Override
    public int getItemCount() {
        // Caps at 11 rows only for the friends-profile screen: 30 items give 11 rows, 7 items give
        // 7. Any other screen shows the whole list.
        if (simpleName.equals(FriendsProfileActivity.class.getSimpleName())) {
            if (mDataList.size() > 11) {
                return 11;
            } else
                return mDataList.size();
        } else {
            return mDataList.size();
        }
    }


    /**
     * Must be set before a see-more cell is tapped, since the click handler calls it without a
     * null check.
     */
    public void setOnShowMoreClicked(FriendsProfileActivity.OnShowMoreClicked mOnShowMoreClicked) {
        this.mOnShowMoreClicked = mOnShowMoreClicked;
    }

    /**
     * Must be set before a see-more cell binds, since onBindViewHolder reads the count from it.
     */
    public void setOnShowItemCount(FriendsProfileActivity.OnShowItemsCount mOShowItemsCount) {
        this.mOShowItemsCount = mOShowItemsCount;
    }

    /**
     * One holder type serves the compact, see-more and vertical layouts, so any field may be null
     * when its view is missing from the inflated layout.
     */
    private class ItemViewHolder extends RecyclerView.ViewHolder {
        ImageView adapterAlbumImage;
        ImageView adapterArtistsImage;
        TextView artistType;
        TextView adapterAlbumTitle;
        TextView adapterArtistsTitle;
        TextView tvPLTitleCount;
        ImageView ivMoreMenu;
        ConstraintLayout tvAdapterItemSeeALl;
        LikeButton ivFavItem;


        public ItemViewHolder(View view) {
            super(view);

            adapterAlbumImage = view.findViewById(R.id.iv_album_cd_image);
            adapterArtistsImage = view.findViewById(R.id.adapter_artists_image);
            artistType = view.findViewById(R.id.adapter_album_music);
            adapterAlbumTitle = view.findViewById(R.id.tv_album_title);
            adapterArtistsTitle = view.findViewById(R.id.tv_artists_title);
            adapterAlbumTitle = view.findViewById(R.id.tv_album_title);
            ivMoreMenu = view.findViewById(R.id.iv_more_menu);
            tvAdapterItemSeeALl = view.findViewById(R.id.tv_adapter_friends_count);
            tvPLTitleCount = view.findViewById(R.id.tv_item_count);
            ivFavItem = view.findViewById(R.id.btn_fav);

        }
    }

    /**
     * Only a different list instance replaces the data, so passing the same list again sends no
     * notification, even if it was changed. The new data is reported as a changed data set.
     */
    public void setData(ArrayList<Object> dataList) {
        if (mDataList != dataList) {
            mDataList = dataList;
            notifyDataSetChanged();
        }
    }
}
