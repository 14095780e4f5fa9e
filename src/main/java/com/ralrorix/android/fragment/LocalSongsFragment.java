/*
 * Shows one kind of local audio item from the media store in a RecyclerView and starts playback
 * from it. The kind is songs, albums, playlists, genres or folders, chosen by the integer passed
 * to newInstance. onCreate reads the kind, and onViewCreated wires the views, builds the adapter
 * and restarts a loader keyed by that kind. LoaderCallback builds the query for the kind, refills
 * the shared mList from the cursor and re-sorts it through sortData. A bottom sheet sets a static
 * sort preference, the search box filters through the adapter, and a controller callback
 * registered between onStart and onStop toggles the row play animation.
 */
package com.ralrorix.android.fragment;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.ralrorix.android.R;
import com.ralrorix.android.activity.LocalSongsActivity;
import com.ralrorix.android.adapter.LocalSongAdapter;
import com.ralrorix.android.data.Album;
import com.ralrorix.android.data.LocalFolder;
import com.ralrorix.android.data.Playlist;
import com.ralrorix.android.data.Song;
import com.ralrorix.android.playback.client.MediaBrowserHelper;
import com.ralrorix.android.playback.mediasource.QueueManager;
import com.ralrorix.android.utils.Logger;
import com.ralrorix.android.utils.PlaybackHelper;
import com.ralrorix.android.widget.RecyclerView.EqualSpacingItemDecoration;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Can only be hosted by LocalSongsActivity, because onAttach casts the context to it; attaching to
 * any other activity throws ClassCastException.
 */
public class LocalSongsFragment extends Fragment {
    /**
     * The TYPE_ values are what newInstance stores. They are also the loader id passed to
     * restartLoader, so each kind gets its own loader in the activity's LoaderManager.
     */
    public static final int TYPE_SONG = 0;
    public static final int TYPE_ALBUM = 1;
    public static final int TYPE_PLAYLISTS = 2;
    public static final int TYPE_GENRE = 3;
    public static final int TYPE_FOLDER = 4;
    /**
     * Static, so the choice is shared by every instance and outlives a recreated fragment. Codes
     * as sortData reads them: 0 oldest first, 1 name A to Z, 2 name Z to A, 4 newest first.
     * Starting at 1 means the first load is sorted by name ascending.
     */
    private static int sortPreference = 1;
    /**
     * One callback object is reused for every restartLoader call made by this fragment.
     */
    private final LoaderCallback mLoaderCallback = new LoaderCallback();
    public RecyclerView mRecyclerView;
    /**
     * Raw list whose elements are Song, Album, Playlist or LocalFolder depending on type. It is
     * cleared and refilled in place, never replaced, so the adapter built in prepareObjects and
     * the lambdas keep pointing at the same list object.
     */
    public ArrayList mList = new ArrayList();
    int type = TYPE_SONG;
    private LocalSongsActivity mActivity;
    private EditText edSearchView;
    private View rootView;
    private LocalSongAdapter mSongAdapter;
    private InputMethodManager mInputMethodManager;
    /**
     * Filters on every keystroke with the untrimmed text; the null check covers edits made before
     * prepareObjects has created the adapter.
     */
    private final TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (mSongAdapter != null)
                mSongAdapter.getFilter().filter(s);
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };
    /**
     * Any state other than STATE_PLAYING, such as paused, buffering or stopped, turns the
     * animation off. notifyDataSetChanged then redraws every bound row with the new flag.
     */
    private MediaControllerCompat.Callback mMediaBrowserListener = new MediaControllerCompat.Callback() {
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            super.onPlaybackStateChanged(state);
            if (mSongAdapter != null) {
                if (state.getState() != PlaybackStateCompat.STATE_PLAYING) {
                    mSongAdapter.setShowPlayAnimation(false);
                } else {
                    mSongAdapter.setShowPlayAnimation(true);
                }
                mSongAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * The kind is kept in the arguments bundle under "type", which the framework restores, so a
     * recreated fragment keeps showing the same kind.
     */
    public static LocalSongsFragment newInstance(int type) {
        LocalSongsFragment fragment = new LocalSongsFragment();
        Bundle args = new Bundle();
        args.putInt("type", type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for the system service, content resolver, loader manager, loading dialog and
        // permission fields used below.
        mActivity = (LocalSongsActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The inflated view is cached, so a second onCreateView returns the same view with its old
        // listeners and decorations; initObjects removes those before adding them again. Inflating
        // with a null parent means the root element's layout_ attributes are not resolved against
        // container.
        if (this.rootView == null) {
            this.rootView = inflater.inflate(R.layout.fragment_local, null);
        }
        return this.rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the unregister in onStop, so playback updates reach the adapter only while
        // the fragment is started.
        MediaBrowserHelper.registerCallback(mMediaBrowserListener);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is only non-null when the fragment was made through newInstance;
        // otherwise this line throws NullPointerException.
        type = getArguments().getInt("type");
    }

    @Override
    public void onStop() {
        super.onStop();
        MediaBrowserHelper.unRegisterCallback(mMediaBrowserListener);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Order matters: prepareObjects sets the adapter on mRecyclerView, which initObjects
        // assigns.
        initObjects();
        prepareObjects();
    }

    private void initObjects() {
        edSearchView = (EditText) rootView.findViewById(R.id.ed_search_view);
        this.mRecyclerView = (RecyclerView) rootView.findViewById(R.id.item_recycler_view);
        mInputMethodManager = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // For songs, mList already holds Song objects. For any other kind mList holds albums,
        // playlists or folders, so every music track is queried again and turned into a Song
        // instead. An empty result plays nothing.
        rootView.findViewById(R.id.btn_play_all).setOnClickListener(view -> {
            ArrayList songs = new ArrayList();
            if (type == TYPE_SONG) {
                songs.addAll(mList);
            } else {
                // Uses the same projection as the song loader so Song(Cursor) finds the same
                // columns.
                Cursor mCursor = mActivity.getContentResolver()
                        .query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{BaseColumns._ID, MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.Audio.AudioColumns.COMPOSER, MediaStore.Audio.AudioColumns.ARTIST, MediaStore.Audio.AudioColumns.ALBUM_KEY, MediaStore.Audio.AudioColumns.ALBUM, MediaStore.Audio.AudioColumns.ALBUM_ID, MediaStore.MediaColumns.DATE_ADDED}, MediaStore.Audio.AudioColumns.IS_MUSIC + " !=0 ", null, MediaStore.MediaColumns.DISPLAY_NAME + " ASC");
                while (mCursor.moveToNext()) {
                    songs.add(new Song(mCursor));
                }
                mCursor.close();
            }
            // Shuffling before taking element 0 makes playback start on a random track; for
            // example [A, B, C] shuffled to [C, A, B] queues all three and starts at C.
            Collections.shuffle(songs);
            if (!songs.isEmpty()) {
                PlaybackHelper.setLocalQueueAndPlay(songs, ((Song) songs.get(0)).getId());
            }
        });
        rootView.findViewById(R.id.btn_filter).setOnClickListener(view -> {
            showFilterBottomSheet();
        });
        // Acts only on the search action with a query that is not blank after trimming, hides the
        // keyboard, then re-filters with the trimmed text. Returning true consumes every editor
        // action, including ones it ignores.
        edSearchView.setOnEditorActionListener((textView, actionId, keyEvent) -> {
            String query = edSearchView.getText().toString().trim();
            if (actionId == EditorInfo.IME_ACTION_SEARCH && !TextUtils.isEmpty(query)) {
                if (mInputMethodManager != null)
                    mInputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
                if (query.length() != 0) {
                    if (mSongAdapter != null) {
                        mSongAdapter.getFilter().filter(query);
                    }
                }
            }
            return true;
        });
        // Removing first keeps a reused rootView from ending up with two watchers that would each
        // filter on every keystroke.
        edSearchView.removeTextChangedListener(searchWatcher);
        edSearchView.addTextChangedListener(searchWatcher);
        // Decorations stay on a reused view, so they are all cleared before one is added;
        // otherwise dividers or spacing would stack on each pass.
        while (mRecyclerView.getItemDecorationCount() > 0)
            mRecyclerView.removeItemDecorationAt(0);
        // Albums use a two-column grid with equal spacing of margin_medium; every other kind uses
        // a vertical list with dividers.
        if (type != TYPE_ALBUM) {
            mRecyclerView.setLayoutManager(new LinearLayoutManager(this.mActivity, RecyclerView.VERTICAL, false));
            mRecyclerView.addItemDecoration(new DividerItemDecoration(this.mActivity, DividerItemDecoration.VERTICAL));
        } else {
            mRecyclerView.setLayoutManager(new GridLayoutManager(this.mActivity, 2));
            mRecyclerView.addItemDecoration(new EqualSpacingItemDecoration(2, getResources().getDimensionPixelSize(R.dimen.margin_medium), true));
        }
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
    }

    private void showFilterBottomSheet() {
        // Shows the four sort choices with the current sortPreference drawn in the accent colour.
        // Choosing one stores its code, re-sorts and closes the sheet.
        BottomSheetDialog dialog = new BottomSheetDialog(mActivity, R.style.BottomSheetTheme_Transparent);
        View view = LayoutInflater.from(mActivity).inflate(R.layout.bottom_sheet_filter_album, null);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(true);
        view.findViewById(R.id.action_add_to_playlist).setVisibility(View.VISIBLE);
        view.findViewById(R.id.action_add_album_favorites).setVisibility(View.VISIBLE);
        // For playlists and folders, sortData does nothing under codes 4 and 0, so the two
        // timestamp choices are hidden for these kinds along with genres.
        if (type == TYPE_PLAYLISTS || type == TYPE_GENRE || type == TYPE_FOLDER) {
            view.findViewById(R.id.filter_recent).setVisibility(View.GONE);
            view.findViewById(R.id.filter_default).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.filter_recent).setVisibility(View.VISIBLE);
            view.findViewById(R.id.filter_default).setVisibility(View.VISIBLE);
        }
        view.findViewById(R.id.filter_popular).setVisibility(View.GONE);
        TextView filterPlaylist = view.findViewById(R.id.action_add_to_playlist);
        TextView filterFav = view.findViewById(R.id.action_add_album_favorites);
        TextView filterRecent = view.findViewById(R.id.filter_recent);
        TextView filterDefault = view.findViewById(R.id.filter_default);
        // Every option is first reset to the secondary colour, so exactly one ends up highlighted
        // by the switch below.
        filterPlaylist.setTextColor(getResources().getColor(R.color.text_secondary));
        filterFav.setTextColor(getResources().getColor(R.color.text_secondary));
        filterRecent.setTextColor(getResources().getColor(R.color.text_secondary));
        filterDefault.setTextColor(getResources().getColor(R.color.text_secondary));
        // Codes outside 1, 2 and 4 highlight the default option. The click handlers below only
        // ever store 0, 1, 2 or 4.
        switch (sortPreference) {
            case 1:
                filterPlaylist.setTextColor(getResources().getColor(R.color.colorAccent));
                break;
            case 2:
                filterFav.setTextColor(getResources().getColor(R.color.colorAccent));
                break;
            case 4:
                filterRecent.setTextColor(getResources().getColor(R.color.colorAccent));
                break;
            case 0:
            default:
                filterDefault.setTextColor(getResources().getColor(R.color.colorAccent));
                break;
        }
        // The row with id action_add_to_playlist selects code 1, name ascending. The code stays
        // set for later loads, because onLoadFinished also calls sortData.
        view.findViewById(R.id.action_add_to_playlist).setOnClickListener(clickedView -> {
            sortPreference = 1;
            sortData();
            dialog.dismiss();
        });
        // Selects code 2, name descending.
        view.findViewById(R.id.action_add_album_favorites).setOnClickListener(clickedView -> {
            sortPreference = 2;
            sortData();
            dialog.dismiss();
        });
        // Selects code 4, newest first.
        view.findViewById(R.id.filter_recent).setOnClickListener(clickedView -> {
            sortPreference = 4;
            sortData();
            dialog.dismiss();
        });
        // Selects code 0, oldest first.
        view.findViewById(R.id.filter_default).setOnClickListener(clickedView -> {
            sortPreference = 0;
            sortData();
            dialog.dismiss();
        });
        dialog.show();
    }

    /**
     * Sorts mList in place by sortPreference and type. Name orders compare case-insensitively, and
     * the descending variants swap the operands. For example "beta", "Alpha", "gamma" become
     * Alpha, beta, gamma under 1 and gamma, beta, Alpha under 2. Collections.sort is stable, so
     * equal keys keep their loaded order.
     */
    private void sortData() {
        switch (sortPreference) {
            case 1:
                switch (type) {
                    case TYPE_SONG:
                        Collections.sort(mList, (song1, song2) -> ((Song) song1).getSongTitle().compareToIgnoreCase(((Song) song2).getSongTitle()));
                        break;
                    case TYPE_ALBUM:
                        Collections.sort(mList, (album1, album2) -> ((Album) album1).getAlbumName().compareToIgnoreCase(((Album) album2).getAlbumName()));
                        break;
                    case TYPE_PLAYLISTS:
                        Collections.sort(mList, (pl1, pl2) -> ((Playlist) pl1).getPlName().compareToIgnoreCase(((Playlist) pl2).getPlName()));
                        break;
                    case TYPE_FOLDER:
                        Collections.sort(mList, (folder1, folder2) -> ((LocalFolder) folder1).getName().compareToIgnoreCase(((LocalFolder) folder2).getName()));
                        break;
                    default:
                        Collections.sort(mList, (obj1, obj2) -> ((Song) obj1).getSongTitle().compareToIgnoreCase(((Song) obj2).getSongTitle()));
                        break;
                }
                break;
            case 2:
                switch (type) {
                    case TYPE_SONG:
                        Collections.sort(mList, (song1, song2) -> ((Song) song2).getSongTitle().compareToIgnoreCase(((Song) song1).getSongTitle()));
                        break;
                    case TYPE_ALBUM:
                        Collections.sort(mList, (album1, album2) -> ((Album) album2).getAlbumName().compareToIgnoreCase(((Album) album1).getAlbumName()));
                        break;
                    case TYPE_PLAYLISTS:
                        Collections.sort(mList, (pl1, pl2) -> ((Playlist) pl2).getPlName().compareToIgnoreCase(((Playlist) pl1).getPlName()));
                        break;
                    case TYPE_FOLDER:
                        Collections.sort(mList, (folder1, folder2) -> ((LocalFolder) folder2).getName().compareToIgnoreCase(((LocalFolder) folder1).getName()));
                        break;
                    default:
                        Collections.sort(mList, (obj1, obj2) -> ((Song) obj2).getSongTitle().compareToIgnoreCase(((Song) obj1).getSongTitle()));
                        break;
                }
                break;
            case 4:
                switch (type) {
                    case TYPE_SONG:
                        // Passing song2 first reverses the natural order of getTimeStamp, putting
                        // the newest first.
                        Collections.sort(mList, (song1, song2) -> ((Song) song2).getTimeStamp().compareTo(((Song) song1).getTimeStamp()));
                        break;
                    case TYPE_ALBUM:
                        Collections.sort(mList, (album1, album2) -> ((Album) album2).getTimeStamp().compareTo(((Album) album1).getTimeStamp()));
                        break;
                    // Playlists and folders keep the order they had after loading.
                    case TYPE_PLAYLISTS:
                    case TYPE_FOLDER:
                        break;
                    default:
                        Collections.sort(mList, (song1, song2) -> ((Song) song2).getTimeStamp().compareTo(((Song) song1).getTimeStamp()));
                        break;
                }
                break;
            case 0:
                switch (type) {
                    case TYPE_SONG:
                        // Natural order of getTimeStamp, so the oldest comes first.
                        Collections.sort(mList, (song1, song2) -> ((Song) song1).getTimeStamp().compareTo(((Song) song2).getTimeStamp()));
                        break;
                    case TYPE_ALBUM:
                        Collections.sort(mList, (album1, album2) -> ((Album) album1).getTimeStamp().compareTo(((Album) album2).getTimeStamp()));
                        break;
                    case TYPE_PLAYLISTS:
                    case TYPE_FOLDER:
                        break;
                    default:
                        Collections.sort(mList, (song1, song2) -> ((Song) song1).getTimeStamp().compareTo(((Song) song2).getTimeStamp()));
                        break;
                }
                break;
        }
        // Needed because the adapter only exists after prepareObjects.
        if (mSongAdapter != null)
            mSongAdapter.notifyDataSetChanged();
    }

    private void prepareObjects() {
        // Tapping a Song replaces the queue with the whole of mList and starts at that song,
        // except when getPlayerType returns 5. In that case the existing queue jumps to the song's
        // id instead. Any other item is expanded into its tracks, which are queued by display name
        // starting from the first.
        mSongAdapter = new LocalSongAdapter(mActivity, mList, item -> {
            if (item instanceof Song) {
                if (PlaybackHelper.getPlayerType() == 5) {
                    QueueManager.getInstance().playSongWithId(((Song) item).getSongId());
                } else {
                    PlaybackHelper.setLocalQueueAndPlay(mList, ((Song) item).getId());
                }
            } else {
                Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                String selection = "";
                String[] selectionArgs = null;
                if (item instanceof Album) {
                    // Restricts the track query to rows whose album id matches the tapped album.
                    selection = MediaStore.Audio.AudioColumns.ALBUM_ID + " = " + ((Album) item).getAlbumId();
                } else if (item instanceof Playlist) {
                    // The playlist id is held as a string and parsed to long here; a non-numeric
                    // id throws NumberFormatException.
                    uri = MediaStore.Audio.Playlists.Members.getContentUri("external", Long.parseLong(((Playlist) item).getId()));
                    selection = MediaStore.Audio.AudioColumns.IS_MUSIC + " !=0 ";
                } else if (item instanceof LocalFolder) {
                    // The % on both sides matches any path containing the folder path, so files in
                    // nested subfolders are included too.
                    selection = MediaStore.MediaColumns.DATA + " LIKE ?";
                    selectionArgs = new String[]{"%" + ((LocalFolder) item).getPath() + "%"};
                }
                Cursor mCursor = mActivity.getContentResolver()
                        .query(uri, new String[]{BaseColumns._ID, MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.Audio.AudioColumns.COMPOSER, MediaStore.Audio.AudioColumns.ARTIST, MediaStore.Audio.AudioColumns.ALBUM_KEY, MediaStore.Audio.AudioColumns.ALBUM, MediaStore.Audio.AudioColumns.ALBUM_ID, MediaStore.MediaColumns.DATE_ADDED}, selection, selectionArgs, MediaStore.MediaColumns.DISPLAY_NAME + " ASC");
                ArrayList<Song> songs = new ArrayList<>();
                while (mCursor.moveToNext()) {
                    songs.add(new Song(mCursor));
                }
                // The cursor is closed before playback is handed off; the Song objects have
                // already copied what they need.
                mCursor.close();
                if (!songs.isEmpty()) {
                    PlaybackHelper.setLocalQueueAndPlay(songs, songs.get(0).getId());
                }
            }
        });
        // Seeds the animation from the activity's flag, because the controller callback only fires
        // when the state changes.
        mSongAdapter.setShowPlayAnimation(mActivity.mIsPlaying);
        mRecyclerView.setAdapter(mSongAdapter);
        // Loads only with storage permission. restartLoader discards any earlier loader with this
        // id, so a recreated view always triggers a fresh query.
        if (mActivity.hasStoragePermission) {
            LoaderManager.getInstance(mActivity).restartLoader(type, null, mLoaderCallback);
        } else {
            // The result for request code 402 is delivered to the activity, not to this fragment.
            ActivityCompat.requestPermissions(mActivity, mActivity.permissions, 402);
        }
    }

    /**
     * Turns the current type into a query, fills mList from the finished cursor and keeps the
     * loading dialog in step with the load.
     */
    private class LoaderCallback implements LoaderManager.LoaderCallbacks<Cursor> {

        @NonNull
        @Override
        public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {
            // The getters are overridden so the query is built from the fragment's type when it
            // runs. loadInBackground passes null selection arguments, since none of the selections
            // use placeholders.
            return new CursorLoader(mActivity) {
                @Override
                public Cursor loadInBackground() {
                    return mActivity.getContentResolver()
                            .query(getUri(), getProjection(), getSelection(), null, getSortOrder());
                }

                @Override
                public Uri getUri() {
                    switch (type) {
                        case TYPE_SONG:
                        case TYPE_FOLDER:
                            return MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                        case TYPE_ALBUM:
                            return MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
                        case TYPE_PLAYLISTS:
                            // Playlists come from a content provider outside the media store. If
                            // it is not installed the query yields no cursor, which onLoadFinished
                            // tolerates.
                            return Uri.parse("content://com.google.android.music.MusicContent/playlists");
                        case TYPE_GENRE:
                            return MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI;
                    }
                    return MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }

                @Override
                public String[] getProjection() {
                    switch (type) {
                        case TYPE_SONG:
                            return new String[]{BaseColumns._ID, MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.Audio.AudioColumns.COMPOSER, MediaStore.Audio.AudioColumns.ARTIST, MediaStore.Audio.AudioColumns.ALBUM_KEY, MediaStore.Audio.AudioColumns.ALBUM, MediaStore.Audio.AudioColumns.ALBUM_ID, MediaStore.MediaColumns.DATE_ADDED};
                        case TYPE_ALBUM:
                            // NUMBER_OF_SONGS is projected because getSelection filters on it for
                            // albums.
                            return new String[]{BaseColumns._ID, MediaStore.Audio.AudioColumns.ALBUM, MediaStore.Audio.Albums.ALBUM_ART, MediaStore.Audio.AlbumColumns.ARTIST, MediaStore.Audio.AudioColumns.ALBUM_KEY, MediaStore.Audio.AlbumColumns.NUMBER_OF_SONGS};
                        case TYPE_PLAYLISTS:
                            // Plain column names of that provider, not media store constants.
                            return new String[]{"playlist_id", "playlist_name", "playlist_art_url"};
                        case TYPE_GENRE:
                            return new String[]{BaseColumns._ID, MediaStore.Audio.Genres._COUNT, MediaStore.Audio.Genres.NAME};
                        case TYPE_FOLDER:
                            // One row per track with only its path and name; onLoadFinished groups
                            // these rows into folders.
                            return new String[]{MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME};
                    }
                    return new String[]{BaseColumns._ID, MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.Audio.AudioColumns.COMPOSER, MediaStore.Audio.AudioColumns.ARTIST, MediaStore.Audio.AudioColumns.ALBUM_KEY, MediaStore.Audio.AudioColumns.ALBUM, MediaStore.Audio.AudioColumns.ALBUM_ID, MediaStore.MediaColumns.DATE_ADDED};
                }

                @Override
                public String getSelection() {
                    switch (type) {
                        case TYPE_SONG:
                            return MediaStore.Audio.AudioColumns.IS_MUSIC + " !=0 ";
                        case TYPE_ALBUM:
                            // Albums with no songs and, below, genres with a zero count are left
                            // out.
                            return MediaStore.Audio.AlbumColumns.NUMBER_OF_SONGS + " !=0 ";
                        case TYPE_PLAYLISTS:
                            // No filter and, in getSortOrder, no order: every row comes back in
                            // the provider's own order.
                            return null;
                        case TYPE_GENRE:
                            return MediaStore.Audio.Genres._COUNT + " !=0 ";
                    }
                    // Folders fall through to the music-only filter, so only music tracks are
                    // counted toward a folder.
                    return MediaStore.Audio.AudioColumns.IS_MUSIC + " !=0 ";
                }

                @Override
                public String getSortOrder() {
                    switch (type) {
                        case TYPE_SONG:
                        case TYPE_FOLDER:
                            return MediaStore.MediaColumns.DISPLAY_NAME + " ASC";
                        case TYPE_ALBUM:
                            return MediaStore.Audio.AlbumColumns.ALBUM + " ASC";
                        case TYPE_PLAYLISTS:
                            return null;
                        case TYPE_GENRE:
                            return MediaStore.Audio.GenresColumns.NAME + " ASC";
                    }
                    return MediaStore.MediaColumns.DISPLAY_NAME + " ASC";
                }

                @Override
                protected void onStartLoading() {
                    // Forcing a load on every start re-queries whenever the screen returns rather
                    // than reusing an earlier cursor. The dialog stays up until onLoadFinished or
                    // onStopLoading hides it.
                    super.forceLoad();
                    Logger.method("onStartLoading ", type);
                    mActivity.showLoadingDialog(true);
                }

                @Override
                protected void onStopLoading() {
                    super.onStopLoading();
                    Logger.method("onStopLoading ", type);
                    // Hides the dialog so it is not left showing when the loader stops before
                    // delivering.
                    mActivity.hideLoadingDialog();

                }
            };
        }


        @Override
        public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {
            // Clearing first makes every load a full replacement, not an append.
            mList.clear();
            // the query yields no cursor when the content provider is missing
            while (cursor != null && cursor.moveToNext()) {
                // Each cursor row becomes the object type that sortData and the adapter expect for
                // the current kind.
                switch (type) {
                    case TYPE_SONG:
                        mList.add(new Song(cursor));
                        break;
                    case TYPE_ALBUM:
                        mList.add(new Album(cursor));
                        break;
                    case TYPE_PLAYLISTS:
                        mList.add(new Playlist(cursor));
                        break;
                    case TYPE_GENRE:
                        break;
                    case TYPE_FOLDER:
                        // The first track in a folder adds an entry. Each later track in the same
                        // folder is found through LocalFolder equality and calls
                        // incrementSongCount once on that entry instead of adding a duplicate.
                        LocalFolder folder = new LocalFolder(cursor);
                        if (!mList.contains(folder)) {
                            mList.add(folder);
                        } else {
                            ((LocalFolder) mList.get(mList.indexOf(folder))).incrementSongCount();
                        }
                        break;
                    default:
                        mList.add(new Song(cursor));
                        break;
                }
            }
            // Applies the stored preference to the new data and notifies the adapter.
            sortData();
            Logger.method("onLoadFinished ", type);
            mActivity.hideLoadingDialog();
        }

        @Override
        public void onLoaderReset(@NonNull Loader<Cursor> loader) {
            // Empties the shared list and hides any loading dialog still showing.
            mList.clear();
            Logger.method("onLoaderReset ", type);
            mActivity.hideLoadingDialog();
        }
    }

}
