/*
 * Shows offline collections as tiles, each with a title and a cover built from downloaded album
 * images. onBindViewHolder first gathers album ids for the collection. For local, recent and
 * most-played collections they come from its in-memory song list. For any other type they come
 * from offline database rows looked up by song id. Four or more ids give a 2x2 collage, and fewer
 * give one image or the app logo. A tap opens the local songs screen or the offline tracks screen
 * with the collection passed along, and setData swaps the backing list.
 */
package com.ralrorix.android.adapter;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.ralrorix.android.R;
import com.ralrorix.android.activity.LocalSongsActivity;
import com.ralrorix.android.activity.OfflineTracksActivity;
import com.ralrorix.android.data.OfflineCollection;
import com.ralrorix.android.data.Song;
import com.ralrorix.android.db.OfflineDbHelper;
import com.ralrorix.android.singleton.GlideApp;
import com.ralrorix.android.utils.IntentHelper;
import com.ralrorix.android.utils.OfflineHelper;

import java.io.File;
import java.util.ArrayList;

public class OfflineCollectionsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context mContext;
    private ArrayList<OfflineCollection> mCollectionList;
    /**
     * Holds the album ids of the most recent bind only; each onBindViewHolder call overwrites it
     * before reading it.
     */
    ArrayList<String> mAlbumIdsList;

    /**
     * Keeps the caller's list reference as given, so later changes to that list show up on the
     * next bind without a notify.
     */
    public OfflineCollectionsAdapter(Context context, ArrayList<OfflineCollection> collectionList) {
        this.mContext = context;
        this.mCollectionList = collectionList;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the item view itself.
        return new CollectionViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_offline_collections, parent, false));
    }

    /**
     * Caches the title, an unused-in-binding collection image, the single cover view and the four
     * collage quadrant views.
     */
    protected static class CollectionViewHolder extends RecyclerView.ViewHolder {
        TextView tvCollectionTitle;
        ImageView ivCollectionImage;

        ImageView ivSingle;
        ImageView ivTopRight;
        ImageView ivTopLeft;
        ImageView ivBottomRight;
        ImageView ivBottomLeft;

        CollectionViewHolder(View itemView) {
            super(itemView);
            tvCollectionTitle = (TextView) itemView.findViewById(R.id.adapter_collection_title);
            ivCollectionImage = (ImageView) itemView.findViewById(R.id.adapter_collection_image);

            ivSingle = (ImageView) itemView.findViewById(R.id.ivSingle);
            ivTopRight = (ImageView) itemView.findViewById(R.id.ivTopRight);
            ivTopLeft = (ImageView) itemView.findViewById(R.id.ivTopLeft);
            ivBottomRight = (ImageView) itemView.findViewById(R.id.ivBottomRight);
            ivBottomLeft = (ImageView) itemView.findViewById(R.id.ivBottomLeft);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        // The cast holds because onCreateViewHolder only ever creates CollectionViewHolder.
        CollectionViewHolder collectionViewHolder = (CollectionViewHolder) holder;
        OfflineCollection collection = mCollectionList.get(position);

        collectionViewHolder.tvCollectionTitle.setText(collection.mSkeleton.getTitle());

        // The type match ignores case. These three types already carry their songs in mDataList;
        // all other types carry only song ids and need a database lookup.
        if (collection.mSkeleton.getType().equalsIgnoreCase("LOCAL_SONGS") || collection.mSkeleton.getType().equalsIgnoreCase("OFFLINE_RECENT") || collection.mSkeleton.getType().equalsIgnoreCase("OFFLINE_MOST_PLAY")) {
            mAlbumIdsList = generateDynamicAlbumArt(collection);
        } else {
            mAlbumIdsList = generateDynamicAlbumArtFromSongIds(collection);
        }

        // Four or more ids choose the collage. For example, songs from albums A, A, B, C, D give
        // ids [A, B, C, D], size 4, so the collage shows A, B, C, D clockwise from top left.
        if (mAlbumIdsList.size() > 3) {
            // Visibility is set both ways in each branch because a recycled holder may still show
            // the other layout.
            collectionViewHolder.ivSingle.setVisibility(View.GONE);
            collectionViewHolder.ivTopLeft.setVisibility(View.VISIBLE);
            collectionViewHolder.ivTopRight.setVisibility(View.VISIBLE);
            collectionViewHolder.ivBottomLeft.setVisibility(View.VISIBLE);
            collectionViewHolder.ivBottomRight.setVisibility(View.VISIBLE);

            // Each quadrant loads in its own try block, so a failure for one album id resets only
            // that quadrant to the default image.
            try {
                // Missing downloaded art is detected up front, so the default image is set
                // directly without starting a Glide request.
                File imgFile = new File(OfflineHelper.getDownloadImagePath(mAlbumIdsList.get(0)));
                if (imgFile.exists()) {
                    // thumbnail(0.3f) shows a 30% size version first, and dontAnimate avoids a
                    // fade when a recycled view gets a new image.
                    GlideApp.with(mContext).load(OfflineHelper.getDownloadImagePath(mAlbumIdsList.get(0))).
                            placeholder(R.drawable.img_default_square).
                            fallback(R.drawable.img_default_square).
                            error(R.drawable.img_default_square).
                            thumbnail(0.3f).
                            dontAnimate()
                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                            .into(collectionViewHolder.ivTopLeft);
                } else {
                    collectionViewHolder.ivTopLeft.setImageResource(R.drawable.img_default_square);
                }
            } catch (Exception e) {
                collectionViewHolder.ivTopLeft.setImageResource(R.drawable.img_default_square);
                e.printStackTrace();
            }

            try {
                // Same steps as the top-left quadrant, using the second album id for the top-right
                // view.
                File imgFile = new File(OfflineHelper.getDownloadImagePath(mAlbumIdsList.get(1)));
                if (imgFile.exists()) {
                    GlideApp.with(mContext).load(OfflineHelper.getDownloadImagePath(mAlbumIdsList.get(1))).
                            placeholder(R.drawable.img_default_square).
                            fallback(R.drawable.img_default_square).
                            error(R.drawable.img_default_square).
                            thumbnail(0.3f).
                            dontAnimate()
                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                            .into(collectionViewHolder.ivTopRight);
                } else {
                    collectionViewHolder.ivTopRight.setImageResource(R.drawable.img_default_square);
                }
            } catch (Exception e) {
                collectionViewHolder.ivTopRight.setImageResource(R.drawable.img_default_square);
                e.printStackTrace();
            }

            try {
                // Same steps again, using the third album id for the bottom-left view.
                File imgFile = new File(OfflineHelper.getDownloadImagePath(mAlbumIdsList.get(2)));
                if (imgFile.exists()) {
                    GlideApp.with(mContext).load(OfflineHelper.getDownloadImagePath(mAlbumIdsList.get(2))).
                            placeholder(R.drawable.img_default_square).
                            fallback(R.drawable.img_default_square).
                            error(R.drawable.img_default_square).
                            thumbnail(0.3f).
                            dontAnimate()
                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                            .into(collectionViewHolder.ivBottomLeft);
                } else {
                    collectionViewHolder.ivBottomLeft.setImageResource(R.drawable.img_default_square);
                }
            } catch (Exception e) {
                collectionViewHolder.ivBottomLeft.setImageResource(R.drawable.img_default_square);
                e.printStackTrace();
            }

            try {
                // Same steps again, using the fourth album id for the bottom-right view.
                File imgFile = new File(OfflineHelper.getDownloadImagePath(mAlbumIdsList.get(3)));
                if (imgFile.exists()) {
                    GlideApp.with(mContext).load(OfflineHelper.getDownloadImagePath(mAlbumIdsList.get(3))).
                            placeholder(R.drawable.img_default_square).
                            fallback(R.drawable.img_default_square).
                            error(R.drawable.img_default_square).
                            thumbnail(0.3f).
                            dontAnimate()
                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                            .into(collectionViewHolder.ivBottomRight);
                } else {
                    collectionViewHolder.ivBottomRight.setImageResource(R.drawable.img_default_square);
                }
            } catch (Exception e) {
                collectionViewHolder.ivBottomRight.setImageResource(R.drawable.img_default_square);
                e.printStackTrace();
            }
        } else {
            // Zero to three ids use the single full-size image, built from the first id only.
            collectionViewHolder.ivSingle.setVisibility(View.VISIBLE);
            collectionViewHolder.ivTopLeft.setVisibility(View.GONE);
            collectionViewHolder.ivTopRight.setVisibility(View.GONE);
            collectionViewHolder.ivBottomLeft.setVisibility(View.GONE);
            collectionViewHolder.ivBottomRight.setVisibility(View.GONE);

            // With no album ids at all, no file lookup is attempted and the app logo is shown.
            if (mAlbumIdsList.size() != 0) {
                try {
                    File imgFile = new File(OfflineHelper.getDownloadImagePath(mAlbumIdsList.get(0)));
                    if (imgFile.exists()) {
                        // The single layout falls back to the intro logo rather than the square
                        // default used by the collage.
                        GlideApp.with(mContext)
                                .load(OfflineHelper.getDownloadImagePath(mAlbumIdsList.get(0)))
                                .placeholder(R.drawable.img_intro_logo)
                                .fallback(R.drawable.img_intro_logo)
                                .error(R.drawable.img_intro_logo)
                                .thumbnail(0.3f)
                                .dontAnimate()
                                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                .into(collectionViewHolder.ivSingle);
                    } else {
                        collectionViewHolder.ivSingle.setImageResource(R.drawable.img_intro_logo);
                    }
                } catch (Exception e) {
                    collectionViewHolder.ivSingle.setImageResource(R.drawable.img_intro_logo);
                    e.printStackTrace();
                }
            } else {
                collectionViewHolder.ivSingle.setImageResource(R.drawable.img_intro_logo);
            }
        }

        // The listener is set on every bind so that a recycled item view opens the collection it
        // now shows, not an earlier one.
        collectionViewHolder.itemView.setOnClickListener(v -> {
            try {
                // Local songs open their own screen with no extras; every other type gets the
                // whole collection parcelled under the key "data".
                if (collection.mSkeleton.getType().equalsIgnoreCase("LOCAL_SONGS")) {
                    IntentHelper.launchWithAnimation(mContext, LocalSongsActivity.class);
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("data", collection);
                    IntentHelper.launch(mContext, OfflineTracksActivity.class, bundle);
                }
            } catch (Exception e) {
                // Launch failures are only printed, so a tap that fails does nothing visible.
                e.printStackTrace();
            }
        });
    }

    // Collects up to four distinct album ids from the collection's songs for the cover collage
    private ArrayList<String> generateDynamicAlbumArt(OfflineCollection collection) {
        ArrayList<String> albumIds;
        albumIds = new ArrayList<>();
        ArrayList<Song> dataList = collection.mDataList;
        // An empty song list skips the loop and returns an empty list, which leads to the logo
        // cover.
        if (dataList.size() > 0) {
            for (int i = 0; i < dataList.size(); i++) {
                if (!albumIds.contains(dataList.get(i).getAlbumId())) {
                    albumIds.add(dataList.get(i).getAlbumId());
                }
                // Checked after each add, so scanning stops as soon as four distinct ids exist and
                // the remaining songs are never read.
                if (albumIds.size() == 4) {
                    break;
                }
            }
        }
        return albumIds;
    }

    // Looks up the downloaded songs by id and collects distinct album ids for the cover collage
    private ArrayList<String> generateDynamicAlbumArtFromSongIds(OfflineCollection collection) {
        ArrayList<String> albumIds;
        albumIds = new ArrayList<>();
        ArrayList<String> dataIdList = collection.mDataIdList;
        // A null or empty id list returns an empty list without opening the database.
        if (dataIdList != null) {
            if (dataIdList.size() > 0) {
                // One helper is opened for all lookups and closed after the loop.
                OfflineDbHelper offlineDbHelper = new OfflineDbHelper();
                offlineDbHelper.open();
                for (int i = 0; i < dataIdList.size(); i++) {
                    // Runs one query per song id, filtered on the "songId" column; a null cursor
                    // is skipped.
                    Cursor offlineTrackInfo = offlineDbHelper.getDownloadedUniqueSongsDataByFilter("songId", dataIdList.get(i));
                    if (offlineTrackInfo != null) {
                        if (offlineTrackInfo.moveToFirst()) {
                            while (!offlineTrackInfo.isAfterLast()) {
                                // The album id is read from the "albumID" column, and duplicates
                                // across rows and across songs are skipped.
                                if (!albumIds.contains(offlineTrackInfo.getString(offlineTrackInfo.getColumnIndex("albumID")))) {
                                    albumIds.add(offlineTrackInfo.getString(offlineTrackInfo.getColumnIndex("albumID")));
                                }
                                // This break leaves only the loop over this cursor's rows; the
                                // outer for loop continues with the next song id.
                                if (albumIds.size() == 4) {
                                    break;
                                }
                                offlineTrackInfo.moveToNext();
                            }
                        }
                        // The cursor is closed whether its rows were fully read or the loop broke
                        // early.
                        offlineTrackInfo.close();
                    }

                }
                offlineDbHelper.close();
            }
        }

        return albumIds;
    }

    @Override
    public int getItemCount() {
        // A null or empty list both report zero items.
        return (mCollectionList != null && mCollectionList.size() > 0) ? mCollectionList.size() : 0;
    }

    public void setData(ArrayList<OfflineCollection> data) {
        // Only a different list reference notifies. Passing the same instance again, even after
        // changing its contents, triggers no update. A new list is reported as a changed data set.
        if (mCollectionList != data) {
            mCollectionList = data;
            this.notifyDataSetChanged();
        }
    }

    @Override
    public long getItemId(int position) {
        // The id is the adapter position, so it follows the row's place in the list rather than
        // the collection itself.
        return position;
    }
}
