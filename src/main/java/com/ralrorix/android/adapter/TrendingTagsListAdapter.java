/*
 * Lists trending tags as tag rows, with rows whose type is AD_LARGE_DYNAMIC rendered by
 * AdViewLargeDynamicHolder instead. Tapping a tag row opens TrendingTrackListActivity. Tapping its
 * play icon requests that tag's tracks, parses the "tracks" array into Song objects with Gson and
 * inserts them into the playback queue. Each bind also adjusts the bottom padding of the
 * collection RecyclerView, depending on whether the last row is shown.
 */
package com.ralrorix.android.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Response;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.ralrorix.android.R;
import com.ralrorix.android.activity.BaseActivity;
import com.ralrorix.android.activity.TrendingTrackListActivity;
import com.ralrorix.android.constant.ApiHelper;
import com.ralrorix.android.data.Song;
import com.ralrorix.android.data.TrendingTag;
import com.ralrorix.android.holder.AdViewLargeDynamicHolder;
import com.ralrorix.android.network.RequestManager;
import com.ralrorix.android.network.VolleyErrorHandler;
import com.ralrorix.android.network.VolleyRequest;
import com.ralrorix.android.utils.Logger;
import com.ralrorix.android.utils.PlaybackHelper;
import com.ralrorix.android.utils.PreferenceManager;

import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONObject;

public class TrendingTagsListAdapter extends RecyclerView.Adapter {

    ArrayList<TrendingTag> mTrendingList;
    Context mContext;
    RecyclerView mCollectionRecyclerView;
    /**
     * Replaced with a fresh Gson result on each successful play tap, so it holds the tracks most
     * recently sent to the queue.
     */
    private ArrayList<Song> mTrackList = new ArrayList<>();

    /**
     * View type ids returned by getItemViewType and checked in both onCreateViewHolder and
     * onBindViewHolder.
     */
    private static final int AD_LARGE_DYNAMIC = 1;
    private static final int TRENDING_TAG_FEED = 2;

    public TrendingTagsListAdapter(Context context, RecyclerView collectionRecyclerView, ArrayList<TrendingTag> data) {
        this.mTrendingList = data;
        this.mCollectionRecyclerView = collectionRecyclerView;
        this.mContext = context;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == AD_LARGE_DYNAMIC) {
            // Ad rows get their own holder and no click handling from this adapter.
            return AdViewLargeDynamicHolder.create(mContext, parent);
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_trending_tags_list, parent, false);
        return new TrendingTagsListAdapter.ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // extra bottom padding while the last item is bound
        if (position == mTrendingList.size() -1) {
            // The padding is set on the whole RecyclerView and reset to 0 when any other row binds
            // while the last row is not shown.
            mCollectionRecyclerView.setPadding(
                    0, 0, 0,
                    mContext.getResources().getDimensionPixelSize(R.dimen.bottom_sheet_ad_with_player_menu_peek_height)
            );
        } else if (mCollectionRecyclerView.findViewHolderForAdapterPosition(mTrendingList.size() - 1) == null) {
            // Example: with 5 items, binding position 4 adds the padding; a later bind of position
            // 0, after row 4 has scrolled away and has no holder, clears it.
            mCollectionRecyclerView.setPadding(0, 0, 0, 0);
        }
        // The padding step above runs first, so an ad in the last position still gets the bottom
        // padding.
        if ((holder.getItemViewType()) != AD_LARGE_DYNAMIC) {
            ItemViewHolder viewHolder = (ItemViewHolder) holder;
            TrendingTag trendingTag = mTrendingList.get(position);

            viewHolder.tvTrendingTitle.setText(trendingTag.getName());
            viewHolder.tvSubTitle.setText(trendingTag.getSubtitle());

            viewHolder.itemView.setOnClickListener(view -> {
                Intent intent = new Intent(mContext, TrendingTrackListActivity.class);
                intent.putExtra("id", trendingTag.getTagId());
                intent.putExtra("from", trendingTag.getChId());
                mContext.startActivity(intent);
            });

            viewHolder.ivPlay.setOnClickListener(view -> {
                VolleyRequest request = new VolleyRequest<>(ApiHelper.getTrendingTrack(), String.class, true);

                // Sends the selected language codes, the display language code and this tag's id
                // to the trending-track endpoint.
                request.putParam("l", PreferenceManager.getSelectedLanguageCodes());
                request.putParam("lutf", PreferenceManager.getDisplayLanguageCode());
                request.putParam("tag", trendingTag.getTagId());

                // The failure paths in this listener cast mContext to BaseActivity, so the adapter
                // must be created with such an activity as its context.
                request.listener((Response.Listener<String>) response -> {
                    try {
                       if (response != null) {
                            // The body must be a JSON object whose "tracks" array maps onto Song.
                            // A missing key or malformed body lands in the catch, which hides the
                            // loading dialog and logs the exception.
                            JSONObject jsonObject = new JSONObject(response);
                            mTrackList.clear();
                            mTrackList = new GsonBuilder().create().fromJson(jsonObject.getJSONArray("tracks").toString(),
                                    new TypeToken<ArrayList<Song>>(){}.getType());
                            // The parsed tracks go to the queue through PlaybackHelper with the
                            // "collection" label.
                            PlaybackHelper.insertSongsToQueue(mTrackList, "collection", true);
                        } else {
                            ((BaseActivity) mContext).hideLoadingDialog();
                        }

                    } catch (Exception e) {
                        ((BaseActivity) mContext).hideLoadingDialog();
                        Logger.writeExceptionFile(e);
                    }
                });

                request.errorListener(error -> {
                    // Network errors are passed to VolleyErrorHandler together with the request
                    // that failed.
                    VolleyErrorHandler.handle(mContext, request, error, true);
                });
                // Queued under the "API_COLLECTION_SONG" tag in the shared request queue.
                RequestManager.getInstance().addToRequestQueue(request, "API_COLLECTION_SONG");
            });
        }
    }

    @Override
    public int getItemViewType(int position) {
        TrendingTag trendingTag = mTrendingList.get(position);
        try {
            // Example: a type of "ad_large_dynamic" gives AD_LARGE_DYNAMIC because the match
            // ignores case. A null or empty type gives TRENDING_TAG_FEED, and any exception here
            // also falls back to the feed type.
            return (!TextUtils.isEmpty(trendingTag.getType()) && Objects.requireNonNull(trendingTag.getType()).equalsIgnoreCase
                    ("AD_LARGE_DYNAMIC")) ? AD_LARGE_DYNAMIC : TRENDING_TAG_FEED;
        } catch (Exception e){
            return TRENDING_TAG_FEED;
        }
    }

    @Override
    public int getItemCount() {
        // There is no null check, so the list passed in must not be null.
        return mTrendingList.size();
    }

    /**
     * Only a different instance is applied. It reports the data set as changed.
     */
    public void setData(ArrayList<TrendingTag> list) {
        if(mTrendingList != list){
            mTrendingList = list;
            notifyDataSetChanged();
        }
    }
    /**
     * Non-static, so each holder keeps a reference to its adapter.
     */
    private class ItemViewHolder extends RecyclerView.ViewHolder {

        TextView tvTrendingTitle, tvSubTitle;
        ImageView ivPlay;

        public ItemViewHolder(@NonNull View itemView) {
            super(itemView);
            tvTrendingTitle = itemView.findViewById(R.id.tv_trending_title);
            tvSubTitle = itemView.findViewById(R.id.tv_sub_title);
            ivPlay = itemView.findViewById(R.id.iv_play);
        }
    }
}
