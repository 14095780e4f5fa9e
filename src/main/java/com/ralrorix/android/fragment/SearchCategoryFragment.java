/*
 * Fills one tab of a search results screen with results already held by the hosting
 * SearchCategoryActivity, choosing songs, albums, episodes, programs, artists, playlists or videos
 * by the tab title. For every type except videos, an ad placeholder item is inserted at every
 * seventh position before the adapter is built. A local broadcast receiver for download events is
 * registered in onResume and unregistered in onPause, and it redraws the songs adapter. Tapping a
 * video opens the player with the full video list and the tapped position.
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
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdView;
import com.ralrorix.android.R;
import com.ralrorix.android.activity.SearchCategoryActivity;
import com.ralrorix.android.activity.VideoPlayerActivity;
import com.ralrorix.android.adapter.ArtistAdapter;
import com.ralrorix.android.adapter.EpisodeAdapter;
import com.ralrorix.android.adapter.ItemRowAlbumDetailAdapter;
import com.ralrorix.android.adapter.PlaylistDetailsAdapter;
import com.ralrorix.android.adapter.ProgramFollowAdapter;
import com.ralrorix.android.adapter.SongsTabAdapter;
import com.ralrorix.android.adapter.VideoRelatedAdapter;
import com.ralrorix.android.ads.BannerAds;
import com.ralrorix.android.data.Album;
import com.ralrorix.android.data.Artist;
import com.ralrorix.android.data.Episode;
import com.ralrorix.android.data.Playlist;
import com.ralrorix.android.data.Program;
import com.ralrorix.android.data.Song;
import com.ralrorix.android.data.Tab;
import com.ralrorix.android.data.Video;
import com.ralrorix.android.utils.Logger;

import java.util.ArrayList;

/**
 * Implements VideoClickListener so the videos adapter can report taps back to this fragment.
 */
public class SearchCategoryFragment extends Fragment implements VideoRelatedAdapter.VideoClickListener {

    private SongsTabAdapter mTrackAdapter;
    private ItemRowAlbumDetailAdapter mAlbumAdapter;
    private EpisodeAdapter mEpisodeAdapter;
    private ProgramFollowAdapter mProgramAdapter;
    private ArtistAdapter mArtistAdapter;

    private View mRootView;
    private Context mContext;
    private RecyclerView recyclerView;
    private Tab mTab;
    /**
     * Never reassigned here; it is passed only to SongsTabAdapter.
     */
    private String fragmentType = "PROGRAMS";
    /**
     * Guards unregistering so the receiver is only removed when it was added. It is also handed to
     * EpisodeAdapter with the value it has at view creation, which comes before onResume.
     */
    private boolean mReceiversRegistered;
    private VideoRelatedAdapter mVideoAdapter;
    private PlaylistDetailsAdapter mPlaylistDetailsAdapter;

    /**
     * Each list is created once per fragment and cleared before it is filled, so recreating the
     * view does not duplicate items.
     */
    private ArrayList<Song> mSongDatalist = new ArrayList<>();
    private ArrayList<Album> mAlbumDatalist = new ArrayList<>();
    private ArrayList<Program> mProgramDatalist = new ArrayList<>();
    private ArrayList<Episode> mEpisodeDatalist = new ArrayList<>();
    private ArrayList<Artist> mArtistDatalist = new ArrayList<>();
    private ArrayList<Video> mVideoDatalist = new ArrayList<>();
    private ArrayList<Playlist> mPlaylistDatalist = new ArrayList<>();


    /**
     * The Tab in the arguments supplies the title that decides which results this fragment shows.
     */
    public static SearchCategoryFragment newInstance(Tab data) {
        SearchCategoryFragment fragment = new SearchCategoryFragment();
        Bundle args = new Bundle();
        args.putParcelable("data", data);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mRootView = inflater.inflate(R.layout.layout_recycler_view_with_ad, container, false);
        return mRootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Needs mTab from onCreate and mRootView from onCreateView, both set earlier in the
        // fragment lifecycle.
        prepareObjects();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mTab = getArguments().getParcelable("data");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Download events only reach the fragment while it is resumed.
        registerReceiver();
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver();
    }

    private void registerReceiver() {
        // Removing any earlier registration first keeps the receiver from being added twice.
        unregisterReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.ralrorix.android.ACTION_DOWNLOAD_QUEUED");
        filter.addAction("com.ralrorix.android.ACTION_DOWNLOAD_PROGRESS");
        filter.addAction("com.ralrorix.android.ACTION_DOWNLOAD_COMPLETED");
        filter.addAction("com.ralrorix.android.ACTION_DOWNLOAD_REMOVE");
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mDownloadingProgressReceiver, filter);
        mReceiversRegistered = true;
    }

    /**
     * Each tab type is matched by its own if, so a title matching none of them leaves the list
     * with no adapter. Every branch catches exceptions, including a host that is not a
     * SearchCategoryActivity, logs them and leaves that tab empty.
     */
    void prepareObjects() {
        // The banner ad in the layout is set up whichever tab is shown.
        AdView mAdView = (AdView) mRootView.findViewById(R.id.ad_banner_smart);
        BannerAds.setupAdView(mAdView);
        SwipeRefreshLayout swipe = mRootView.findViewById(R.id.swipe);
        // Pull-to-refresh is turned off and any refresh spinner cleared, since the data comes from
        // the activity and is not fetched again.
        swipe.setEnabled(false);
        swipe.setRefreshing(false);
        recyclerView = (RecyclerView) mRootView.findViewById(R.id.item_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(mContext, RecyclerView.VERTICAL, false));
        if (mTab.getTitle().equalsIgnoreCase("Songs")) {
            try {
                mSongDatalist.clear();
                // The results are copied out of the activity's parsed search response, so the
                // inserts below change only this fragment's list.
                mSongDatalist.addAll(((SearchCategoryActivity) mContext).mSearchGSON.getSongs());
                // The loop bound grows with each insert. With 10 songs, an ad goes in at 0 (size
                // 11), then at 7 (size 12), then i passes the size, giving ad, six songs, ad, four
                // songs.
                for (int i = 0; i < mSongDatalist.size(); i++) {
                    if (i % 7 == 0) {
                        Song song = new Song();
                        // This song type marks the row as an ad slot for the adapter to draw
                        // instead of a track.
                        song.setSongType("AD_LARGE_DYNAMIC");
                        mSongDatalist.add(i, song);
                    }
                }
                mTrackAdapter = new SongsTabAdapter(mContext, mSongDatalist, true, recyclerView, SearchCategoryFragment.class.getSimpleName(), fragmentType);
                recyclerView.setAdapter(mTrackAdapter);
            } catch (Exception e) {
                Logger.writeExceptionFile(e);
            }

        }

        if (mTab.getTitle().equalsIgnoreCase("Albums")) {
            try {
                mAlbumDatalist.clear();
                mAlbumDatalist.addAll(((SearchCategoryActivity) mContext).mSearchGSON.getAlbums());
                for (int i = 0; i < mAlbumDatalist.size(); i++) {
                    if (i % 7 == 0) {
                        Album album = new Album();
                        album.setType("AD_LARGE_DYNAMIC");
                        mAlbumDatalist.add(i, album);
                    }
                }
                mAlbumAdapter = new ItemRowAlbumDetailAdapter(mContext, SearchCategoryFragment.class.getSimpleName(), mAlbumDatalist,recyclerView);
                mAlbumAdapter.setOrigin("SearchCategory");
                recyclerView.setAdapter(mAlbumAdapter);
            } catch (Exception e) {
                Logger.writeExceptionFile(e);
            }
        }
        if (mTab.getTitle().equalsIgnoreCase("Episodes")) {
            try {
                mEpisodeDatalist.clear();
                mEpisodeDatalist.addAll(((SearchCategoryActivity) mContext).mSearchGSON.getEpisodes());
                for (int i = 0; i < mEpisodeDatalist.size(); i++) {
                    if (i % 7 == 0) {
                        Episode episode = new Episode();
                        episode.setType("AD_LARGE_DYNAMIC");
                        mEpisodeDatalist.add(i, episode);

                    }
                }
                mEpisodeAdapter = new EpisodeAdapter(mContext, mEpisodeDatalist, 2, recyclerView, mReceiversRegistered, SearchCategoryFragment.class.getSimpleName());
                recyclerView.setAdapter(mEpisodeAdapter);
            } catch (Exception e) {
                Logger.writeExceptionFile(e);
            }

        }
        if (mTab.getTitle().equalsIgnoreCase("Programs")) {
            try {
                mProgramDatalist.clear();
                mProgramDatalist.addAll(((SearchCategoryActivity) mContext).mSearchGSON.getPrograms());
                // The bound is read from mSearchGSON.getPrograms() rather than mProgramDatalist,
                // so the grown length is not what stops the loop. With 14 programs, ads go in at 0
                // and 7, and i stops at 14.
                for (int i = 0; i < ((SearchCategoryActivity) mContext).mSearchGSON.getPrograms().size(); i++) {
                    if (i % 7 == 0) {
                        Program program = new Program();
                        program.setType("AD_LARGE_DYNAMIC");
                        mProgramDatalist.add(i, program);
                    }
                }
                mProgramAdapter = new ProgramFollowAdapter(mContext, mProgramDatalist, recyclerView);
                mProgramAdapter.setOrigin("SearchCategory");
                recyclerView.setAdapter(mProgramAdapter);
            } catch (Exception e) {
                Logger.writeExceptionFile(e);
            }
        }

        if (mTab.getTitle().equalsIgnoreCase("Artists")) {
            try {
                mArtistDatalist.clear();
                mArtistDatalist.addAll(((SearchCategoryActivity) mContext).mSearchGSON.getArtists());
                for (int i = 0; i < mArtistDatalist.size(); i++) {
                    if (i % 7 == 0) {
                        Artist artist = new Artist();
                        // Artists carry the ad marker in their cast type field, since that is the
                        // setter used here.
                        artist.setCastType("AD_LARGE_DYNAMIC");
                        mArtistDatalist.add(i, artist);
                    }
                }
                mArtistAdapter = new ArtistAdapter(mContext, ArtistOverviewHomeFragment.class.getSimpleName(), mArtistDatalist, null);
                mArtistAdapter.setOrigin("SearchCategory");
                recyclerView.setAdapter(mArtistAdapter);
            } catch (Exception e) {
                Logger.writeExceptionFile(e);
            }
        }

        if (mTab.getTitle().equalsIgnoreCase("Playlists")) {
            try {
                mPlaylistDatalist.clear();
                mPlaylistDatalist.addAll(((SearchCategoryActivity) mContext).mSearchGSON.getPlaylists());
                for (int i = 0; i < mPlaylistDatalist.size(); i++) {
                    if (i % 7 == 0) {
                        Playlist playlist = new Playlist();
                        playlist.setType("AD_LARGE_DYNAMIC");
                        mPlaylistDatalist.add(i, playlist);
                    }
                }
                mPlaylistDetailsAdapter = new PlaylistDetailsAdapter(mContext, MyRalrorixTabChildFragment.class.getSimpleName(), mPlaylistDatalist, null, recyclerView);
                mPlaylistDetailsAdapter.setOrigin("SearchCategory");
                recyclerView.setAdapter(mPlaylistDetailsAdapter);
            } catch (Exception e) {
                Logger.writeExceptionFile(e);
            }
        }

        // Videos get no ad placeholders, and the layout manager is set again to the same vertical
        // list.
        if (mTab.getTitle().equalsIgnoreCase("Videos")) {
            try {
                mVideoDatalist.clear();
                mVideoDatalist.addAll(((SearchCategoryActivity) mContext).mSearchGSON.getVideos());
                mVideoAdapter = new VideoRelatedAdapter(mContext, mVideoDatalist, this);
                recyclerView.setLayoutManager(new LinearLayoutManager(mContext, RecyclerView.VERTICAL, false));
                recyclerView.setAdapter(mVideoAdapter);
            } catch (Exception e) {
                Logger.writeExceptionFile(e);
            }
        }
    }

    private void unregisterReceiver() {
        if (mReceiversRegistered) {
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mDownloadingProgressReceiver);
            mReceiversRegistered = false;
        }
    }


    /**
     * Created as a field initializer, so it exists before registerReceiver first uses it.
     */
    private final BroadcastReceiver mDownloadingProgressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "com.ralrorix.android.ACTION_DOWNLOAD_QUEUED":
                case "com.ralrorix.android.ACTION_DOWNLOAD_PROGRESS":
                case "com.ralrorix.android.ACTION_DOWNLOAD_COMPLETED":
                case "com.ralrorix.android.ACTION_DOWNLOAD_REMOVE":
                    // Only the songs tab shows download state, so only its adapter is redrawn; on
                    // other tabs mTrackAdapter is null and the event is ignored.
                    if (mTrackAdapter != null) {
                        mTrackAdapter.notifyDataSetChanged();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onItemClicked(int position) {
        // The whole video list goes in as a Serializable extra together with the tapped position,
        // so the player can start there and move to the others.
        Intent intent = new Intent(mContext, VideoPlayerActivity.class);
        intent.putExtra("position", position);
        intent.putExtra("videoData", mVideoDatalist);
        startActivity(intent);
    }
}
