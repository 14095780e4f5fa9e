package com.ralrorix.android.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrorix.android.R;
import com.ralrorix.android.activity.ManageMyPlaylistActivity;
import com.ralrorix.android.adapter.SongRowEditableAdapter;
import com.ralrorix.android.data.Song;
import com.ralrorix.android.utils.FirebaseHelper;

import java.util.ArrayList;

/**
 * The songs a smart playlist step found for a text search (SmartPlMyChoiceFragment and
 * MoodChildFragment pass them as "Songs"), with checkboxes over the host activity's selection, so
 * the picks are saved with the rest when the user goes back.
 */
public class SmartPlaylistSearchFragment extends Fragment {

    private static final String TAG = SmartPlaylistSearchFragment.class.getSimpleName();
    private ManageMyPlaylistActivity mContext;
    private ArrayList<Song> mSongList = new ArrayList<>();

    public SmartPlaylistSearchFragment() {
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host must be a ManageMyPlaylistActivity; its selectedSongs is shared with the list.
        mContext = (ManageMyPlaylistActivity) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null && getArguments().getParcelableArrayList("Songs") != null) {
            mSongList = getArguments().getParcelableArrayList("Songs");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_smart_artists_search, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The artists' search layout without its artist strip.
        view.findViewById(R.id.artists_popular_recyclerview).setVisibility(View.GONE);
        TextView songsFound = view.findViewById(R.id.songs_found_txt);
        songsFound.setVisibility(View.VISIBLE);
        songsFound.setText(getString(R.string.songs_found, mSongList.size()));

        RecyclerView recyclerView = view.findViewById(R.id.save_playlist_child_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false));
        SongRowEditableAdapter songRowEditableAdapter = new SongRowEditableAdapter(mContext, mSongList, recyclerView);
        songRowEditableAdapter.setShowAlbumArt(true);
        songRowEditableAdapter.setShowCheckBox(true);
        songRowEditableAdapter.setSelectedSongs(mContext.selectedSongs);
        recyclerView.setAdapter(songRowEditableAdapter);
        FirebaseHelper.logEvent("FE_" + TAG, "PAGE_VISIT");
    }
}
