/*
 * Measures and places children in wrapping rows. onMeasure runs the wrap rule over the measured
 * child sizes to find the widest row and the total height. onLayout repeats the same rule to
 * position each child, so its rows match the measured ones when it gets the width it was measured
 * for. GONE children are skipped in both passes and take no spacing.
 */
package com.ralrorix.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.ralrorix.android.R;

/**
 * Lays its children out left to right and starts a new row when the next child would not fit the
 * width. Children keep their own measured size; rows and the children within a row are spaced by
 * margin_small. Used for tag lists whose items are added in code.
 */
public class FlowLayout extends ViewGroup {

    /**
     * Gap in pixels both between neighbouring children in a row and between rows.
     */
    private int mSpacing;

    public FlowLayout(Context context) {
        this(context, null);
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FlowLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mSpacing = context.getResources().getDimensionPixelSize(R.dimen.margin_small);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        // With no width limit everything goes on one row.
        int maxRowWidth = widthMode == MeasureSpec.UNSPECIFIED
                ? Integer.MAX_VALUE : widthSize - getPaddingLeft() - getPaddingRight();

        int rowWidth = 0;
        int rowHeight = 0;
        int usedHeight = 0;
        int widestRow = 0;

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();

            // A row wraps only once it already holds a child, so a child wider than maxRowWidth
            // still gets a row of its own. For example, with maxRowWidth 300 and spacing 8, a row
            // 200 wide plus a child 100 wide gives 308, so the child starts the next row.
            if (rowWidth > 0 && rowWidth + mSpacing + childWidth > maxRowWidth) {
                widestRow = Math.max(widestRow, rowWidth);
                usedHeight += rowHeight + mSpacing;
                rowWidth = 0;
                rowHeight = 0;
            }
            // Spacing goes only between children, never before the first one in a row.
            rowWidth += (rowWidth > 0 ? mSpacing : 0) + childWidth;
            rowHeight = Math.max(rowHeight, childHeight);
        }
        // The last row is never closed inside the loop, so its width and height are counted here.
        widestRow = Math.max(widestRow, rowWidth);
        usedHeight += rowHeight;

        // EXACTLY takes the given width. Otherwise the width is the widest row plus padding,
        // capped at the limit under AT_MOST.
        int width = widthMode == MeasureSpec.EXACTLY
                ? widthSize : widestRow + getPaddingLeft() + getPaddingRight();
        if (widthMode == MeasureSpec.AT_MOST) {
            width = Math.min(width, widthSize);
        }
        int height = resolveSize(usedHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int maxRight = r - l - getPaddingRight();
        int x = getPaddingLeft();
        int y = getPaddingTop();
        int rowHeight = 0;

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            // x above the left padding means the row already holds a child. The test equals the
            // one in onMeasure, because x already includes the previous children and their
            // trailing spacing.
            if (x > getPaddingLeft() && x + childWidth > maxRight) {
                x = getPaddingLeft();
                y += rowHeight + mSpacing;
                rowHeight = 0;
            }
            child.layout(x, y, x + childWidth, y + childHeight);
            // x moves past the child and one spacing, ready for the next child in this row.
            x += childWidth + mSpacing;
            rowHeight = Math.max(rowHeight, childHeight);
        }
    }
}
