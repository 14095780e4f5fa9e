package com.ralrorix.android.widget.fab;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.content.ContextCompat;

import com.ralrorix.android.R;

/**
 * Round floating button: an accent-coloured circle with a shadow, its icon (android:src) centred
 * on it, and a ripple when pressed. It keeps itself square, using the smaller of the two measured
 * sides, so the circle is never stretched.
 */
public class FloatingActionButton extends AppCompatImageButton {

    private static final float ELEVATION_DP = 6f;

    public FloatingActionButton(Context context) {
        this(context, null);
    }

    public FloatingActionButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FloatingActionButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(ContextCompat.getColor(context, R.color.colorAccent));
        ColorStateList rippleColor = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.light_transparent));
        setBackground(new RippleDrawable(rippleColor, circle, null));
        setScaleType(ImageView.ScaleType.CENTER);
        // The oval background gives the outline, so the shadow is round too.
        setElevation(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ELEVATION_DP,
                getResources().getDisplayMetrics()));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int size = Math.min(getMeasuredWidth(), getMeasuredHeight());
        setMeasuredDimension(size, size);
    }
}
