/*
 * Stand-in for q.rorbin.badgeview.QBadgeView (BadgeView library): a plain view that draws a count
 * bubble, placed in the overlay of its target (the target itself when it is a ViewGroup, else the
 * target's parent) and kept on the target's bounds as the target is laid out.
 */
package q.rorbin.badgeview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Paints its own bubble over the target's bounds through the view overlay.
 */
public class QBadgeView extends View implements Badge {

    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float padding;
    private final float dotRadius;
    private int badgeNumber;
    private String badgeText;
    private boolean exactMode;
    private int badgeGravity = Gravity.END | Gravity.TOP;
    private View target;

    public QBadgeView(Context context) {
        super(context);
        backgroundPaint.setColor(0xFFE84E40);
        textPaint.setColor(0xFFFFFFFF);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11, getResources().getDisplayMetrics()));
        padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        dotRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
    }

    @Override
    public Badge setBadgeNumber(int badgeNumber) {
        this.badgeNumber = badgeNumber;
        badgeText = null;
        showAgain();
        return this;
    }

    @Override
    public Badge setBadgeText(String badgeText) {
        this.badgeText = badgeText;
        showAgain();
        return this;
    }

    @Override
    public Badge setExactMode(boolean isExact) {
        exactMode = isExact;
        invalidate();
        return this;
    }

    @Override
    public Badge setBadgeBackgroundColor(int color) {
        backgroundPaint.setColor(color);
        invalidate();
        return this;
    }

    @Override
    public Badge setBadgeGravity(int gravity) {
        // Any value is taken here; the library throws on gravities outside its supported set.
        badgeGravity = gravity;
        invalidate();
        return this;
    }

    @Override
    public Badge bindTarget(View targetView) {
        target = targetView;
        // The library wraps the target in a container put in its place in the parent; this stub
        // joins an overlay and changes no layout, and a non-ViewGroup target without a parent
        // fails with a NullPointerException, not the library's IllegalStateException.
        ViewGroup host = targetView instanceof ViewGroup ? (ViewGroup) targetView : (ViewGroup) targetView.getParent();
        host.getOverlay().add(this);
        targetView.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> placeOnTarget());
        placeOnTarget();
        return this;
    }

    @Override
    public void hide(boolean animate) {
        if (animate) {
            // A 200 ms fade, not the library's own hide animation.
            animate().alpha(0f).setDuration(200).withEndAction(this::clearBadge);
        } else {
            clearBadge();
        }
    }

    /** A new number or text stops a hide that is fading the bubble out. */
    private void showAgain() {
        animate().cancel();
        setAlpha(1f);
        invalidate();
    }

    private void clearBadge() {
        badgeNumber = 0;
        badgeText = null;
        setAlpha(1f);
        invalidate();
    }

    private void placeOnTarget() {
        if (target instanceof ViewGroup) {
            layout(0, 0, target.getWidth(), target.getHeight());
        } else {
            layout(target.getLeft(), target.getTop(), target.getRight(), target.getBottom());
        }
        invalidate();
    }

    /** The text to show: null for nothing, "" for a dot. */
    private String shownText() {
        if (badgeText != null) {
            return badgeText;
        }
        if (badgeNumber < 0) {
            return "";
        }
        if (badgeNumber == 0) {
            return null;
        }
        return !exactMode && badgeNumber > 99 ? "99+" : String.valueOf(badgeNumber);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        String text = shownText();
        if (text == null) {
            return;
        }
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        float textHeight = metrics.descent - metrics.ascent;
        float height = TextUtils.isEmpty(text) ? 2 * dotRadius : textHeight + padding;
        float width = TextUtils.isEmpty(text) ? 2 * dotRadius : Math.max(height, textPaint.measureText(text) + 2 * padding);
        Rect bounds = new Rect();
        Gravity.apply(badgeGravity, Math.round(width), Math.round(height), new Rect(0, 0, getWidth(), getHeight()), bounds,
                getLayoutDirection());
        float radius = height / 2f;
        canvas.drawRoundRect(bounds.left, bounds.top, bounds.right, bounds.bottom, radius, radius, backgroundPaint);
        if (!TextUtils.isEmpty(text)) {
            float textWidth = textPaint.measureText(text);
            canvas.drawText(text, bounds.exactCenterX() - textWidth / 2f, bounds.exactCenterY() - (metrics.ascent + metrics.descent) / 2f, textPaint);
        }
    }
}
