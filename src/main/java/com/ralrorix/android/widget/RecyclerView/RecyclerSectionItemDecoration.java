package com.ralrorix.android.widget.RecyclerView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrorix.android.R;

/**
 * Draws a section header above every row that starts a section, in a gap of the given height
 * left above that row. With sticky headers the header of the section at the top of the list stays
 * pinned to the top edge until the next section's header pushes it up. The callback decides where
 * sections start and what each header says.
 */
public class RecyclerSectionItemDecoration extends RecyclerView.ItemDecoration {

    private final int headerOffset;
    private final boolean sticky;
    private final SectionCallback sectionCallback;

    private TextView headerView;

    public RecyclerSectionItemDecoration(int headerHeight, boolean sticky, @NonNull SectionCallback sectionCallback) {
        this.headerOffset = headerHeight;
        this.sticky = sticky;
        this.sectionCallback = sectionCallback;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        int position = parent.getChildAdapterPosition(view);
        if (position != RecyclerView.NO_POSITION && sectionCallback.isSection(position)) {
            outRect.top = headerOffset;
        }
    }

    @Override
    public void onDrawOver(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        super.onDrawOver(c, parent, state);
        if (headerView == null) {
            headerView = createHeaderView(parent.getContext());
        }
        fixLayoutSize(parent);

        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position == RecyclerView.NO_POSITION) {
                continue;
            }
            boolean section = sectionCallback.isSection(position);
            if (sticky && i == 0) {
                // The top row always shows its section's header, at the top edge or lower when the
                // row itself starts a section further down.
                int top = section ? Math.max(0, child.getTop() - headerOffset) : 0;
                int nextTop = nextSectionHeaderTop(parent, i + 1);
                if (nextTop < top + headerOffset) {
                    // The next header is arriving: this one moves up ahead of it.
                    top = nextTop - headerOffset;
                }
                drawHeader(c, sectionCallback.getSectionHeader(position), top);
            } else if (section) {
                drawHeader(c, sectionCallback.getSectionHeader(position), child.getTop() - headerOffset);
            }
        }
    }

    /**
     * Top of the first header drawn for the children from index from on, or Integer.MAX_VALUE
     * when none of them starts a section.
     */
    private int nextSectionHeaderTop(RecyclerView parent, int from) {
        for (int i = from; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position != RecyclerView.NO_POSITION && sectionCallback.isSection(position)) {
                return child.getTop() - headerOffset;
            }
        }
        return Integer.MAX_VALUE;
    }

    private void drawHeader(Canvas c, CharSequence title, int top) {
        headerView.setText(title);
        // Setting the text may request a new layout; the size stays the one fixed for the list.
        headerView.measure(View.MeasureSpec.makeMeasureSpec(headerView.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(headerOffset, View.MeasureSpec.EXACTLY));
        headerView.layout(0, 0, headerView.getMeasuredWidth(), headerOffset);
        c.save();
        c.translate(0, top);
        headerView.draw(c);
        c.restore();
    }

    private TextView createHeaderView(Context context) {
        TextView view = new TextView(context);
        // A text change checks the layout params, so the unattached view needs some.
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, headerOffset));
        int padding = context.getResources().getDimensionPixelSize(R.dimen.margin_medium_large);
        view.setPadding(padding, 0, padding, 0);
        view.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        view.setSingleLine(true);
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_standard));
        view.setTextColor(ContextCompat.getColor(context, R.color.text_primary));
        view.setBackgroundColor(ContextCompat.getColor(context, R.color.activity_background));
        return view;
    }

    /**
     * Gives the header the list's width and the header height.
     */
    private void fixLayoutSize(RecyclerView parent) {
        int width = parent.getWidth();
        if (headerView.getWidth() != width) {
            headerView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(headerOffset, View.MeasureSpec.EXACTLY));
            headerView.layout(0, 0, width, headerOffset);
        }
    }

    /**
     * Tells the decoration where sections start and what their headers read.
     */
    public interface SectionCallback {

        boolean isSection(int position);

        CharSequence getSectionHeader(int position);
    }
}
