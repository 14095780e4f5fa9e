package com.ralrorix.android.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.ralrorix.android.R;

/**
 * RelativeLayout that pulses behind its children: rings in the accent colour grow from the
 * centre to the edge and fade out, one after another. The pulse runs while the layout is attached
 * to a window and stops when it is detached.
 */
public class RippleLayout extends RelativeLayout {

    private static final int RIPPLE_COUNT = 3;
    private static final long RIPPLE_DURATION_MS = 3000;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ValueAnimator mAnimator;
    private float mFraction;

    public RippleLayout(Context context) {
        this(context, null);
    }

    public RippleLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RippleLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(ContextCompat.getColor(context, R.color.colorAccent));
        // A ViewGroup skips onDraw unless told otherwise.
        setWillNotDraw(false);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mAnimator = ValueAnimator.ofFloat(0f, 1f);
        mAnimator.setDuration(RIPPLE_DURATION_MS);
        mAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mAnimator.setInterpolator(new LinearInterpolator());
        mAnimator.addUpdateListener(animation -> {
            mFraction = (float) animation.getAnimatedValue();
            invalidate();
        });
        mAnimator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        mAnimator.cancel();
        mAnimator = null;
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float maxRadius = Math.min(cx, cy);
        int baseAlpha = mPaint.getAlpha();
        // The rings are spread evenly over one cycle; each grows from 0 to the full radius and its
        // alpha falls from a third of full to 0 as it grows.
        for (int i = 0; i < RIPPLE_COUNT; i++) {
            float progress = (mFraction + (float) i / RIPPLE_COUNT) % 1f;
            mPaint.setAlpha((int) (85 * (1f - progress)));
            canvas.drawCircle(cx, cy, maxRadius * progress, mPaint);
        }
        mPaint.setAlpha(baseAlpha);
    }
}
