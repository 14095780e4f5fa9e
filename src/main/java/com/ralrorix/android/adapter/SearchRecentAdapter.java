/*
 * Shows recent search strings as rows. Tapping a row hands its text to the ItemClickListener.
 * Tapping the delete icon sends a removal request for that text through the shared RequestManager
 * queue. The list in mDataList belongs to the caller and is edited in place when the server
 * answers, after which every row is redrawn. setData swaps in a new list only when a different
 * instance is passed.
 */
package com.ralrorix.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralrorix.android.R;
import com.ralrorix.android.constant.ApiHelper;
import com.ralrorix.android.interfaces.ItemClickListener;
import com.ralrorix.android.network.RequestManager;
import com.ralrorix.android.network.VolleyErrorHandler;
import com.ralrorix.android.network.VolleyRequest;
import com.ralrorix.android.utils.Helper;
import com.ralrorix.android.utils.Logger;
import com.ralrorix.android.utils.PreferenceManager;
import com.ralrorix.android.utils.ToastHelper;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class SearchRecentAdapter extends RecyclerView.Adapter<SearchRecentAdapter.ItemViewHolder> {

    Context context;
    /**
     * This is the caller's list itself, not a copy, so a successful delete removes the entry from
     * the caller's list too.
     */
    List<String> mDataList;
    private ItemClickListener clickListener;

    public SearchRecentAdapter(Context context, List<String> titles, ItemClickListener listener) {
        this.context = context;
        this.mDataList = titles;
        this.clickListener = listener;
    }

    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater
                .from(context)
                .inflate(R.layout.adapter_search_history, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
        // Both click handlers capture s, so the row's delete and tap act on the text bound at this
        // position.
        final String s = mDataList.get(position);
        holder.historyTitle.setText(s);
        holder.historyTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search_history, 0, 0, 0);
        holder.deleteHistory.setOnClickListener(view -> {
            try {
                // URLEncoder.encode declares UnsupportedEncodingException, which is one reason the
                // request is built inside the try block.
                VolleyRequest request = new VolleyRequest<>(ApiHelper.removeSearchHistoryAPI(), String.class, true);
                request.putParam("rguid", URLEncoder.encode(PreferenceManager.getRalrorixGuid(), "UTF-8"));
                request.putParam("deviceid", Helper.getDeviceMac());
                request.putParam("srchtxt", s);
                request.putParam("rm", "1");
                request.listener(new Response.Listener<String>() {
                    // Each click creates a new listener, so this timestamp starts at 0 for every
                    // request. The first response compares the current time against 0 and always
                    // passes the 5000 ms check. Only a second response on the same listener within
                    // 5 s is dropped.
                    long mLastVisitedTime = 0;
                    final long MIN_DELAY_MS = 5000;

                    @Override
                    public void onResponse(String response) {
                        long prev_time = mLastVisitedTime;
                        mLastVisitedTime = System.currentTimeMillis();
                        if (mLastVisitedTime - prev_time < MIN_DELAY_MS) {
                            Logger.d("Too fast: ignored", "API_DELETE_SEARCH_HISTORY request");
                        } else {
                            // remove(s) deletes the first entry equal to s, so if the text appears
                            // twice only one copy goes. Every row is then rebound because the
                            // positions after it have shifted.
                            mDataList.remove(s);
                            notifyDataSetChanged();
                            ToastHelper.showShort(context, s + " removed from recent search");
                        }
                    }
                });
                request.errorListener(new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A failure is passed to VolleyErrorHandler together with the request, and
                        // the list is left as it was.
                        VolleyErrorHandler.handle(context, request, error, true);
                    }
                });
                RequestManager.getInstance().addToRequestQueue(request, "API_DELETE_SEARCH_HISTORY");
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        holder.itemView.setOnClickListener(view -> {
            clickListener.onItemClick(s);
        });
    }

    /**
     * The list is replaced only when a different instance is passed. The whole data set is then
     * reported as changed.
     */
    public void setData(ArrayList<String> searchList) {
        if (mDataList != searchList) {
            mDataList = searchList;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        // A null list and an empty list both report 0 rows, so onBindViewHolder is never called
        // against a null list.
        if (mDataList != null && mDataList.size() > 0) {
            return mDataList.size();
        }
        return 0;
    }

    static class ItemViewHolder extends RecyclerView.ViewHolder {

        private TextView historyTitle;
        private ImageView deleteHistory;

        public ItemViewHolder(View view) {
            super(view);
            historyTitle = view.findViewById(R.id.tv_history);
            deleteHistory = view.findViewById(R.id.iv_delete_history);
            // The delete icon is made visible on every holder, whatever the layout's default
            // visibility.
            deleteHistory.setVisibility(View.VISIBLE);
        }
    }
}
