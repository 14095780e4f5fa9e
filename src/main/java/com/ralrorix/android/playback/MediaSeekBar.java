/*
 * Keeps a seek bar in step with a media session controller, in milliseconds. setMediaController
 * registers a ControllerCallback and replays the controller's current metadata and state into it.
 * Metadata sets the maximum and resets progress on a new media id; each playback state places the
 * thumb and, while playing, starts a linear ValueAnimator that runs it to the end. A user drag
 * sets mIsTracking, which makes that animator cancel itself, and the release sends seekTo with the
 * dragged progress.
 */
package com.ralrorix.android.playback;

import android.animation.ValueAnimator;
import android.content.Context;
import android.os.SystemClock;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSeekBar;

import com.ralrorix.android.utils.TimeStampUtils;

/**
 * Seek bar that follows a MediaControllerCompat: the maximum is the duration in the metadata, the
 * progress runs with the playback state while playing, and a drag ends in a seekTo. The optional
 * text views show the position and the duration. Without a controller it is a plain seek bar.
 */
public class MediaSeekBar extends AppCompatSeekBar {

    private MediaControllerCompat mMediaController;
    private ControllerCallback mControllerCallback;
    private ValueAnimator mProgressAnimator;
    /**
     * Set from the first touch until release; while true, the progress animator cancels itself on
     * its next frame so it cannot pull the thumb away from the finger.
     */
    private boolean mIsTracking = false;
    private String mMediaId;
    private TextView mTvCurrentPos;
    private TextView mTvDuration;

    private final OnSeekBarChangeListener mOnSeekBarChangeListener = new OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (mTvCurrentPos != null) {
                // Progress is in milliseconds because the maximum is the metadata duration, so
                // this shows the position whether it moved by drag, animation or state update.
                mTvCurrentPos.setText(TimeStampUtils.getDurationFromMillis(String.valueOf(progress)));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            mIsTracking = true;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (mMediaController != null) {
                // Seeks once, on release, to where the thumb was dropped; with no controller the
                // drag only moves the thumb.
                mMediaController.getTransportControls().seekTo(getProgress());
            }
            mIsTracking = false;
        }
    };

    public MediaSeekBar(Context context) {
        super(context);
        // Each constructor installs the internal listener, so the position text and
        // seek-on-release work however the view is built.
        super.setOnSeekBarChangeListener(mOnSeekBarChangeListener);
    }

    public MediaSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnSeekBarChangeListener(mOnSeekBarChangeListener);
    }

    public MediaSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        super.setOnSeekBarChangeListener(mOnSeekBarChangeListener);
    }

    public void setTvCurrentPos(TextView tvCurrentPos) {
        mTvCurrentPos = tvCurrentPos;
    }

    public void setTvDuration(TextView tvDuration) {
        mTvDuration = tvDuration;
    }

    /**
     * Follows this controller from now on, starting from its current metadata and state. A null
     * controller only detaches from the previous one.
     */
    public void setMediaController(final MediaControllerCompat mediaController) {
        // Detaching first stops a previous controller's callback and animation from driving this
        // bar before the new one takes over.
        disconnectController();
        if (mediaController != null) {
            mControllerCallback = new ControllerCallback();
            mediaController.registerCallback(mControllerCallback);
            mMediaController = mediaController;
            // Metadata goes in before state so the maximum is set before the position is clamped
            // against it.
            mControllerCallback.onMetadataChanged(mediaController.getMetadata());
            mControllerCallback.onPlaybackStateChanged(mediaController.getPlaybackState());
        }
    }

    public void disconnectController() {
        if (mMediaController != null) {
            mMediaController.unregisterCallback(mControllerCallback);
            mControllerCallback = null;
            mMediaController = null;
        }
        stopProgressAnimation();
    }

    private void stopProgressAnimation() {
        if (mProgressAnimator != null) {
            mProgressAnimator.cancel();
            mProgressAnimator = null;
        }
    }

    private class ControllerCallback extends MediaControllerCompat.Callback
            implements ValueAnimator.AnimatorUpdateListener {

        /**
         * Moves to the state's position (advanced by the time since it was reported, while
         * playing) and, while playing, animates on to the end at playback speed.
         */
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            stopProgressAnimation();
            if (state == null) {
                setProgress(0);
                return;
            }
            long position = state.getPosition();
            boolean isPlaying = state.getState() == PlaybackStateCompat.STATE_PLAYING;
            if (isPlaying && state.getLastPositionUpdateTime() > 0) {
                // While playing, the reported position is stale by the time since it was recorded:
                // 10000 ms reported 2000 ms ago at speed 1.5 gives 13000 ms.
                position += (long) ((SystemClock.elapsedRealtime() - state.getLastPositionUpdateTime()) * state.getPlaybackSpeed());
            }
            // Clamped to 0..max; with no duration the max is 0, so progress stays 0.
            int progress = (int) Math.max(0, Math.min(position, getMax()));
            setProgress(progress);
            if (isPlaying && state.getPlaybackSpeed() > 0) {
                // Real time left at this speed: max 60000, progress 13000, speed 1.5 gives 31333
                // ms, so the animation reaches the end when playback does.
                int timeToEnd = (int) ((getMax() - progress) / state.getPlaybackSpeed());
                // Nothing to animate when progress already sits at the maximum.
                if (timeToEnd > 0) {
                    mProgressAnimator = ValueAnimator.ofInt(progress, getMax()).setDuration(timeToEnd);
                    mProgressAnimator.setInterpolator(new LinearInterpolator());
                    mProgressAnimator.addUpdateListener(this);
                    mProgressAnimator.start();
                }
            }
        }

        /**
         * The duration becomes the maximum; a new item starts again from 0.
         */
        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            long duration = 0;
            String mediaId = null;
            if (metadata != null) {
                duration = Math.max(0, metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION));
                mediaId = metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID);
            }
            // TextUtils.equals treats two nulls as equal, so repeated metadata without an id does
            // not reset progress.
            if (!TextUtils.equals(mediaId, mMediaId)) {
                mMediaId = mediaId;
                stopProgressAnimation();
                setProgress(0);
            }
            setMax((int) duration);
            if (mTvDuration != null) {
                mTvDuration.setText(TimeStampUtils.getDurationFromMillis(String.valueOf(duration)));
            }
        }

        @Override
        public void onAnimationUpdate(ValueAnimator valueAnimator) {
            // While the user drags, the thumb is theirs.
            if (mIsTracking) {
                // The animator is not restarted here; only a later playback state starts a new
                // one.
                valueAnimator.cancel();
                return;
            }
            setProgress((int) valueAnimator.getAnimatedValue());
        }
    }
}
