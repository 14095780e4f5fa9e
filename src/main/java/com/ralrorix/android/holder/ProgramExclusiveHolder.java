/*
 * Holds a titled section that shows exclusive programs in a horizontal row. create inflates the
 * shared holder_row_main layout. The constructor wires a ProgramExclusiveAdapter to the nested
 * RecyclerView, and callers fill the section through mProgramAdapter.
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
import com.ralrorix.android.adapter.ProgramExclusiveAdapter;
import com.ralrorix.android.data.Program;

import java.util.ArrayList;

public class ProgramExclusiveHolder extends RecyclerView.ViewHolder {

    public TextView sectionTitleTV;
    public TextView sectionShowAll;
    public ProgramExclusiveAdapter mProgramAdapter;
    private RecyclerView programsRecyclerView;
    /**
     * The holder owns this list and hands it to the adapter.
     */
    private ArrayList<Program> mProgramList = new ArrayList<>();

    public ProgramExclusiveHolder(Context context, View view) {
        super(view);
        sectionTitleTV = view.findViewById(R.id.holder_row_title);
        sectionShowAll = view.findViewById(R.id.holder_row_more);
        programsRecyclerView = view.findViewById(R.id.holder_row_recycler_view);
        // The adapter starts with an empty list. Contents are supplied through mProgramAdapter.
        mProgramAdapter = new ProgramExclusiveAdapter(context, mProgramList);
        // Items scroll sideways, and false keeps the normal start-to-end order.
        programsRecyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        programsRecyclerView.setAdapter(mProgramAdapter);
    }

    /**
     * The row is inflated without attaching to parent, because the RecyclerView attaches it.
     */
    public static ProgramExclusiveHolder create(Context context, ViewGroup parent) {
        return new ProgramExclusiveHolder(context, LayoutInflater.from(context).inflate(R.layout.holder_row_main, parent, false));
    }


}
