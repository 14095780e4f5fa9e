/*
 * Holds a titled row with a horizontal list of playlist themes. The constructor connects a
 * PlThemeAdapter to the inner RecyclerView, and create inflates the shared row layout. Theme data
 * reaches the list through the public adapter, since this class defines no bind method.
 */
package com.ralrorix.android.holder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrorix.android.R;
import com.ralrorix.android.adapter.PlThemeAdapter;
import com.ralrorix.android.data.PlThemes;

import java.util.ArrayList;
import java.util.Objects;

public class PlThemeHolder extends RecyclerView.ViewHolder {

    public TextView sectionTitleTV;
    public TextView sectionShowAll;
    private RecyclerView themesRecyclerView;
    /**
     * The adapter is built around this list, which starts empty.
     */
    private ArrayList<PlThemes> mThemeList = new ArrayList<>();
    public PlThemeAdapter mThemeAdapter;

    public PlThemeHolder(Context context, View itemView) {
        super(itemView);
        sectionTitleTV = itemView.findViewById(R.id.holder_row_title);
        sectionShowAll = itemView.findViewById(R.id.holder_row_more);
        themesRecyclerView = itemView.findViewById(R.id.holder_row_recycler_view);
        mThemeAdapter = new PlThemeAdapter(context, mThemeList);
        themesRecyclerView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
        themesRecyclerView.setAdapter(mThemeAdapter);
    }

    /**
     * requireNonNull runs before LayoutInflater.from, because Java evaluates arguments left to
     * right. A null context therefore fails at once with a NullPointerException, before any
     * inflation happens.
     */
    public static PlThemeHolder create(Context context, ViewGroup parent) {
        return new PlThemeHolder(
                Objects.requireNonNull(context),
                LayoutInflater.from(context)
                        .inflate(R.layout.holder_row_main, parent, false));
    }

}
