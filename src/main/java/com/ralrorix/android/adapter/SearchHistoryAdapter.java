/*
 * Lists past search strings and reports the tapped string to the ItemClickListener given at
 * construction. The list is stored as given and read on every bind and count, so it must be
 * non-null and must not change without a notify call.
 */
package com.ralrorix.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrorix.android.R;
import com.ralrorix.android.interfaces.ItemClickListener;

import java.util.List;

public class SearchHistoryAdapter extends RecyclerView.Adapter<SearchHistoryAdapter.HistoryViewHolder> {

    private Context context;
    private List<String> list;
    private ItemClickListener clickListener;

    public SearchHistoryAdapter(Context context, List<String> list, ItemClickListener clickListener) {
        this.context = context;
        this.list = list;
        this.clickListener = clickListener;
    }

    @Override
    public HistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with the context passed to the constructor rather than the parent's context.
        // attachToRoot is false because RecyclerView adds the row itself.
        View v = LayoutInflater.from(context).inflate(R.layout.adapter_search_history, parent, false);

        return new HistoryViewHolder(v);
    }

    @Override
    public void onBindViewHolder(HistoryViewHolder holder, int position) {
        String history = list.get(position);

        holder.history.setText(history);
        // The lambda captures this bind's string, so a recycled row reports the text it currently
        // shows.
        holder.itemView.setOnClickListener(view -> {
            clickListener.onItemClick(history);
        });
    }

    @Override
    public int getItemCount() {
        // There is no null check here, so a null list fails on the first count.
        return list.size();
    }

    static class HistoryViewHolder extends RecyclerView.ViewHolder {
        private TextView history;

        public HistoryViewHolder(View itemView) {
            super(itemView);
            history = itemView.findViewById(R.id.tv_history);
        }
    }
}
