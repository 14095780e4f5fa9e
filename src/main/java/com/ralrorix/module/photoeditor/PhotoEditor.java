/*
 * Keeps at most one TextView layer on a PhotoEditorView and composes the whole view into a PNG.
 * Style values live in the editor's fields, and each setter also applies to the layer if it
 * exists, so a style can be set before or after the text and still shows. The first setText
 * creates the layer through getOrAddTextView and attaches TextTouchListener, which turns touches
 * into drags, taps that ask for editing, and optional pinch scaling, reporting them to the
 * OnPhotoEditorListener. saveAsFile draws the view on the caller's thread, may remove the layer,
 * then writes the file on a new thread and posts the outcome to the main looper.
 */
package com.ralrorix.module.photoeditor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Edits the single text layer of a dedication on a PhotoEditorView (its text, typeface, colour,
 * size and alignment; the layer can be dragged, tapped to edit and, when enabled, pinched to
 * scale) and saves the composed picture (source, shade and text) as a PNG file.
 */
public class PhotoEditor {

    /**
     * Size in sp used until changeFontSize or the full setText sets another.
     */
    private static final float DEFAULT_TEXT_SIZE_SP = 30f;

    private final Context mContext;
    private final PhotoEditorView mPhotoEditorView;
    private final boolean isPinchTextScalable;
    /**
     * Bound to the main looper, so both save callbacks run on the UI thread even when the worker
     * thread finishes the save.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * May be null; every call site checks it. A listener set after the first setText misses that
     * layer's onAddViewListener.
     */
    private OnPhotoEditorListener mOnPhotoEditorListener;

    /**
     * Created by the first setText; null while the canvas has no text.
     */
    private TextView mTextView;
    /**
     * Read on each tap release, so a change applies to a layer that already exists.
     */
    private boolean isTextEditable = true;

    // The style is kept apart from the layer, so a style set before any text applies to it.
    private Typeface mTypeface;
    private int mTextColor = Color.WHITE;
    private float mTextSize = DEFAULT_TEXT_SIZE_SP;
    private int mGravity = Gravity.CENTER;

    /**
     * Instances come only from Builder.build.
     */
    private PhotoEditor(Builder builder) {
        this.mContext = builder.context;
        this.mPhotoEditorView = builder.photoEditorView;
        this.isPinchTextScalable = builder.isPinchTextScalable;
    }

    public void setOnPhotoEditorListener(OnPhotoEditorListener onPhotoEditorListener) {
        this.mOnPhotoEditorListener = onPhotoEditorListener;
    }

    /**
     * Sets the text, keeping the current style.
     */
    public void setText(String text) {
        // The first call creates the layer with the stored style before the text is set.
        getOrAddTextView().setText(text);
    }

    /**
     * Sets the text with its typeface, colour and size in sp; editable decides whether a tap on
     * the text reports onEditTextChangeListener.
     */
    public void setText(Typeface typeface, String text, int color, int size, boolean editable) {
        // The style setters store the values first, so a new layer is created with them and an
        // existing one is updated in place.
        isTextEditable = editable;
        setFontType(typeface);
        setTextColor(color);
        changeFontSize(size);
        getOrAddTextView().setText(text);
    }

    /**
     * The text on the canvas, or "" when there is none.
     */
    public String getText() {
        return mTextView == null ? "" : mTextView.getText().toString();
    }

    /**
     * Aligns the text horizontally: Gravity.START, CENTER or END.
     */
    public void changeFontAlignment(int gravity) {
        mGravity = gravity;
        if (mTextView != null) {
            // CENTER_VERTICAL is always added, so only the horizontal part changes: Gravity.START
            // becomes START | CENTER_VERTICAL.
            mTextView.setGravity(gravity | Gravity.CENTER_VERTICAL);
        }
    }

    /**
     * Text size in sp.
     */
    public void changeFontSize(int size) {
        mTextSize = size;
        if (mTextView != null) {
            mTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        }
    }

    public void setFontType(Typeface typeface) {
        mTypeface = typeface;
        if (mTextView != null) {
            mTextView.setTypeface(typeface);
        }
    }

    public void setTextColor(int color) {
        mTextColor = color;
        if (mTextView != null) {
            mTextView.setTextColor(color);
        }
    }

    /**
     * Draws the editor view into a bitmap on this thread and writes it as a PNG to imagePath on a
     * worker thread. The listener is called on the main thread.
     */
    public void saveAsFile(String imagePath, SaveSettings saveSettings, OnSaveListener onSaveListener) {
        final Bitmap bitmap;
        try {
            // Bitmap.createBitmap throws IllegalArgumentException for a width or height of 0, as
            // before the view is laid out; the catch reports it as onFailure.
            bitmap = Bitmap.createBitmap(mPhotoEditorView.getWidth(), mPhotoEditorView.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // The white fill goes under the view, so transparent areas come out white; otherwise
            // the new ARGB_8888 bitmap starts fully transparent.
            if (!saveSettings.isTransparencyEnabled()) {
                canvas.drawColor(Color.WHITE);
            }
            mPhotoEditorView.draw(canvas);
        } catch (Exception e) {
            mMainHandler.post(() -> onSaveListener.onFailure(e));
            return;
        }
        // The picture is already captured, so the text is in the saved PNG even when the layer is
        // removed here.
        if (saveSettings.isClearViewsEnabled()) {
            clearText();
        }
        // Each save starts its own thread for compressing and writing.
        new Thread(() -> {
            // false opens the file for overwriting rather than appending.
            try (FileOutputStream out = new FileOutputStream(new File(imagePath), false)) {
                // PNG is lossless, so the quality value of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.flush();
                mMainHandler.post(() -> onSaveListener.onSuccess(imagePath));
            } catch (Exception e) {
                // A failure to open, compress or flush is posted as onFailure; onSuccess is then
                // not posted.
                mMainHandler.post(() -> onSaveListener.onFailure(e));
            }
        }).start();
    }

    private TextView getOrAddTextView() {
        if (mTextView == null) {
            mTextView = new TextView(mContext);
            // 16 dp of padding, converted to pixels for this display.
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, mContext.getResources().getDisplayMetrics());
            mTextView.setPadding(padding, padding, padding, padding);
            mTextView.setTypeface(mTypeface);
            mTextView.setTextColor(mTextColor);
            mTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, mTextSize);
            mTextView.setGravity(mGravity | Gravity.CENTER_VERTICAL);
            // Full width with wrap height, centred in the parent, so the alignment gravity places
            // the text across the whole width.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            // Added after the source image and shade that PhotoEditorView added in init, so the
            // text draws above both.
            mPhotoEditorView.addView(mTextView, params);
            mTextView.setOnTouchListener(new TextTouchListener());
            if (mOnPhotoEditorListener != null) {
                // The count is always 1, because there is only ever one layer.
                mOnPhotoEditorListener.onAddViewListener(ViewType.TEXT, 1);
            }
        }
        return mTextView;
    }

    private void clearText() {
        if (mTextView != null) {
            mPhotoEditorView.removeView(mTextView);
            mTextView = null;
            if (mOnPhotoEditorListener != null) {
                // Both removal callbacks are sent, each with 0 layers left.
                mOnPhotoEditorListener.onRemoveViewListener(0);
                mOnPhotoEditorListener.onRemoveViewListener(ViewType.TEXT, 0);
            }
        }
    }

    /**
     * Drags the text layer; a touch that does not move is a tap. With pinch scaling on, two
     * fingers scale it.
     */
    private class TextTouchListener implements View.OnTouchListener {
        /**
         * Distance in pixels a finger must move before the touch counts as a drag.
         */
        private final int touchSlop = ViewConfiguration.get(mContext).getScaledTouchSlop();
        private final ScaleGestureDetector scaleDetector = new ScaleGestureDetector(mContext,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        // Each step multiplies the current scale by the gesture's factor: from
                        // 1.0, two steps of 1.1 give 1.21. X and Y are both set from scaleX, so
                        // they stay equal.
                        float scale = mTextView.getScaleX() * detector.getScaleFactor();
                        mTextView.setScaleX(scale);
                        mTextView.setScaleY(scale);
                        return true;
                    }
                });
        /**
         * Raw screen coordinates are used because the view itself moves during a drag, which would
         * shift coordinates relative to the view.
         */
        private float downX, downY, startTranslationX, startTranslationY;
        private boolean isMoving;

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (isPinchTextScalable) {
                // The detector gets every event before the switch, so it sees the whole gesture,
                // including pointers added later.
                scaleDetector.onTouchEvent(event);
            }
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = event.getRawX();
                    downY = event.getRawY();
                    startTranslationX = view.getTranslationX();
                    startTranslationY = view.getTranslationY();
                    isMoving = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    float dx = event.getRawX() - downX;
                    float dy = event.getRawY() - downY;
                    // For example, with a slop of 24 px a move of (15, 20) has a distance of 25
                    // and starts the drag; a move of (10, 10), about 14.1, stays a possible tap.
                    if (!isMoving && Math.hypot(dx, dy) > touchSlop) {
                        isMoving = true;
                        if (mOnPhotoEditorListener != null) {
                            mOnPhotoEditorListener.onStartViewChangeListener(ViewType.TEXT);
                        }
                    }
                    // The offset is measured from the down point, not from the last event, so the
                    // text follows the finger without drift. With two fingers down the text is not
                    // moved, so a pinch only scales it.
                    if (isMoving && event.getPointerCount() == 1) {
                        view.setTranslationX(startTranslationX + dx);
                        view.setTranslationY(startTranslationY + dy);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // A release after a drag ends the drag; a release without one is a tap, which
                    // asks for editing only when the text is editable.
                    if (isMoving) {
                        if (mOnPhotoEditorListener != null) {
                            mOnPhotoEditorListener.onStopViewChangeListener(ViewType.TEXT);
                        }
                    } else if (isTextEditable && mOnPhotoEditorListener != null) {
                        mOnPhotoEditorListener.onEditTextChangeListener(view, getText(), mTextColor);
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    // A cancelled touch ends a drag but is never treated as a tap.
                    if (isMoving && mOnPhotoEditorListener != null) {
                        mOnPhotoEditorListener.onStopViewChangeListener(ViewType.TEXT);
                    }
                    break;
            }
            // Consuming every event keeps the rest of the gesture coming to this view.
            return true;
        }
    }

    /**
     * Called with the path written, or the exception that stopped the save.
     */
    public interface OnSaveListener {
        void onSuccess(String imagePath);

        void onFailure(Exception exception);
    }

    public static class Builder {
        private final Context context;
        private final PhotoEditorView photoEditorView;
        /**
         * Pinch scaling is on unless the builder turns it off.
         */
        private boolean isPinchTextScalable = true;

        public Builder(Context context, PhotoEditorView photoEditorView) {
            this.context = context;
            this.photoEditorView = photoEditorView;
        }

        public Builder setPinchTextScalable(boolean isPinchTextScalable) {
            this.isPinchTextScalable = isPinchTextScalable;
            return this;
        }

        public PhotoEditor build() {
            return new PhotoEditor(this);
        }
    }
}
