/*
 * Shows offline artist collections as rows with a title and a cover image read from local storage.
 * Each row's image path is derived from the collection's skeleton title. Tapping a row opens
 * OfflineTracksActivity with the collection and the type Artists. setData swaps in a new list and
 * redraws every row.
 */
package com.ralrorix.android.adapter;

import android.content.Context;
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
import com.ralrorix.android.activity.OfflineTracksActivity;
import com.ralrorix.android.data.OfflineCollection;
import com.ralrorix.android.singleton.GlideApp;
import com.ralrorix.android.utils.IntentHelper;
import com.ralrorix.android.utils.OfflineHelper;

import java.io.File;
import java.util.ArrayList;

public class OfflineArtistsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

  private Context mContext;
  private ArrayList<OfflineCollection> mCollectionList;

  public OfflineArtistsAdapter(Context mContext,
      ArrayList<OfflineCollection> mCollectionList) {
    this.mContext = mContext;
    this.mCollectionList = mCollectionList;
  }

  @NonNull
  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    return new ArtistViewHolder(LayoutInflater.from(parent.getContext())
        .inflate(R.layout.adapter_offline_artists, parent, false));
  }

  @Override
  public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {

    ArtistViewHolder holder = (ArtistViewHolder) viewHolder;

    OfflineCollection collection = mCollectionList.get(position);

    holder.tvCollectionTitle.setText(collection.mSkeleton.getTitle());

    try {
      // The path comes from the title alone, so collections with the same title share one image.
      // When no file exists there, the default square image is set directly without Glide. Any
      // exception is printed after the title has already been set.
      File file = new File(
          OfflineHelper.getDownloadImagePath(collection.mSkeleton.getTitle()));
      if (file.exists()) {
        // Glide shows a 0.3-scale thumbnail first and skips the fade-in. It uses the default
        // square image while loading, for a null model and on error.
        GlideApp.with(mContext)
            .load(OfflineHelper.getDownloadImagePath(collection.mSkeleton.getTitle()))
            .placeholder(R.drawable.img_default_square)
            .fallback(R.drawable.img_default_square)
            .error(R.drawable.img_default_square)
            .thumbnail(0.3f)
            .dontAnimate()
            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
            .into(holder.ivCollectionImage);
      } else {
        holder.ivCollectionImage.setImageResource(R.drawable.img_default_square);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    // The listener captures this bind's collection object, so a click opens the collection shown
    // at bind time. Any failure to launch is printed and the click does nothing else.
    holder.itemView.setOnClickListener(view -> {
      try {
        Bundle mBundle = new Bundle();
        mBundle.putString("type", "Artists");
        mBundle.putParcelable("data", collection);
        IntentHelper.launch(mContext, OfflineTracksActivity.class, mBundle);
      } catch (Exception e) {
        e.printStackTrace();
      }
    });
  }

  @Override
  public int getItemCount() {
    // A null or empty list counts as zero rows.
    return mCollectionList != null && mCollectionList.size() > 0 ? mCollectionList.size()
        : 0;
  }

  /**
   * Passing the list already held does nothing. A new list is reported as a changed data set.
   */
  public void setData(ArrayList<OfflineCollection> list) {
    if (mCollectionList != list) {
      mCollectionList = list;
      notifyDataSetChanged();
    }
  }

  @Override
  public long getItemId(int position) {
    // Ids equal positions, so an id follows the slot rather than the collection. RecyclerView uses
    // them only when stable ids are enabled.
    return position;
  }

  protected static class ArtistViewHolder extends RecyclerView.ViewHolder {

    TextView tvCollectionTitle;
    ImageView ivCollectionImage;

    ArtistViewHolder(View view) {
      super(view);
      tvCollectionTitle = view.findViewById(R.id.adapter_collection_title);
      ivCollectionImage = view.findViewById(R.id.adapter_collection_image);
    }
  }
}
