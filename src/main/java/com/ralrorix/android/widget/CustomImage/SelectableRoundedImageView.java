package com.ralrorix.android.widget.CustomImage;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.ralrorix.android.R;

/**
 * ImageView whose picture is cut to rounded corners, each corner with its own radius, or to an
 * oval. The radii come from app:sriv_left_top_corner_radius, app:sriv_right_top_corner_radius,
 * app:sriv_left_bottom_corner_radius and app:sriv_right_bottom_corner_radius or from
 * {@link #setCornerRadiiDP}; the oval shape from app:sriv_oval or {@link #setOval(boolean)}. An
 * oval ignores the radii. The cut follows the view's padded area with smooth edges.
 */
public class SelectableRoundedImageView extends AppCompatImageView {

    /**
     * Corner radii in the order Path.addRoundRect takes them: x and y of the top left, top right,
     * bottom right and bottom left corners.
     */
    private final float[] mRadii = new float[8];
    private boolean mOval = false;

    private final Path mPath = new Path();
    private final RectF mRect = new RectF();
    private final Paint mMaskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SelectableRoundedImageView(Context context) {
        this(context, null);
    }

    public SelectableRoundedImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SelectableRoundedImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SelectableRoundedImageView, defStyleAttr, 0);
        try {
            float leftTop = a.getDimension(R.styleable.SelectableRoundedImageView_sriv_left_top_corner_radius, 0);
            float rightTop = a.getDimension(R.styleable.SelectableRoundedImageView_sriv_right_top_corner_radius, 0);
            float rightBottom = a.getDimension(R.styleable.SelectableRoundedImageView_sriv_right_bottom_corner_radius, 0);
            float leftBottom = a.getDimension(R.styleable.SelectableRoundedImageView_sriv_left_bottom_corner_radius, 0);
            mRadii[0] = mRadii[1] = leftTop;
            mRadii[2] = mRadii[3] = rightTop;
            mRadii[4] = mRadii[5] = rightBottom;
            mRadii[6] = mRadii[7] = leftBottom;
            mOval = a.getBoolean(R.styleable.SelectableRoundedImageView_sriv_oval, false);
        } finally {
            a.recycle();
        }
        // The mask erases what lies outside the shape from the layer the picture is drawn in.
        mMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
    }

    /**
     * Sets the four corner radii, in dp.
     */
    public void setCornerRadiiDP(float leftTop, float rightTop, float leftBottom, float rightBottom) {
        float density = getResources().getDisplayMetrics().density;
        mRadii[0] = mRadii[1] = leftTop * density;
        mRadii[2] = mRadii[3] = rightTop * density;
        mRadii[4] = mRadii[5] = rightBottom * density;
        mRadii[6] = mRadii[7] = leftBottom * density;
        invalidate();
    }

    public void setOval(boolean oval) {
        mOval = oval;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!mOval && !hasRoundedCorner()) {
            super.onDraw(canvas);
            return;
        }
        int saveCount = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
        super.onDraw(canvas);
        mRect.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        mPath.reset();
        if (mOval) {
            mPath.addOval(mRect, Path.Direction.CW);
        } else {
            mPath.addRoundRect(mRect, mRadii, Path.Direction.CW);
        }
        // Filling the inverse of the shape covers everything outside it.
        mPath.setFillType(Path.FillType.INVERSE_WINDING);
        canvas.drawPath(mPath, mMaskPaint);
        canvas.restoreToCount(saveCount);
    }

    private boolean hasRoundedCorner() {
        for (float radius : mRadii) {
            if (radius > 0) {
                return true;
            }
        }
        return false;
    }
}
