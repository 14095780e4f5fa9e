package com.ralrorix.android.holder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrorix.android.R;
import com.ralrorix.android.adapter.RadioAdapter;
import com.ralrorix.android.data.Radio;
import com.ralrorix.android.widget.LayoutManager.WrapContentLinearLayoutManager;

import java.util.ArrayList;

/**
 * Horizontal row of radio stations under a section title. The "show all" link starts hidden; the
 * adapter that binds the row decides whether it shows.
 */
public class RadioHolder extends RecyclerView.ViewHolder {

    public TextView sectionTitleTV;
    public TextView sectionShowAll;
    private RecyclerView mRecyclerView;
    /**
     * The adapter starts on this empty list; rows arrive through mRadioAdapter.setData.
     */
    private ArrayList<Radio> mRadioList = new ArrayList<>();
    public RadioAdapter mRadioAdapter;

    public RadioHolder(Context context, View itemView) {
        super(itemView);
        sectionTitleTV = itemView.findViewById(R.id.holder_row_title);
        sectionShowAll = itemView.findViewById(R.id.holder_row_more);
        mRecyclerView = itemView.findViewById(R.id.holder_row_recycler_view);

        sectionShowAll.setVisibility(View.INVISIBLE);

        mRadioAdapter = new RadioAdapter(context, mRadioList);
        mRecyclerView.setLayoutManager(new WrapContentLinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
        mRecyclerView.setAdapter(mRadioAdapter);
    }

    public static RadioHolder create(Context context, ViewGroup parent) {
        return new RadioHolder(context, LayoutInflater.from(context).inflate(R.layout.holder_row_main, parent, false));
    }
}
