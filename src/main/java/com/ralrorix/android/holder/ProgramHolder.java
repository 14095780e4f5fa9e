/*
 * Holds a titled section that shows programs in a horizontal row. Its show-all view is hidden on
 * the two talk fragments and shown everywhere else. create inflates holder_row_main and passes its
 * arguments on in the constructor's own order. The constructor attaches a ProgramAdapter that
 * starts empty.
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
import com.ralrorix.android.adapter.ProgramAdapter;
import com.ralrorix.android.data.Program;
import com.ralrorix.android.fragment.TalkCategoryFragment;
import com.ralrorix.android.fragment.TalkHomeFragment;
import com.ralrorix.android.widget.LayoutManager.WrapContentLinearLayoutManager;

import java.util.ArrayList;

public class ProgramHolder extends RecyclerView.ViewHolder {

    public TextView sectionTitleTV;
    public TextView sectionShowAll;
    public ProgramAdapter mProgramAdapter;

    private RecyclerView mRecyclerView;

    public ProgramHolder(Context context, String type, String sectionTitle, View view) {
        super(view);
        sectionTitleTV = view.findViewById(R.id.holder_row_title);
        sectionShowAll = view.findViewById(R.id.holder_row_more);
        mRecyclerView = view.findViewById(R.id.holder_row_recycler_view);
        // type is matched case-insensitively against the simple class names of
        // TalkCategoryFragment and TalkHomeFragment. Any other value, such as another screen's
        // name, leaves show-all visible. A null type throws here.
        if (type.equalsIgnoreCase(TalkCategoryFragment.class.getSimpleName())) {
            sectionShowAll.setVisibility(View.GONE);
        } else if (type.equalsIgnoreCase(TalkHomeFragment.class.getSimpleName())) {
            sectionShowAll.setVisibility(View.GONE);
        } else {
            sectionShowAll.setVisibility(View.VISIBLE);
        }
        ArrayList<Program> mProgramList = new ArrayList<>();
        // The adapter receives sectionTitle and a fresh empty list that is local to the
        // constructor.
        mProgramAdapter = new ProgramAdapter(context, sectionTitle, mProgramList);
        // A WrapContentLinearLayoutManager is used here, unlike the plain LinearLayoutManager of
        // the other holders.
        mRecyclerView.setLayoutManager(new WrapContentLinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        mRecyclerView.setAdapter(mProgramAdapter);
    }

    public static ProgramHolder create(Context context, String type, ViewGroup parent, String sectionTitle) {
        return new ProgramHolder(context, type, sectionTitle, LayoutInflater.from(context).inflate(R.layout.holder_row_main, parent, false));
    }

}
