package com.ralrorix.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatTextView;

import com.ralrorix.android.R;

/**
 * TextView whose compound drawables may be vector drawables, given in XML with
 * app:drawableStartSupport, app:drawableTopSupport, app:drawableEndSupport and
 * app:drawableBottomSupport. They are loaded through AppCompatResources, so vectors work on every
 * API level, and placed with their intrinsic size.
 */
public class DrawableSupportTextView extends AppCompatTextView {

    public DrawableSupportTextView(Context context) {
        super(context);
    }

    public DrawableSupportTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applySupportDrawables(this, attrs);
    }

    public DrawableSupportTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applySupportDrawables(this, attrs);
    }

    /**
     * Reads the four support drawable attributes and sets them as relative compound drawables. A
     * position without an attribute keeps the drawable the view already has there.
     */
    static void applySupportDrawables(TextView view, AttributeSet attrs) {
        Context context = view.getContext();
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DrawableSupport);
        try {
            int start = a.getResourceId(R.styleable.DrawableSupport_drawableStartSupport, 0);
            int top = a.getResourceId(R.styleable.DrawableSupport_drawableTopSupport, 0);
            int end = a.getResourceId(R.styleable.DrawableSupport_drawableEndSupport, 0);
            int bottom = a.getResourceId(R.styleable.DrawableSupport_drawableBottomSupport, 0);
            if (start == 0 && top == 0 && end == 0 && bottom == 0) {
                return;
            }
            Drawable[] current = view.getCompoundDrawablesRelative();
            view.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    start != 0 ? AppCompatResources.getDrawable(context, start) : current[0],
                    top != 0 ? AppCompatResources.getDrawable(context, top) : current[1],
                    end != 0 ? AppCompatResources.getDrawable(context, end) : current[2],
                    bottom != 0 ? AppCompatResources.getDrawable(context, bottom) : current[3]);
        } finally {
            a.recycle();
        }
    }
}
