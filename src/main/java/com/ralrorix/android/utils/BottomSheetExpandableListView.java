/*
 * Before the list handles or considers intercepting any touch, it asks its parent to stop
 * intercepting whenever it can scroll in either direction. Parents clear that request at the start
 * of each gesture, so repeating it on every event keeps it in force.
 */
package com.ralrorix.android.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ExpandableListView;

/**
 * An ExpandableListView inside a bottom sheet: while the list can still scroll, its touches
 * scroll the list instead of dragging the sheet.
 */
public class BottomSheetExpandableListView extends ExpandableListView {

    public BottomSheetExpandableListView(Context context) {
        super(context);
        setNestedScrollingEnabled(true);
    }

    public BottomSheetExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setNestedScrollingEnabled(true);
    }

    public BottomSheetExpandableListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setNestedScrollingEnabled(true);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        keepTouchesWhileScrollable();
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        keepTouchesWhileScrollable();
        return super.onTouchEvent(event);
    }

    private void keepTouchesWhileScrollable() {
        // If either direction is open, the list keeps the touch. For example, a list at its top
        // with more rows below still keeps a downward drag. Only a list that fits entirely leaves
        // the parent free to drag the sheet.
        if (getParent() != null && (canScrollVertically(-1) || canScrollVertically(1))) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }
}
