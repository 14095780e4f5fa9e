/*
 * Shows one of three lists about another user, chosen by the "SEEALL" extra: 1 loads their
 * playlists, 2 their favourites, and any other value their friends, followers or following.
 * onCreate reads the extras, initObject sets the toolbar title and a vertical layout manager, and
 * prepareObjects starts a single network request. Each request first shows a shimmer skeleton over
 * the RecyclerView, and its listener parses the reply, hides the skeleton and installs a new
 * adapter. All three requests go to the same endpoint with the same "userid" and "fuid" values;
 * they differ in the "users" value and in the response key they read. When no network is
 * available, nothing is requested.
 */
package com.ralrorix.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ethanhua.skeleton.Skeleton;
import com.ethanhua.skeleton.SkeletonScreen;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.ralrorix.android.R;
import com.ralrorix.android.adapter.AddFriendsAdapter;
import com.ralrorix.android.adapter.FriendsFavouritesAdapter;
import com.ralrorix.android.adapter.PlaylistDetailsAdapter;
import com.ralrorix.android.constant.ApiHelper;
import com.ralrorix.android.data.FavouritesDeserializer;
import com.ralrorix.android.data.FriendProfile;
import com.ralrorix.android.data.Playlist;
import com.ralrorix.android.fragment.FriendListFragment;
import com.ralrorix.android.interfaces.FriendsListener;
import com.ralrorix.android.network.RequestManager;
import com.ralrorix.android.network.VolleyErrorHandler;
import com.ralrorix.android.network.VolleyRequest;
import com.ralrorix.android.utils.MyMethod;
import com.ralrorix.android.utils.PreferenceManager;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FriendsFavouriteActivity extends BaseActivity {

    private RecyclerView mRecyclerView;
    private SkeletonScreen skeletonScreen;
    private FriendsFavouritesAdapter mFriendsFavouritesAdapter;
    /**
     * Taken from the "SEEALL" extra, defaulting to 0 when absent. 1 means playlists and 2 means
     * favourites; any other value falls through to the friends list in prepareObjects.
     */
    private int seeAllType = 0;
    /**
     * friendsId is sent as "fuid" in every request. friendsName only shapes the toolbar title.
     */
    private String friendsId = "", friendsName = "";
    private PlaylistDetailsAdapter mPlaylistDetailsAdapter;
    private ArrayList<Playlist> mPlaylist = new ArrayList<>();
    /**
     * Typed as a list of Object because Gson fills it through FavouritesDeserializer, which is
     * registered for exactly this list type in getFavData.
     */
    private ArrayList<Object> mFavourites = new ArrayList<>();
    private ArrayList<FriendProfile> addFriendsList = new ArrayList<>();
    private AddFriendsAdapter addFriendsAdapter;
    /**
     * Plays two roles: it picks the toolbar title for type 3, and it is sent as the "users"
     * parameter and read back as the response key in parseResponse.
     */
    private String friendsListType = "";

    @Override
    protected int getContentViewId() {
        return R.layout.layout_friend_favourite;
    }

    @Override
    protected int getNavigationMenuItemId() {
        return 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent fromIntent = getIntent();
        if (fromIntent != null) {
            seeAllType = fromIntent.getIntExtra("SEEALL", 0);
            friendsId = fromIntent.getStringExtra("FRIEND_ID");
            friendsName = fromIntent.getStringExtra("FRIEND_NAME");
            friendsListType=fromIntent.getStringExtra("FRIENDSTYPE");
        }
        initObject();
        prepareObjects();
    }

    private void initObject() {
        // Types 1 to 3 set a title here; any other value leaves the title to whatever BaseActivity
        // shows.
        if (seeAllType == 1) {
            setToolBarName(" Playlists");

        } else if (seeAllType == 2) {
            setToolBarName(" Favorites");

        }else if(seeAllType == 3) {
            // Only the exact lowercase strings "followers" and "following" are matched; any other
            // value is titled " Friends".
            if(friendsListType.equals("followers")){
                setToolBarName(" Followers");
            }else if(friendsListType.equals("following")){
                setToolBarName(" Following");
            }else{
                setToolBarName(" Friends");
            }

        }
        // The RecyclerView must be bound and given a layout manager before prepareObjects, because
        // each shimmer method binds its skeleton to it.
        mRecyclerView = findViewById(R.id.dedicate_share_items_rv);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext, RecyclerView.VERTICAL, false));
    }

    /**
     * Builds "<first name>'s <name>". For example, "aNNA lee" becomes "Anna lee", the first space
     * is at index 4, and the title is "Anna's  Playlists" (two spaces, since each name passed in
     * starts with one). A name with no space is used whole. A null or empty name gives just the
     * passed name.
     */
    private void setToolBarName(String name) {
        if (!TextUtils.isEmpty(friendsName)) {
            String displayName = friendsName.substring(0, 1).toUpperCase() + friendsName.substring(1).toLowerCase();

            // indexOf returns -1 when there is no space, so the length is used and the whole
            // capitalised name is kept.
            int firstSpacePosition = displayName.indexOf(" ") >= 0 ? displayName.indexOf(" ") : displayName.length();

            setToolbarWithTitle(displayName.substring(0, firstSpacePosition) + "'s " + name, R.drawable.ic_back_arrow_small);
            // Both branches install the same back-arrow handler, so navigation works whether or
            // not a friend name was supplied.
            baseToolbar.setNavigationOnClickListener(v -> onBackPressed());
        } else {
            setToolbarWithTitle(name, R.drawable.ic_back_arrow_small);
            baseToolbar.setNavigationOnClickListener(v -> onBackPressed());
        }
    }

    /**
     * Depends on initObject having run first, since every loader touches mRecyclerView.
     */
    private void prepareObjects() {
        if (seeAllType == 1) {
            getPlaylistData();
        } else if (seeAllType == 2) {
            getFavData();
        }else{
            getFriendsList(friendsListType);
        }
    }

    /**
     * Asks for the friend's data with users=friends and reads only the "playlists" array from the
     * reply.
     */
    private void getPlaylistData() {
        if (MyMethod.isNetworkAvailable()) {
            playlistShimmerView();
            VolleyRequest<JSONObject> playlistRequest = new VolleyRequest<>(ApiHelper.getFriendsDetailsAPI(), JSONObject.class, false);
            playlistRequest.putParam("userid", PreferenceManager.getRalrorixGuid());
            playlistRequest.putParam("users", "friends");
            playlistRequest.putParam("fuid", friendsId);
            playlistRequest.listener(response -> {
                if (response != null) {
                    try {
                        Gson gson = new GsonBuilder().create();
                        JSONArray root = response.getJSONArray("playlists");
                        String listValues = String.valueOf(root);
                        // The anonymous TypeToken subclass keeps the generic element type, so Gson
                        // builds Playlist objects instead of generic maps.
                        Type listType = new TypeToken<ArrayList<Playlist>>() {
                        }.getType();
                        // If parsing throws, mPlaylist keeps its previous contents, which start as
                        // an empty list, and the adapter below is still built from it.
                        mPlaylist = gson.fromJson(listValues, listType);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Runs whether or not parsing succeeded, so the skeleton is removed once any
                    // non-null reply arrives.
                    skeletonScreen.hide();
                    // A new adapter is created on each reply. It replaces the one the skeleton
                    // wrapped, which is still null on the first load.
                    mPlaylistDetailsAdapter = new PlaylistDetailsAdapter(mContext, getClass().getSimpleName(), mPlaylist, null, mRecyclerView);
                    mPlaylistDetailsAdapter.setOrigin("MyPlaylists");
                    mRecyclerView.setAdapter(mPlaylistDetailsAdapter);
                    mPlaylistDetailsAdapter.notifyDataSetChanged();
                }
            });
            playlistRequest.errorListener(error -> {
                VolleyErrorHandler.handle(mContext, playlistRequest, error, false);
            });
            RequestManager.getInstance().addToRequestQueue(playlistRequest, "API_FRIENDS_PLAYLIST_DETAILS");
        }
    }
    /**
     * listType is sent as the "users" parameter and is read back in parseResponse as the name of
     * the response array. The server must answer with an array under that same key.
     */
    private void getFriendsList(String listType) {
        if (MyMethod.isNetworkAvailable()) {
            shimmerView();

            VolleyRequest<JSONObject> friendsRequest = new VolleyRequest<>(ApiHelper.getFriendsDetailsAPI(), JSONObject.class, false);
            friendsRequest.putParam("userid", PreferenceManager.getRalrorixGuid());
            friendsRequest.putParam("users", listType);
            friendsRequest.putParam("fuid", friendsId);
            // "page" is sent only in the friends-list request; the playlist and favourites
            // requests omit it.
            friendsRequest.putParam("page","home");
            friendsRequest.listener(response -> {
                if (response != null) {
                    // The same listType sent as "users" is passed along so that parseResponse
                    // reads the array under that key.
                    parseResponse(response,listType);
                }
            });
            friendsRequest.errorListener(error -> {
                VolleyErrorHandler.handle(mContext, friendsRequest, error, false);
            });
            RequestManager.getInstance().addToRequestQueue(friendsRequest, "API_FRIENDS_FAV_DETAILS");
        }
    }
    /**
     * Skeleton for the friends list: 10 placeholder rows using the song-item shimmer layout.
     */
    private void shimmerView() {
        skeletonScreen = Skeleton.bind(mRecyclerView)
                .adapter(addFriendsAdapter)
                .shimmer(true)
                .angle(10)
                .frozen(false)
                .count(10)
                .duration(300)
                .load(R.layout.layout_shimmer_song_items)
                .show();
    }
    /**
     * The list is cleared before filling, so a repeated reply replaces the rows rather than
     * appending to them. The skeleton is hidden only when parsing succeeds. The adapter is set
     * either way, so a reply without the expected key yields an empty list.
     */
    private void parseResponse(JSONObject response,String friendsListType) {
        try {
            Gson gson = new GsonBuilder().create();
            addFriendsList.clear();
            JSONArray users = response.getJSONArray(friendsListType);
            String usersStr = String.valueOf(users);
            Type listType = new TypeToken<ArrayList<FriendProfile>>() {
            }.getType();
            addFriendsList.addAll(gson.fromJson(usersStr, listType));
            skeletonScreen.hide();

        } catch (Exception e) {
            e.printStackTrace();
        }
        addFriendsAdapter = new AddFriendsAdapter(mContext, addFriendsList, FriendListFragment.class.getSimpleName(), 1, mFriendsListener, false, mRecyclerView, false);
        mRecyclerView.setAdapter(addFriendsAdapter);
    }

    /**
     * Each tap opens FriendsProfileActivity with the tapped profile under "FRIENDS" and
     * from="addfriends". Profiles whose getIsfriend() is 4 ignore taps. The position indexes
     * addFriendsList, the same list the adapter was built on.
     */
    private FriendsListener mFriendsListener = (view, position) -> {
        if (addFriendsList.get(position).getIsfriend() != 4) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("FRIENDS", addFriendsList.get(position));
            bundle.putString("from", "addfriends");
            Intent fromIntent = new Intent(mContext, FriendsProfileActivity.class);
            fromIntent.putExtras(bundle);
            startActivity(fromIntent);
        }
    };

    /**
     * Uses the same users=friends request as the playlist load but reads the "favorites" array.
     */
    private void getFavData() {
        if (MyMethod.isNetworkAvailable()) {
            favShimmerView();
            VolleyRequest<JSONObject> favouritesRequest = new VolleyRequest<>(ApiHelper.getFriendsDetailsAPI(), JSONObject.class, true);
            favouritesRequest.putParam("userid", PreferenceManager.getRalrorixGuid());
            favouritesRequest.putParam("users", "friends");
            favouritesRequest.putParam("fuid", friendsId);
            favouritesRequest.listener(response -> {
                if (response != null) {
                    try {
                        // The deserializer is keyed to this exact ArrayList<Object> type, so the
                        // whole array goes through FavouritesDeserializer rather than Gson's
                        // default Object handling.
                        Type listType = new TypeToken<ArrayList<Object>>() {
                        }.getType();
                        Gson gson = new GsonBuilder()
                                .registerTypeAdapter(listType, new FavouritesDeserializer()).create();
                        JSONArray root = response.getJSONArray("favorites");
                        String listValues = String.valueOf(root);
                        // On a parse failure, mFavourites stays as it was (initially empty) and
                        // the adapter below is built from that.
                        mFavourites = gson.fromJson(listValues, listType);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    skeletonScreen.hide();
                    mFriendsFavouritesAdapter = new FriendsFavouritesAdapter(mContext, mFavourites, FriendsFavouriteActivity.this.getClass().getSimpleName(), 2, false);
                    mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext, RecyclerView.VERTICAL, false));
                    mRecyclerView.setAdapter(mFriendsFavouritesAdapter);
                }
            });
            favouritesRequest.errorListener(error -> {
                VolleyErrorHandler.handle(mContext, favouritesRequest, error, false);
            });
            RequestManager.getInstance().addToRequestQueue(favouritesRequest, "API_FRIENDS_FAV_DETAILS");
        }
    }

    /**
     * Same skeleton as shimmerView but wrapping the favourites adapter, which is null until the
     * first reply.
     */
    private void favShimmerView() {
        skeletonScreen = Skeleton.bind(mRecyclerView)
                .adapter(mFriendsFavouritesAdapter)
                .shimmer(true)
                .angle(10)
                .frozen(false)
                .count(10)
                .duration(300)
                .load(R.layout.layout_shimmer_song_items)
                .show();
    }

    /**
     * Uses the playlist shimmer layout instead of the song-item one, so the placeholders match
     * playlist rows.
     */
    private void playlistShimmerView() {
        skeletonScreen = Skeleton.bind(mRecyclerView)
                .adapter(mPlaylistDetailsAdapter)
                .shimmer(true)
                .angle(10)
                .frozen(false)
                .count(10)
                .duration(300)
                .load(R.layout.layout_shimmer_playlist_items)
                .show();
    }

    /**
     * Returns true without inflating anything, so this screen adds no menu items of its own.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
}
