package com.ralrorix.android.widget.LayoutManager;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrorix.android.utils.Logger;

/**
 * LinearLayoutManager for lists whose adapters share their data list with the screen that fills
 * it: when that list changes without a matching notify call, RecyclerView's layout pass throws
 * IndexOutOfBoundsException ("Inconsistency detected"). Here that pass logs the exception instead
 * of crashing; the next notify lays the list out again from the current data.
 */
public class WrapContentLinearLayoutManager extends LinearLayoutManager {

    public WrapContentLinearLayoutManager(Context context) {
        super(context);
    }

    public WrapContentLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            Logger.writeExceptionFile(e);
        }
    }
}
