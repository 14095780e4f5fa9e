/*
 * Keeps the screen's RowItem list by reference: the screen adds rows and notifies, and bindOnBoard
 * removes its own row from the same list. onCreateViewHolder builds a holder for each viewType,
 * and any inner list starts with an empty adapter. onBindViewHolder then casts the row's
 * mObjectList to the type that case expects and passes it to the inner adapter or to a holder bind
 * method. Paging is a handshake: the scroll listener sets loading and calls onLoadMore, and the
 * screen must call setLoaded when it is done. The program header and the onboarding row make their
 * own requests through RequestManager.
 */
package com.ralrorix.android.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Response;
import com.google.android.flexbox.AlignItems;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ralrorix.android.R;
import com.ralrorix.android.activity.ArtistsActivity;
import com.ralrorix.android.activity.TrendingTrackListActivity;
import com.ralrorix.android.constant.ApiHelper;
import com.ralrorix.android.data.Album;
import com.ralrorix.android.data.Artist;
import com.ralrorix.android.data.CarousalData;
import com.ralrorix.android.data.Episode;
import com.ralrorix.android.data.PlTags;
import com.ralrorix.android.data.Playlist;
import com.ralrorix.android.data.Program;
import com.ralrorix.android.data.RowItem;
import com.ralrorix.android.data.Skeleton;
import com.ralrorix.android.data.Song;
import com.ralrorix.android.data.TalkOnBoard;
import com.ralrorix.android.fragment.ArtistOverviewHomeFragment;
import com.ralrorix.android.fragment.ArtistsHomeTabFragment;
import com.ralrorix.android.fragment.DownloadsHomeFragment;
import com.ralrorix.android.fragment.MusicHomeFragment;
import com.ralrorix.android.fragment.TalkCategoryNewFragment;
import com.ralrorix.android.holder.AdViewLargeDynamicHolder;
import com.ralrorix.android.holder.AdViewSmartHolder;
import com.ralrorix.android.holder.AlbumHolder;
import com.ralrorix.android.holder.AlbumSingleHolder;
import com.ralrorix.android.holder.ArtistHolder;
import com.ralrorix.android.holder.CarousalHolder;
import com.ralrorix.android.holder.CommentHolder;
import com.ralrorix.android.holder.EpisodePagingHolder;
import com.ralrorix.android.holder.OfflinePlaylistHolder;
import com.ralrorix.android.holder.PaddingHolder;
import com.ralrorix.android.holder.PlaylistHeaderHolder;
import com.ralrorix.android.holder.PlaylistSingleHolder;
import com.ralrorix.android.holder.ProgramHolder;
import com.ralrorix.android.holder.ProgressViewHolder;
import com.ralrorix.android.holder.SongRowHolder;
import com.ralrorix.android.holder.SongsHolder;
import com.ralrorix.android.holder.SongsRegularHolder;
import com.ralrorix.android.holder.TalkCategoryHolder;
import com.ralrorix.android.holder.ViewMoreCommentsHolder;
import com.ralrorix.android.interfaces.AlbumShowMoreInterface;
import com.ralrorix.android.interfaces.ArtistOverviewInterface;
import com.ralrorix.android.interfaces.ArtistsActivityInterface;
import com.ralrorix.android.interfaces.CommentCreateListener;
import com.ralrorix.android.interfaces.HomeActivityInterface;
import com.ralrorix.android.interfaces.OnLoadMoreListener;
import com.ralrorix.android.interfaces.OnViewMoreListener;
import com.ralrorix.android.interfaces.SongListener;
import com.ralrorix.android.network.RequestManager;
import com.ralrorix.android.network.VolleyErrorHandler;
import com.ralrorix.android.network.VolleyRequest;
import com.ralrorix.android.utils.FavoritesHelper;
import com.ralrorix.android.utils.Helper;
import com.ralrorix.android.utils.IntentHelper;
import com.ralrorix.android.utils.PreferenceManager;
import com.ralrorix.android.utils.ToastHelper;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Row adapter of the music home, artist, downloads, public playlist and talk screens. Each RowItem's viewType
 * (the RowItem constants) picks the holder, and mObjectList carries the row's content: a list for
 * the section rows, a single object for the header and card rows. The screen's simple name
 * decides the screen-specific parts: layouts, show-all targets and the episode template.
 * Building the adapter attaches a load-more scroll listener to the screen's RecyclerView.
 */
public class RowAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Besides inflating views, this context is cast to a screen interface depending on simpleName.
     * It must be an activity that implements the interface the screen's show-all links use, or the
     * click throws ClassCastException.
     */
    private Context mContext;
    /**
     * The screen's own list, not a copy. Changes made by the screen need a notify call, and
     * bindOnBoard removes rows from it directly.
     */
    private ArrayList<RowItem> mRowItemList;
    /**
     * The outer list. The load-more scroll listener is attached to it, and album sections receive
     * it as well.
     */
    private RecyclerView mRecyclerView;
    /**
     * Compared case-insensitively against fragment simple names, so it selects per-screen layouts
     * and show-all targets.
     */
    private String simpleName;
    /**
     * Handed to the song holders so their clicks reach the screen.
     */
    private SongListener mSongListener;
    /**
     * Id and title of the content the screen shows (a playlist or a program), for its comments.
     */
    private String contentId, contentTitle;
    /**
     * Called only by VIEW_MORE_EPISODES rows, so it must be non-null whenever the list holds one.
     */
    private OnViewMoreListener mViewMoreListener;
    private CommentCreateListener mCommentCreateListener;
    /**
     * Passed to the inner adapters as their content origin. It stays null until setOrigin.
     */
    private String contentOrigin;

    /**
     * Overwritten by the scroll listener on every scroll event and read only there.
     */
    private int lastVisibleItem;
    private int totalItemCount;
    /**
     * For example, with 30 rows and the last visible index at 20, 30 <= 20 + 10, so a load fires.
     */
    private final int visibleThreshold = 10;
    /**
     * True from the moment a load fires until setLoaded clears it. This keeps repeated scroll
     * events from asking for the same page twice.
     */
    private boolean loading = false;
    /**
     * May stay null. Loads then never happen, but loading is still set.
     */
    private OnLoadMoreListener onLoadMoreListener;

    public RowAdapter(Context context, ArrayList<RowItem> rowItemList, RecyclerView recyclerView, String simpleName,
                      SongListener songListener, String contentId, String contentTitle, OnViewMoreListener viewMoreListener) {
        this.mContext = context;
        this.mRowItemList = rowItemList;
        this.mRecyclerView = recyclerView;
        this.simpleName = simpleName;
        this.mSongListener = songListener;
        this.contentId = contentId;
        this.contentTitle = contentTitle;
        this.mViewMoreListener = viewMoreListener;

        // Registered once per adapter. The layout manager must be a LinearLayoutManager or a
        // subclass. Once the last visible row is within visibleThreshold of the end, onLoadMore
        // fires, and no further load fires until setLoaded.
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Counts through the layout manager, which sees the same rows as getItemCount.
                totalItemCount = recyclerView.getLayoutManager().getItemCount();
                lastVisibleItem = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
                if (!loading && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                    if (onLoadMoreListener != null) {
                        onLoadMoreListener.onLoadMore();
                    }
                    // Set even when no listener exists, so a listener added afterwards does not
                    // fire until setLoaded is called.
                    loading = true;
                }
            }
        });
    }

    public void setOrigin(String origin) {
        // Inner adapters read it when their row is bound, so only rows bound after this call get
        // the new origin.
        this.contentOrigin = origin;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }

    /**
     * Must be called after each load finishes, or onLoadMore never fires again.
     */
    public void setLoaded() {
        loading = false;
    }

    /**
     * Read when a comment row is created, so it must be set before that row is added.
     */
    public void setCommentCreateListener(CommentCreateListener commentCreateListener) {
        this.mCommentCreateListener = commentCreateListener;
    }

    @Override
    public int getItemViewType(int position) {
        // This value comes back as holder.getItemViewType in onBindViewHolder, which is what picks
        // the bind case.
        return mRowItemList.get(position).viewType;
    }

    /**
     * The id is the position, so it changes whenever rows shift.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        return mRowItemList.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Each case creates the holder and any fixed inner list setup once. Data is supplied only
        // in onBindViewHolder, so recycled holders are simply rebound.
        switch (viewType) {
            case RowItem.AD_LARGE_DYNAMIC:
                return AdViewLargeDynamicHolder.create(mContext, parent);
            case RowItem.ACTION_ONBOARD:
                return new OnBoardHolder(LayoutInflater.from(mContext).inflate(R.layout.holder_row_talk_onboard, parent, false));
            case RowItem.ALBUM:
                // Album sections also receive the outer RecyclerView and the screen name.
                return AlbumHolder.create(mContext, mRecyclerView, simpleName, parent);
            case RowItem.ARTIST:
                return ArtistHolder.create(mContext, simpleName, parent, true);
            case RowItem.CAROUSEL:
                return CarousalHolder.create(mContext, parent);
            case RowItem.EPISODE: {
                SectionHolder holder = SectionHolder.create(mContext, parent);
                holder.mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext, RecyclerView.VERTICAL, false));
                // The category screen shows episodes as a feed with their programs; the other
                // screens use the plain episode list.
                int template = simpleName.equalsIgnoreCase(TalkCategoryNewFragment.class.getSimpleName()) ? 3 : 1;
                // Inner adapters start on an empty list and receive the row's episodes through
                // setData on bind. The same pattern is used for the other SectionHolder types
                // below.
                holder.mRecyclerView.setAdapter(new EpisodeAdapter(mContext, new ArrayList<>(), template, holder.mRecyclerView, false, simpleName));
                return holder;
            }
            case RowItem.PROGRAM:
                return ProgramHolder.create(mContext, simpleName, parent, "program");
            case RowItem.FAV_PROGRAM:
                // Both program types share one holder class and differ only by the string passed
                // here.
                return ProgramHolder.create(mContext, simpleName, parent, "fav_program");
            case RowItem.PROGRESS:
                return ProgressViewHolder.create(parent);
            case RowItem.TALK_CATEGORY:
                return TalkCategoryHolder.create(mContext, parent);
            case RowItem.TALK_RADIO: {
                SectionHolder holder = SectionHolder.create(mContext, parent);
                // Talk radio stations scroll sideways in a single strip.
                holder.mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext, RecyclerView.HORIZONTAL, false));
                holder.mRecyclerView.setAdapter(new TalkRadioAdapter(mContext, new ArrayList<>()));
                return holder;
            }
            case RowItem.TRACK:
                return SongsHolder.create(parent, simpleName, true);
            case RowItem.OFFLINE_COLLECTION: {
                SectionHolder holder = SectionHolder.create(mContext, parent);
                holder.mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext, RecyclerView.HORIZONTAL, false));
                holder.mRecyclerView.setAdapter(new OfflineCollectionsAdapter(mContext, new ArrayList<>()));
                return holder;
            }
            case RowItem.OFFLINE_ARTIST: {
                SectionHolder holder = SectionHolder.create(mContext, parent);
                holder.mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext, RecyclerView.HORIZONTAL, false));
                holder.mRecyclerView.setAdapter(new OfflineArtistsAdapter(mContext, new ArrayList<>()));
                return holder;
            }
            case RowItem.PLAYLISTS:
                // Playlist sections use the downloads playlist holder, whose show-all link is
                // wired in onBindViewHolder.
                return OfflinePlaylistHolder.create(mContext, parent);
            case RowItem.OFFLINE_TRACK:
                return SongsRegularHolder.create(parent, simpleName);
            case RowItem.EPISODE_HEADER:
                return new ProgramHeaderHolder(LayoutInflater.from(mContext).inflate(R.layout.holder_row_program_header, parent, false));
            case RowItem.COMMENT:
                return CommentHolder.create(mContext, parent, contentId, contentTitle, simpleName, mCommentCreateListener);
            case RowItem.PLAYLIST_HEADER:
                return PlaylistHeaderHolder.create(mContext, parent);
            case RowItem.TRACK_ROW:
                return SongRowHolder.create(parent, false);
            case RowItem.VIEW_MORE_COMMENTS:
                return ViewMoreCommentsHolder.create(mContext, parent);
            case RowItem.VIEW_MORE_EPISODES:
                // Reuses the comment "more" layout; ViewMoreHolder replaces its text.
                return new ViewMoreHolder(LayoutInflater.from(mContext).inflate(R.layout.layout_more_comment, parent, false));
            case RowItem.PADDING:
                return PaddingHolder.create(parent);
            case RowItem.EPISODE_PAGING:
                return new EpisodePagingHolder(LayoutInflater.from(mContext).inflate(R.layout.adapter_episode_feed, parent, false));
            case RowItem.ALBUM_SINGLE:
                // The single album card and the single playlist card inflate the same layout but
                // bind through different holders.
                return new AlbumSingleHolder(LayoutInflater.from(mContext).inflate(R.layout.holder_row_single_card, parent, false));
            case RowItem.PLAYLIST_SINGLE:
                return new PlaylistSingleHolder(LayoutInflater.from(mContext).inflate(R.layout.holder_row_single_card, parent, false));
            case RowItem.SMART_AD:
                return AdViewSmartHolder.create(parent);
            case RowItem.PL_TAGS: {
                SectionHolder holder = SectionHolder.create(mContext, parent);
                // Tags flow left to right and wrap onto new lines, each line centred on the cross
                // axis.
                FlexboxLayoutManager layoutManager = new FlexboxLayoutManager(mContext);
                layoutManager.setFlexWrap(FlexWrap.WRAP);
                layoutManager.setAlignItems(AlignItems.CENTER);
                holder.mRecyclerView.setLayoutManager(layoutManager);
                holder.mRecyclerView.setAdapter(new PlTagAdapter(new ArrayList<>()));
                return holder;
            }
            default: {
                // Any other type gets a blank row that binds nothing.
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_empty, parent, false);
                return new EmptyViewHolder(view);
            }
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The holder was created for this position's viewType, so the switch on the holder's type
        // matches the row read here.
        RowItem rowItem = mRowItemList.get(position);
        // Types with no case here, such as the ad, padding and empty rows, bind nothing.
        switch (holder.getItemViewType()) {
            case RowItem.ACTION_ONBOARD:
                bindOnBoard((OnBoardHolder) holder);
                break;

            case RowItem.ALBUM: {
                AlbumHolder albumHolder = (AlbumHolder) holder;
                albumHolder.sectionTitleTV.setText(rowItem.mSkeleton.getTitle());
                if (simpleName.equalsIgnoreCase(DownloadsHomeFragment.class.getSimpleName())) {
                    // Downloads: "show all" moves the downloads pager to its Albums tab.
                    albumHolder.sectionShowAll.setOnClickListener(view ->
                            ((AlbumShowMoreInterface) mContext).onShowAllClicked(albumHolder, albumHolder.getAdapterPosition(), RowItem.ALBUM));
                } else if (simpleName.equalsIgnoreCase(ArtistOverviewHomeFragment.class.getSimpleName())) {
                    // Artist home: section 0 is the Albums tab of the artist pager.
                    albumHolder.sectionShowAll.setOnClickListener(view ->
                            ((ArtistOverviewInterface) mContext).onShowAllClicked(albumHolder, 0));
                } else if (simpleName.equalsIgnoreCase(MusicHomeFragment.class.getSimpleName())) {
                    // Music home, as on the For You page: "show all" opens the album categories,
                    // one per album section of the page, titled by this section, and the play
                    // button shuffles the section's albums.
                    albumHolder.sectionSubTitle.setText(rowItem.mSkeleton.getSubTitle());
                    // The show-all link is shown only when the skeleton says the section has more.
                    if (rowItem.mSkeleton.getHasseeall())
                        albumHolder.sectionShowAll.setVisibility(View.VISIBLE);
                    else albumHolder.sectionShowAll.setVisibility(View.GONE);
                    albumHolder.sectionShowAll.setOnClickListener(view -> {
                        ArrayList<Skeleton> skeletons = new ArrayList<>();
                        // Collects the skeleton of every ALBUM row in list order. For example,
                        // rows [CAROUSEL, ALBUM a, TRACK, ALBUM b] give [a, b].
                        for (int i = 0; i < mRowItemList.size(); i++) {
                            if (mRowItemList.get(i).viewType == RowItem.ALBUM) {
                                skeletons.add(mRowItemList.get(i).mSkeleton);
                            }
                        }
                        Bundle bundle = new Bundle();
                        bundle.putParcelableArrayList("data", skeletons);
                        ((HomeActivityInterface) mContext).onShowAllClicked(albumHolder, bundle);
                    });
                    albumHolder.btnPlay.setVisibility(View.VISIBLE);
                    // Shuffles only this row's albums, not every album section on the page.
                    albumHolder.btnPlay.setOnClickListener(view -> Helper.shufflePlayAlbums((ArrayList<Album>) rowItem.mObjectList));
                }
                // Runs on every screen. The row's content must be an ArrayList of Album.
                albumHolder.mAlbumAdapter.setData((ArrayList<Album>) rowItem.mObjectList);
                albumHolder.mAlbumAdapter.setOrigin(contentOrigin);
                break;
            }

            case RowItem.ARTIST: {
                ArtistHolder artistHolder = (ArtistHolder) holder;
                artistHolder.sectionTitleTV.setText(rowItem.mSkeleton.getTitle());
                if (simpleName.equalsIgnoreCase(ArtistsHomeTabFragment.class.getSimpleName())) {
                    // Artists home: each category row has its own tab after "All".
                    artistHolder.sectionShowAll.setOnClickListener(view ->
                            ((ArtistsActivityInterface) mContext).onShowAllClicked(artistHolder.getAdapterPosition()));
                } else if (simpleName.equalsIgnoreCase(ArtistOverviewHomeFragment.class.getSimpleName())) {
                    // Artist home: section 2 is the Related Artists tab of the artist pager.
                    artistHolder.sectionShowAll.setOnClickListener(view ->
                            ((ArtistOverviewInterface) mContext).onShowAllClicked(artistHolder, 2));
                } else if (simpleName.equalsIgnoreCase(MusicHomeFragment.class.getSimpleName())) {
                    // Music home: "show all" opens the artists screen.
                    artistHolder.sectionShowAll.setOnClickListener(view ->
                            IntentHelper.launchWithAnimation(mContext, ArtistsActivity.class));
                }
                artistHolder.mArtistAdapter.setData((ArrayList<Artist>) rowItem.mObjectList);
                artistHolder.mArtistAdapter.setOrigin(contentOrigin);
                break;
            }

            case RowItem.CAROUSEL:
                CarousalHolder.bind(mContext, (CarousalHolder) holder, (ArrayList<CarousalData>) rowItem.mObjectList);
                break;

            case RowItem.EPISODE: {
                SectionHolder sectionHolder = (SectionHolder) holder;
                sectionHolder.setTitle(rowItem.mSkeleton);
                ((EpisodeAdapter) sectionHolder.mRecyclerView.getAdapter()).setData((ArrayList<Episode>) rowItem.mObjectList);
                break;
            }

            case RowItem.PROGRAM:
            case RowItem.FAV_PROGRAM: {
                ProgramHolder programHolder = (ProgramHolder) holder;
                programHolder.sectionTitleTV.setText(rowItem.mSkeleton.getTitle());
                // These screens have no list to show all programs in.
                programHolder.sectionShowAll.setVisibility(View.GONE);
                programHolder.mProgramAdapter.setData((ArrayList<Program>) rowItem.mObjectList);
                programHolder.mProgramAdapter.setOrigin(contentOrigin);
                break;
            }

            case RowItem.PROGRESS:
                ((ProgressViewHolder) holder).progressBar.setIndeterminate(true);
                break;

            case RowItem.TALK_CATEGORY: {
                TalkCategoryHolder categoryHolder = (TalkCategoryHolder) holder;
                categoryHolder.sectionTitleTV.setText(rowItem.mSkeleton.getTitle());
                categoryHolder.mCategoryAdapter.setData((ArrayList) rowItem.mObjectList);
                break;
            }

            case RowItem.TALK_RADIO: {
                SectionHolder sectionHolder = (SectionHolder) holder;
                sectionHolder.setTitle(rowItem.mSkeleton);
                ((TalkRadioAdapter) sectionHolder.mRecyclerView.getAdapter()).setData((ArrayList) rowItem.mObjectList);
                break;
            }

            case RowItem.TRACK: {
                SongsHolder songsHolder = (SongsHolder) holder;
                // Title and subtitle come from the row's skeleton; the song list from mObjectList.
                songsHolder.bind(rowItem.mSkeleton.getTitle(), rowItem.mSkeleton.getSubTitle(), (ArrayList<Song>) rowItem.mObjectList, mSongListener);
                if (simpleName.equalsIgnoreCase(ArtistOverviewHomeFragment.class.getSimpleName())) {
                    // Artist home: section 1 is the Songs tab of the artist pager.
                    songsHolder.sectionShowAll.setOnClickListener(view ->
                            ((ArtistOverviewInterface) mContext).onShowAllClicked(songsHolder, 1));
                } else {
                    // Suggested and recommended songs have no fuller list to open.
                    songsHolder.sectionShowAll.setVisibility(View.GONE);
                }
                break;
            }

            case RowItem.OFFLINE_COLLECTION: {
                SectionHolder sectionHolder = (SectionHolder) holder;
                sectionHolder.setTitle(rowItem.mSkeleton);
                ((OfflineCollectionsAdapter) sectionHolder.mRecyclerView.getAdapter()).setData((ArrayList) rowItem.mObjectList);
                break;
            }

            case RowItem.OFFLINE_ARTIST: {
                SectionHolder sectionHolder = (SectionHolder) holder;
                sectionHolder.setTitle(rowItem.mSkeleton);
                ((OfflineArtistsAdapter) sectionHolder.mRecyclerView.getAdapter()).setData((ArrayList) rowItem.mObjectList);
                break;
            }

            case RowItem.PLAYLISTS: {
                OfflinePlaylistHolder playlistHolder = (OfflinePlaylistHolder) holder;
                playlistHolder.sectionTitleTV.setText(rowItem.mSkeleton.getTitle());
                // Downloads: "show all" moves the downloads pager to its Playlists tab.
                playlistHolder.sectionShowAll.setOnClickListener(view ->
                        ((AlbumShowMoreInterface) mContext).onShowAllClicked(playlistHolder, playlistHolder.getAdapterPosition(), RowItem.PLAYLISTS));
                playlistHolder.mOfflinePlaylistAdapter.setData((ArrayList) rowItem.mObjectList);
                break;
            }

            case RowItem.OFFLINE_TRACK:
                ((SongsRegularHolder) holder).bind(rowItem.mSkeleton.getTitle(), rowItem.mSkeleton.getSubTitle(), (ArrayList<Song>) rowItem.mObjectList, mSongListener);
                break;

            case RowItem.EPISODE_HEADER:
                // For this type, mObjectList holds a single Program rather than a list.
                bindProgramHeader((ProgramHeaderHolder) holder, (Program) rowItem.mObjectList);
                break;

            case RowItem.COMMENT:
                ((CommentHolder) holder).mCommentAdapter.setData((ArrayList) rowItem.mObjectList);
                break;

            case RowItem.PLAYLIST_HEADER:
                ((PlaylistHeaderHolder) holder).bind(mContext, (Playlist) rowItem.mObjectList);
                break;

            case RowItem.TRACK_ROW: {
                // The row's song sits in mObjectList and the whole list in mSongList. The
                // position handed on is the song's index in that list.
                ArrayList<Song> songList = (ArrayList<Song>) rowItem.mSongList;
                Song song = (Song) rowItem.mObjectList;
                ((SongRowHolder) holder).setData(mContext, mSongListener, songList.indexOf(song), song, true, true, false, false, songList);
                break;
            }

            case RowItem.VIEW_MORE_COMMENTS:
                ((ViewMoreCommentsHolder) holder).bind(mContext, contentId, contentTitle, simpleName);
                break;

            case RowItem.VIEW_MORE_EPISODES:
                ((ViewMoreHolder) holder).btnMore.setOnClickListener(view -> mViewMoreListener.onViewMore());
                break;

            case RowItem.EPISODE_PAGING:
                // For this type, mObjectList is one Episode shown as a feed card.
                EpisodePagingHolder.bind(mContext, (EpisodePagingHolder) holder, (Episode) rowItem.mObjectList);
                break;

            case RowItem.ALBUM_SINGLE:
                AlbumSingleHolder.bind(mContext, (AlbumSingleHolder) holder, (Album) rowItem.mObjectList);
                break;

            case RowItem.PLAYLIST_SINGLE:
                PlaylistSingleHolder.bind(mContext, (PlaylistSingleHolder) holder, (Playlist) rowItem.mObjectList);
                break;

            case RowItem.PL_TAGS: {
                SectionHolder sectionHolder = (SectionHolder) holder;
                sectionHolder.setTitle(rowItem.mSkeleton);
                ((PlTagAdapter) sectionHolder.mRecyclerView.getAdapter()).setData((ArrayList<PlTags>) rowItem.mObjectList);
                break;
            }
        }
    }

    /**
     * Shows the program's description, its episode and follower counts, and a follow button that
     * follows or unfollows the program once the server confirms.
     */
    private void bindProgramHeader(ProgramHeaderHolder holder, Program program) {
        // The description is HTML and is rendered as styled text.
        holder.tvProgramDesc.setText(Html.fromHtml(program.getProgramDescription()));
        // Followers are added only above 100, as on the program cards.
        String info = program.getTotalEpisodes() + " Episodes";
        if (program.getFollowCount() > 100) {
            info = info + " &#160; &#8226; &#160;" + program.getFollowCount() + " Followers";
        }
        holder.tvProgramInfo.setText(Html.fromHtml(info));
        // The initial look comes from the locally known favorites, not from a request.
        setFollowState(holder.btnFollow, FavoritesHelper.isProgramFav(program.getProgramId()));

        holder.btnFollow.setOnClickListener(view -> {
            if (PreferenceManager.isUserLoggedIn()) {
                // The state is read again at click time, so the toggle goes the right way even if
                // it changed elsewhere.
                if (FavoritesHelper.isProgramFav(program.getProgramId())) {
                    // The button flips only on success; the returned message is shown either way.
                    FavoritesHelper.removeProgramFav(program.getProgramId(), (success, message) -> {
                        if (success) {
                            setFollowState(holder.btnFollow, false);
                        }
                        ToastHelper.showShort(mContext, message);
                    });
                } else {
                    FavoritesHelper.addProgramFav(program.getProgramId(), (success, message) -> {
                        if (success) {
                            setFollowState(holder.btnFollow, true);
                        }
                        ToastHelper.showShort(mContext, message);
                    });
                }
            } else {
                // A signed-out user is sent to sign-in, and the follow state stays unchanged.
                IntentHelper.openSignInScreen(mContext);
            }
        });
    }

    /**
     * The same two looks as the follow button of the episode feed.
     */
    private void setFollowState(TextView btnFollow, boolean isFollowing) {
        // Following is white text on a filled background; not following is button_bg text on an
        // outlined background.
        if (isFollowing) {
            btnFollow.setText(R.string.following);
            btnFollow.setTextColor(ContextCompat.getColor(mContext, R.color.white));
            btnFollow.setBackground(ContextCompat.getDrawable(mContext, R.drawable.shape_rect_btn_bg_fill));
        } else {
            btnFollow.setText(R.string.follow);
            btnFollow.setTextColor(ContextCompat.getColor(mContext, R.color.button_bg));
            btnFollow.setBackground(ContextCompat.getDrawable(mContext, R.drawable.shape_rect_btn_bg_stroke));
        }
    }

    /**
     * The talk onboarding row: the categories of the onboarding service to pick from, and a done
     * button. The categories are fetched once per holder. At least three must be picked; they are
     * stored for the user's talk languages, the onboarding flag is set and the row goes away.
     */
    private void bindOnBoard(OnBoardHolder holder) {
        // An empty list starts a fetch. A holder that already has categories skips it, even when
        // recycled. After an empty or failed response, the next bind fetches again.
        if (holder.mCategoryList.isEmpty()) {
            VolleyRequest<JSONObject> request = new VolleyRequest<>(ApiHelper.getTalkOnBoard(), JSONObject.class, true);
            request.listener((Response.Listener<JSONObject>) response -> {
                // Cleared first, so two fetches started before either answers cannot leave
                // duplicate categories.
                holder.mCategoryList.clear();
                // Gson turns the "category" array into TalkOnBoard objects, which fill the list
                // the category adapter already shows.
                holder.mCategoryList.addAll(new Gson().fromJson(response.optJSONArray("category").toString(),
                        new TypeToken<ArrayList<TalkOnBoard>>() {
                        }.getType()));
                holder.mCategoryAdapter.notifyDataSetChanged();
            });
            request.errorListener(error -> VolleyErrorHandler.handle(mContext, request, error, true));
            RequestManager.getInstance().addToRequestQueue(request, "API_TALK_ONBOARD");
        }

        // Reattached on every bind, so the click acts on this holder and its current selection.
        holder.btnDone.setOnClickListener(view -> {
            ArrayList<String> selectedIds = holder.mCategoryAdapter.getSelectedIds();
            // More than 2 means at least three picks. With two picks, only the toast is shown.
            if (selectedIds.size() > 2) {
                // For example, the ids ["4", "9", "12"] become "4,9,12".
                String categoryIds = TextUtils.join(",", selectedIds);
                VolleyRequest<String> request = new VolleyRequest<>(ApiHelper.setTalkOnBoardPreference(), String.class, false);
                // The user id when logged in, otherwise the device id; the other is sent empty.
                if (PreferenceManager.isUserLoggedIn()) {
                    request.putParam("userid", PreferenceManager.getRalrorixGuid());
                    request.putParam("device_id", "");
                } else {
                    request.putParam("device_id", Helper.getDeviceMac());
                    request.putParam("userid", "");
                }
                request.putParam("slang", PreferenceManager.getTalkSelectedLanguagesCodes());
                request.putParam("cat_id", categoryIds);
                request.listener(response -> {
                    // The categories and the onboarding flag are stored only after the server
                    // accepts them.
                    PreferenceManager.setTalkCategoryPref(categoryIds);
                    PreferenceManager.storeOnBoardPreference(true);
                    // The position is read when the response arrives. NO_POSITION, for a row that
                    // is already gone or detached, leaves the list untouched.
                    int rowPosition = holder.getAdapterPosition();
                    if (rowPosition != RecyclerView.NO_POSITION) {
                        // Removed from the shared list itself, followed by a single-item notify,
                        // so the rows below shift up with an animation.
                        mRowItemList.remove(rowPosition);
                        notifyItemRemoved(rowPosition);
                    }
                });
                request.errorListener(error -> VolleyErrorHandler.handle(mContext, request, error, true));
                RequestManager.getInstance().addToRequestQueue(request, "API_TALK_STORE_ONBOARD_PREF");
            } else {
                ToastHelper.showShort(mContext, "Select minimum three topics");
            }
        });
    }

    /**
     * Blank row for view types this adapter does not show.
     */
    public static class EmptyViewHolder extends RecyclerView.ViewHolder {
        public EmptyViewHolder(View view) {
            super(view);
        }
    }

    /**
     * Titled section (holder_row_main) whose inner list the adapter sets up per view type. It has
     * no "show all" link; an empty title hides the title.
     */
    static class SectionHolder extends RecyclerView.ViewHolder {
        TextView sectionTitleTV;
        TextView sectionShowAll;
        RecyclerView mRecyclerView;

        SectionHolder(View itemView) {
            super(itemView);
            sectionTitleTV = itemView.findViewById(R.id.holder_row_title);
            sectionShowAll = itemView.findViewById(R.id.holder_row_more);
            mRecyclerView = itemView.findViewById(R.id.holder_row_recycler_view);
            // Hidden here, and onBindViewHolder never shows it for these sections.
            sectionShowAll.setVisibility(View.GONE);
        }

        static SectionHolder create(Context context, ViewGroup parent) {
            return new SectionHolder(LayoutInflater.from(context).inflate(R.layout.holder_row_main, parent, false));
        }

        void setTitle(Skeleton skeleton) {
            // TextUtils.isEmpty covers null as well, so a missing title also hides the view.
            if (!TextUtils.isEmpty(skeleton.getTitle())) {
                sectionTitleTV.setText(skeleton.getTitle());
                sectionTitleTV.setVisibility(View.VISIBLE);
            } else {
                sectionTitleTV.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Header of a program page: description, counts and the follow button.
     */
    static class ProgramHeaderHolder extends RecyclerView.ViewHolder {
        TextView tvProgramDesc;
        TextView tvProgramInfo;
        TextView btnFollow;

        ProgramHeaderHolder(View itemView) {
            super(itemView);
            tvProgramDesc = itemView.findViewById(R.id.tv_program_desc);
            tvProgramInfo = itemView.findViewById(R.id.tv_program_info);
            btnFollow = itemView.findViewById(R.id.btn_program_follow);
        }
    }

    /**
     * The "view more" link at the end of a shortened list.
     */
    static class ViewMoreHolder extends RecyclerView.ViewHolder {
        TextView btnMore;

        ViewMoreHolder(View itemView) {
            super(itemView);
            btnMore = itemView.findViewById(R.id.holder_row_more);
            // The fixed text replaces whatever the shared comment layout shows.
            btnMore.setText("View all episodes");
        }
    }

    /**
     * Talk onboarding card: a three-column grid of categories and a done button.
     */
    static class OnBoardHolder extends RecyclerView.ViewHolder {
        RecyclerView mRecyclerView;
        TextView btnDone;
        /**
         * Owned by the holder and kept when the row is recycled, which is why bindOnBoard fetches
         * only when it is empty.
         */
        ArrayList<TalkOnBoard> mCategoryList = new ArrayList<>();
        TalkOnBoardCategoryHomeAdapter mCategoryAdapter;

        OnBoardHolder(View itemView) {
            super(itemView);
            mRecyclerView = itemView.findViewById(R.id.holder_row_recycler_view);
            btnDone = itemView.findViewById(R.id.btn_done);
            mCategoryAdapter = new TalkOnBoardCategoryHomeAdapter(itemView.getContext(), mCategoryList);
            // Categories are laid out three to a row.
            mRecyclerView.setLayoutManager(new GridLayoutManager(itemView.getContext(), 3));
            mRecyclerView.setAdapter(mCategoryAdapter);
        }
    }

    /**
     * The playlist's tags as chips.
     */
    static class PlTagAdapter extends RecyclerView.Adapter<PlTagAdapter.ItemViewHolder> {
        private ArrayList<PlTags> mTagList;

        PlTagAdapter(ArrayList<PlTags> tagList) {
            this.mTagList = tagList;
        }

        void setData(ArrayList<PlTags> tagList) {
            // Compares references only. Passing the same list object again does not refresh, so
            // changes made inside that list need their own notify.
            if (mTagList != tagList) {
                mTagList = tagList;
                notifyDataSetChanged();
            }
        }

        @NonNull
        @Override
        public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_trending_tag, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
            PlTags tag = mTagList.get(position);
            holder.tvTitle.setText(tag.getName());
            // As on the trending tags, a tag opens its track list. A playlist tag has no channel,
            // so no "from" is sent.
            holder.itemView.setOnClickListener(view -> {
                Intent intent = new Intent(view.getContext(), TrendingTrackListActivity.class);
                // Only the tag id is sent, under the key "id".
                intent.putExtra("id", tag.getTagId());
                view.getContext().startActivity(intent);
            });
        }

        @Override
        public int getItemCount() {
            return mTagList.size();
        }

        static class ItemViewHolder extends RecyclerView.ViewHolder {
            TextView tvTitle;

            ItemViewHolder(View itemView) {
                super(itemView);
                tvTitle = itemView.findViewById(R.id.tv_item_title);
            }
        }
    }
}
