/*
 * Wraps BottomSheetBehavior so one flag can freeze the sheet: each touch and nested-scroll
 * callback checks mLocked first, and while it is set it reports "not handled" or skips the
 * parent's work. setLocked can be called at any time, and the next event after unlocking reaches
 * the parent again.
 */
package com.ralrorix.android.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

/**
 * A BottomSheetBehavior that can be locked where it is: while locked the sheet ignores touches
 * and nested scrolls, so it cannot be dragged. Layouts name it in app:layout_behavior.
 */
public class LockableBottomSheetBehavior<V extends View> extends BottomSheetBehavior<V> {

    private boolean mLocked = false;

    public LockableBottomSheetBehavior() {
        super();
    }

    /**
     * CoordinatorLayout inflates behaviors named in app:layout_behavior through this (Context,
     * AttributeSet) constructor, so it must stay.
     */
    public LockableBottomSheetBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLocked(boolean locked) {
        mLocked = locked;
    }

    @Override
    public boolean onInterceptTouchEvent(@NonNull CoordinatorLayout parent, @NonNull V child, @NonNull MotionEvent event) {
        // While locked, the short-circuit means super is never called, so the parent never starts
        // tracking a drag.
        return !mLocked && super.onInterceptTouchEvent(parent, child, event);
    }

    @Override
    public boolean onTouchEvent(@NonNull CoordinatorLayout parent, @NonNull V child, @NonNull MotionEvent event) {
        return !mLocked && super.onTouchEvent(parent, child, event);
    }

    @Override
    public boolean onStartNestedScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull V child, @NonNull View directTargetChild,
                                       @NonNull View target, int axes, int type) {
        // Refusing here keeps CoordinatorLayout from routing the rest of that nested scroll to
        // this behavior.
        return !mLocked && super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target, axes, type);
    }

    @Override
    public void onNestedPreScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull V child, @NonNull View target,
                                  int dx, int dy, @NonNull int[] consumed, int type) {
        // Still guarded because a scroll accepted before locking keeps sending pre-scrolls;
        // consumed is left untouched, so the scrolling child keeps all of dy.
        if (!mLocked) {
            super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed, type);
        }
    }

    @Override
    public void onStopNestedScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull V child, @NonNull View target, int type) {
        // A nested scroll that began before locking ends without the parent's stop handling.
        if (!mLocked) {
            super.onStopNestedScroll(coordinatorLayout, child, target, type);
        }
    }

    @Override
    public boolean onNestedPreFling(@NonNull CoordinatorLayout coordinatorLayout, @NonNull V child, @NonNull View target,
                                    float velocityX, float velocityY) {
        // Returning false leaves the fling to the scrolling child alone.
        return !mLocked && super.onNestedPreFling(coordinatorLayout, child, target, velocityX, velocityY);
    }
}
