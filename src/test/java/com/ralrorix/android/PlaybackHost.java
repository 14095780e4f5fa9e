package com.ralrorix.android;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.Equalizer;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Process;
import android.os.ResultReceiver;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrorix.android.activity.ContentDetailActivity;

import com.ralrorix.android.playback.MusicService;
import com.ralrorix.android.playback.client.MediaBrowserHelper;
import com.ralrorix.android.playback.mediasource.MusicProvider;
import com.ralrorix.android.playback.mediasource.QueueManager;
import com.ralrorix.android.utils.PlaybackHelper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.shadows.ShadowEqualizer;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Consumer;

/**
 * The host's part for playback, which Robolectric lacks (Host has Robolectric bind the real
 * MusicService for the app's media browsers): the media session service carries a controller's transport controls to
 * the session of its token (and its custom commands) and the session's flags, metadata, queue and
 * queue title to its controllers;
 * each audio effect is kept with the audio session it is on (Robolectric 4.18 does that only for
 * SDKs before 35), and the equalizer has a device's bands and level range (EqualizerEffect). The
 * shadows are named for every test in robolectric.properties.
 */
public final class PlaybackHost {

    private static final Map<MediaSession.Token, MediaSession> SESSIONS = new WeakHashMap<>();
    private static final Map<Controller, Boolean> CONTROLLERS = new WeakHashMap<>();

    private PlaybackHost() {
    }

    /**
     * The app's playback statics as in a new process (Host, once per Application): the previous
     * test's browser connection, service, queues and callbacks would otherwise drive a service of
     * another Application. The previous service's player plays no more, as the old process's would.
     */
    static void freshProcess() {
        if (MusicService.sMusicService != null && MusicService.sMusicService.getExoPlayer() != null) {
            MusicService.sMusicService.getExoPlayer().release();
        }
        ReflectionHelpers.setStaticField(MediaBrowserHelper.class, "mMediaBrowser", null);
        ReflectionHelpers.setStaticField(MediaBrowserHelper.class, "mMediaController", null);
        ReflectionHelpers.setStaticField(MediaBrowserHelper.class, "mInstance", null);
        ReflectionHelpers.<List<?>>getStaticField(MediaBrowserHelper.class, "mCallbackList").clear();
        MusicService.sMusicService = null;
        ReflectionHelpers.setStaticField(QueueManager.class, "sInstance", null);
        ReflectionHelpers.setStaticField(MusicProvider.class, "sProvider", null);
        for (String queue : new String[]{"playerQueue", "downloadQueue", "localQueue", "talkQueue"}) {
            ReflectionHelpers.setStaticField(PlaybackHelper.class, queue, new ArrayList<>());
        }
    }

    /**
     * Readies the device MusicService plays on: its audio effects (an equalizer, a bass boost and a
     * virtualizer). Robolectric creates and binds the service itself when the app binds it (Host).
     * Its playback statics start anew here too, after what the test did before (a sign-up).
     * Frames come with the clock (Host.framesWithClock): else the player's seek bar animation would
     * move the clock to the song's end at once.
     */
    public static void bindMusicService() {
        Host.framesWithClock();
        freshProcess();
        for (UUID type : new UUID[]{AudioEffect.EFFECT_TYPE_EQUALIZER, AudioEffect.EFFECT_TYPE_BASS_BOOST, AudioEffect.EFFECT_TYPE_VIRTUALIZER}) {
            ShadowAudioEffect.addEffect(new AudioEffect.Descriptor(type.toString(), UUID.randomUUID().toString(),
                    AudioEffect.EFFECT_INSERT, type.toString(), "host"));
        }
    }

    /**
     * A signed-up free user's app, started from its launcher, on the page of album 501 (as IntentHelper.openAlbum opens it) once its song rows show.
     */
    public static Activity albumPage() {
        AppUser.signUp();
        bindMusicService();
        Host.launch();
        while (Host.follow(10000) != null) {
            // the app's start-up screens
        }
        Bundle album = new Bundle();
        album.putString("from", "501");
        album.putString("load", "album");
        album.putString("album_id", "501");
        album.putString("album_title", "Monsoon Letters");
        album.putString("album_year", "2023");
        album.putString("album_language", "T");
        album.putString("album_image", "https://cdn.music.example/images/album/300/501.png");
        album.putString("content_origin", "SongInfo");
        Activity page = Host.start(new Intent(RuntimeEnvironment.getApplication(), ContentDetailActivity.class).putExtras(album));
        if (!Host.runUntil(() -> row(page, "Letters Home") != null, 20000)) {
            List<String> texts = new ArrayList<>();
            for (TextView view : views(Host.top().getWindow().getDecorView(), TextView.class)) texts.add(String.valueOf(view.getText()));
            throw new AssertionError("no song rows on " + Host.top() + ": " + texts);
        }
        return page;
    }

    /** The row of the song with that title in the activity's lists. */
    public static View row(Activity activity, String title) {
        for (TextView view : views(activity.getWindow().getDecorView(), TextView.class)) {
            if (view.getId() != R.id.tv_song_title || !title.contentEquals(view.getText())) continue;
            View row = view;
            while (!(row.getParent() instanceof RecyclerView)) row = (View) row.getParent();
            return row;
        }
        return null;
    }

    /** The row's play icon, as a user taps it. */
    public static void tapSong(Activity activity, String title) {
        row(activity, title).findViewById(R.id.iv_song_thumb).performClick();
    }

    public static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root) && root.isShown()) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(views(((ViewGroup) root).getChildAt(i), type));
        }
        return found;
    }

    /** What a request to the server stand-in answers, as the app sends it (form fields). */
    public static JSONObject post(String url, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** The app's log lines of a tag. */
    public static List<String> log(String tag) {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) lines.add(item.msg);
        return lines;
    }

    /** The state the service's media session publishes. */
    public static PlaybackStateCompat state() {
        return MusicService.getInstance().mSession.getController().getPlaybackState();
    }

    public static boolean isPlaying() {
        return state() != null && state().getState() == PlaybackStateCompat.STATE_PLAYING;
    }

    /** The media id of the session's current item. */
    public static String mediaId() {
        MediaMetadataCompat metadata = MusicService.getInstance().mSession.getController().getMetadata();
        return metadata == null ? null : metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID);
    }

    /**
     * Knows each session by its token and keeps what it publishes through the media session
     * service (metadata, queue, queue title) for the controllers of that token, whose callbacks
     * it calls on the main looper.
     */
    @Implements(MediaSession.class)
    public static class Session extends ShadowMediaSession {
        @RealObject
        private MediaSession real;
        private MediaMetadata metadata;
        private List<MediaSession.QueueItem> queue;
        private CharSequence queueTitle;
        private int flags;

        @Implementation
        protected void setFlags(int flags) {
            reflector(SessionReflector.class, real).setFlags(flags);
            this.flags = flags;
        }

        @Implementation
        protected void setCallback(MediaSession.Callback callback, Handler handler) {
            reflector(SessionReflector.class, real).setCallback(callback, handler);
            register();
        }

        @Implementation
        protected void setMetadata(MediaMetadata metadata) {
            reflector(SessionReflector.class, real).setMetadata(metadata);
            this.metadata = metadata;
            notifyControllers(callback -> callback.onMetadataChanged(metadata));
        }

        @Implementation
        protected void setQueue(List<MediaSession.QueueItem> queue) {
            reflector(SessionReflector.class, real).setQueue(queue);
            this.queue = queue == null ? null : new ArrayList<>(queue);
            List<MediaSession.QueueItem> copy = this.queue;
            notifyControllers(callback -> callback.onQueueChanged(copy));
        }

        @Implementation
        protected void setQueueTitle(CharSequence title) {
            reflector(SessionReflector.class, real).setQueueTitle(title);
            queueTitle = title;
            notifyControllers(callback -> callback.onQueueTitleChanged(title));
        }

        private void register() {
            synchronized (SESSIONS) {
                SESSIONS.put(real.getSessionToken(), real);
            }
        }

        private void notifyControllers(Consumer<MediaController.Callback> event) {
            register();
            List<MediaController.Callback> callbacks = new ArrayList<>();
            synchronized (SESSIONS) {
                for (Controller controller : CONTROLLERS.keySet()) {
                    if (real.getSessionToken().equals(controller.real.getSessionToken())) callbacks.addAll(controller.getCallbacks());
                }
            }
            new Handler(Looper.getMainLooper()).post(() -> {
                for (MediaController.Callback callback : callbacks) event.accept(callback);
            });
        }
    }

    @ForType(MediaSession.class)
    interface SessionReflector {
        @Direct
        void setFlags(int flags);

        @Direct
        void setCallback(MediaSession.Callback callback, Handler handler);

        @Direct
        void setMetadata(MediaMetadata metadata);

        @Direct
        void setQueue(List<MediaSession.QueueItem> queue);

        @Direct
        void setQueueTitle(CharSequence title);
    }

    /** A controller reads what its session published. */
    @Implements(MediaController.class)
    public static class Controller extends ShadowMediaController {
        @RealObject
        private MediaController real;

        @Implementation
        protected void __constructor__(Context context, MediaSession.Token token) {
            super.__constructor__(context, token);
            synchronized (SESSIONS) {
                CONTROLLERS.put(this, Boolean.TRUE);
            }
        }

        @Implementation
        protected MediaMetadata getMetadata() {
            Session session = session(real.getSessionToken());
            return session == null ? super.getMetadata() : session.metadata;
        }

        @Implementation
        protected List<MediaSession.QueueItem> getQueue() {
            Session session = session(real.getSessionToken());
            return session == null ? null : session.queue;
        }

        @Implementation
        protected CharSequence getQueueTitle() {
            Session session = session(real.getSessionToken());
            return session == null ? null : session.queueTitle;
        }

        @Implementation
        protected long getFlags() {
            Session session = session(real.getSessionToken());
            return session == null ? 0 : session.flags;
        }

        /** A custom command (the compat controller's queue commands) goes to the session's callback. */
        @Implementation
        protected void sendCommand(String command, Bundle args, ResultReceiver cb) {
            dispatch(real, "dispatchCommand", ClassParameter.from(String.class, command),
                    ClassParameter.from(Bundle.class, args), ClassParameter.from(ResultReceiver.class, cb));
        }
    }

    private static Session session(MediaSession.Token token) {
        synchronized (SESSIONS) {
            MediaSession session = SESSIONS.get(token);
            return session == null ? null : Shadow.extract(session);
        }
    }

    /** A controller's transport controls, delivered on the session callback's looper. */
    @Implements(MediaController.TransportControls.class)
    public static class Controls {
        @RealObject
        private MediaController.TransportControls real;

        @Implementation
        protected void prepare() {
            dispatch("dispatchPrepare");
        }

        @Implementation
        protected void play() {
            dispatch("dispatchPlay");
        }

        @Implementation
        protected void pause() {
            dispatch("dispatchPause");
        }

        @Implementation
        protected void stop() {
            dispatch("dispatchStop");
        }

        @Implementation
        protected void skipToNext() {
            dispatch("dispatchNext");
        }

        @Implementation
        protected void skipToPrevious() {
            dispatch("dispatchPrevious");
        }

        @Implementation
        protected void seekTo(long position) {
            dispatch("dispatchSeekTo", ClassParameter.from(long.class, position));
        }

        @Implementation
        protected void skipToQueueItem(long id) {
            dispatch("dispatchSkipToItem", ClassParameter.from(long.class, id));
        }

        @Implementation
        protected void playFromMediaId(String mediaId, Bundle extras) {
            dispatch("dispatchPlayFromMediaId", ClassParameter.from(String.class, mediaId),
                    ClassParameter.from(Bundle.class, extras == null ? Bundle.EMPTY : extras));
        }

        private void dispatch(String method, ClassParameter<?>... args) {
            PlaybackHost.dispatch(ReflectionHelpers.getField(real, "this$0"), method, args);
        }
    }

    /** Calls the session of the controller's token as the media session service does, from this app. */
    private static void dispatch(MediaController controller, String method, ClassParameter<?>... args) {
        MediaSession session;
        synchronized (SESSIONS) {
            session = SESSIONS.get(controller.getSessionToken());
        }
        if (session == null) {
            return;
        }
        ClassParameter<?>[] params = new ClassParameter<?>[args.length + 1];
        params[0] = ClassParameter.from(MediaSessionManager.RemoteUserInfo.class, new MediaSessionManager.RemoteUserInfo(
                RuntimeEnvironment.getApplication().getPackageName(), Process.myPid(), Process.myUid()));
        System.arraycopy(args, 0, params, 1, args.length);
        ReflectionHelpers.callInstanceMethod(session, method, params);
    }

    /** An effect is set up on its audio session as ShadowAudioEffect does before SDK 35. */
    @Implements(AudioEffect.class)
    public static class Effect extends ShadowAudioEffect {
        @Implementation
        protected int native_setup(Object effect, String type, String uuid, int priority, int audioSession, int deviceType,
                                   String deviceAddress, int[] id, Object[] desc, Parcel attributionSource, boolean probe) {
            return native_setup(effect, type, uuid, priority, audioSession, id, desc, null);
        }
    }

    /**
     * A device's equalizer: five bands centred on 60 Hz to 14 kHz, levels from -1500 to 1500
     * millibels, each band at 0 until set (ShadowAudioEffect keeps what is set); the band count
     * and the presets (none) are ShadowEqualizer's.
     */
    @Implements(Equalizer.class)
    public static class EqualizerEffect extends Effect {
        private static final int[] CENTER_FREQUENCIES = {60000, 230000, 910000, 3600000, 14000000};
        private final ShadowEqualizer equalizer = new ShadowEqualizer();

        @Override
        protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer parameter) {
            int[] param = new int[parameter.limit() / 4];
            parameter.duplicate().order(ByteOrder.nativeOrder()).asIntBuffer().get(param);
            switch (param[0]) {
                case Equalizer.PARAM_LEVEL_RANGE:
                    return Optional.of(ByteBuffer.wrap(AudioEffect.concatArrays(
                            AudioEffect.shortToByteArray((short) -1500), AudioEffect.shortToByteArray((short) 1500))));
                case Equalizer.PARAM_CENTER_FREQ:
                    return Optional.of(ByteBuffer.wrap(AudioEffect.intToByteArray(CENTER_FREQUENCIES[param[1]])));
                case Equalizer.PARAM_BAND_LEVEL:
                    return Optional.of(ByteBuffer.wrap(AudioEffect.shortToByteArray((short) 0)));
                default:
                    return ReflectionHelpers.callInstanceMethod(equalizer, "getDefaultParameter",
                            ClassParameter.from(ByteBuffer.class, parameter));
            }
        }
    }
}
