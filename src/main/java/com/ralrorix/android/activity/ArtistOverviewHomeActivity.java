/*
 * Shows one artist's overview as a vertical list of rows that are filled from a single GET
 * request. The caller's intent supplies the Artist under "data", with optional genre and channel
 * extras. initObjects stores these and binds a new ArtistRowAdapter over mRowItemList, and then
 * getArtistDetails builds the query URL and queues the request. On success, parseArtistAPI clears
 * mRowItemList and refills it in a fixed order (header, genres, songs, albums, related artists,
 * then a padding footer) before notifying the adapter. On error the list is emptied. Both onCreate
 * and onNewIntent run initObjects before getArtistDetails, because the request reads the fields
 * that initObjects sets.
 */
package com.ralrorix.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.ralrorix.android.R;
import com.ralrorix.android.adapter.ArtistRowAdapter;
import com.ralrorix.android.constant.ApiHelper;
import com.ralrorix.android.data.Album;
import com.ralrorix.android.data.Artist;
import com.ralrorix.android.data.ArtistGenres;
import com.ralrorix.android.data.Channel;
import com.ralrorix.android.data.RowItem;
import com.ralrorix.android.data.Skeleton;
import com.ralrorix.android.data.Song;
import com.ralrorix.android.interfaces.SongListener;
import com.ralrorix.android.network.RequestManager;
import com.ralrorix.android.network.VolleyRequest;
import com.ralrorix.android.singleton.MyContextWrapper;
import com.ralrorix.android.utils.FirebaseHelper;
import com.ralrorix.android.utils.Logger;
import com.ralrorix.android.utils.PreferenceManager;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ArtistOverviewHomeActivity extends BaseActivity implements SongListener {

    private RecyclerView mRecyclerView;
    private ArtistRowAdapter mArtistRowAdapter;
    /**
     * Backing rows for the adapter; parseArtistAPI and the error listener clear and refill this
     * same instance and then call notifyDataSetChanged.
     */
    private ArrayList<RowItem> mRowItemList = new ArrayList<>();
    /**
     * Resolves to "ArtistOverviewHomeActivity"; it is passed to the adapter and forms the
     * analytics event name "FE_ArtistOverviewHomeActivity".
     */
    private static final String TAG = ArtistOverviewHomeActivity.class.getSimpleName();
    private Context mContext;
    /**
     * Artist from the launching intent; getArtistDetails dereferences it unconditionally, so the
     * intent must carry it under "data".
     */
    private Artist headerArtistData;
    /**
     * Empty by default; an empty selectedChID makes the request fall back to the artist's own
     * language code.
     */
    private String artistGenre = "", selectedChID = "";

    public ArtistOverviewHomeActivity() {
        // Keeps a reference to the activity itself, which initObjects hands to the adapter as its
        // context.
        this.mContext = this;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the stored display-language code, so resources for this
        // screen resolve in that language.
        super.attachBaseContext(MyContextWrapper.wrap(newBase, PreferenceManager.getDisplayLanguageCode()));
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_artist_home;
    }

    @Override
    protected int getNavigationMenuItemId() {
        return R.id.action_discover;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The toolbar setup does not depend on the intent, so it runs once here and not again in
        // onNewIntent.
        setupBase();
        Intent intent = getIntent();
        // Must run before getArtistDetails, which reads headerArtistData, artistGenre and
        // selectedChID.
        initObjects(intent);
        getArtistDetails();
        // The page-visit event is logged only on creation; a relaunch that arrives through
        // onNewIntent reloads data without logging it.
        FirebaseHelper.logEvent("FE_" + TAG, "PAGE_VISIT");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.d("parseArtistAPI ", "onNewIntent");
        // Extras missing from the new intent leave artistGenre and selectedChID at the values from
        // an earlier intent, because initObjects only assigns them when hasExtra is true.
        initObjects(intent);
        getArtistDetails();
    }

    private void setupBase() {
        // The base toolbar is configured and then hidden; the iv_close icon wired in initObjects
        // takes the place of its back arrow.
        setToolbarWithTitle(R.string.artists, R.drawable.ic_back_arrow_small, false);
        hideBaseToolbar();
    }

    private void initObjects(Intent intent) {
        try {
            // getParcelableExtra yields null when "data" is absent; the try only guards the extra
            // reads, not the later use of the value.
            headerArtistData = intent.getParcelableExtra("data");

            if (intent.hasExtra("artist_genre")) {
                // getStringExtra can return null even when the key exists, which is why
                // getArtistDetails null-checks artistGenre.
                artistGenre = intent.getStringExtra("artist_genre");
                Logger.d("parseArtistAPI initObjects artistGenre", artistGenre);
            }
            if (intent.hasExtra("SELECTED_CHANNEL")) {
                selectedChID = intent.getStringExtra("SELECTED_CHANNEL");
                Logger.d("parseArtistAPI initObjects SELECTED_CHANNEL", selectedChID);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        ImageView iv_close = (ImageView) findViewById(R.id.iv_close);
        // Closing goes through onBackPressed, so it follows the same path as the system back
        // action.
        iv_close.setOnClickListener(view -> onBackPressed());
        mRecyclerView = findViewById(R.id.rv_artist_home);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        // A new adapter is built on every call, including from onNewIntent, each time over the
        // same mRowItemList and the current headerArtistData.
        mArtistRowAdapter = new ArtistRowAdapter(mContext, mRowItemList, mRecyclerView, TAG, headerArtistData, this);
        mRecyclerView.setAdapter(mArtistRowAdapter);
    }

    private void getArtistDetails() {
        String artist_name;

        try {
            // URL-encoding protects spaces and symbols in the English name; if encoding throws,
            // the raw name is placed in the URL instead.
            artist_name = URLEncoder.encode(headerArtistData.getNameEn(), "UTF-8");
        } catch (Exception e) {
            artist_name = headerArtistData.getNameEn();
        }
        String chID = headerArtistData.getLanguageCode();
        // The explicit channel wins. For example, if SELECTED_CHANNEL was "5", l=5 is sent
        // whatever code the artist carries. If SELECTED_CHANNEL is empty, the artist's language
        // code is sent.
        String selectedCh = (!TextUtils.isEmpty(selectedChID)) ? selectedChID : chID;

        // p=1 and c=5 are fixed in the query; genre, cast type, IP, country, display language and
        // channel are appended unencoded, while only the name is encoded.
        VolleyRequest apiArtistOverviewHome = new VolleyRequest<>(Request.Method.GET,
                ApiHelper.API_ONE_HOST + "celeb-overview-multi/?p=1&c=5" + "&ct=" + headerArtistData.getCastType()
                        + "&g=" + (artistGenre == null ? "" : artistGenre) + "&userip=" + PreferenceManager.getPublicIPAddress() +
                        "&country=" + PreferenceManager.getUserCountryCode()
                        + "&cname=" + artist_name + "&lutf=" + PreferenceManager.getDisplayLanguageCode() + "&l=" + selectedCh,
                JSONObject.class,
                true);

        // The cast picks the Response.Listener<JSONObject> form, so the method reference compiles
        // against the generic VolleyRequest.
        apiArtistOverviewHome.listener((Response.Listener<JSONObject>) ArtistOverviewHomeActivity.this::parseArtistAPI);
        apiArtistOverviewHome.errorListener(volleyError -> {
            // Errors are logged, and rows shown for an earlier artist are removed.
            Logger.d(TAG, "API_ARTIST_HOME error " + volleyError);
            mRowItemList.clear();
            mArtistRowAdapter.notifyDataSetChanged();
        });


        // Queued under the "API_ARTIST_HOME" tag on the shared RequestManager queue.
        RequestManager.getInstance().addToRequestQueue(apiArtistOverviewHome, "API_ARTIST_HOME");
    }

    /**
     * Rebuilds every row from the response; a null response changes nothing and does not notify
     * the adapter.
     */
    private void parseArtistAPI(JSONObject responseObject) {

        if (responseObject != null) {
            // Clearing first means a reload replaces rather than appends to rows from an earlier
            // artist.
            mRowItemList.clear();
            // A failure while reading the header skips all following sections
            try {
                Artist artist = new Artist();
                artist.setArtistId(responseObject.optString("id"));
                artist.setProfileGUID(responseObject.optString("profileGUID"));
                artist.setName(responseObject.optString("name"));
                artist.setNameEn(responseObject.optString("name_en"));
                artist.setProfileImage(responseObject.optString("imgPath"));
                artist.setHeaderImage(responseObject.optString("headerImg"));
                artist.setLanguageCode(responseObject.optString("chId"));

                // castType and castTypeName fall back to the intent's artist when the response
                // lacks them, so the header still shows a type.
                if (responseObject.has("castType")) {
                    artist.setCastType(responseObject.optString("castType"));
                } else {
                    artist.setCastType(headerArtistData.getCastType());
                }
                if (responseObject.has("castTypeName")) {
                    artist.setCastTypeName(responseObject.optString("castTypeName"));
                } else {
                    artist.setCastTypeName(headerArtistData.getCastTypeName());
                }
                artist.setHasChannel(responseObject.optBoolean("hasChannel"));
                artist.setFollowCount(responseObject.optString("fans"));
                artist.setAlbumCount(responseObject.optString("albumCount"));
                artist.setSongCount(responseObject.optString("songCount"));


                RowItem headerItem = new RowItem(artist, RowItem.ARTIST_HEADER);
                // The header row is added before any section parsing, so it stays even if every
                // later section fails.
                mRowItemList.add(headerItem);

                // Each section below has its own try, so a parse failure drops only that section's
                // row; rows are added only after their loop finishes, so no half-filled row
                // appears.
                try {
                    if (responseObject.has("presentGenresKeyVal")) {
                        Skeleton genreSkeleton = new Skeleton();
                        genreSkeleton.setTitle("Genres");

                        JSONArray jsonGenreArray = responseObject.getJSONArray("presentGenresKeyVal");
                        ArrayList<ArtistGenres> genreArrayList = new ArrayList<>();
                        for (int i = 0; i < jsonGenreArray.length(); i++) {
                            ArtistGenres genreObj = new ArtistGenres();
                            genreObj.setKey(jsonGenreArray.getJSONObject(i).optString("key"));
                            genreObj.setValue(jsonGenreArray.getJSONObject(i).optString("val"));
                            genreObj.setSongcount(jsonGenreArray.getJSONObject(i).optString("songcount"));
                            genreArrayList.add(genreObj);
                        }

                        // Stays -1 when no genre was requested or none matches; the match is
                        // case-insensitive, and with duplicate keys the last match wins. For
                        // example, keys [Pop, rock, Rock] with artistGenre "ROCK" give 2.
                        int selectedGenrePos = -1;
                        if (!TextUtils.isEmpty(artistGenre)) {
                            for (int j = 0; j < genreArrayList.size(); j++) {
                                if (artistGenre.equalsIgnoreCase(genreArrayList.get(j).getKey())) {
                                    Logger.d("parseArtistAPI artistGenre", artistGenre);
                                    selectedGenrePos = j;
                                }
                            }
                            Logger.d("parseArtistAPI selectedGenrePos", selectedGenrePos);
                        }

                        ArrayList<Channel> channelArrayList = new ArrayList<>();

                        // Channels are only read inside the genre section, so they are lost when
                        // presentGenresKeyVal is absent.
                        if (responseObject.has("channels")) {
                            JSONObject jsonObject = responseObject.getJSONObject("channels");
                            if (jsonObject.has("stats")) {
                                channelArrayList.clear();
                                JSONArray jsonArray = jsonObject.getJSONArray("stats");
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject channelObj = jsonArray.getJSONObject(i);
                                    Channel channel = new Channel();
                                    // getString throws when channelName or chId is missing, which
                                    // abandons the whole genre row, not just that channel.
                                    channel.setChannelName(channelObj.getString("channelName"));
                                    channel.setChlId(channelObj.getString("chId"));
                                    channelArrayList.add(channel);
                                }
                            }
                        }

                        // An empty genre array adds no row, even when channels were parsed.
                        if (jsonGenreArray.length() > 0) {
                            RowItem genreItem = new RowItem(genreSkeleton, genreArrayList, artist, selectedGenrePos, channelArrayList, RowItem.GENRES);
                            mRowItemList.add(genreItem);
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    if (responseObject.has("tracks")) {


                        ArrayList<Song> songsList = new ArrayList<>();
                        Skeleton songDetails = new Skeleton();
                        songDetails.setTitle("Songs");

                        JSONArray jsonDetailsArray = responseObject.getJSONArray("tracks");
                        int count = 0;

                        // Caps the songs at five: 3 tracks give count 3, while 8 tracks give count
                        // 5 and the rest are ignored.
                        if (jsonDetailsArray.length() < 5) {
                            count = jsonDetailsArray.length();
                        } else {
                            count = 5;
                        }

                        for (int i = 0; i < count; i++) {
                            Song song = new Song();
                            song.setSongTitle(jsonDetailsArray.getJSONObject(i).optString("song_name"));
                            song.setSongTitleEn(jsonDetailsArray.getJSONObject(i).optString("song_name_en"));

                            song.setAlbumName(jsonDetailsArray.getJSONObject(i).optString("movie_name"));
                            song.setAlbumNameEn(jsonDetailsArray.getJSONObject(i).optString("movie_name_en"));

                            song.setMusic(jsonDetailsArray.getJSONObject(i).optString("music"));
                            song.setMusicEn(jsonDetailsArray.getJSONObject(i).optString("music_en"));

                            song.setLyricist(jsonDetailsArray.getJSONObject(i).optString("lyricist"));
                            song.setLyricistEn(jsonDetailsArray.getJSONObject(i).optString("lyricist_en"));

                            song.setSingers(jsonDetailsArray.getJSONObject(i).optString("singers"));
                            song.setSingersEn(jsonDetailsArray.getJSONObject(i).optString("singers_en"));

                            song.setArtist(jsonDetailsArray.getJSONObject(i).optString("cast"));
                            // Missing fields get defaults: song_id becomes 0, availstatus becomes
                            // true, and hasHls and enc become false.
                            song.setId(jsonDetailsArray.getJSONObject(i).optInt("song_id", 0));
                            song.setAlbumId(jsonDetailsArray.getJSONObject(i).optString("movie_id"));
                            song.setRelYear(jsonDetailsArray.getJSONObject(i).optString("album_year"));
                            // album_cd supplies both the full art and the thumbnail.
                            song.setAlbumArt(jsonDetailsArray.getJSONObject(i).optString("album_cd"));
                            song.setAlbumThumb(jsonDetailsArray.getJSONObject(i).optString("album_cd"));
                            song.setLanguage(jsonDetailsArray.getJSONObject(i).optString("chId"));
                            song.setLabelId(jsonDetailsArray.getJSONObject(i).optString("labelId"));
                            song.setMediaUrl(jsonDetailsArray.getJSONObject(i).optString("media"));
                            song.setDuration(jsonDetailsArray.getJSONObject(i).optString("duration"));
                            song.setAvailStatus(jsonDetailsArray.getJSONObject(i).optBoolean("availstatus", true));

                            song.setHlsState(jsonDetailsArray.getJSONObject(i).optBoolean("hasHls", false));

                            song.setEncState(jsonDetailsArray.getJSONObject(i).optBoolean("enc", false));

                            songsList.add(song);
                        }

                        if (songsList.size() > 0) {
                            RowItem songsItem = new RowItem(songDetails, songsList, RowItem.TRACK_REGULAR);
                            mRowItemList.add(songsItem);
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    if (responseObject.has("albums")) {
                        Skeleton albumSkeleton = new Skeleton();
                        albumSkeleton.setTitle("Albums");

                        JSONArray jsonDetailsArray = responseObject.getJSONArray("albums");

                        ArrayList<Album> albumList = new ArrayList<>();
                        // Unlike tracks, every album in the array is kept, with no cap.
                        for (int i = 0; i < jsonDetailsArray.length(); i++) {
                            Album albumObj = new Album();
                            albumObj.setAlbumName(jsonDetailsArray.getJSONObject(i).optString("movie_name"));
                            albumObj.setAlbumNameEn(jsonDetailsArray.getJSONObject(i).optString("movie_name_en"));
                            albumObj.setAlbumId(jsonDetailsArray.getJSONObject(i).optString("movie_id"));
                            albumObj.setAlbumArt(jsonDetailsArray.getJSONObject(i).optString("album_cd"));
                            albumObj.setAlbumThumb(jsonDetailsArray.getJSONObject(i).optString("album_cd"));
                            albumObj.setMusic(jsonDetailsArray.getJSONObject(i).optString("music"));
                            albumObj.setMusicEn(jsonDetailsArray.getJSONObject(i).optString("music_en"));
                            albumObj.setAlbumRelYear(jsonDetailsArray.getJSONObject(i).optString("album_year"));
                            albumList.add(albumObj);
                        }

                        if (albumList.size() > 0) {
                            RowItem albumItem = new RowItem(albumSkeleton, albumList, RowItem.ALBUM);
                            mRowItemList.add(albumItem);
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    // Related artists are nested under related.artists; if either level is
                    // missing, no artist row is added.
                    if (responseObject.has("related")) {
                        JSONObject relatedObj = responseObject.getJSONObject("related");
                        if (relatedObj.has("artists")) {
                            Skeleton relatedArtistSkeleton = new Skeleton();
                            relatedArtistSkeleton.setTitle("Artists");

                            JSONArray jsonDetailsArray = relatedObj.getJSONArray("artists");
                            ArrayList<Artist> relatedArtistList = new ArrayList<>();
                            for (int i = 0; i < jsonDetailsArray.length(); i++) {
                                Artist relatedArtist = new Artist();
                                // The "namne" key fills both the display name and the English
                                // name.
                                relatedArtist.setName(jsonDetailsArray.getJSONObject(i).optString("namne"));
                                relatedArtist.setNameEn(jsonDetailsArray.getJSONObject(i).optString("namne"));
                                relatedArtist.setCastType(jsonDetailsArray.getJSONObject(i).optString("castType"));
                                // This reads "castTypename", a different key from the header's
                                // "castTypeName".
                                relatedArtist.setCastTypeName(jsonDetailsArray.getJSONObject(i).optString("castTypename"));
                                relatedArtist.setProfileImage(jsonDetailsArray.getJSONObject(i).optString("profileImg"));
                                relatedArtist.setProfileGUID(jsonDetailsArray.getJSONObject(i).optString("profileGUID"));
                                relatedArtist.setHasChannel(jsonDetailsArray.getJSONObject(i).optBoolean("hasChannel"));
                                relatedArtist.setLanguageCode(jsonDetailsArray.getJSONObject(i).optString("chId"));
                                relatedArtist.setArtistId(jsonDetailsArray.getJSONObject(i).optString("artistId"));
                                relatedArtistList.add(relatedArtist);
                            }
                            if (relatedArtistList.size() > 0) {
                                RowItem relatedArtistItem = new RowItem(relatedArtistSkeleton, relatedArtistList, RowItem.ARTIST);
                                mRowItemList.add(relatedArtistItem);
                            }

                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            // The padding footer is appended after any non-null response, even when header parsing
            // failed, leaving a list that holds only the footer.
            RowItem footerItem = new RowItem(RowItem.PADDING);
            mRowItemList.add(footerItem);
            mArtistRowAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onIconClicked(int position, Song song) {

    }

    @Override
    public void onSongRowLongClicked(int position) {

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
}
