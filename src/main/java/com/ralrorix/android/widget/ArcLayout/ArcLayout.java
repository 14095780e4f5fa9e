package com.ralrorix.android.widget.ArcLayout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.ralrorix.android.R;

/**
 * FrameLayout whose bottom edge is an arc: the bottom corners are cut up by the arc height and
 * the edge curves down to the full height in the middle. Everything it draws, background and
 * children, is clipped to that shape. The arc height starts at arc_height and follows
 * {@link #setArcHeight(int)}; 0 gives a straight edge.
 */
public class ArcLayout extends FrameLayout {

    private final Path mClipPath = new Path();
    private int mArcHeight;

    public ArcLayout(Context context) {
        this(context, null);
    }

    public ArcLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ArcLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mArcHeight = context.getResources().getDimensionPixelSize(R.dimen.arc_height);
        // Without a background a ViewGroup skips draw(Canvas); the clip is applied there.
        setWillNotDraw(false);
    }

    /**
     * @param arcHeight how far, in pixels, the bottom corners sit above the middle of the edge
     */
    public void setArcHeight(int arcHeight) {
        if (mArcHeight != arcHeight) {
            mArcHeight = arcHeight;
            invalidate();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        int arcHeight = Math.min(mArcHeight, height);
        mClipPath.reset();
        mClipPath.moveTo(0, 0);
        mClipPath.lineTo(width, 0);
        mClipPath.lineTo(width, height - arcHeight);
        // A quadratic curve through a control point arcHeight below the bottom reaches exactly
        // the bottom edge at its middle.
        mClipPath.quadTo(width / 2f, height + arcHeight, 0, height - arcHeight);
        mClipPath.close();

        int saveCount = canvas.save();
        canvas.clipPath(mClipPath);
        super.draw(canvas);
        canvas.restoreToCount(saveCount);
    }
}
