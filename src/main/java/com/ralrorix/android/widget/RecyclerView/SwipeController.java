package com.ralrorix.android.widget.RecyclerView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrorix.android.R;

/**
 * Swipe actions for song rows. While a row is dragged sideways the uncovered strip shows the
 * action it will take: "Add to Queue" on the left (row swiped right), "Add to Playlist" on the
 * right (row swiped left). Letting go past the swipe threshold runs that action for the row's
 * position and puts the row back in place; the list itself is not changed.
 */
public class SwipeController extends ItemTouchHelper.Callback {

    private static final String LEFT_LABEL = "Add to Queue";
    private static final String RIGHT_LABEL = "Add to Playlist";

    private final SwipeControllerActions actions;
    private final Paint backgroundPaint = new Paint();
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int textPadding;

    public SwipeController(SwipeControllerActions actions, Context context) {
        this.actions = actions;
        backgroundPaint.setColor(ContextCompat.getColor(context, R.color.colorAccent));
        textPaint.setColor(ContextCompat.getColor(context, R.color.white));
        textPaint.setTextSize(context.getResources().getDimension(R.dimen.text_standard));
        textPadding = context.getResources().getDimensionPixelSize(R.dimen.margin_medium_large);
    }

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        return makeMovementFlags(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        int position = viewHolder.getAdapterPosition();
        if (direction == ItemTouchHelper.RIGHT) {
            actions.onLeftClicked(position);
        } else {
            actions.onRightClicked(position);
        }
        // Rebinding the row brings it back from its swiped-out position.
        viewHolder.getBindingAdapter().notifyItemChanged(position);
    }

    @Override
    public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder,
                            float dX, float dY, int actionState, boolean isCurrentlyActive) {
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE && dX != 0) {
            View itemView = viewHolder.itemView;
            Paint.FontMetrics metrics = textPaint.getFontMetrics();
            float baseline = (itemView.getTop() + itemView.getBottom()) / 2f - (metrics.ascent + metrics.descent) / 2f;
            c.save();
            if (dX > 0) {
                c.clipRect(itemView.getLeft(), itemView.getTop(), itemView.getLeft() + dX, itemView.getBottom());
                c.drawRect(itemView.getLeft(), itemView.getTop(), itemView.getLeft() + dX, itemView.getBottom(), backgroundPaint);
                textPaint.setTextAlign(Paint.Align.LEFT);
                c.drawText(LEFT_LABEL, itemView.getLeft() + textPadding, baseline, textPaint);
            } else {
                c.clipRect(itemView.getRight() + dX, itemView.getTop(), itemView.getRight(), itemView.getBottom());
                c.drawRect(itemView.getRight() + dX, itemView.getTop(), itemView.getRight(), itemView.getBottom(), backgroundPaint);
                textPaint.setTextAlign(Paint.Align.RIGHT);
                c.drawText(RIGHT_LABEL, itemView.getRight() - textPadding, baseline, textPaint);
            }
            c.restore();
        }
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }
}
