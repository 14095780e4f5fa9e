/*
 * Runs a media browser service that owns a media session, an ExoPlayer instance with equalizer,
 * bass boost and virtualizer effects, and a PlaybackManager. The PlaybackManager starts on local
 * playback, switches to cast playback when a Cast session starts, and switches back to local when
 * that session ends. Browse requests are answered from fixed menus, from the local, download or
 * player queues, or from a network request whose JSON reply is turned into browsable folders or
 * playable items. In car UI mode the svcType field carries state from one onLoadChildren call to
 * the next: a category id sets it, and the next request reads it to pick the service code and to
 * treat the reply as playable. Queue and metadata changes reach the session through the listener
 * registered with QueueManager. State changes come back from the PlaybackManager through the
 * PlaybackServiceCallback methods.
 */
package com.ralrorix.android.playback;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.SystemClock;
import android.support.v4.media.MediaBrowserCompat.MediaItem;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.media.MediaBrowserServiceCompat;
import androidx.media.VolumeProviderCompat;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.ralrorix.android.constant.ApiHelper;
import com.ralrorix.android.data.Episode;
import com.ralrorix.android.data.Radio;
import com.ralrorix.android.data.Song;
import com.ralrorix.android.interfaces.MetadataUpdateListener;
import com.ralrorix.android.interfaces.Playback;
import com.ralrorix.android.network.RequestManager;
import com.ralrorix.android.network.VolleyRequest;
import com.ralrorix.android.playback.cast.CastPlayback;
import com.ralrorix.android.playback.mediasource.MusicProvider;
import com.ralrorix.android.playback.mediasource.QueueHelper;
import com.ralrorix.android.playback.mediasource.QueueManager;
import com.ralrorix.android.playback.notifications.MediaNotificationManager;
import com.ralrorix.android.receiver.ConnectionReceiver;
import com.ralrorix.android.receiver.SleepTimerReceiver;
import com.ralrorix.android.utils.EventHelper;
import com.ralrorix.android.utils.Helper;
import com.ralrorix.android.utils.Logger;
import com.ralrorix.android.utils.MyMethod;
import com.ralrorix.android.utils.PlaybackHelper;
import com.ralrorix.android.utils.PreferenceManager;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements PlaybackServiceCallback so the PlaybackManager created in onCreate can report start,
 * stop and state changes. Those reports drive the session's active flag, the notification and the
 * published PlaybackStateCompat.
 */
public class MusicService extends MediaBrowserServiceCompat implements Playback.PlaybackServiceCallback
{

    /**
     * Created in onCreate and released in onDestroy. Its token is given to the browser framework,
     * and the cast listener moves it between local and remote volume handling.
     */
    public MediaSessionCompat mSession;

    private PlaybackManager mPlaybackManager;

    /**
     * Built by initializePlayer during onCreate. releasePlayer sets it back to null, so
     * getExoPlayer returns null after a release.
     */
    private SimpleExoPlayer mExoPlayer = null;

    private MediaNotificationManager mMediaNotificationManager;

    private SessionManager mCastSessionManager;

    /**
     * Assigned in onCreate, so getInstance returns null until the service has been created.
     */
    public static MusicService sMusicService;

    private CastSessionManagerListener mCastSessionManagerListener;

    private MediaRouter mMediaRouter;

    /**
     * Holds car browse state between calls. When it is empty, the next getDefaultResult maps a
     * top-level category id. When it is set, the next id is a drill-down. Example: "talk" sets it
     * to "talk", then a program id moves it to "episodes" and the reply is treated as playable.
     * processPlayableResponse, the error paths and the nowplaying/myrecentplays ids clear it. A
     * browse reply leaves it set.
     */
    private String svcType = "";

    /**
     * The three effect fields are rebuilt for each non-zero audio session id the player reports.
     * onDestroy releases any that exist.
     */
    private Equalizer mEqualizer;

    private BassBoost mBassBoost;

    private Virtualizer mVirtualizer;

    public static MusicService getInstance()
    {
        return sMusicService;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Published before any other setup, so getInstance returns this service from here on.
        sMusicService = this;
        // The player is created before the session. Its audio session id callback is what later
        // attaches the sound effects.
        initializePlayer();

        mSession = new MediaSessionCompat(this, getClass().getSimpleName());
        LocalPlayback playback = new LocalPlayback(this);
        // Local playback is the starting point. The cast listener later replaces it through
        // switchToPlayback.
        mPlaybackManager = new PlaybackManager(getApplicationContext(), this, playback);
        mSession.setCallback(mPlaybackManager.getMediaSessionCallback());
        // These flags let the session receive media buttons, transport controls and queue commands
        // from controllers.
        mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS | MediaSessionCompat.FLAG_HANDLES_QUEUE_COMMANDS);
        // Browser clients can only connect after the session token has been handed to the service.
        setSessionToken(mSession.getSessionToken());
        // The session starts with the saved repeat and shuffle modes. Later changes arrive through
        // the listener's onRepeatModeChanged and onShuffleStateChanged.
        mSession.setRepeatMode(PlaybackHelper.getRepeatMode());
        mSession.setShuffleMode(PlaybackHelper.getShuffleMode());
        // From here on, metadata, queue, index, shuffle and repeat changes in QueueManager are
        // pushed into this session.
        QueueManager.getInstance().setListener(listener);
        // Makes sure a provider exists. The new instance is not stored here; the browse methods
        // reach it through getProvider.
        if(MusicProvider.getProvider() == null){
            new MusicProvider();
        }
        mSession.setSessionActivity(MediaNotificationManager.createContentIntent(this));
        // Publishes an initial playback state with no error message.
        mPlaybackManager.updatePlaybackState(null);

        // If the notification manager constructor throws RemoteException, the exception is logged
        // and the field is left unset.
        try
        {
            mMediaNotificationManager = new MediaNotificationManager(this);
        }catch (RemoteException e)
        {
            e.printStackTrace();
        }

        // Cast is set up only when Play Services is supported. getSharedInstance can throw
        // IllegalStateException, and in that case the service runs without cast. onDestroy checks
        // mCastSessionManager for null before removing the listener.
        if(Helper.isPlayServicesSupport(this))
        {
            try
            {
                mCastSessionManager = CastContext.getSharedInstance(this).getSessionManager();
                mCastSessionManagerListener = new CastSessionManagerListener();
                mCastSessionManager.addSessionManagerListener(mCastSessionManagerListener, CastSession.class);
            }catch(IllegalStateException e)
            {
                e.printStackTrace();
            }
        }

        // Kept so the cast callbacks can attach the session to the router or detach it.
        mMediaRouter = MediaRouter.getInstance(getApplicationContext());

        // Receivers are registered last and unregistered in onDestroy.
        registerReceivers();
    }

    /**
     * Every caller gets a root. In car UI mode the root is "car_mode", which onLoadChildren
     * answers with the top car menu. Otherwise the root is "default", which returnDefaultQueue
     * resolves through the provider.
     */
    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, Bundle rootHints)
    {
        if(MyMethod.isCarUiMode())
        {
            return new BrowserRoot("car_mode", null);
        }else
        {
            return new BrowserRoot("default", null);
        }
    }

    /**
     * Each case either sends its result directly or detaches it and sends it from a callback. In
     * car mode, known menu ids clear svcType so the next step starts fresh. The default branch
     * keeps svcType, so an album, playlist, program or artist id is read against the previous
     * category. Trace: "radio" lists three folders, "artist" sets svcType to "celebs", and a
     * chosen artist id turns it into "radio" and returns playable tracks.
     */
    @Override
    public void onLoadChildren(@NonNull final String parentId, @NonNull final Result<List<MediaItem>> result)
    {
        // The session is marked active on every browse request, not only when playback starts.
        mSession.setActive(true);
        if(MyMethod.isCarUiMode())
        {
            switch(parentId){
                case "my_queue":
                    svcType = "";
                    returnPlayerQueue(result);
                    break;
                case "downloads":
                    svcType = "";
                    returnDownloadQueue(result);
                    break;
                case "local_queue":
                    svcType = "";
                    returnLocalQueue(result);
                    break;
                case "car_mode":
                    svcType = "";
                    returnCarModeList(result);
                    break;
                case "browse":
                    svcType = "";
                    returnBrowseModeList(result);
                    break;
                case "radio":
                    svcType = "";
                    returnRadioList(result);
                    break;
                case "my_ralrorix":
                    svcType = "";
                    returnMyRalrorixList(result);
                    break;
                case "talk":
                    svcType = "";
                    getDefaultResult("talk", result);
                    break;
                case "newreleases":
                case "popular":
                case "myfavlibs":
                case "myplaylists":
                case "artist":
                case "genre":
                case "mood":
                    svcType = "";
                    getDefaultResult(parentId, result);
                    break;
                // Ids not listed here, such as album, playlist, program or artist ids, keep the
                // current svcType.
                default:
                    getDefaultResult(parentId, result);
                    break;
            }
        }else
        {
            // Outside car mode, svcType is not used and the provider resolves parentId.
            returnDefaultQueue(parentId, result);
        }


    }

    /**
     * Builds the top car menu. The first four folders are always present. The rest depend on state
     * checked at browse time.
     */
    private void returnCarModeList(final Result<List<MediaItem>> result)
    {
        // Detached before sending, following the same pattern as the asynchronous handlers.
        result.detach();
        final List<MediaItem> mediaItems = new ArrayList<>();
        mediaItems.add(QueueHelper.createBrowseItem("my_queue", "My Queue", "ic_car_my_queue"));
        mediaItems.add(QueueHelper.createBrowseItem("browse", "Browse", "ic_car_browse"));
        mediaItems.add(QueueHelper.createBrowseItem("radio", "Radio", "ic_car_radio"));
        mediaItems.add(QueueHelper.createBrowseItem("talk", "Ralrorix Talk", "ic_car_ralrorix_talk"));
        // Entries depend on state at browse time: My Ralrorix requires login, Downloads requires
        // premium and a non-empty download queue, and Local Files requires storage permission.
        if(PreferenceManager.isUserLoggedIn())
        {
            mediaItems.add(QueueHelper.createBrowseItem("my_ralrorix", "My Ralrorix", "ic_car_my_ralrorix"));
        }
        if(PreferenceManager.getPremiumState() && PlaybackHelper.getDownloadQueue().size() > 0)
        {
            mediaItems.add(QueueHelper.createBrowseItem("downloads", "Downloads", "ic_car_my_ralrorix"));
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
        {
            mediaItems.add(QueueHelper.createBrowseItem("local_queue", "Local Files", "ic_car_local_player"));
        }
        result.sendResult(mediaItems);
    }

    /**
     * Lists the player queue and switches playback to it. The switch happens before the items are
     * sent, whether or not the provider is initialized.
     */
    private void returnPlayerQueue(final Result<List<MediaItem>> result)
    {
        result.detach();
        if (MusicProvider.getProvider().isInitialized())
        {
            QueueManager.getInstance().switchToPlayerQueueAndPlay(-1);
            result.sendResult(MusicProvider.getProvider().getPlayerMediaItemList());
        }else
        {
            QueueManager.getInstance().switchToPlayerQueueAndPlay(-1);
            // The result is sent from this callback. A failed retrieval sends an empty list, so
            // the client always gets an answer.
            MusicProvider.getProvider().retrieveMediaAsync(success -> {
                if(success)
                {
                    result.sendResult(MusicProvider.getProvider().getPlayerMediaItemList());
                }else
                {
                    result.sendResult(new ArrayList<>());
                }
            });
        }
    }

    /**
     * Chooses the service code and the kind of reply, then requests car data from the network. The
     * reply is parsed into browsable folders (resultType 1) or playable items (resultType 2). For
     * playable replies, playback also starts. svcType is read and updated here, which makes the
     * result depend on the previous call.
     */
    private void getDefaultResult(final String serviceType, final Result<List<MediaItem>> result)
    {
        result.detach();
        int i = 0;
        String svcCode = "";
        // 1 = browsable list, 2 = playable list
        final int resultType;
        // These two ids are sent as their own service code, clear the stored category, and always
        // give a playable list.
        if(serviceType.equalsIgnoreCase("nowplaying")
                || serviceType.equalsIgnoreCase("myrecentplays"))
        {
            svcCode = serviceType;
            this.svcType  = "";
            resultType = 2;
        }else if(TextUtils.isEmpty(this.svcType))
        {
            switch (serviceType)
            {
                case "newreleases":
                    i = 0;
                    break;
                case "popular":
                    i = 1;
                    break;
                case "myfavlibs":
                    i = 2;
                    break;
                case "myplaylists":
                    i = 3;
                    break;
                case "talk":
                    i = 4;
                    break;
                case "artist":
                    i = 5;
                    break;
                case "genre":
                    i = 6;
                    break;
                case "mood":
                    i = 7;
                    break;
                default:
                    i = -1;
                    break;
            }
            switch (i)
            {
                case 0:
                    svcType = "album";
                    svcCode = "newreleases";
                    break;
                case 1:
                    svcType = "album";
                    svcCode = "popular";
                    break;
                case 2:
                    svcType = "myfavlibs";
                    svcCode = "myfavlibs";
                    break;
                case 3:
                    svcType = "myplaylists";
                    svcCode = "myplaylists";
                    break;
                case 4:
                    svcType = "talk";
                    svcCode = "talk";
                    break;
                case 5:
                    svcType = "celebs";
                    svcCode = "celebs";
                    break;
                case 6:
                    svcType = "genres";
                    svcCode = "genres";
                    break;
                case 7:
                    svcType = "moods";
                    svcCode = "moods";
                    break;
                // An id outside the eight categories returns here, before any request is made.
                default:
                    return;
            }
            resultType = 1;
        }else
        {
            switch (svcType) {
                case "talk":
                    i = 0;
                    break;
                case "myfavlibs":
                    i = 1;
                    break;
                case "myplaylists":
                    i = 2;
                    break;
                case "celebs":
                    i = 3;
                    break;
                case "moods":
                    i = 4;
                    break;
                case "genres":
                    i = 5;
                    break;
                case "radio":
                    i = 6;
                    break;
                case "episodes":
                    i = 7;
                    break;
                default:
                    i = -1;
                    break;
            }
            switch (i) {
                case 0:
                    svcType = "episodes";
                    break;
                case 1:
                    svcType = "album";
                    break;
                case 2:
                    svcType = "playlistdetail";
                    break;
                case 3:
                case 4:
                case 5:
                    svcType = "radio";
                    break;
                default:
                    break;

            }
            // The service code is whatever svcType became. The chosen item id travels separately
            // in the "id" parameter.
            svcCode = svcType;
            resultType = 2;
        }



        // The two caller-controlled values are URL-encoded before they go into the query. Language
        // and GUID come from stored preferences.
        VolleyRequest<JSONObject> request = new VolleyRequest<>(ApiHelper.genericCarData(), JSONObject.class, true);
        request.putParam("v", "1");
        request.putParam("scv", URLEncoder.encode(svcCode));
        request.putParam("id", URLEncoder.encode(serviceType));
        request.putParam("l", PreferenceManager.getPreferredLanguageCode());
        request.putParam("ip", PreferenceManager.getRalrorixGuid());

        // On success the reply is parsed according to resultType. If parsing throws, svcType is
        // cleared so the next browse starts at the first level. Any items already collected are
        // still sent.
        request.listener(response -> {
            List<MediaItem> mediaItems = new ArrayList<>();
            ArrayList<Song> tracks = new ArrayList<>();

            try
            {
                if(resultType == 2)
                {
                    processPlayableResponse(response, mediaItems, tracks);
                }else
                {
                    processBrowseResponse(serviceType, response, mediaItems);
                }
            }catch (Exception e)
            {
                e.printStackTrace();
                this.svcType = "";
            }
            // The playable reply starts playback at index 0 as well as listing items. Tracks win
            // over episodes. The talk queue is only played when the reply held episodes and no tracks.
            if(resultType == 2)
            {
                if(tracks.size() != 0)
                {
                    // A shuffle radio is set as the current radio before the parsed tracks are
                    // queued and played from index 0.
                    PlaybackHelper.setCurrentRadio(new Radio("", "Shuffle", "Shuffle", "", "", "", "shuffle", "", "", PreferenceManager.getPreferredLanguageCode(), 0));
                    PlaybackHelper.setRadioQueueAndPlay(tracks,0);
                }else if(mediaItems.size() != 0 && PlaybackHelper.getTalkQueue().size() != 0)
                {
                    PlaybackHelper.setTalkQueueAndPlay(PlaybackHelper.getTalkQueue(),0);
                }
            }
            result.sendResult(mediaItems);
        });
        // A network failure sends an empty list and clears svcType, so the next browse starts at
        // the first level.
        request.errorListener(error -> {
            error.printStackTrace();
            result.sendResult(new ArrayList<>());
            this.svcType = "";
        });
        // The request is queued under the car menu tag. The reply arrives on the listener above.
        RequestManager.getInstance().addToRequestQueue(request, "API_CAR_MENU");
    }

    /**
     * Sets the queue title, then copies the local queue into a new list. Each song becomes a
     * playable item, and the same copy is handed to setLocalQueueAndPlay. An empty local queue
     * sends an empty list.
     */
    private void returnLocalQueue(final Result<List<MediaItem>> result)
    {
        MusicProvider.getProvider().setQueueTitle("Local Files");
        result.detach();
        List<MediaItem> mediaItems = new ArrayList<>();
        ArrayList<Song> songList = new ArrayList<>(PlaybackHelper.getLocalQueue());
        for(int i=0; i< songList.size(); i++)
        {
            mediaItems.add(QueueHelper.createMediaItem(QueueHelper.convertToMetaData(songList.get(i))));
        }
        PlaybackHelper.setLocalQueueAndPlay(songList, -1);
        result.sendResult(mediaItems);
    }

    /**
     * Fixed browse menu. "nowplaying" is shown as Trending and is handled as a playable request in
     * getDefaultResult.
     */
    private void returnBrowseModeList(final Result<List<MediaItem>> result)
    {
        result.detach();
        final List<MediaItem> mediaItems = new ArrayList<>();
        mediaItems.add(QueueHelper.createBrowseItem("newreleases", "New Release", "ic_car_new_release"));
        mediaItems.add(QueueHelper.createBrowseItem("nowplaying", "Trending", "ic_car_trending"));
        mediaItems.add(QueueHelper.createBrowseItem("popular", "Popular", "ic_car_popular"));
        result.sendResult(mediaItems);
    }

    /**
     * Fixed radio menu. Each of the three ids sends svcType through celebs, genres or moods and on
     * to "radio".
     */
    private void returnRadioList(final Result<List<MediaItem>> result)
    {
        result.detach();
        final List<MediaItem> mediaItems = new ArrayList<>();
        mediaItems.add(QueueHelper.createBrowseItem("artist", "Artist", "ic_car_artist"));
        mediaItems.add(QueueHelper.createBrowseItem("genre", "Genre", "ic_car_genre"));
        mediaItems.add(QueueHelper.createBrowseItem("mood", "Mood", "ic_car_mood"));
        result.sendResult(mediaItems);
    }

    /**
     * Works the same way as returnLocalQueue, but uses the download queue and the Downloads title.
     */
    private void returnDownloadQueue(final Result<List<MediaItem>> result)
    {
        MusicProvider.getProvider().setQueueTitle("Downloads");
        result.detach();
        List<MediaItem> mediaItems = new ArrayList<>();
        ArrayList<Song> songList = new ArrayList<>(PlaybackHelper.getDownloadQueue());
        for(int i=0; i< songList.size(); i++)
        {
            mediaItems.add(QueueHelper.createMediaItem(QueueHelper.convertToMetaData(songList.get(i))));
        }
        PlaybackHelper.setDownloadQueueAndPlay(songList, -1);
        result.sendResult(mediaItems);
    }

    /**
     * Outside car mode, "default" or an empty id returns the provider's current list, and any
     * other id returns getMediaList for that id. When the provider is not yet initialized, the
     * result waits for asynchronous retrieval. An empty list is sent if retrieval fails.
     */
    private void returnDefaultQueue(final String parentId, final Result<List<MediaItem>> result)
    {
        if(parentId.equals("default") || parentId.equals(""))
        {
            result.detach();
            if (MusicProvider.getProvider().isInitialized())
            {
                result.sendResult(MusicProvider.getProvider().getCurrentMediaItemList());
            }else
            {
                // If retrieval fails, an empty list is sent from this callback.
                MusicProvider.getProvider().retrieveMediaAsync(success -> {
                    if(success)
                    {
                        result.sendResult(MusicProvider.getProvider().getCurrentMediaItemList());
                    }else
                    {
                        result.sendResult(new ArrayList<>());
                    }
                });
            }
        }else
        {
            if (MusicProvider.getProvider().isInitialized())
            {
                result.detach();
                result.sendResult(MusicProvider.getProvider().getMediaList(parentId));
            }else
            {
                result.detach();
                MusicProvider.getProvider().retrieveMediaAsync(success -> {
                    if(success)
                    {
                        result.sendResult(MusicProvider.getProvider().getMediaList(parentId));
                    }else
                    {
                        result.sendResult(new ArrayList<>());
                    }
                });
            }
        }


    }

    /**
     * Fixed My Ralrorix menu. "myrecentplays" skips the category step in getDefaultResult and is
     * fetched as a playable list.
     */
    private void returnMyRalrorixList(final Result<List<MediaItem>> result)
    {
        result.detach();
        final List<MediaItem> mediaItems = new ArrayList<>();
        mediaItems.add(QueueHelper.createBrowseItem("myfavlibs", "My Favorites", "ic_car_favorite"));
        mediaItems.add(QueueHelper.createBrowseItem("myplaylists", "My Playlists", "ic_car_playlist"));
        mediaItems.add(QueueHelper.createBrowseItem("myrecentplays", "Recently Played", "ic_car_recent"));
        result.sendResult(mediaItems);
    }

    /**
     * Fills the caller's lists from a playable reply. When svcType is "episodes", "episode_list"
     * is read into Episode objects and stored as the talk queue. Otherwise "tracks" is read into
     * Song objects. A missing array throws JSONException to the caller. svcType is cleared only
     * after a successful parse.
     */
    private void processPlayableResponse(final JSONObject object, List<MediaItem> mediaItems, ArrayList<Song> trackList) throws JSONException
    {
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        if(svcType.equalsIgnoreCase("episodes"))
        {
            ArrayList<Episode> episodeList = gson.fromJson(object.getJSONArray("episode_list").toString(),
                    new TypeToken<ArrayList<Episode>>(){}.getType());
            PlaybackHelper.setTalkQueue(episodeList);
            for (int i = 0; i < episodeList.size(); i++)
            {
                mediaItems.add(QueueHelper.createMediaItem(QueueHelper.convertToMetaData(episodeList.get(i))));
            }
        }else
        {
            // trackList belongs to the caller, which uses its size to decide whether to start
            // radio playback. It is cleared first so it holds only this reply's tracks.
            trackList.clear();
            trackList.addAll(gson.fromJson(object.getJSONArray("tracks").toString(),
                    new TypeToken<ArrayList<Song>>()
                    {
                    }.getType()));

            for (int i = 0; i < trackList.size(); i++)
            {
                mediaItems.add(QueueHelper.createMediaItem(QueueHelper.convertToMetaData(trackList.get(i))));
            }
        }

        svcType = "";
    }

    /**
     * Turns a browse reply into folders whose ids become the next request's id. Each branch reads
     * a different array and different key names. An unmatched svcType adds nothing, and a missing
     * key throws JSONException.
     */
    private void processBrowseResponse(final String mediaId, final JSONObject object, List<MediaItem> mediaItems) throws JSONException
    {

        // The two library ids are checked by mediaId before svcType. They come from the My Ralrorix
        // menu, not from the album/talk/radio branches below.
        if(mediaId.equalsIgnoreCase("myplaylists"))
        {
            JSONArray json = object.getJSONArray("playlists");
            for (int i = 0; i < json.length(); i++) {
                JSONObject playlist = json.getJSONObject(i);
                mediaItems.add(QueueHelper.createBrowseItem(playlist.getString("pl_id"), playlist.getString("title"), playlist.getString("image_url")));
            }
        }else if(mediaId.equalsIgnoreCase("myfavlibs"))
        {
            JSONArray json = object.getJSONArray("albums");
            for (int i = 0; i < json.length(); i++) {
                JSONObject album = json.getJSONObject(i);
                mediaItems.add(QueueHelper.createBrowseItem(album.getString("album_id"), album.getString("title"), album.getString("image_url_250")));
            }
        }else if(svcType.equalsIgnoreCase("album"))
        {
            JSONArray json = object.getJSONArray("albums");
            for (int i = 0; i < json.length(); i++) {
                JSONObject album = json.getJSONObject(i);
                mediaItems.add(QueueHelper.createBrowseItem(album.getString("album_id"), album.getString("title"), album.getString("image_url_250")));
            }
        }else if(svcType.equalsIgnoreCase("talk"))
        {
            JSONArray json = object.getJSONArray("program_exclusive");
            for (int i = 0; i < json.length(); i++) {
                JSONObject program = json.getJSONObject(i);
                // The program's feed id is used as the folder id. Its name is passed through
                // Helper.getDecodedString before display.
                mediaItems.add(QueueHelper.createBrowseItem(program.getString("vendor_feed_url_id"),
                        Helper.getDecodedString(program.getString("program_name")), program.getString("program_image_mobile")));
            }
        }else if(svcType.equalsIgnoreCase("celebs")
                || svcType.equalsIgnoreCase("genres")
                || svcType.equalsIgnoreCase("moods"))
        {
            // Artists, genres and moods all share the "celebs" array and the same key names.
            JSONArray json = object.getJSONArray("celebs");
            for (int i = 0; i < json.length(); i++) {
                JSONObject celebs = json.getJSONObject(i);
                mediaItems.add(QueueHelper.createBrowseItem(celebs.getString("id"), celebs.getString("name"), celebs.getString("profileImg")));
            }
        }
    }

    /**
     * Swaps the PlaybackManager between local and cast playback as Cast sessions begin and end.
     * Only the started, ending and ended callbacks do anything.
     */
    private class CastSessionManagerListener implements SessionManagerListener<CastSession>
    {

        @Override
        public void onSessionEnded(CastSession session, int error)
        {
            // Before switching back to a new LocalPlayback, the router is detached and the session
            // returns to local music-stream volume.
            LocalPlayback playback = new LocalPlayback(MusicService.this);
            mMediaRouter.setMediaSessionCompat(null);
            mSession.setPlaybackToLocal(AudioManager.STREAM_MUSIC);
            mPlaybackManager.switchToPlayback(playback, true);
        }

        @Override
        public void onSessionResumed(CastSession session, boolean wasSuspended)
        {

        }

        @Override
        public void onSessionStarted(CastSession session, String sessionId)
        {
            EventHelper.eventFeatureUsed("Chromecast");
            CastPlayback playback = new CastPlayback(MusicService.this);
            // The session takes remote volume from getVolumeProvider, and the router is given the
            // session before playback moves to the cast device.
            mSession.setPlaybackToRemote(getVolumeProvider());
            mMediaRouter.setMediaSessionCompat(mSession);
            mPlaybackManager.switchToPlayback(playback, true);
        }

        @Override
        public void onSessionStarting(CastSession session)
        {
        }

        @Override
        public void onSessionStartFailed(CastSession session, int error)
        {
        }

        @Override
        public void onSessionEnding(CastSession session)
        {
            // The stream position is recorded while the cast session is still ending, before
            // onSessionEnded switches playback.
            mPlaybackManager.getPlayback().updateLastKnownStreamPosition();
        }

        @Override
        public void onSessionResuming(CastSession session, String sessionId)
        {
        }

        @Override
        public void onSessionResumeFailed(CastSession session, int error)
        {
        }

        @Override
        public void onSessionSuspended(CastSession session, int reason)
        {
        }
    }

    /**
     * The two custom actions go to the sleep timer and connectivity receivers created as fields.
     */
    private void registerReceivers()
    {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.ralrorix.android.sleeptimer");
        registerReceiver(mSleepTimerReceiver, filter);

        IntentFilter connectivityFilter = new IntentFilter();
        connectivityFilter.addAction("com.ralrorix.android.CONNECTIVITY_CHANGE");
        registerReceiver(mConnectivityReceiver, connectivityFilter);
    }

    @Override
    public void onPlaybackStart()
    {
        // Marks the session active and starts the notification when playback begins.
        mSession.setActive(true);
        mMediaNotificationManager.startNotification();
    }

    @Override
    public void onPlaybackStop()
    {
        // Marks the session inactive and stops the notification when playback stops.
        mSession.setActive(false);
        mMediaNotificationManager.stopNotification(true);
    }

    /**
     * Both receivers are field initializers, so they already exist when onCreate calls
     * registerReceivers.
     */
    BroadcastReceiver mSleepTimerReceiver = new SleepTimerReceiver();

    BroadcastReceiver mConnectivityReceiver = new ConnectionReceiver();

    /**
     * Creates the player with a default track selector. Only the audio session id callback has
     * behaviour; it attaches the sound effects to whatever session the audio renderer reports.
     */
    public void initializePlayer()
    {
        DefaultTrackSelector trackSelector = new DefaultTrackSelector();
        mExoPlayer = ExoPlayerFactory.newSimpleInstance(this, trackSelector);
        mExoPlayer.addAudioDebugListener(new AudioRendererEventListener() {
            @Override
            public void onAudioEnabled(DecoderCounters counters) {

            }

            @Override public void onAudioSessionId(int sessionId) {
                // Effects are attached only for a non-zero session id. Any previous effect
                // instance is released first, so each effect is bound to a single session at a
                // time.
                if (sessionId != 0) {
                    try {
                        if (mEqualizer != null) {
                            mEqualizer.release();
                        }
                        // Each effect uses priority 0 on the reported session and is enabled from
                        // the saved equalizer switch.
                        mEqualizer = new Equalizer(0, sessionId);
                        mEqualizer.setEnabled(PreferenceManager.getEqualizerState());
                        // A saved position below the preset count selects that preset. Any higher
                        // value means custom band levels. Example: with 10 presets, position 10
                        // applies the saved per-band values.
                        if (PreferenceManager.getEqualizerPresetPosition() < mEqualizer.getNumberOfPresets()) {
                            mEqualizer.usePreset((short) PreferenceManager.getEqualizerPresetPosition());
                        } else {
                            // Band indexes run from 0 to getNumberOfBands()-1; each stored bar
                            // position is a level above the lowest, as EqualizerActivity sets it.
                            for (short b = 0; b < mEqualizer.getNumberOfBands(); b++) {
                                // Example: with a band range of -1500..1500 millibels, a saved
                                // position of 1500 sets the band to 0.
                                mEqualizer.setBandLevel(b, (short) (mEqualizer.getBandLevelRange()[0] + PreferenceManager.getEqualizerSeek(b)));
                            }
                        }
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                        PreferenceManager.setEqualizerState(false);
                    }

                    try {
                        if (mBassBoost != null) {
                            mBassBoost.release();
                        }
                        mBassBoost = new BassBoost(0, sessionId);
                        mBassBoost.setEnabled(PreferenceManager.getEqualizerState());
                        // The saved bass boost value is narrowed to short before it is set as the
                        // strength.
                        mBassBoost.setStrength((short) PreferenceManager.getBassBoost());
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                        PreferenceManager.setEqualizerState(false);
                    }

                    try {
                        if (mVirtualizer != null) {
                            mVirtualizer.release();
                        }
                        mVirtualizer = new Virtualizer(0, sessionId);
                        mVirtualizer.setEnabled(PreferenceManager.getEqualizerState());
                        // The saved surround value is narrowed to short before it is set as the
                        // virtualizer strength.
                        mVirtualizer.setStrength((short) PreferenceManager.getSurroundSound());
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                        PreferenceManager.setEqualizerState(false);
                    }
                }

            }
            @Override
            public void onAudioDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs) {

            }

            @Override
            public void onAudioInputFormatChanged(Format format) {

            }

            @Override
            public void onAudioSinkUnderrun(int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs) {

            }



            @Override
            public void onAudioDisabled(DecoderCounters counters) {

            }


        });

    }

    @Override
    public void onDestroy()
    {
        // Teardown runs in this order: notification, playback stop, cast listener, session,
        // effects, then receivers. The cast listener is removed only if cast was set up.
        mMediaNotificationManager.onDestroy();
        mPlaybackManager.handleStopRequest(null);
        if(mCastSessionManager != null)
        {
            mCastSessionManager.removeSessionManagerListener(mCastSessionManagerListener, CastSession.class);
        }
        mSession.release();
        if (mEqualizer != null) {
            mEqualizer.release();
        }
        if (mBassBoost != null) {
            mBassBoost.release();
        }
        if (mVirtualizer != null) {
            mVirtualizer.release();
        }

        try
        {
            // This call is also wrapped, even though unregisterReceivers catches its own
            // exceptions.
            unregisterReceivers();
        }catch(Exception e)
        {
            e.printStackTrace();
        }

    }

    private void unregisterReceivers()
    {
        try
        {
            // unregisterReceiver throws if a receiver is not registered. Both calls share one try
            // block, and the exception is logged.
            unregisterReceiver(mSleepTimerReceiver);
            unregisterReceiver(mConnectivityReceiver);
        }catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Builds a relative volume provider from the music stream's current and maximum volume at call
     * time. Adjustments change the device's own music stream and then report its new level.
     * Example: at 7 of 15, direction 1 raises the stream to 8 and reports 8. A direction of 0 only
     * re-reports the current level.
     */
    private VolumeProviderCompat getVolumeProvider()
    {

        AudioManager audio       = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        int currentVolume        = audio.getStreamVolume(android.media.AudioManager.STREAM_MUSIC);
        int maxVolume            = audio.getStreamMaxVolume(android.media.AudioManager.STREAM_MUSIC);

        return new VolumeProviderCompat(VolumeProviderCompat.VOLUME_CONTROL_RELATIVE, maxVolume, currentVolume) {

            @Override
            public void onAdjustVolume(int direction) {

                // This flag asks AudioManager to make no sound or vibration when the volume
                // changes.
                int flag = AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE;

                if (direction == 1) {
                    audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, flag);

                } else if (direction == -1) {

                    audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, flag);
                }

                setCurrentVolume(audio.getStreamVolume(AudioManager.STREAM_MUSIC));

            }
        };

    }

    /**
     * Builds the session playback state from the manager's available actions. The position is -1
     * when there is no connected playback, and the speed is 1. The elapsedRealtime timestamp lets
     * clients extrapolate the position. The active queue item id is set only when QueueManager has
     * a current item.
     */
    @Override
    public void onPlaybackStateUpdated(int state, String error)
    {
        Playback playback = mPlaybackManager.getPlayback();
        long currentPosition = playback != null && playback.isConnected() ? playback.getCurrentStreamPosition() : -1;
        PlaybackStateCompat.Builder playbackState = new PlaybackStateCompat.Builder().setActions(mPlaybackManager.getAvailableActions());
        float PLAYBACK_SPEED = 1;
        playbackState.setState(state, currentPosition, PLAYBACK_SPEED, SystemClock.elapsedRealtime());
        MediaSessionCompat.QueueItem item = QueueManager.getInstance().getCurrentQueueItem();
        if(item != null)
        {
            playbackState.setActiveQueueItemId(item.getQueueId());
        }
        mSession.setPlaybackState(playbackState.build());
    }


    /**
     * Any exception while reaching the playback, for example a missing playback, is logged and
     * reported as not playing.
     */
    public boolean isPlaying(){
        try
        {
            return mPlaybackManager.getPlayback().isPlaying();
        }catch (Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }


    public SimpleExoPlayer getExoPlayer() {
        return mExoPlayer;
    }

    /**
     * After this call, getExoPlayer returns null until initializePlayer runs again.
     */
    public void releasePlayer() {
        mExoPlayer.release();
        mExoPlayer = null;

    }

    /**
     * Registered with QueueManager in onCreate. It copies queue, metadata, shuffle and repeat
     * changes into the session. Any change of the current index triggers a play request.
     */
    public MetadataUpdateListener listener = new MetadataUpdateListener() {
        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata)
        {
            try
            {
                // A failure to set metadata is logged and otherwise ignored.
                mSession.setMetadata(metadata);
            }catch(Exception e)
            {
                e.printStackTrace();
            }
        }

        @Override
        public void onMetadataRetrieveError()
        {
            // A metadata lookup failure is published as a playback state carrying the message "No
            // metadata".
            mPlaybackManager.updatePlaybackState("No metadata");
        }

        @Override
        public void onCurrentQueueIndexUpdated(int queueIndex)
        {
            mPlaybackManager.handlePlayRequest();
        }

        // Queue updates replace the session queue but leave the title unchanged. Failures are
        // written to the exception log file.
        @Override
        public void onQueueUpdated(String title, List<MediaSessionCompat.QueueItem> newQueue)
        {
            try
            {
                mSession.setQueue(newQueue);
            }catch (Exception e)
            {
                Logger.writeExceptionFile(e);
            }
        }

        // A queue switch also changes the title, both in the provider and in the session.
        @Override
        public void onPlayingQueueSwitch(String newTitle, List<MediaSessionCompat.QueueItem> newQueue) {
            try
            {
                mSession.setQueue(newQueue);
            }catch (Exception e)
            {
                Logger.writeExceptionFile(e);
            }
            MusicProvider.getProvider().setQueueTitle(newTitle);
            mSession.setQueueTitle(newTitle);

        }

        @Override
        public void onShuffleStateChanged(int shuffleState) {
            mSession.setShuffleMode(shuffleState);

        }

        @Override
        public void onRepeatModeChanged(int repeatMode) {
            mSession.setRepeatMode(repeatMode);

        }
    };

    /**
     * The intent is ignored. START_STICKY asks the system to recreate the service after it is
     * killed, with a null intent on restart.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {


        return START_STICKY;
    }


}
