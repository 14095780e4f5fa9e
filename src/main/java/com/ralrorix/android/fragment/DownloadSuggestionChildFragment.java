/*
 * Shows one page of download suggestions as a vertical RecyclerView of albums, playlists or
 * tracks, chosen by the type string in its arguments. newInstance stores the type and list in a
 * Bundle. onCreate reads the type, and prepareObjects, run from onViewCreated, reads the list back
 * and attaches the matching adapter. While resumed, the page listens for local download broadcasts
 * and redraws the track rows on each one; album and playlist pages receive them but change
 * nothing.
 */
package com.ralrorix.android.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrorix.android.R;
import com.ralrorix.android.adapter.AlbumAdapter;
import com.ralrorix.android.adapter.PlaylistDetailsAdapter;
import com.ralrorix.android.adapter.SongRowAdapter;
import com.ralrorix.android.data.Album;
import com.ralrorix.android.data.Playlist;
import com.ralrorix.android.data.Song;

import java.util.ArrayList;

/**
 * This class forms the child fragment to be added into viewpager
 */

public class DownloadSuggestionChildFragment extends Fragment {
    private Context mContext;
    private View mRootView;
    /**
     * True only between registerReceiver and unregisterReceiver, so a second unregister call does
     * nothing.
     */
    private boolean mReceiversRegistered;

    /**
     * Set in onCreate to album, playlist or track. With any other value, prepareObjects attaches
     * no adapter.
     */
    private String fragmentType;
    private RecyclerView recyclerView;
    private AlbumAdapter mAlbumAdapter;
    private PlaylistDetailsAdapter mPlaylistDetailsAdapter;
    private SongRowAdapter mTrackAdapter;

    /**
     * Only the list matching fragmentType is replaced from the arguments; the other two stay
     * empty.
     */
    private ArrayList<Album> albumDataList = new ArrayList<>();
    private ArrayList<Playlist> plDataList = new ArrayList<>();
    private ArrayList<Song> trackDataList = new ArrayList<>();

    /**
     * The raw list is stored as a parcelable array list, so its elements must be Parcelable. Its
     * element class must also match the type string, since prepareObjects reads it back as Album,
     * Playlist or Song.
     */
    public static DownloadSuggestionChildFragment newInstance(String fragmentType, ArrayList arrayList) {
        DownloadSuggestionChildFragment downloadSuggestionChildFragment = new DownloadSuggestionChildFragment();
        Bundle args = new Bundle();
        args.putString("type", fragmentType);
        args.putParcelableArrayList("data", arrayList);
        downloadSuggestionChildFragment.setArguments(args);
        return downloadSuggestionChildFragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.mContext = context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            fragmentType = getArguments().getString("type");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_download_suggestion_child, container, false);
        return mRootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        prepareObjects();
    }

    /**
     * This method prepares the required objects for the creation of fragment.
     */
    void prepareObjects(){
        // Uses mRootView, so this runs only after onCreateView, which is why onViewCreated calls
        // it.
        recyclerView = mRootView.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(mContext,RecyclerView.VERTICAL, false));
        switch (fragmentType){
            case "album":
                if (getArguments() != null) {
                    // The list is read back from the arguments each time the view is created, so a
                    // recreated view gets the same items.
                    albumDataList = getArguments().getParcelableArrayList("data");
                }
                mAlbumAdapter = new AlbumAdapter(mContext,DownloadSuggestionChildFragment.class.getSimpleName(),null, albumDataList, recyclerView);
                mAlbumAdapter.setOrigin("OfflineSuggestion");
                recyclerView.setAdapter(mAlbumAdapter);
                break;
            case "playlist":
                if (getArguments() != null) {
                    plDataList = getArguments().getParcelableArrayList("data");
                }
                mPlaylistDetailsAdapter = new PlaylistDetailsAdapter(mContext, DownloadSuggestionChildFragment.class.getSimpleName(),
                       plDataList,null,recyclerView);
                mPlaylistDetailsAdapter.setOrigin("OfflineSuggestion");
                recyclerView.setAdapter(mPlaylistDetailsAdapter);
                break;
            case "track":
                if (getArguments() != null) {
                    trackDataList = getArguments().getParcelableArrayList("data");
                }
                mTrackAdapter = new SongRowAdapter(mContext, trackDataList,false);
                mTrackAdapter.setRecyclerView(recyclerView);
                recyclerView.setAdapter(mTrackAdapter);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration starts in onResume and ends in onPause. Broadcasts sent while the page is
        // paused are not received, so the rows are redrawn only at the next broadcast.
        registerReceiver();
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver();
    }

    private void registerReceiver() {
        // Unregistering first keeps the same receiver from being registered twice if onResume runs
        // without a matching onPause.
        unregisterReceiver();
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.ralrorix.android.ACTION_DOWNLOAD_QUEUED");
        intentFilter.addAction("com.ralrorix.android.ACTION_DOWNLOAD_PROGRESS");
        intentFilter.addAction("com.ralrorix.android.ACTION_DOWNLOAD_COMPLETED");
        intentFilter.addAction("com.ralrorix.android.ACTION_DOWNLOAD_REMOVE");
        LocalBroadcastManager.getInstance(mContext).
                registerReceiver(mDownloadingProgressReceiver, intentFilter);
        mReceiversRegistered = true;
    }

    private void unregisterReceiver() {
        if (mReceiversRegistered) {
            LocalBroadcastManager.getInstance(mContext).
                    unregisterReceiver(mDownloadingProgressReceiver);
            mReceiversRegistered = false;
        }
    }
    /**
     * All four download actions are handled alike. The intent's extras are not read; the whole
     * track list is redrawn.
     */
    private final BroadcastReceiver mDownloadingProgressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "com.ralrorix.android.ACTION_DOWNLOAD_QUEUED":
                case "com.ralrorix.android.ACTION_DOWNLOAD_PROGRESS":
                case "com.ralrorix.android.ACTION_DOWNLOAD_COMPLETED":
                case "com.ralrorix.android.ACTION_DOWNLOAD_REMOVE":
                    // Null on album and playlist pages, so the broadcasts have no effect there.
                    if (mTrackAdapter != null) {
                        mTrackAdapter.notifyDataSetChanged();
                    }
                    break;
            }
        }
    };
}
