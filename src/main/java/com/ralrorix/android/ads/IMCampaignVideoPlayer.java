package com.ralrorix.android.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

import java.util.ArrayList;
import java.util.List;

/**
 * The content player under the IMA video ad of ImAdActivity (layout fragment_ad_player): a
 * VideoView that tells its listeners when the content has played to the end, so the ads loader
 * can be told the content is complete.
 */
public class IMCampaignVideoPlayer extends VideoView {

    private final List<OnVideoCompletedListener> mOnVideoCompletedListeners = new ArrayList<>();

    public IMCampaignVideoPlayer(Context context) {
        super(context);
        init();
    }

    public IMCampaignVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public IMCampaignVideoPlayer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setOnCompletionListener(mediaPlayer -> {
            for (OnVideoCompletedListener listener : mOnVideoCompletedListeners) {
                listener.onVideoCompleted();
            }
        });
    }

    public void play() {
        start();
    }

    public void addVideoCompletedListener(OnVideoCompletedListener listener) {
        mOnVideoCompletedListeners.add(listener);
    }

    /** Told when the content video has played to its end. */
    public interface OnVideoCompletedListener {
        void onVideoCompleted();
    }
}
