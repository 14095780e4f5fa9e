package com.ralrorix.android.tooltip;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.ralrorix.android.R;

/**
 * A hint bubble next to a view: white text on an accent-coloured rounded bubble whose arrow points
 * at the anchor's centre. The gravity says on which side of the anchor the bubble sits; it is
 * moved along that side as needed to stay on screen. A tap on the bubble or anywhere outside it
 * dismisses it.
 * <p>
 * Built with {@code new Tooltip.Builder(anchor).setText(text).setGravity(gravity).show()}. The
 * bubble appears once the anchor is attached and laid out, so it can be shown from onCreate or
 * onBindViewHolder.
 */
public class Tooltip {

    /**
     * Side of the anchor the bubble is shown on; START and END follow the anchor's layout
     * direction.
     */
    public enum Gravity {
        TOP, BOTTOM, START, END
    }

    private final View mAnchorView;
    private final CharSequence mText;
    private final Gravity mGravity;

    private Tooltip(Builder builder) {
        mAnchorView = builder.mAnchorView;
        mText = builder.mText;
        mGravity = builder.mGravity;
    }

    private void showNow() {
        Context context = mAnchorView.getContext();
        int margin = context.getResources().getDimensionPixelSize(R.dimen.margin_small);
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        int screenHeight = context.getResources().getDisplayMetrics().heightPixels;

        Gravity side = resolveSide();
        BubbleDrawable bubble = new BubbleDrawable(
                ContextCompat.getColor(context, R.color.colorAccent),
                context.getResources().getDimension(R.dimen.margin_small),
                context.getResources().getDimensionPixelSize(R.dimen.margin_small),
                context.getResources().getDimensionPixelSize(R.dimen.margin_medium),
                side);

        TextView textView = new TextView(context);
        textView.setText(mText);
        textView.setTextColor(ContextCompat.getColor(context, R.color.white));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_standard));
        // The bubble's padding (text inset plus the arrow) becomes the text view's padding.
        textView.setBackground(bubble);
        textView.measure(View.MeasureSpec.makeMeasureSpec(screenWidth - 2 * margin, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int width = textView.getMeasuredWidth();
        int height = textView.getMeasuredHeight();

        int[] location = new int[2];
        mAnchorView.getLocationOnScreen(location);
        int anchorLeft = location[0];
        int anchorTop = location[1];
        int anchorRight = anchorLeft + mAnchorView.getWidth();
        int anchorBottom = anchorTop + mAnchorView.getHeight();
        int anchorCenterX = (anchorLeft + anchorRight) / 2;
        int anchorCenterY = (anchorTop + anchorBottom) / 2;

        int x;
        int y;
        switch (side) {
            case TOP:
                x = clamp(anchorCenterX - width / 2, margin, screenWidth - margin - width);
                y = anchorTop - height;
                bubble.setArrowPosition(anchorCenterX - x);
                break;
            case START:
                x = anchorLeft - width;
                y = clamp(anchorCenterY - height / 2, margin, screenHeight - margin - height);
                bubble.setArrowPosition(anchorCenterY - y);
                break;
            case END:
                x = anchorRight;
                y = clamp(anchorCenterY - height / 2, margin, screenHeight - margin - height);
                bubble.setArrowPosition(anchorCenterY - y);
                break;
            default:
                x = clamp(anchorCenterX - width / 2, margin, screenWidth - margin - width);
                y = anchorBottom;
                bubble.setArrowPosition(anchorCenterX - x);
                break;
        }

        PopupWindow popupWindow = new PopupWindow(textView, width, height, false);
        // Outside touches reach the popup only when it has a background.
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOutsideTouchable(true);
        textView.setOnClickListener(v -> popupWindow.dismiss());
        View.OnAttachStateChangeListener detachListener = new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                popupWindow.dismiss();
            }
        };
        // The anchor's window root detaches only when its activity's window goes away.
        View root = mAnchorView.getRootView();
        root.addOnAttachStateChangeListener(detachListener);
        popupWindow.setOnDismissListener(() -> root.removeOnAttachStateChangeListener(detachListener));
        popupWindow.showAtLocation(mAnchorView, android.view.Gravity.NO_GRAVITY, x, y);
    }

    /**
     * START and END as left or right for the anchor's layout direction; TOP and BOTTOM as given.
     * The result uses START for left and END for right.
     */
    private Gravity resolveSide() {
        boolean rtl = mAnchorView.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        if (rtl && mGravity == Gravity.START) {
            return Gravity.END;
        }
        if (rtl && mGravity == Gravity.END) {
            return Gravity.START;
        }
        return mGravity;
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(value, max));
    }

    public static class Builder {

        private final View mAnchorView;
        private CharSequence mText = "";
        private Gravity mGravity = Gravity.BOTTOM;

        public Builder(@NonNull View anchorView) {
            mAnchorView = anchorView;
        }

        public Builder setText(CharSequence text) {
            mText = text;
            return this;
        }

        public Builder setGravity(Gravity gravity) {
            mGravity = gravity;
            return this;
        }

        /**
         * Shows the tooltip as soon as the anchor is attached and laid out.
         */
        public Tooltip show() {
            Tooltip tooltip = new Tooltip(this);
            mAnchorView.post(tooltip::showNow);
            return tooltip;
        }
    }

    /**
     * Rounded bubble with a triangular arrow on the side that faces the anchor. The arrow's
     * position along that side is set once the bubble is placed.
     */
    private static class BubbleDrawable extends Drawable {

        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path mPath = new Path();
        private final RectF mRect = new RectF();
        private final float mCornerRadius;
        private final int mArrowSize;
        private final int mPadding;
        private final Gravity mSide;
        private float mArrowPosition;

        BubbleDrawable(int color, float cornerRadius, int arrowSize, int padding, Gravity side) {
            mPaint.setColor(color);
            mCornerRadius = cornerRadius;
            mArrowSize = arrowSize;
            mPadding = padding;
            mSide = side;
        }

        /**
         * @param position distance of the arrow tip from the bubble's left edge (bubble above or
         *                 below the anchor) or top edge (bubble beside it)
         */
        void setArrowPosition(float position) {
            mArrowPosition = position;
            invalidateSelf();
        }

        @Override
        public void draw(@NonNull Canvas canvas) {
            Rect bounds = getBounds();
            mRect.set(bounds);
            // The bubble's body leaves room for the arrow on the side facing the anchor.
            switch (mSide) {
                case TOP:
                    mRect.bottom -= mArrowSize;
                    break;
                case START:
                    mRect.right -= mArrowSize;
                    break;
                case END:
                    mRect.left += mArrowSize;
                    break;
                default:
                    mRect.top += mArrowSize;
                    break;
            }
            mPath.reset();
            mPath.addRoundRect(mRect, mCornerRadius, mCornerRadius, Path.Direction.CW);

            // The arrow keeps clear of the rounded corners.
            boolean vertical = mSide == Gravity.TOP || mSide == Gravity.BOTTOM;
            float min = (vertical ? mRect.left : mRect.top) + mCornerRadius + mArrowSize;
            float max = (vertical ? mRect.right : mRect.bottom) - mCornerRadius - mArrowSize;
            float p = Math.max(min, Math.min(mArrowPosition, max));
            switch (mSide) {
                case TOP:
                    mPath.moveTo(p - mArrowSize, mRect.bottom);
                    mPath.lineTo(p, bounds.bottom);
                    mPath.lineTo(p + mArrowSize, mRect.bottom);
                    break;
                case START:
                    mPath.moveTo(mRect.right, p - mArrowSize);
                    mPath.lineTo(bounds.right, p);
                    mPath.lineTo(mRect.right, p + mArrowSize);
                    break;
                case END:
                    mPath.moveTo(mRect.left, p - mArrowSize);
                    mPath.lineTo(bounds.left, p);
                    mPath.lineTo(mRect.left, p + mArrowSize);
                    break;
                default:
                    mPath.moveTo(p - mArrowSize, mRect.top);
                    mPath.lineTo(p, bounds.top);
                    mPath.lineTo(p + mArrowSize, mRect.top);
                    break;
            }
            mPath.close();
            canvas.drawPath(mPath, mPaint);
        }

        @Override
        public boolean getPadding(@NonNull Rect padding) {
            padding.set(mPadding, mPadding, mPadding, mPadding);
            switch (mSide) {
                case TOP:
                    padding.bottom += mArrowSize;
                    break;
                case START:
                    padding.right += mArrowSize;
                    break;
                case END:
                    padding.left += mArrowSize;
                    break;
                default:
                    padding.top += mArrowSize;
                    break;
            }
            return true;
        }

        @Override
        public void setAlpha(int alpha) {
            mPaint.setAlpha(alpha);
            invalidateSelf();
        }

        @Override
        public void setColorFilter(@Nullable ColorFilter colorFilter) {
            mPaint.setColorFilter(colorFilter);
            invalidateSelf();
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
