package com.ralrorix.android.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/**
 * Button whose compound drawables may be vector drawables, given in XML with the same
 * app:drawable*Support attributes as {@link DrawableSupportTextView}.
 */
public class DrawableSupportButton extends AppCompatButton {

    public DrawableSupportButton(Context context) {
        super(context);
    }

    public DrawableSupportButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        DrawableSupportTextView.applySupportDrawables(this, attrs);
    }

    public DrawableSupportButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        DrawableSupportTextView.applySupportDrawables(this, attrs);
    }
}
