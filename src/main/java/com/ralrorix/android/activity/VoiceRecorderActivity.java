/*
 * Records a voice clip from the microphone into an AAC file, lets the user play it back with
 * ExoPlayer, and returns the file's Uri as the activity result. One main button drives the
 * isRecording, hasRecording and isPlaying flags through record, stop, play and pause. The delete
 * and proceed buttons show only when a finished clip exists and nothing is running. Recording
 * mutes system streams through muteAudio and unMuteAudio, while playback asks for audio focus, and
 * focus changes flow through configurePlayerState into the player's volume and play-when-ready
 * flag. The Chronometer restarts from zero for each recording and each time playback reports
 * ready.
 */
package com.ralrorix.android.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.media.session.MediaControllerCompat;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.ralrorix.android.R;
import com.ralrorix.android.singleton.MyContextWrapper;
import com.ralrorix.android.utils.PreferenceManager;
import com.ralrorix.android.utils.ToastHelper;

import java.io.File;

public class VoiceRecorderActivity extends AppCompatActivity {

    /**
     * Set by the check in onCreate and by onRequestPermissionsResult; while it is false,
     * startRecording shows the rationale or a toast instead of recording.
     */
    private boolean hasRecordingPermission = false;

    /**
     * Only one permission is requested, so permissions[0] is the one checked and explained.
     */
    private String[] permissions = {Manifest.permission.RECORD_AUDIO};

    private RelativeLayout btnDelete, btnMain, btnProceed;

    private TextView tvRecorderState;

    private Chronometer recordingTimer;

    /**
     * isRecording spans a successful start up to stopRecording; hasRecording marks a finished
     * clip, and while it is true the main button plays and pauses instead of recording; isPlaying
     * is true from playRecording until pause or end.
     */
    private boolean isRecording = false, isPlaying = false, hasRecording = false;

    private ImageView mainBtnImage;

    /**
     * Non-null only while a recording runs; stopRecording and the failed-start path release it and
     * set it back to null.
     */
    private MediaRecorder mRecorder = null;

    /**
     * Built anew by each playRecording; releasing it elsewhere does not clear the reference, so
     * the null checks only tell whether a player was ever built.
     */
    private SimpleExoPlayer mPlayer = null;

    /**
     * Every recording writes this same path, and both playback and the returned Uri read it.
     */
    private String mFileName;

    /**
     * Kept so giveUpAudioFocus can abandon the same request on API 26 and up; it stays null until
     * playback first asks for focus.
     */
    private AudioFocusRequest mAudioFocusRequest;

    /**
     * Audio focus has been abandoned.
     */
    private static final int AUDIO_NO_FOCUS_NO_DUCK = 0;

    /**
     * Audio focus has been abandoned, but playback is allowed at a low volume.
     */
    private static final int AUDIO_NO_FOCUS_CAN_DUCK = 1;

    /**
     * Audio focus has been granted for this app.
     */
    private static final int AUDIO_FOCUSED = 2;

    // The volume we set the media player to when we lose audio focus, but are allowed to reduce
    // the volume instead of stopping playback.
    private static final float VOLUME_DUCK = 0.2f;

    // The volume we set the media player when we have audio focus.
    private static final float VOLUME_NORMAL = 1.0f;

    /**
     * Set true by every focus request so configurePlayerState starts playback once focus allows
     * and then clears it; a transient loss sets it to whether the player was playing, so a later
     * gain resumes only in that case.
     */
    private boolean mPlayOnFocusGain;
    // Current audio focus state
    private int mCurrentAudioFocusState = AUDIO_NO_FOCUS_NO_DUCK;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Passes the saved display language code to MyContextWrapper.wrap, so the activity is
        // built on the wrapped context rather than the raw one.
        super.attachBaseContext(MyContextWrapper.wrap(newBase, PreferenceManager.getDisplayLanguageCode()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voice_recorder);

        // initObjects must run first because prepareObjects attaches listeners to the buttons it
        // looks up.
        initObjects();
        prepareObjects();

        // If not yet granted, the system dialog is shown with request code 403, and
        // onRequestPermissionsResult sets the flag from the answer.
        if (ContextCompat.checkSelfPermission(this, permissions[0]) ==
                PackageManager.PERMISSION_GRANTED) {
            hasRecordingPermission = true;
        } else ActivityCompat.requestPermissions(this, permissions, 403);
    }

    /**
     * Looks up the views the handlers use; the recording path is built by string concatenation
     * from the app's external cache directory.
     */
    void initObjects() {
        tvRecorderState = findViewById(R.id.tv_recorder_state);
        recordingTimer = findViewById(R.id.tv_recording_timer);
        btnDelete = findViewById(R.id.btn_delete);
        btnMain = findViewById(R.id.btn_main);
        btnProceed = findViewById(R.id.btn_proceed);
        mainBtnImage = findViewById(R.id.iv_btn_main);

        // TODO - Change the storage location according to your requirements
        mFileName = getExternalCacheDir() + "/recording.aac";
    }

    void prepareObjects() {
        // Example of the sequence: first tap starts recording, second stops it and sets
        // hasRecording, third plays, fourth pauses, and a fifth plays again.
        btnMain.setOnClickListener(view -> {
            if (hasRecording) {
                if (isPlaying)
                    pausePlayback();
                else
                    playRecording();
            }
            else {
                if (isRecording)
                    stopRecording();
                else
                    startRecording();
            }
        });

        // Delete is visible only when a clip exists and nothing is running, so this resets an idle
        // state.
        btnDelete.setOnClickListener(view -> deleteRecording());

        btnProceed.setOnClickListener(view -> proceedWithRecording());
    }

    /**
     * Pausing releases the whole player instead of pausing it, so the next tap builds a new player
     * that starts from the beginning of the file; audio focus is left to onPause or the end of
     * playback.
     */
    private void pausePlayback() {
        tvRecorderState.setText("Paused");
        isPlaying = false;
        mPlayer.release();
        stopTimer();
        btnDelete.setVisibility(View.VISIBLE);
        btnProceed.setVisibility(View.VISIBLE);
        mainBtnImage.setImageResource(R.drawable.ic_red_play_icon);
    }

    private void playRecording() {
        // Set before the player is built so a second tap while it starts routes to pausePlayback.
        isPlaying = true;

        // Playback that ran to its end leaves its player unreleased, so the previous player is
        // released before the new one is built.
        if (mPlayer != null)
            mPlayer.release();
        mPlayer = ExoPlayerFactory.newSimpleInstance(this,
                new DefaultTrackSelector());

        DefaultDataSourceFactory dataSourceFactory =
                new DefaultDataSourceFactory(this,
                        Util.getUserAgent(this, "Ralrorix"));

        ExtractorMediaSource.Factory factory = new ExtractorMediaSource.Factory(dataSourceFactory);

        ExtractorMediaSource mediaSource = factory.
                createMediaSource(Uri.fromFile(new File(mFileName)));

        // Prepares without resetting position or state; nothing plays until configurePlayerState
        // sets play-when-ready after the focus request.
        mPlayer.prepare(mediaSource, false, false);

        // With focus granted this sets full volume and starts playback; if the request fails,
        // configurePlayerState keeps play-when-ready false and nothing plays.
        checkAudioFocusAndPlay();

        // The listener restarts the timer and shows the playing label on STATE_READY, and restores
        // the buttons on STATE_ENDED.
        mPlayer.addListener(playerEventListener);

        btnDelete.setVisibility(View.GONE);
        btnProceed.setVisibility(View.GONE);
        mainBtnImage.setImageResource(R.drawable.ic_red_pause_icon);
    }

    /**
     * The timer is stopped but not reset, so the chronometer keeps showing the recorded length
     * until something restarts it.
     */
    private void stopRecording() {
        tvRecorderState.setText("");
        stopTimer();
        isRecording = false;
        // Assumed true here and cleared by the catch if stop fails.
        hasRecording = true;
        try {
            mRecorder.stop();
        } catch (RuntimeException e) {
            // stop throws when nothing was recorded yet, as when stop follows start at once; there
            // is then no file to play or send.
            hasRecording = false;
        }
        // The recorder is released on both outcomes so the microphone is freed.
        mRecorder.release();
        mRecorder = null;

        // Unmuting happens on both outcomes, before an empty recording is handed to
        // deleteRecording to restore the record button.
        unMuteAudio();
        if (!hasRecording) {
            deleteRecording();
            return;
        }

        btnDelete.setVisibility(View.VISIBLE);
        btnProceed.setVisibility(View.VISIBLE);
        mainBtnImage.setImageResource(R.drawable.ic_red_play_icon);
    }

    private void startRecording() {
        if (hasRecordingPermission) {
            isRecording = true;
            // Starting a recording drops any previous clip from the state, since the same path is
            // written again.
            hasRecording = false;

            // Pauses any media session and mutes the notification, alarm, music, ring and system
            // streams while recording. Only stopRecording and a failed start below unmute them, so
            // every path that ends a recording must go through one of them.
            muteAudio();

            // MediaRecorder requires the audio source before the output format, and the encoder
            // after the format, all before prepare.
            mRecorder = new MediaRecorder();
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
            mRecorder.setOutputFile(mFileName);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            // A failure in prepare or start, such as a busy microphone, releases the recorder,
            // unmutes the streams and leaves the button ready to record.
            try {
                // The label is set before prepare so that the catch can clear it on failure.
                tvRecorderState.setText("Recording");
                mRecorder.prepare();
                mRecorder.start();
                // Reached only after the recorder has started; startTimer resets the base to now,
                // so the count begins at zero.
                startTimer();
            } catch (Exception e) {
                e.printStackTrace();
                mRecorder.release();
                mRecorder = null;
                isRecording = false;
                tvRecorderState.setText("");
                unMuteAudio();
                return;
            }
            btnDelete.setVisibility(View.GONE);
            btnProceed.setVisibility(View.GONE);
            mainBtnImage.setImageResource(R.drawable.ic_material_red_stop);
        } else {
            // The first request already ran in onCreate, so a false answer here means the user
            // turned down further prompts, and the settings toast is shown instead.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
                showRationale();
            } else
                ToastHelper.showLong(this, "Please Grant the permission to record audio in the settings page!");
        }
    }

    /**
     * Resets only the flags and UI; no file is removed, and the clip at mFileName remains until
     * the next recording writes that path.
     */
    private void deleteRecording() {
        isPlaying = false;
        hasRecording = false;
        isRecording = false;
        resetTimer();
        btnDelete.setVisibility(View.GONE);
        btnProceed.setVisibility(View.GONE);
        mainBtnImage.setImageResource(R.drawable.shape_circle_red_fill);
    }

    /**
     * Returns the file Uri only when a finished clip exists, otherwise RESULT_CANCELED;
     * supportFinishAfterTransition ends the activity, running a shared-element exit when one is
     * set.
     */
    private void proceedWithRecording() {
        if (hasRecording) {
            Intent intent = new Intent();
            intent.setData(Uri.fromFile(new File(mFileName)));
            setResult(RESULT_OK, intent);
            supportFinishAfterTransition();
        } else {
            setResult(RESULT_CANCELED);
            supportFinishAfterTransition();
        }
    }

    private void stopTimer() {
        recordingTimer.stop();
    }

    /**
     * Uses an AudioFocusRequest on API 26 and up and the stream-based request below that; with no
     * AudioManager the result stays REQUEST_FAILED, which is treated as no focus.
     */
    private void checkAudioFocusAndPlay() {
        AudioManager aManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        int result = AudioManager.AUDIOFOCUS_REQUEST_FAILED;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && aManager != null) {
            mAudioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAcceptsDelayedFocusGain(false)
                    .setOnAudioFocusChangeListener(mOnAudioFocusChangeListener)
                    .setWillPauseWhenDucked(false)
                    .build();
            result = aManager.requestAudioFocus(mAudioFocusRequest);
        } else if (aManager != null) {
            result = aManager.requestAudioFocus(mOnAudioFocusChangeListener,
                    // Use the music stream.
                    AudioManager.STREAM_MUSIC,
                    // Request permanent focus.
                    AudioManager.AUDIOFOCUS_GAIN);
        }

        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            mCurrentAudioFocusState = AUDIO_FOCUSED;
        } else mCurrentAudioFocusState = AUDIO_NO_FOCUS_NO_DUCK;

        // make sure we start playback when we gain audio focus back
        mPlayOnFocusGain = true;

        // Applies the new state to the player at once.
        if (mPlayer != null)
            configurePlayerState();
    }

    /**
     * Called back when audio focus changes.
     */
    private final AudioManager.OnAudioFocusChangeListener mOnAudioFocusChangeListener =
            new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int audioFocus) {
                    // Maps the system change to one of the three local states; any other value
                    // leaves the state as it is but still reapplies it to the player.
                    switch (audioFocus) {
                        // Regaining focus starts playback only if mPlayOnFocusGain is still true,
                        // as after a transient loss while playing.
                        case AudioManager.AUDIOFOCUS_GAIN:
                            mCurrentAudioFocusState = AUDIO_FOCUSED;
                            break;

                        // A permanent loss pauses playback and leaves mPlayOnFocusGain unchanged,
                        // which after normal playback is false, so it does not resume.
                        case AudioManager.AUDIOFOCUS_LOSS:
                            mCurrentAudioFocusState = AUDIO_NO_FOCUS_NO_DUCK;
                            break;

                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                            // Lost audio focus, but will gain it back (shortly), so note whether
                            // playback should resume
                            mCurrentAudioFocusState = AUDIO_NO_FOCUS_NO_DUCK;
                            // Example: playing when an interruption arrives gives true, so the
                            // later gain resumes; already paused gives false and it stays paused.
                            mPlayOnFocusGain = mPlayer != null && mPlayer.getPlayWhenReady();
                            break;

                        // Playback continues at VOLUME_DUCK, a fifth of full volume, and returns
                        // to VOLUME_NORMAL on the next gain.
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                            // Audio focus was lost, but it's possible to duck (i.e.: play quietly)
                            mCurrentAudioFocusState = AUDIO_NO_FOCUS_CAN_DUCK;
                            break;
                    }

                    if (mPlayer != null) {
                        // Update the player state based on the change
                        configurePlayerState();
                    }
                }
            };

    /**
     * Only playback-state changes are acted on; the other callbacks are left empty.
     */
    private Player.EventListener playerEventListener = new Player.EventListener() {
        @Override
        public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {

        }

        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

        }

        @Override
        public void onLoadingChanged(boolean isLoading) {

        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            switch (playbackState) {
                // READY can be reported more than once, for instance after buffering, and each
                // report resets the chronometer to zero before starting it.
                case Player.STATE_READY:
                    tvRecorderState.setText("Playing");
                    startTimer();
                    break;

                // The ended player is not released here; playRecording releases it before building
                // the next one. Focus is given up because playback is over.
                case Player.STATE_ENDED:
                    tvRecorderState.setText("");
                    stopTimer();
                    isPlaying = false;
                    btnDelete.setVisibility(View.VISIBLE);
                    btnProceed.setVisibility(View.VISIBLE);
                    mainBtnImage.setImageResource(R.drawable.ic_red_play_icon);
                    giveUpAudioFocus();
                    break;
            }
        }

        @Override
        public void onRepeatModeChanged(int repeatMode) {

        }

        @Override
        public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {

        }

        @Override
        public void onPositionDiscontinuity(int reason) {

        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

        }

        @Override
        public void onSeekProcessed() {

        }
    };

    /**
     * Reverses muteAudio on the same five streams: ADJUST_UNMUTE through adjustStreamVolume from
     * API 23, and setStreamMute below that. Any exception from the system is logged and swallowed,
     * so the recording flow carries on.
     */
    public void unMuteAudio() {
        try {
            AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && audioManager != null) {
                audioManager.adjustStreamVolume(AudioManager.STREAM_NOTIFICATION, AudioManager.ADJUST_UNMUTE, 0);
                audioManager.adjustStreamVolume(AudioManager.STREAM_ALARM, AudioManager.ADJUST_UNMUTE, 0);
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0);
                audioManager.adjustStreamVolume(AudioManager.STREAM_RING, AudioManager.ADJUST_UNMUTE, 0);
                audioManager.adjustStreamVolume(AudioManager.STREAM_SYSTEM, AudioManager.ADJUST_UNMUTE, 0);
            } else if (audioManager != null) {
                audioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION, false);
                audioManager.setStreamMute(AudioManager.STREAM_ALARM, false);
                audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
                audioManager.setStreamMute(AudioManager.STREAM_RING, false);
                audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pauses the media controller set on this activity, if any, then mutes five streams; each
     * recording path must end in unMuteAudio to restore them.
     */
    public void muteAudio() {
        try {
            MediaControllerCompat controllerCompat = MediaControllerCompat.getMediaController(this);
            if (controllerCompat != null) {
                controllerCompat.getTransportControls().pause();
            }
            AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && audioManager != null) {
                audioManager.adjustStreamVolume(AudioManager.STREAM_NOTIFICATION, AudioManager.ADJUST_MUTE, 0);
                audioManager.adjustStreamVolume(AudioManager.STREAM_ALARM, AudioManager.ADJUST_MUTE, 0);
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0);
                audioManager.adjustStreamVolume(AudioManager.STREAM_RING, AudioManager.ADJUST_MUTE, 0);
                audioManager.adjustStreamVolume(AudioManager.STREAM_SYSTEM, AudioManager.ADJUST_MUTE, 0);
            } else if (audioManager != null) {
                audioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION, true);
                audioManager.setStreamMute(AudioManager.STREAM_ALARM, true);
                audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
                audioManager.setStreamMute(AudioManager.STREAM_RING, true);
                audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resetting the base first makes the chronometer count from zero on every start.
     */
    private void startTimer() {
        resetTimer();
        recordingTimer.start();
    }

    /**
     * The dialog cannot be dismissed by tapping outside; Proceed asks again with the same request
     * code, and Cancel closes the activity.
     */
    private void showRationale() {
        AlertDialog.Builder builder = new AlertDialog.Builder(VoiceRecorderActivity.this);
        builder.setCancelable(false);
        builder.setTitle("Warning!!!");
        builder.setMessage("Please Grant the following permissions to record audio!");
        builder.setPositiveButton("Proceed", (dialogInterface, i) -> {
            ActivityCompat.requestPermissions(this, permissions, 403);
        });
        builder.setNegativeButton("Cancel", (dialog, which) -> {
            dialog.dismiss();
            supportFinishAfterTransition();
        });
        builder.create().show();
    }

    /**
     * Setting the base to the current elapsed time makes the displayed value zero.
     */
    private void resetTimer() {
        recordingTimer.setBase(SystemClock.elapsedRealtime());
    }

    /**
     * Callers check mPlayer for null first. No focus pauses playback; ducked or full focus sets
     * the volume and starts playback only when mPlayOnFocusGain allows, then clears it so later
     * changes do not restart a paused clip.
     */
    private void configurePlayerState() {
        if (mCurrentAudioFocusState == AUDIO_NO_FOCUS_NO_DUCK) {
            // we have no focus, so pause
            mPlayer.setPlayWhenReady(false);
        } else {
            if (mCurrentAudioFocusState == AUDIO_NO_FOCUS_CAN_DUCK) {
                // we're permitted to play, but only if we 'duck', ie: play softly
                mPlayer.setVolume(VOLUME_DUCK);
            } else mPlayer.setVolume(VOLUME_NORMAL);
            if (mPlayOnFocusGain) {
                mPlayer.setPlayWhenReady(true);
                mPlayOnFocusGain = false;
            }
        }
    }

    /**
     * The caller receives RESULT_CANCELED and no Uri when the user backs out, even if a clip was
     * recorded.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();

        setResult(RESULT_CANCELED);
        supportFinishAfterTransition();
    }

    /**
     * Only the focus is given up here; configurePlayerState is not called, so the player's
     * play-when-ready flag is not changed by this step.
     */
    @Override
    protected void onPause() {
        super.onPause();
        giveUpAudioFocus();
    }

    @Override
    protected void onDestroy() {
        // Leaving the screen while recording ends the recording through stopRecording, which
        // releases the recorder and unmutes the streams; the last player is released too.
        if (isRecording)
            stopRecording();
        if (mPlayer != null)
            mPlayer.release();
        super.onDestroy();
    }

    /**
     * Only request code 403 is handled; an empty grant array, which the system can deliver when
     * the request is interrupted, counts as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 403) {
            hasRecordingPermission = grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        }
    }

    /**
     * Abandons the request made by checkAudioFocusAndPlay using the matching API for the platform
     * level.
     */
    private void giveUpAudioFocus() {
        AudioManager aManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The state is reset only when the abandon succeeds; with no request built yet, nothing
            // changes.
            if (aManager != null && mAudioFocusRequest != null &&
                    aManager.abandonAudioFocusRequest(mAudioFocusRequest) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
                mCurrentAudioFocusState = AUDIO_NO_FOCUS_NO_DUCK;
        } else {
            // Below API 26, the same listener object passed to requestAudioFocus identifies which
            // focus request to abandon.
            if (aManager != null && aManager.abandonAudioFocus(mOnAudioFocusChangeListener) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
                mCurrentAudioFocusState = AUDIO_NO_FOCUS_NO_DUCK;
        }
    }
}
