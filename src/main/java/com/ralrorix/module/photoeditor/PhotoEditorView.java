package com.ralrorix.module.photoeditor;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * The canvas of a dedication: the source picture, a black shade over it whose alpha sets how dark
 * the picture looks, and above both the text layer that PhotoEditor adds.
 */
public class PhotoEditorView extends RelativeLayout {

    /**
     * Shade alpha until the screen sets its own.
     */
    private static final float DEFAULT_SHADE_ALPHA = 0.30f;

    private ImageView mSourceImage;
    private View mShadeView;

    public PhotoEditorView(Context context) {
        super(context);
        init();
    }

    public PhotoEditorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PhotoEditorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mSourceImage = new ImageView(getContext());
        mSourceImage.setId(View.generateViewId());
        mSourceImage.setAdjustViewBounds(true);
        addView(mSourceImage, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        mShadeView = new View(getContext());
        mShadeView.setBackgroundColor(Color.BLACK);
        mShadeView.setAlpha(DEFAULT_SHADE_ALPHA);
        addView(mShadeView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * The picture the dedication is written on.
     */
    public ImageView getSource() {
        return mSourceImage;
    }

    /**
     * The black layer between the picture and the text.
     */
    public View getShadeView() {
        return mShadeView;
    }
}
