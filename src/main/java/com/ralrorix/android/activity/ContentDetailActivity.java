/*
 * Opens one detail screen for an album, a playlist or a talk program, and takes the content either
 * from a link in the launching intent or from intent extras. onCreate runs processDeepLink, which
 * fills load, from, contentOrigin and the matching one of mAlbum, mPlaylist or mProgram, then
 * calls attachFragmentToView to map load to a fragment. The three load*Fragment methods replace
 * the root_view container, name the back stack entry after the content id and record the fragment
 * in currentFragment, which the WithTransition variants later need as the exiting fragment. Back
 * navigation goes to HomeActivity when the screen came from a link.
 */
package com.ralrorix.android.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.fragment.app.Fragment;
import androidx.transition.Transition;
import androidx.transition.TransitionInflater;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.ralrorix.android.R;
import com.ralrorix.android.data.Album;
import com.ralrorix.android.data.Playlist;
import com.ralrorix.android.data.Program;
import com.ralrorix.android.fragment.AlbumFragment;
import com.ralrorix.android.fragment.MyPlaylistFragment;
import com.ralrorix.android.fragment.PublicPlaylistFragment;
import com.ralrorix.android.fragment.TalkProgramFragment;
import com.ralrorix.android.interfaces.ContentDetailActivityInterface;
import com.ralrorix.android.singleton.App;
import com.ralrorix.android.utils.Helper;
import com.ralrorix.android.utils.IntentHelper;
import com.ralrorix.android.utils.Logger;
import com.ralrorix.android.utils.PlaybackHelper;
import com.ralrorix.android.utils.PreferenceManager;
import com.ralrorix.android.utils.ShareHelper;

import java.util.List;

public class ContentDetailActivity extends BaseActivity implements ContentDetailActivityInterface {

    /**
     * load names the content kind, and attachFragmentToView uses it to pick the fragment; a null
     * or empty load attaches no fragment at all.
     */
    String from = "", load = "";
    /**
     * Only the model that matches load is filled from the link or the extras, and its id also
     * names the back stack entry and the shared element.
     */
    Album mAlbum = new Album();
    Playlist mPlaylist = new Playlist();
    Program mProgram = new Program();
    /**
     * Set to "Share" for every link, otherwise read from the content_origin extra when present;
     * every fragment receives it unchanged.
     */
    private String contentOrigin;

    private Fragment currentFragment;

    /**
     * Set when the link's last segment contains "-play"; only the online album fragment receives
     * it.
     */
    private boolean isPlay = false;

    @Override
    protected int getContentViewId() {
        return R.layout.activity_content_detail;
    }

    @Override
    protected int getNavigationMenuItemId() {
        return R.id.action_discover;
    }

    /**
     * True once a link has been handled; onBackPressed then leaves for HomeActivity instead of
     * popping back stack entries.
     */
    private boolean fromDeeplink = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBaseCoordinatorLayout();
        // A link lookup finishes asynchronously, so the login reminder sheet can appear before the
        // detail fragment is attached.
        processDeepLink();

        if (!PreferenceManager.isUserLoggedIn()) {
            Helper.loginReminderSheet(mContext);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Fills the model and load from the intent data URI or from the extras, then attaches the
     * fragment; with a URI this happens inside the Task completion callback, so attachment comes
     * after onCreate returns.
     */
    private void processDeepLink() {
        if (getIntent().getData() != null) {
            FirebaseAnalytics.getInstance(App.getInstance());
            // Registering the listener with this activity makes the Task deliver it on the main
            // thread and drop it once the activity stops.
            FirebaseDynamicLinks.getInstance().getDynamicLink(getIntent()).addOnCompleteListener(this, task -> {

                        Uri deepLink = null;
                        // A resolved dynamic link supplies its target link; when the lookup fails
                        // or has no result, the raw intent URI is parsed instead.
                        if (task.isSuccessful() && task.getResult() != null) {
                            PendingDynamicLinkData pendingDynamicLinkData = task.getResult();
                            if (pendingDynamicLinkData != null)
                                deepLink = pendingDynamicLinkData.getLink();
                        } else {
                            deepLink = getIntent().getData();
                        }

                        if (deepLink != null) {
                            deepLink.toString().contains("?msgplt=push");

                            Logger.d("ContentDetail deepLink", deepLink);
                            contentOrigin = "Share";

                            List<String> pathSegments = deepLink.getPathSegments();
                            String lastPath = deepLink.getLastPathSegment();
                            Logger.e("lastPath", lastPath);

                            // With no last segment no id is parsed and load keeps its prior value,
                            // so the later attach usually adds nothing.
                            if (lastPath != null) {
                                String[] dataPath;
                                // A segment such as name-45-play splits on "-play" into [name-45],
                                // so code that takes the final element gets name-45; without
                                // "-play", name-45 splits on "-" into [name, 45] and the final
                                // element is 45.
                                if (lastPath.contains("-play")) {
                                    dataPath = lastPath.trim().split("-play");
                                    Logger.e("lastPath 1", lastPath);
                                    isPlay = true;
                                } else {
                                    dataPath = lastPath.trim().split("-");
                                    Logger.e("dataPath", dataPath);
                                }

                                // Web links: resolveContentType names the kind from the URI, and
                                // the path shape within each kind decides where the id sits.
                                if (deepLink.getHost().equalsIgnoreCase("www.ralrorix.com")) {
                                    from = "android.intent.action.VIEW";
                                    load = ShareHelper.resolveContentType(deepLink);

                                    switch (load) {
                                        case "album":
                                            if (pathSegments.contains("album") || pathSegments.contains("movie")) {
                                                // Song links end in a song segment whose final dash
                                                // part is the song id, and the album segment sits
                                                // just before it.
                                                if (pathSegments.contains("play") || pathSegments.contains("song")) {
                                                    String[] dataPaths = lastPath.trim().split("-");
                                                    // The album id then comes from the segment before the song
                                                    lastPath = pathSegments.get(pathSegments.size() - 2);

                                                    // For song-789-play the song id is the element
                                                    // before "play", 789; song-789 also gives 789 as the
                                                    // final element. Playback starts and the song info
                                                    // screen opens on top of this one.
                                                    if (dataPaths[dataPaths.length - 1].equalsIgnoreCase("play")) {
                                                        PlaybackHelper.fetchAndPlayBySongIds(dataPaths[dataPaths.length - 2], "track", dataPaths[dataPaths.length - 2], true);
                                                        Bundle bundle = new Bundle();
                                                        bundle.putString("id", dataPaths[dataPaths.length - 2]);
                                                        IntentHelper.launch(mContext, SongInfoDetailsActivity.class, bundle);
                                                    } else {
                                                        PlaybackHelper.fetchAndPlayBySongIds(dataPaths[dataPaths.length - 1], "track", dataPaths[dataPaths.length - 1], true);
                                                        Bundle bundle = new Bundle();
                                                        bundle.putString("id", dataPaths[dataPaths.length - 1]);
                                                        IntentHelper.launch(mContext, SongInfoDetailsActivity.class, bundle);
                                                    }
                                                }
                                                // Recomputed from lastPath, which on a song link now
                                                // holds the album segment: album-45-play gives id 45
                                                // and starts album playback, album-45 gives id 45
                                                // with no playback.
                                                dataPath = lastPath.trim().split("-");
                                                if (dataPath[dataPath.length - 1].equalsIgnoreCase("play")) {
                                                    mAlbum.setAlbumId(dataPath[dataPath.length - 2]);
                                                    PlaybackHelper.fetchAndPlayByAlbumId(mAlbum.getAlbumId(), false, true, mContext);
                                                } else {
                                                    mAlbum.setAlbumId(dataPath[dataPath.length - 1]);
                                                }
                                            } else {
                                                // Paths without an album or movie segment use the
                                                // earlier split, whose final element is taken as the
                                                // id.
                                                mAlbum.setAlbumId(dataPath[dataPath.length - 1]);
                                            }
                                            break;
                                        case "public_playlist":
                                            mPlaylist.setType("public");
                                            // A path with a p segment carries the bare id as its
                                            // last segment; otherwise the id is the final
                                            // dash-separated part.
                                            if (pathSegments.contains("p")) {
                                                mPlaylist.setId(lastPath);
                                            } else {
                                                mPlaylist.setId(dataPath[dataPath.length - 1]);
                                            }
                                            break;
                                        case "myplaylist":
                                            // Private playlists open in the public playlist
                                            // fragment, marked by type private and with the id
                                            // stored through setCId rather than setId.
                                            load = "public_playlist";
                                            mPlaylist.setType("private");

                                            if (pathSegments.contains("mp")) {
                                                mPlaylist.setCId(lastPath);
                                            } else {
                                                mPlaylist.setCId(dataPath[dataPath.length - 1]);
                                            }
                                            break;

                                        case "program":
                                            // A show segment means the last segment is the bare
                                            // program id; an episode segment means
                                            // programId:episodeId, so 12:345 gives program 12,
                                            // plays episode 345 and raises the inherited
                                            // openPlayerViewByDefault flag.
                                            if (pathSegments.contains("show")) {
                                                mProgram.setProgramId(lastPath);
                                            } else if (pathSegments.contains("episode")) {
                                                String[] episodeResult = lastPath.trim().split(":");
                                                mProgram.setProgramId(episodeResult[0]);
                                                PlaybackHelper.getEpisodeDetailsByIdAndPlay(mContext, episodeResult[1]);
                                                openPlayerViewByDefault = true;
                                            } else {
                                                // Otherwise the second-to-last dash part is the
                                                // program id and a digits-only last part is played
                                                // as an episode: talk-12-345 gives program 12 and
                                                // plays 345, while talk-12-about gives program 12
                                                // with no playback.
                                                mProgram.setProgramId(dataPath[dataPath.length - 2]);

                                                if (TextUtils.isDigitsOnly(dataPath[dataPath.length - 1])) {
                                                    PlaybackHelper.getEpisodeDetailsByIdAndPlay(mContext, dataPath[dataPath.length - 1]);
                                                }
                                            }
                                            break;
                                    }
                                } else if (deepLink.getHost().equalsIgnoreCase("raa.ag")) {
                                    from = "android.intent.action.VIEW";

                                    load = ShareHelper.resolveContentType(deepLink);

                                    switch (load) {
                                        case "public_playlist":
                                            mPlaylist.setId(lastPath.substring(1));
                                            break;
                                        case "myplaylist":
                                            load = "public_playlist";
                                            mPlaylist.setType("private");
                                            mPlaylist.setId(lastPath.substring(2));
                                            break;
                                        case "album":
                                            mAlbum.setAlbumId(lastPath.substring(1));
                                            // After the leading character is dropped, a value such
                                            // as 45-play splits into [45, play], so the id becomes
                                            // 45 and album playback starts.
                                            dataPath = mAlbum.getAlbumId().trim().split("-");
                                            if (dataPath[dataPath.length - 1].equalsIgnoreCase("play")) {
                                                mAlbum.setAlbumId(dataPath[dataPath.length - 2]);
                                                PlaybackHelper.fetchAndPlayByAlbumId(mAlbum.getAlbumId(), false, true, mContext);
                                            }
                                            break;
                                        case "program":
                                            // A last segment starting with s holds a show id after
                                            // that letter; any other is a prefix character, the
                                            // program id and the episode id, as in x12:345, which
                                            // gives program 12 and episode 345.
                                            if (lastPath.startsWith("s")) {
                                                mProgram.setProgramId(lastPath.substring(1));
                                            } else {
                                                String[] episodeResult = lastPath.trim().split(":");
                                                mProgram.setProgramId(episodeResult[0].substring(1));
                                                PlaybackHelper.getEpisodeDetailsByIdAndPlay(mContext, episodeResult[1]);
                                                openPlayerViewByDefault = true;
                                            }
                                            break;
                                    }
                                } else if (deepLink.getScheme().equalsIgnoreCase("ralrorix")) {
                                    from = "android.intent.action.VIEW";

                                    switch (deepLink.getHost()) {
                                        case "music":
                                            load = "album";
                                            mAlbum.setAlbumId(lastPath);

                                            dataPath = mAlbum.getAlbumId().trim().split("-");

                                            if (dataPath[dataPath.length - 1].equalsIgnoreCase("play")) {
                                                mAlbum.setAlbumId(dataPath[dataPath.length - 2]);
                                                PlaybackHelper.fetchAndPlayByAlbumId(mAlbum.getAlbumId(), false, true, mContext);
                                            }
                                            break;
                                        case "playlist":
                                            load = "public_playlist";
                                            mPlaylist.setType("public");
                                            mPlaylist.setId(lastPath);
                                            break;
                                        case "shows":
                                            load = "program";
                                            mProgram.setProgramId(lastPath);
                                            break;
                                    }
                                }
                            }

                            // Runs even when no branch matched; with an empty load no fragment is
                            // added, but fromDeeplink still turns on.
                            attachFragmentToView();
                            fromDeeplink = true;
                        }
                    }
            );
        } else {
            // Launched from inside the app. The load extra must be present, because a switch on a
            // null String throws NullPointerException. The public playlist kinds also need a
            // Playlist parcelable under data, whose id, name and image are then overwritten from
            // the extras.
            Intent data = getIntent();
            from = data.getStringExtra("from");
            load = data.getStringExtra("load");

            if (data.hasExtra("content_origin")) {
                contentOrigin = data.getStringExtra("content_origin");
            }

            switch (load) {
                case "album":
                    mAlbum.setAlbumId(data.getStringExtra("album_id"));
                    mAlbum.setAlbumName(data.getStringExtra("album_title"));
                    mAlbum.setAlbumArt(data.getStringExtra("album_image"));
                    break;
                // Here myplaylist keeps its own load value, so attachFragmentToView opens
                // MyPlaylistFragment; the link path rewrites it to public_playlist instead.
                case "myplaylist":
                    mPlaylist.setType("private");
                    mPlaylist.setId(data.getStringExtra("playlist_id"));
                    mPlaylist.setPlName(data.getStringExtra("playlist_title"));
                    mPlaylist.setPlImage(data.getStringExtra("playlist_image"));
                    break;

                case "public_playlist_offline":
                    mPlaylist = getIntent().getParcelableExtra("data");
                    mPlaylist.setType("public");
                    mPlaylist.setId(data.getStringExtra("playlist_id"));
                    mPlaylist.setPlName(data.getStringExtra("playlist_title"));
                    mPlaylist.setPlImage(data.getStringExtra("playlist_image"));
                    break;
                case "album_offline":
                    mAlbum.setAlbumId(data.getStringExtra("album_id"));
                    mAlbum.setAlbumName(data.getStringExtra("album_title"));
                    mAlbum.setAlbumArt(data.getStringExtra("album_image"));
                    break;
                case "program":
                    mProgram.setProgramId(data.getStringExtra("program_id"));
                    mProgram.setProgramName(data.getStringExtra("program_title"));
                    mProgram.setProgramThumb150(data.getStringExtra("program_image"));
                    break;
                case "public_playlist":
                    mPlaylist = getIntent().getParcelableExtra("data");
                    mPlaylist.setType("public");
                    mPlaylist.setId(data.getStringExtra("playlist_id"));
                    mPlaylist.setPlName(data.getStringExtra("playlist_title"));
                    mPlaylist.setPlImage(data.getStringExtra("playlist_image"));
                    break;
            }
            attachFragmentToView();
        }
    }

    /**
     * Maps load to exactly one fragment. Each offline kind differs from its online kind only in
     * the boolean passed second to newInstance, and only the online album gets isPlay.
     */
    private void attachFragmentToView() {
        if (!TextUtils.isEmpty(load)) {
            switch (load) {
                case "album_offline":
                    loadAlbumFragment(AlbumFragment.newInstance(mAlbum, true, contentOrigin, false));
                    break;
                case "myplaylist":
                    loadPlFragment(MyPlaylistFragment.newInstance(mPlaylist, contentOrigin));
                    break;
                case "public_playlist_offline":
                    loadPlFragment(PublicPlaylistFragment.newInstance(mPlaylist, true, contentOrigin));
                    break;
                case "album":
                    loadAlbumFragment(AlbumFragment.newInstance(mAlbum, false, contentOrigin, isPlay));
                    break;
                case "public_playlist":
                    loadPlFragment(PublicPlaylistFragment.newInstance(mPlaylist, false, contentOrigin));
                    break;
                case "program":
                    // A program with no id launches HomeActivity instead, and this activity is not
                    // finished.
                    if (!TextUtils.isEmpty(mProgram.getProgramId())) {
                        loadProgramFragment(TalkProgramFragment.newInstance(mProgram, contentOrigin));
                    } else {
                        IntentHelper.launch(mContext, HomeActivity.class);
                    }
                    break;
            }
        }
    }

    /**
     * Replaces whatever fills root_view, tags the fragment with its simple class name and names
     * the back stack entry after the album id; onBackPressed counts these entries. The transitions
     * are set only from API 21.
     */
    public void loadAlbumFragment(AlbumFragment fragment) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Inflate transitions to apply
            Transition changeTransform = TransitionInflater.from(this).
                    inflateTransition(R.transition.default_transition);
            Transition explodeTransform = TransitionInflater.from(this).
                    inflateTransition(android.R.transition.no_transition);

            // Setup enter transition on the fragment
            fragment.setSharedElementEnterTransition(changeTransform);
            fragment.setEnterTransition(explodeTransform);
        }

        getSupportFragmentManager().beginTransaction()
                .addToBackStack(mAlbum.getAlbumId())
                .replace(R.id.root_view, fragment, fragment.getClass().getSimpleName())
                .commit();

        currentFragment = fragment;
    }

    /**
     * Takes any Fragment because both playlist fragments pass through it; the entry is named with
     * mPlaylist.getId().
     */
    public void loadPlFragment(Fragment fragment) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Inflate transitions to apply
            Transition changeTransform = TransitionInflater.from(this).
                    inflateTransition(R.transition.default_transition);
            Transition explodeTransform = TransitionInflater.from(this).
                    inflateTransition(android.R.transition.no_transition);

            // Setup enter transition on the fragment
            fragment.setSharedElementEnterTransition(changeTransform);
            fragment.setEnterTransition(explodeTransform);
        }

        getSupportFragmentManager().beginTransaction()
                .addToBackStack(mPlaylist.getId())
                .replace(R.id.root_view, fragment, fragment.getClass().getSimpleName())
                .commit();

        currentFragment = fragment;
    }

    /**
     * Same steps for programs; the entry is named with the program id.
     */
    public void loadProgramFragment(TalkProgramFragment fragment) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Inflate transitions to apply
            Transition changeTransform = TransitionInflater.from(this).
                    inflateTransition(R.transition.default_transition);
            Transition explodeTransform = TransitionInflater.from(this).
                    inflateTransition(android.R.transition.no_transition);

            // Setup enter transition on the fragment
            fragment.setSharedElementEnterTransition(changeTransform);
            fragment.setEnterTransition(explodeTransform);
        }

        getSupportFragmentManager().beginTransaction()
                .addToBackStack(mProgram.getProgramId())
                .replace(R.id.root_view, fragment, fragment.getClass().getSimpleName())
                .commit();

        currentFragment = fragment;
    }

    @Override
    public void onBackPressed() {
        // A screen opened from a link may have no app screens under it, so back starts
        // HomeActivity and finishes this one; the flag is cleared first.
        if (fromDeeplink) {
            fromDeeplink = false;
            startActivity(new Intent(this, HomeActivity.class));
            finish();
        } else {
            // The first attached fragment is itself a back stack entry, and popping it would leave
            // an empty container; with one entry the activity finishes with its exit transition
            // instead.
            if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
                supportFinishAfterTransition();
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Swaps the current detail for another album using a shared element. currentFragment must
     * already be set by an earlier load, and on API 21 and later it gets the return and exit
     * transitions. The shared element and back stack entry take their name from this activity's
     * mAlbum id, not from the passed fragment.
     */
    public void loadAlbumFragmentWithTransition(AlbumFragment fragment, View sharedView) {
        // Check that the device is running lollipop
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            // Setup exit transition on first fragment
            currentFragment.setSharedElementReturnTransition(TransitionInflater.from(this).
                    inflateTransition(R.transition.default_transition));
            currentFragment.setExitTransition(TransitionInflater.from(this).
                    inflateTransition(android.R.transition.no_transition));

            // Setup enter transition on second fragment
            fragment.setSharedElementEnterTransition(TransitionInflater.from(this).
                    inflateTransition(R.transition.default_transition));
            fragment.setEnterTransition(TransitionInflater.from(this).
                    inflateTransition(android.R.transition.no_transition));
        }

        getSupportFragmentManager().beginTransaction()
                .addSharedElement(sharedView, mAlbum.getAlbumId())
                .addToBackStack(mAlbum.getAlbumId())
                .replace(R.id.root_view, fragment, fragment.getClass().getSimpleName())
                .commit();

        currentFragment = fragment;
    }

    /**
     * Playlist version of the shared-element swap; names come from mPlaylist.getId() and
     * currentFragment must be non-null.
     */
    public void loadPlFragmentWithTransition(Fragment fragment, View sharedView) {
        // Check that the device is running lollipop
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            // Setup exit transition on first fragment
            currentFragment.setSharedElementReturnTransition(TransitionInflater.from(this).
                    inflateTransition(R.transition.default_transition));
            currentFragment.setExitTransition(TransitionInflater.from(this).
                    inflateTransition(android.R.transition.no_transition));

            // Setup enter transition on second fragment
            fragment.setSharedElementEnterTransition(TransitionInflater.from(this).
                    inflateTransition(R.transition.default_transition));
            fragment.setEnterTransition(TransitionInflater.from(this).
                    inflateTransition(android.R.transition.no_transition));
        }

        getSupportFragmentManager().beginTransaction()
                .addSharedElement(sharedView, mPlaylist.getId())
                .addToBackStack(mPlaylist.getId())
                .replace(R.id.root_view, fragment, fragment.getClass().getSimpleName())
                .commit();

        currentFragment = fragment;
    }

    /**
     * Program version of the shared-element swap; names come from this activity's mProgram id.
     */
    public void loadProgramFragmentWithTransition(TalkProgramFragment fragment, View sharedView) {
        // Check that the device is running lollipop
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            // Setup exit transition on first fragment
            currentFragment.setSharedElementReturnTransition(TransitionInflater.from(this).
                    inflateTransition(R.transition.default_transition));
            currentFragment.setExitTransition(TransitionInflater.from(this).
                    inflateTransition(android.R.transition.no_transition));

            // Setup enter transition on second fragment
            fragment.setSharedElementEnterTransition(TransitionInflater.from(this).
                    inflateTransition(R.transition.default_transition));
            fragment.setEnterTransition(TransitionInflater.from(this).
                    inflateTransition(android.R.transition.no_transition));
        }

        getSupportFragmentManager().beginTransaction()
                .addSharedElement(sharedView, mProgram.getProgramId())
                .addToBackStack(mProgram.getProgramId())
                .replace(R.id.root_view, fragment, fragment.getClass().getSimpleName())
                .commit();

        currentFragment = fragment;
    }

    /**
     * Fragments report their loading state here: true shows the dialog with the given cancellable
     * setting, and false hides it.
     */
    @Override
    public void onProgressChanged(boolean loading, boolean iscancelAble) {
        if (loading) {
            showLoadingDialog(iscancelAble);
        } else {
            hideLoadingDialog();
        }
    }

    @Override
    public void onClickAtView(Fragment requestingFragment, View view, Bundle extras) {
        switch (view.getId()) {
            // Routing through onBackPressed keeps the link rule of returning to HomeActivity.
            case R.id.btn_back:
                onBackPressed();
                break;

            // Close finishes the activity whatever the back stack holds.
            case R.id.btn_close:
                supportFinishAfterTransition();
                break;
        }
    }

    /**
     * Fragments call this after postponing their enter transition; the transition starts just
     * before the shared element's next draw, once its layout is known.
     */
    @Override
    public void scheduleStartPostponedTransition(final View sharedElement) {
        sharedElement.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        // Removed first so the transition starts only once; returning true lets
                        // that frame draw.
                        sharedElement.getViewTreeObserver().removeOnPreDrawListener(this);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            startPostponedEnterTransition();
                        } else {
                            supportStartPostponedEnterTransition();
                        }
                        return true;
                    }
                });
    }

    /**
     * Only stores the new intent so later getIntent calls return it; processDeepLink runs only
     * from onCreate, so the new link is not parsed here.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }
}
