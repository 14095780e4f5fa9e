/*
 * Builds the load-more row. The constructor is private, so create is the only way to get one: it
 * inflates holder_row_progress into the parent and then looks up the bar.
 */
package com.ralrorix.android.holder;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrorix.android.R;

/**
 * Load-more row: a single spinning progress bar.
 */
public class ProgressViewHolder extends RecyclerView.ViewHolder {

    public ProgressBar progressBar;

    private ProgressViewHolder(View view) {
        super(view);
        progressBar = view.findViewById(R.id.progress_bar);
    }

    public static ProgressViewHolder create(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.holder_row_progress, parent, false);
        return new ProgressViewHolder(view);
    }
}
