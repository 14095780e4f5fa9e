/*
 * Draws a section index bar over the list, turns touches on it into jumps through the list, and
 * keeps its labels in step with the adapter. Setting an adapter and every change that adapter
 * reports reload the labels through refreshSections. Drawing and hit tests both recompute the bar
 * rectangle first, and jumpToSectionAt reuses the last one computed. The touch handlers and draw
 * share mIndexing and mCurrentSection: a down on the bar starts indexing, each move picks a
 * section and scrolls, and lifting the finger clears both, which hides the preview.
 */
package com.ralrorix.android.widget.RecyclerView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.SectionIndexer;

import androidx.annotation.ColorRes;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView with an index bar along its right edge. The bar lists the sections of an adapter
 * that implements {@link SectionIndexer}; touching or dragging along it jumps the list to the
 * first row of the touched section and shows that section's label in a large preview box in the
 * middle of the list until the finger lifts. Sizes are given in sp (text) and dp (padding),
 * colours as colour resources, transparency as an opacity from 0 to 1.
 */
public class FastScrollRecyclerView extends RecyclerView {

    /**
     * Sizes in dp, converted to pixels once in the constructor for the screen's density.
     */
    private static final float INDEX_BAR_WIDTH_DP = 20f;
    private static final float INDEX_BAR_MARGIN_DP = 5f;
    private static final float CORNER_RADIUS_DP = 5f;

    private final Paint mIndexBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mIndexTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPreviewPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPreviewTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mIndexBarRect = new RectF();
    private final RectF mPreviewRect = new RectF();

    /**
     * Pixel sizes. Only the width can be replaced later, through setIndexbarWidth.
     */
    private float mIndexBarWidth;
    private float mIndexBarMargin;
    private float mCornerRadius;

    private int mIndexTextColor = Color.WHITE;
    private int mIndexHighlightTextColor = Color.WHITE;
    private boolean mIndexBarVisible = true;
    private boolean mIndexHighlightVisible = false;
    private int mPreviewPadding;

    /**
     * An empty array means no bar is drawn and no touch counts as landing on it.
     */
    private String[] mSections = new String[0];
    /**
     * mIndexing is true from a down on the bar until the finger lifts or the gesture is cancelled.
     * mCurrentSection is the section last jumped to, or -1 for none, and repeated jumps to it are
     * skipped.
     */
    private boolean mIndexing = false;
    private int mCurrentSection = -1;

    /**
     * Any reported change may add, drop or rename sections, so each callback reloads every label.
     */
    private final AdapterDataObserver mSectionObserver = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            refreshSections();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            refreshSections();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            refreshSections();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            refreshSections();
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            refreshSections();
        }
    };

    public FastScrollRecyclerView(Context context) {
        this(context, null);
    }

    public FastScrollRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FastScrollRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mIndexBarWidth = dpToPx(INDEX_BAR_WIDTH_DP);
        mIndexBarMargin = dpToPx(INDEX_BAR_MARGIN_DP);
        mCornerRadius = dpToPx(CORNER_RADIUS_DP);

        mIndexBarPaint.setColor(Color.BLACK);
        // An opacity of 0.6 gives alpha round(255 * 0.6) = 153. The preview's 0.4 below gives 102.
        mIndexBarPaint.setAlpha(opacityToAlpha(0.6f));
        mIndexTextPaint.setColor(mIndexTextColor);
        mIndexTextPaint.setTextAlign(Paint.Align.CENTER);
        mIndexTextPaint.setTextSize(spToPx(12));

        mPreviewPaint.setColor(Color.BLACK);
        mPreviewPaint.setAlpha(opacityToAlpha(0.4f));
        mPreviewTextPaint.setColor(Color.WHITE);
        mPreviewTextPaint.setTextAlign(Paint.Align.CENTER);
        mPreviewTextPaint.setTextSize(spToPx(50));
        mPreviewPadding = (int) dpToPx(5);
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // The observer moves from the old adapter to the new one, so only the adapter on show
        // triggers reloads. The labels are read at once because swapping adapters reports no
        // change.
        Adapter oldAdapter = getAdapter();
        if (oldAdapter != null) {
            oldAdapter.unregisterAdapterDataObserver(mSectionObserver);
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(mSectionObserver);
        }
        refreshSections();
    }

    /**
     * Width of the index bar in pixels, e.g. wider for four-digit labels than for letters.
     */
    public void setIndexbarWidth(int width) {
        mIndexBarWidth = width;
        invalidate();
    }

    public void setIndexTextSize(int sizeSp) {
        mIndexTextPaint.setTextSize(spToPx(sizeSp));
        invalidate();
    }

    public void setIndexbarHighLateTextColor(@ColorRes int color) {
        mIndexHighlightTextColor = ContextCompat.getColor(getContext(), color);
        invalidate();
    }

    public void setIndexBarTransparentValue(float opacity) {
        mIndexBarPaint.setAlpha(opacityToAlpha(opacity));
        invalidate();
    }

    public void setIndexBarVisibility(boolean visible) {
        mIndexBarVisible = visible;
        invalidate();
    }

    /**
     * Whether the section being touched is drawn in the highlight colour on the bar.
     */
    public void setIndexBarHighLateTextVisibility(boolean visible) {
        mIndexHighlightVisible = visible;
        invalidate();
    }

    public void setPreviewTextSize(int sizeSp) {
        mPreviewTextPaint.setTextSize(spToPx(sizeSp));
        invalidate();
    }

    public void setPreviewColor(@ColorRes int color) {
        // setColor resets the alpha, so the chosen opacity is put back.
        int alpha = mPreviewPaint.getAlpha();
        mPreviewPaint.setColor(ContextCompat.getColor(getContext(), color));
        mPreviewPaint.setAlpha(alpha);
        invalidate();
    }

    public void setPreviewTextColor(@ColorRes int color) {
        mPreviewTextPaint.setColor(ContextCompat.getColor(getContext(), color));
        invalidate();
    }

    public void setPreviewTransparentValue(float opacity) {
        mPreviewPaint.setAlpha(opacityToAlpha(opacity));
        invalidate();
    }

    public void setPreviewPadding(int paddingDp) {
        mPreviewPadding = (int) dpToPx(paddingDp);
        invalidate();
    }

    /**
     * Reads the section labels again from the adapter; an adapter that is not a SectionIndexer
     * has none, and then no bar is drawn.
     */
    private void refreshSections() {
        Adapter adapter = getAdapter();
        if (adapter instanceof SectionIndexer) {
            Object[] sections = ((SectionIndexer) adapter).getSections();
            mSections = new String[sections.length];
            for (int i = 0; i < sections.length; i++) {
                mSections[i] = String.valueOf(sections[i]);
            }
        } else {
            mSections = new String[0];
        }
        // A section kept from the old labels could index past the new array, so it is reset when
        // out of range.
        if (mCurrentSection >= mSections.length) {
            mCurrentSection = -1;
        }
        invalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        // The list draws first, so the bar and preview paint over its rows and decorations.
        super.draw(canvas);
        if (!mIndexBarVisible || mSections.length == 0) {
            return;
        }
        updateIndexBarRect();
        canvas.drawRoundRect(mIndexBarRect, mCornerRadius, mCornerRadius, mIndexBarPaint);

        float sectionHeight = mIndexBarRect.height() / mSections.length;
        Paint.FontMetrics metrics = mIndexTextPaint.getFontMetrics();
        // Centres each label's ascent-to-descent box in its slot. With a slot height of 20, ascent
        // -11 and descent 3, the offset is (20 - 14) / 2 + 11 = 14 below the slot top.
        float baselineOffset = (sectionHeight - (metrics.descent - metrics.ascent)) / 2f - metrics.ascent;
        for (int i = 0; i < mSections.length; i++) {
            // The text paint is shared by all labels, so the colour is set for each one, including
            // back to the normal colour after a highlight.
            mIndexTextPaint.setColor(mIndexHighlightVisible && i == mCurrentSection
                    ? mIndexHighlightTextColor : mIndexTextColor);
            canvas.drawText(mSections[i], mIndexBarRect.centerX(),
                    mIndexBarRect.top + sectionHeight * i + baselineOffset, mIndexTextPaint);
        }

        if (mIndexing && mCurrentSection >= 0) {
            drawPreview(canvas, mSections[mCurrentSection]);
        }
    }

    /**
     * The preview is a square, centred in the list, just large enough for the label plus the
     * preview padding on each side.
     */
    private void drawPreview(Canvas canvas, String label) {
        Paint.FontMetrics metrics = mPreviewTextPaint.getFontMetrics();
        float textHeight = metrics.descent - metrics.ascent;
        // The box is square. A label 30 px wide and 59 px tall with 10 px padding gives max(30,
        // 59) + 20 = 79 px.
        float size = Math.max(mPreviewTextPaint.measureText(label), textHeight) + 2 * mPreviewPadding;
        float left = (getWidth() - size) / 2f;
        float top = (getHeight() - size) / 2f;
        mPreviewRect.set(left, top, left + size, top + size);
        canvas.drawRoundRect(mPreviewRect, mCornerRadius, mCornerRadius, mPreviewPaint);
        // Places the text's ascent-to-descent box in the middle of the square.
        float baseline = top + (size - textHeight) / 2f - metrics.ascent;
        canvas.drawText(label, mPreviewRect.centerX(), baseline, mPreviewTextPaint);
    }

    private void updateIndexBarRect() {
        // The bar stays inside the right edge by the margin and runs the padded height, less the
        // margin at top and bottom. It is recomputed each time because the view's size can change.
        mIndexBarRect.set(getWidth() - mIndexBarMargin - mIndexBarWidth,
                getPaddingTop() + mIndexBarMargin,
                getWidth() - mIndexBarMargin,
                getHeight() - getPaddingBottom() - mIndexBarMargin);
    }

    private boolean isOnIndexBar(float x, float y) {
        if (!mIndexBarVisible || mSections.length == 0) {
            return false;
        }
        updateIndexBarRect();
        return mIndexBarRect.contains(x, y);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Taking the down when it lands on the bar keeps child rows from receiving it, so
        // onTouchEvent gets the rest of the gesture.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && isOnIndexBar(event.getX(), event.getY())) {
            return true;
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (isOnIndexBar(event.getX(), event.getY())) {
                    mIndexing = true;
                    // Stops ancestors such as a scrolling container or a pager from taking the
                    // drag over while the finger runs along the bar.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    jumpToSectionAt(event.getY());
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mIndexing) {
                    jumpToSectionAt(event.getY());
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mIndexing) {
                    mIndexing = false;
                    // Clearing the section hides the preview and the highlight at the next draw.
                    mCurrentSection = -1;
                    invalidate();
                    return true;
                }
                break;
        }
        // Touches that are not indexing go to the normal list scrolling.
        return super.onTouchEvent(event);
    }

    /**
     * Picks the section under the given height on the bar (clamped to the first and last) and,
     * when it changes, scrolls so that its first row is at the top.
     */
    private void jumpToSectionAt(float y) {
        // Uses the rectangle from the last draw or hit test. With a bar top of 0, a height of 260
        // and 13 sections, each section is 20 px, so y = 45 picks section 2.
        float sectionHeight = mIndexBarRect.height() / mSections.length;
        int section = (int) ((y - mIndexBarRect.top) / sectionHeight);
        // Clamping lets a drag past either end of the bar keep the first or the last section.
        section = Math.max(0, Math.min(mSections.length - 1, section));
        // Moves within one section leave the scroll position alone.
        if (section == mCurrentSection) {
            return;
        }
        mCurrentSection = section;
        // Labels exist only after refreshSections read them from a SectionIndexer adapter, and
        // indexing starts only when labels exist.
        int position = ((SectionIndexer) getAdapter()).getPositionForSection(section);
        LayoutManager layoutManager = getLayoutManager();
        // An offset of 0 puts the section's first row at the top. Plain scrollToPosition only
        // brings it into view, perhaps at the bottom.
        if (layoutManager instanceof LinearLayoutManager) {
            ((LinearLayoutManager) layoutManager).scrollToPositionWithOffset(position, 0);
        } else {
            scrollToPosition(position);
        }
        invalidate();
    }

    private int opacityToAlpha(float opacity) {
        // Opacity is clamped to 0..1 first, so 1.5 gives 255 and -0.2 gives 0.
        return Math.round(255 * Math.max(0f, Math.min(1f, opacity)));
    }

    private float dpToPx(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    private float spToPx(float sp) {
        // Unlike dp, sp also follows the user's font scale, so index and preview text grow with
        // the system font setting.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, getResources().getDisplayMetrics());
    }
}
