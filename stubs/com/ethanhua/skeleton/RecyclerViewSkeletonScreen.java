/*
 * Stand-in for com.ethanhua.skeleton.RecyclerViewSkeletonScreen (Skeleton library): show() gives
 * the RecyclerView an adapter of `count` rows of the placeholder layout, with a light band sweeping
 * across each row when shimmer is on; hide() gives the RecyclerView its real adapter back. A frozen
 * skeleton takes no touches.
 */
package com.ethanhua.skeleton;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class RecyclerViewSkeletonScreen implements SkeletonScreen {

    private final RecyclerView recyclerView;
    private final RecyclerView.Adapter<?> actualAdapter;
    private final PlaceholderAdapter placeholderAdapter;
    private final boolean frozen;
    private final RecyclerView.OnItemTouchListener touchBlocker = new RecyclerView.SimpleOnItemTouchListener() {
        @Override
        public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
            return true;
        }
    };

    private RecyclerViewSkeletonScreen(Builder builder) {
        recyclerView = builder.recyclerView;
        actualAdapter = builder.actualAdapter;
        frozen = builder.frozen;
        placeholderAdapter = new PlaceholderAdapter(builder.layoutRes, builder.count, builder.shimmer,
                builder.angle, builder.duration);
    }

    @Override
    public void show() {
        recyclerView.setAdapter(placeholderAdapter);
        if (frozen) {
            // A frozen skeleton here only intercepts touches on the list, whereas the Skeleton
            // library freezes the RecyclerView's layout with setLayoutFrozen when no layout is
            // being computed.
            recyclerView.addOnItemTouchListener(touchBlocker);
        }
    }

    @Override
    public void hide() {
        recyclerView.removeOnItemTouchListener(touchBlocker);
        recyclerView.setAdapter(actualAdapter);
    }

    public static class Builder {

        private final RecyclerView recyclerView;
        private RecyclerView.Adapter<?> actualAdapter;
        private int layoutRes;
        private int count = 10;
        private boolean shimmer = true;
        private int angle = 20;
        private int duration = 1000;
        private boolean frozen = true;

        Builder(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        /** The adapter hide() puts back. */
        public Builder adapter(RecyclerView.Adapter<?> adapter) {
            actualAdapter = adapter;
            return this;
        }

        /** The placeholder row layout. */
        public Builder load(int layoutRes) {
            this.layoutRes = layoutRes;
            return this;
        }

        public Builder count(int count) {
            this.count = count;
            return this;
        }

        public Builder shimmer(boolean shimmer) {
            this.shimmer = shimmer;
            return this;
        }

        /** Tilt of the shimmer band, in degrees. */
        public Builder angle(int angle) {
            this.angle = angle;
            return this;
        }

        /** Time one shimmer sweep takes, in milliseconds. */
        public Builder duration(int duration) {
            this.duration = duration;
            return this;
        }

        public Builder frozen(boolean frozen) {
            this.frozen = frozen;
            return this;
        }

        public RecyclerViewSkeletonScreen show() {
            RecyclerViewSkeletonScreen screen = new RecyclerViewSkeletonScreen(this);
            screen.show();
            return screen;
        }
    }

    private static class PlaceholderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final int layoutRes;
        private final int count;
        private final boolean shimmer;
        private final int angle;
        private final int duration;

        PlaceholderAdapter(int layoutRes, int count, boolean shimmer, int angle, int duration) {
            this.layoutRes = layoutRes;
            this.count = count;
            this.shimmer = shimmer;
            this.angle = angle;
            this.duration = duration;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View row = LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false);
            if (shimmer) {
                ViewGroup.LayoutParams params = row.getLayoutParams();
                ShimmerFrame frame = new ShimmerFrame(parent.getContext(), angle, duration);
                frame.setLayoutParams(params);
                row.setLayoutParams(new FrameLayout.LayoutParams(params.width, params.height));
                frame.addView(row);
                row = frame;
            }
            return new RecyclerView.ViewHolder(row) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // Every row shows the same placeholder layout as inflated.
        }

        @Override
        public int getItemCount() {
            return count;
        }
    }

    /** Draws its row, then a translucent band that sweeps across it while attached. */
    private static class ShimmerFrame extends FrameLayout {

        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int angle;
        private final ValueAnimator animator;
        private float sweep;

        ShimmerFrame(Context context, int angle, int duration) {
            super(context);
            this.angle = angle;
            setWillNotDraw(false);
            animator = ValueAnimator.ofFloat(-1f, 2f);
            animator.setDuration(duration);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.addUpdateListener(animation -> {
                sweep = (float) animation.getAnimatedValue();
                invalidate();
            });
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            animator.start();
        }

        @Override
        protected void onDetachedFromWindow() {
            animator.cancel();
            super.onDetachedFromWindow();
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            super.dispatchDraw(canvas);
            int width = getWidth();
            int height = getHeight();
            if (width == 0 || height == 0) {
                return;
            }
            float bandWidth = width / 3f;
            float left = sweep * width - bandWidth / 2f;
            // The band is always translucent white in this stub, whereas the library's builder
            // also takes a shimmer colour.
            paint.setShader(new LinearGradient(left, 0, left + bandWidth, 0,
                    new int[]{0x00FFFFFF, 0x66FFFFFF, 0x00FFFFFF}, null, Shader.TileMode.CLAMP));
            canvas.save();
            canvas.rotate(angle, width / 2f, height / 2f);
            canvas.drawRect(-width, -height, 2 * width, 2 * height, paint);
            canvas.restore();
        }
    }
}
