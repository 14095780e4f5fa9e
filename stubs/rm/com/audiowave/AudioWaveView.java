/*
 * Stand-in for rm.com.audiowave.AudioWaveView (AudioWave library): draws the audio as vertical
 * bars, one per slice of the raw data (bytes read as signed 8-bit samples, the bar being the
 * slice's mean loudness), the bars before the progress in the played colour. Dragging on it moves
 * the progress (0 to 100) and tells the OnProgressListener.
 */
package rm.com.audiowave;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Bar width, gap and both colours are fixed here rather than settable as in the library.
 */
public class AudioWaveView extends View {

    private static final int LEVEL_COUNT = 256;
    private static final int PLAYED_COLOR = 0xFF1DB954;
    private static final int REMAINING_COLOR = 0x80FFFFFF;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float barWidth;
    private final float barGap;
    private volatile float[] levels = new float[0];
    private float progress;
    private OnProgressListener onProgressListener;

    public AudioWaveView(Context context) {
        this(context, null);
    }

    public AudioWaveView(Context context, AttributeSet attrs) {
        // Only the platform's view attributes apply; the library's own wave attributes, such as
        // colour and chunk sizes, are not read.
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        barWidth = 2 * density;
        barGap = density;
    }

    /** Takes the samples to draw; may be called from any thread. */
    public void setRawData(byte[] data) {
        // The library down-samples on a background thread and can animate the bars in; here the
        // work runs on the calling thread and the bars appear at once.
        float[] computed = new float[Math.min(LEVEL_COUNT, data.length)];
        for (int i = 0; i < computed.length; i++) {
            int from = (int) ((long) data.length * i / computed.length);
            int to = (int) ((long) data.length * (i + 1) / computed.length);
            long sum = 0;
            for (int j = from; j < to; j++) {
                sum += Math.abs(data[j]);
            }
            computed[i] = sum / (float) (to - from) / 128f;
        }
        levels = computed;
        postInvalidate();
    }

    /** Sets the progress in percent, from 0 to 100. */
    public void setProgress(float progress) {
        if (progress < 0 || progress > 100) {
            throw new IllegalArgumentException("Progress must be within 0 and 100, was " + progress);
        }
        this.progress = progress;
        invalidate();
        if (onProgressListener != null) {
            onProgressListener.onProgressChanged(progress, false);
        }
    }

    public float getProgress() {
        return progress;
    }

    public void setOnProgressListener(OnProgressListener onProgressListener) {
        this.onProgressListener = onProgressListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (onProgressListener != null) {
                    onProgressListener.onStartTracking(progress);
                }
                trackTo(event.getX());
                return true;
            case MotionEvent.ACTION_MOVE:
                trackTo(event.getX());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                trackTo(event.getX());
                if (onProgressListener != null) {
                    onProgressListener.onStopTracking(progress);
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void trackTo(float x) {
        progress = Math.max(0, Math.min(100, x * 100 / Math.max(1, getWidth())));
        invalidate();
        if (onProgressListener != null) {
            onProgressListener.onProgressChanged(progress, true);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float[] current = levels;
        int bars = (int) (getWidth() / (barWidth + barGap));
        if (current.length == 0 || bars == 0) {
            return;
        }
        float middle = getHeight() / 2f;
        float playedX = getWidth() * progress / 100f;
        for (int i = 0; i < bars; i++) {
            float level = current[(int) ((long) i * current.length / bars)];
            float half = Math.max(barWidth / 2f, level * middle);
            float left = i * (barWidth + barGap);
            paint.setColor(left < playedX ? PLAYED_COLOR : REMAINING_COLOR);
            canvas.drawRect(left, middle - half, left + barWidth, middle + half, paint);
        }
    }
}
