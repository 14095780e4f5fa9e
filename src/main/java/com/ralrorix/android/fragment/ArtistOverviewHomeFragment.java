/*
 * Shows one artist's overview tab. It builds an empty row list under a shimmer placeholder, then
 * requests the artist's details from the network. On success it fills the host activity's header
 * and summary line and adds up to three albums, songs and related artists as separate rows. The
 * artist and genre come from the arguments bundle that newInstance writes and onCreate reads, so
 * the request made in onCreateView relies on onCreate having set mArtistData. A local download
 * broadcast receiver is kept registered only between onResume and onPause, and tapping a song's
 * icon queues that song for playback.
 */
package com.ralrorix.android.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.ethanhua.skeleton.Skeleton;
import com.ethanhua.skeleton.SkeletonScreen;
import com.ralrorix.android.R;
import com.ralrorix.android.activity.ArtistOverviewActivity;
import com.ralrorix.android.adapter.RowAdapter;
import com.ralrorix.android.constant.ApiHelper;
import com.ralrorix.android.data.Album;
import com.ralrorix.android.data.Artist;
import com.ralrorix.android.data.RowItem;
import com.ralrorix.android.data.Song;
import com.ralrorix.android.data.Tab;
import com.ralrorix.android.interfaces.SongListener;
import com.ralrorix.android.network.RequestManager;
import com.ralrorix.android.network.VolleyErrorHandler;
import com.ralrorix.android.network.VolleyRequest;
import com.ralrorix.android.utils.FirebaseHelper;
import com.ralrorix.android.utils.Logger;
import com.ralrorix.android.utils.PlaybackHelper;
import com.ralrorix.android.utils.PreferenceManager;
import com.ralrorix.android.widget.LayoutManager.WrapContentLinearLayoutManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ArtistOverviewHomeFragment extends Fragment implements SongListener
{
    private static final String TAG = ArtistOverviewHomeFragment.class.getSimpleName();

    /**
     * Set in onAttach by casting the host context, so any host that is not an
     * ArtistOverviewActivity fails with ClassCastException there. Parsing writes straight into
     * this activity's header, description and radio views.
     */
    private ArtistOverviewActivity mActivity;
    private View rootView;

    /**
     * Each of these three lists holds at most three entries after a parse. The RowItems keep
     * references to these same lists, so clearing or refilling them changes what the adapter
     * shows.
     */
    private ArrayList<Album> mAlbumList = new ArrayList<>();
    private ArrayList<Song> mSongList = new ArrayList<>();
    private ArrayList<Artist> mArtistList= new ArrayList<>();
    private Artist mArtistData;
    private RecyclerView artistCategoryRecyclerView;
    /**
     * The same list instance is handed to the RowAdapter. Parsing clears and refills it in place
     * and then calls notifyDataSetChanged; it is never replaced.
     */
    private ArrayList<RowItem> mRowItemList;
    private RowAdapter artistOverviewAdapter;
    /**
     * Sent as the "g" request parameter. It is "" when the argument is absent.
     */
    private String devGenre;
    private SkeletonScreen skeletonScreen;


    /**
     * The keys written here must match the ones onCreate reads. "artist" and "artist_genre" feed
     * mArtistData and devGenre.
     */
    public static ArtistOverviewHomeFragment newInstance(Tab data, Artist artist, String devGenre)
    {
        Bundle args = new Bundle();
        args.putParcelable("data", data);
        args.putParcelable("artist", artist);
        args.putString("artist_genre", devGenre);
        ArtistOverviewHomeFragment fragment = new ArtistOverviewHomeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = (ArtistOverviewActivity) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, mArtistData stays null. getArtistOverviewDetails dereferences it, so
        // callers must create this fragment through newInstance.
        if(getArguments()!=null){

            mArtistData = getArguments().getParcelable("artist");
            devGenre = getArguments().getString("artist_genre", "");
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FirebaseHelper.logEvent("FE_"+TAG,"PAGE_VISIT");
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // The inflated view is cached. When the fragment's view is recreated, the same view is
        // returned and no second request is sent.
        if (rootView == null)
        {
            rootView = inflater.inflate(R.layout.layout_recycler_view_with_ad, null);
            getAllWidgets();
            bindWidgetsWithAnEvent();
            // Widgets and the adapter are set up before the request. That way the response handler
            // finds the adapter, row list and skeleton already in place.
            getArtistOverviewDetails();
        }
        return rootView;
    }



    private void getAllWidgets() {
        artistCategoryRecyclerView = rootView.findViewById(R.id.item_recycler_view);
        attachLoadMore();
    }


    /**
     * Adds a scroll listener. When scrolling stops with no more room to scroll down and the user
     * is not premium, it sets bottom padding equal to
     * R.dimen.bottom_sheet_player_with_menu_peek_height. The padding is set again on each such
     * stop and is never reset.
     */
    private void attachLoadMore()
    {
        artistCategoryRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (!recyclerView.canScrollVertically(1) && ! PreferenceManager.getPremiumState()) {
                    recyclerView.setPadding(0, 0, 0, (int) getResources().getDimension(R.dimen.bottom_sheet_player_with_menu_peek_height));
                }
            }
        });
    }

    private void bindWidgetsWithAnEvent()
    {
        SwipeRefreshLayout swipeLayout =  rootView.findViewById(R.id.swipe);
        // Pull-to-refresh is turned off for this tab; the layout's swipe container stays inert.
        swipeLayout.setEnabled(false);
        artistCategoryRecyclerView.setHasFixedSize(true);
        artistCategoryRecyclerView.setLayoutManager(new WrapContentLinearLayoutManager(mActivity));

        mRowItemList = new ArrayList<>();
        // Passing this as the SongListener routes row icon clicks back to onIconClicked.
        artistOverviewAdapter = new RowAdapter(mActivity, mRowItemList,artistCategoryRecyclerView, ArtistOverviewHomeFragment.class.getSimpleName(),this, "", "", null);
        artistOverviewAdapter.setOrigin("ArtistOverview");
        artistCategoryRecyclerView.setAdapter(artistOverviewAdapter);
        // Shows ten shimmer placeholder items over the adapter. They stay until
        // parseArtistOverviewDetails calls hide() after building rows.
        skeletonScreen = Skeleton.bind(artistCategoryRecyclerView).adapter(artistOverviewAdapter).shimmer(true)
                .angle(10).frozen(false).duration(300).count(10).load(R.layout.layout_shimmer_artist_home_items).show();
    }
    
    private void getArtistOverviewDetails()
    {
        VolleyRequest<String> request = new VolleyRequest<String>(Request.Method.GET, ApiHelper.getArtistOverviewMultiDetails(), String.class, true);
        request.putParam("l", mArtistData.getLanguageCode());
        request.putParam("lutf", PreferenceManager.getDisplayLanguageCode());
        // Prefers the English name and falls back to the plain name. Hyphens become spaces, so
        // "foo-bar" is sent as "foo bar".
        if(!TextUtils.isEmpty(mArtistData.getNameEn())) {
            request.putParam("cname", mArtistData.getNameEn().replace("-", " "));
        } else {
            request.putParam("cname", mArtistData.getName().replace("-", " "));
        }
        request.putParam("ct", mArtistData.getCastType());
        request.putParam("g", devGenre);
        request.putParam("userip", PreferenceManager.getPublicIPAddress());
        request.putParam("country", PreferenceManager.getUserCountryCode());
        request.listener(response -> parseArtistOverviewDetails(response));
        // Failures are logged under their own tag and then passed to the shared Volley error
        // handler with this request.
        request.errorListener(volleyError -> {
            Logger.e("API_ARTIST_OVERVIEW_HOME_ERROR", volleyError.getMessage());
            VolleyErrorHandler.handle(mActivity, request, volleyError, true);
        });
        RequestManager.getInstance().addToRequestQueue(request, "API_ARTIST_OVERVIEW_HOME");
    }

    /**
     * Parses the JSON response. A null response is ignored. "recs", "fans", "albumCount" and
     * "imgPath" are read with getString, so a missing one throws to the outer catch: no rows are
     * built and the skeleton stays visible. "headerImg" is optional and defaults to "".
     */
    private void parseArtistOverviewDetails(String response)
    {
        if(response != null) {
            try {
                JSONObject jsonObject = new JSONObject(response);

                mArtistData.setSongCount(jsonObject.getString("recs"));
                mArtistData.setFollowCount(jsonObject.getString("fans"));
                mArtistData.setAlbumCount(jsonObject.getString("albumCount"));
                mArtistData.setProfileImage(jsonObject.getString("imgPath"));
                mArtistData.setHeaderImage(jsonObject.optString("headerImg"));
                // The header is updated from the counts and images before any rows are built.
                mActivity.updateHeaderData(mArtistData);

                String txtDesc = "";
                // &#160; is a non-breaking space and &#8226; is a bullet, so the text renders
                // roughly as "12 songs • 3 albums • 40 fans".
                txtDesc = txtDesc + mArtistData.getSongCount()+ " songs &#160; &#8226; &#160;  ";
                txtDesc = txtDesc + " " + mArtistData.getAlbumCount() + " albums &#160; &#8226; &#160;  ";
                txtDesc = txtDesc + " " +mArtistData.getFollowCount()+" fans";

                // Any exception while setting the description or radio visibility is swallowed
                // here, so row parsing still runs.
                try {
                    mActivity.mArtistDesc.setText(Html.fromHtml(txtDesc));

                    // hasChannel defaults to false. INVISIBLE keeps the radio view's layout space
                    // while hiding it.
                    if (jsonObject.optBoolean("hasChannel", false)) {
                        mActivity.mArtistRadio.setVisibility(View.VISIBLE);
                    } else {
                        mActivity.mArtistRadio.setVisibility(View.INVISIBLE);
                    }
                }catch (Exception ex){}

                // Clears the old rows so a second response does not append duplicate sections.
                mRowItemList.clear();

                // Each section has its own try block, so a broken albums section does not drop
                // songs or related artists. A section whose loop throws adds no row, because its
                // RowItem is added only after the loop finishes.
                try {
                    if (jsonObject.has("albums")) {
                        com.ralrorix.android.data.Skeleton albumHeader = new com.ralrorix.android.data.Skeleton();
                        albumHeader.setTitle("Albums");

                        JSONArray jsonArray = jsonObject.getJSONArray("albums");
                        ArrayList<Album> tempAlbumList = new ArrayList<>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            Album album = new Album();
                            // These fields use getString, so one album missing any of them drops
                            // the whole albums section. "album_cd" supplies both the art and the
                            // thumbnail.
                            album.setAlbumName(jsonArray.getJSONObject(i).getString("movie_name"));
                            album.setAlbumNameEn(jsonArray.getJSONObject(i).getString("movie_name_en"));
                            album.setAlbumId(jsonArray.getJSONObject(i).getString("movie_id"));
                            album.setAlbumArt(jsonArray.getJSONObject(i).getString("album_cd"));
                            album.setAlbumThumb(jsonArray.getJSONObject(i).getString("album_cd"));
                            album.setMusic(jsonArray.getJSONObject(i).optString("music"));
                            album.setMusicEn(jsonArray.getJSONObject(i).optString("music_en"));
                            album.setAlbumRelYear(jsonArray.getJSONObject(i).getString("album_year"));
                            tempAlbumList.add(album);
                        }

                        mAlbumList.clear();

                        // Keeps at most the first three albums. For example, 7 parsed albums
                        // become entries 0 to 2, and 2 parsed albums are both kept.
                        if (tempAlbumList.size() > 3) {
                            mAlbumList.addAll(tempAlbumList.subList(0, 3));
                        } else {
                            mAlbumList.addAll(tempAlbumList);
                        }
                        mRowItemList.add(new RowItem(albumHeader, mAlbumList, RowItem.ALBUM));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    if (jsonObject.has("tracks")) {
                        com.ralrorix.android.data.Skeleton songHeader = new com.ralrorix.android.data.Skeleton();
                        songHeader.setTitle("Songs");

                        JSONArray jsonArray = jsonObject.getJSONArray("tracks");
                        ArrayList<Song> tempSongList = new ArrayList<>();
                        // Every field uses an opt getter, so missing keys give "" (or 0 for
                        // song_id, false for the booleans) instead of dropping the section.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            Song song = new Song();
                            song.setSongTitle(jsonArray.getJSONObject(i).optString("song_name"));
                            song.setSongTitleEn(jsonArray.getJSONObject(i).optString("song_name_en"));
                            song.setAlbumName(jsonArray.getJSONObject(i).optString("movie_name"));
                            song.setAlbumNameEn(jsonArray.getJSONObject(i).optString("movie_name_en"));
                            song.setMusic(jsonArray.getJSONObject(i).optString("music"));
                            song.setMusicEn(jsonArray.getJSONObject(i).optString("music_en"));
                            song.setLyricist(jsonArray.getJSONObject(i).optString("lyricist"));
                            song.setLyricistEn(jsonArray.getJSONObject(i).optString("lyricist_en"));
                            song.setSingers(jsonArray.getJSONObject(i).optString("singers"));
                            song.setSingersEn(jsonArray.getJSONObject(i).optString("singers_en"));
                            song.setArtist(jsonArray.getJSONObject(i).optString("cast"));
                            song.setId(jsonArray.getJSONObject(i).optInt("song_id", 0));
                            song.setAlbumId(jsonArray.getJSONObject(i).optString("movie_id"));
                            song.setRelYear(jsonArray.getJSONObject(i).optString("album_year"));
                            song.setAlbumArt(jsonArray.getJSONObject(i).optString("album_cd"));
                            song.setAlbumThumb(jsonArray.getJSONObject(i).optString("album_cd"));
                            song.setLanguage(jsonArray.getJSONObject(i).optString("chId"));
                            song.setLabelId(jsonArray.getJSONObject(i).optString("labelId"));
                            song.setMediaUrl(jsonArray.getJSONObject(i).optString("media"));
                            song.setDuration(jsonArray.getJSONObject(i).optString("duration"));
                            song.setHlsState(jsonArray.getJSONObject(i).optBoolean("hasHls", false));
                            song.setEncState(jsonArray.getJSONObject(i).optBoolean("enc", false));
                            tempSongList.add(song);
                        }

                        mSongList.clear();

                        // Caps songs at three the same way as albums.
                        if (tempSongList.size() > 3) {
                            mSongList.addAll(tempSongList.subList(0, 3));
                        } else {
                            mSongList.addAll(tempSongList);
                        }
                        mRowItemList.add(new RowItem(songHeader, mSongList, RowItem.TRACK));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    // Related artists are nested under the "related" object. Without "related", or
                    // without its "artists" array, no row is added.
                    if (jsonObject.has("related")) {
                        JSONObject relatedObject = jsonObject.getJSONObject("related");

                        if (relatedObject.has("artists")) {
                            com.ralrorix.android.data.Skeleton artistHeader = new com.ralrorix.android.data.Skeleton();
                            artistHeader.setTitle("Related Artists");

                            JSONArray jsonArray = relatedObject.getJSONArray("artists");
                            ArrayList<Artist> tempArtistList = new ArrayList<>();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                Artist artist = new Artist();
                                // The "namne" key fills both the name and the English name.
                                artist.setName(jsonArray.getJSONObject(i).optString("namne"));
                                artist.setNameEn(jsonArray.getJSONObject(i).optString("namne"));
                                artist.setCastType(jsonArray.getJSONObject(i).optString("castType"));
                                artist.setCastTypeName(jsonArray.getJSONObject(i).optString("castTypeName"));
                                artist.setProfileImage(jsonArray.getJSONObject(i).optString("profileImg"));
                                artist.setProfileGUID(jsonArray.getJSONObject(i).optString("profileGUID"));
                                artist.setHasChannel(jsonArray.getJSONObject(i).optBoolean("hasChannel"));
                                artist.setArtistId(jsonArray.getJSONObject(i).optString("artistId"));
                                tempArtistList.add(artist);
                            }

                            mArtistList.clear();

                            if (tempArtistList.size() > 3) {
                                mArtistList.addAll(tempArtistList.subList(0, 3));
                            } else {
                                mArtistList.addAll(tempArtistList);
                            }
                            mRowItemList.add(new RowItem(artistHeader, mArtistList, RowItem.ARTIST));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The skeleton is hidden only after all sections are built, and the adapter is
                // then told the whole list changed.
                skeletonScreen.hide();
                artistOverviewAdapter.notifyDataSetChanged();
            } catch (Exception e)
            {
                // Any JSON failure outside the per-section blocks is written to the exception
                // file, and the view stays as it was.
                Logger.writeExceptionFile(e);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        registerReceiver();
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver();
    }
    /**
     * Tracks whether the receiver is currently registered, so unregisterReceiver never unregisters
     * a receiver that was not registered.
     */
    private boolean mReceiversRegistered;

    private void registerReceiver()
    {
        // Unregistering first means a repeated onResume cannot register the same receiver twice.
        unregisterReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.ralrorix.android.ACTION_DOWNLOAD_QUEUED");
        intentFilter.addAction("com.ralrorix.android.ACTION_DOWNLOAD_PROGRESS");
        intentFilter.addAction("com.ralrorix.android.ACTION_DOWNLOAD_COMPLETED");
        intentFilter.addAction("com.ralrorix.android.ACTION_DOWNLOAD_REMOVE");
        // LocalBroadcastManager delivers only broadcasts sent within this app's process.
        LocalBroadcastManager.getInstance(mActivity).registerReceiver(mDownloadingProgressReceiver, intentFilter);
        mReceiversRegistered = true;
    }

    private void unregisterReceiver()
    {
        if(mReceiversRegistered)
        {
            LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(mDownloadingProgressReceiver);
            mReceiversRegistered = false;
        }
    }

    private final BroadcastReceiver mDownloadingProgressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            switch (intent.getAction())
            {
                case "com.ralrorix.android.ACTION_DOWNLOAD_QUEUED":
                case "com.ralrorix.android.ACTION_DOWNLOAD_PROGRESS":
                case "com.ralrorix.android.ACTION_DOWNLOAD_COMPLETED":
                case "com.ralrorix.android.ACTION_DOWNLOAD_REMOVE":
                    break;
            }
        }
    };

    @Override
    public void onSongRowLongClicked(int position) {

    }

    /**
     * Marks the song's source as "track" with its own song id as the source id, then inserts it
     * into the playback queue.
     */
    @Override
    public void onIconClicked(int position, Song song)
    {
        song.setSource("track");
        song.setSourceId(song.getSongId());
        PlaybackHelper.insertSongToQueue(song, true);
    }

}
