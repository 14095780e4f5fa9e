/*
 * Lists the users who listened to a song given by the "songID" extra, taken from one of two
 * endpoints chosen by the "isTrending" extra. Both paths append the "users" array of the reply to
 * addFriendsList and then call setAdapter to show it. The friends path checks the network, shows a
 * shimmer skeleton, and hides it on both success and error. The trending path does neither.
 * Tapping a user opens their profile when signed in, or the sign-in screen otherwise.
 */
package com.ralrorix.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ethanhua.skeleton.Skeleton;
import com.ethanhua.skeleton.SkeletonScreen;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.ralrorix.android.R;
import com.ralrorix.android.adapter.AddFriendsAdapter;
import com.ralrorix.android.constant.ApiHelper;
import com.ralrorix.android.data.FriendProfile;
import com.ralrorix.android.fragment.AddFriendsFragment;
import com.ralrorix.android.interfaces.FriendsListener;
import com.ralrorix.android.network.RequestManager;
import com.ralrorix.android.network.VolleyErrorHandler;
import com.ralrorix.android.network.VolleyRequest;
import com.ralrorix.android.utils.IntentHelper;
import com.ralrorix.android.utils.MyMethod;
import com.ralrorix.android.utils.PreferenceManager;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FriendsTrackActivity extends BaseActivity {


    private AddFriendsAdapter addFriendsAdapter;
    private ImageView btnClose;
    private TextView tvTitle;
    private RecyclerView mRecyclerView;
    private SkeletonScreen skeletonScreen;
    private ArrayList<FriendProfile> addFriendsList = new ArrayList<>();
    private String songId = "";
    /**
     * Defaults to false when the extra is missing, which selects the friends-track endpoint.
     */
    private boolean isTrending = false;

    @Override
    protected int getContentViewId() {
        return R.layout.activity_friends_track;
    }

    @Override
    protected int getNavigationMenuItemId() {
        return 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent() != null) {
            songId = getIntent().getStringExtra("songID");
            isTrending = getIntent().getBooleanExtra("isTrending", false);
        }
        initObject();
        if (isTrending) {
            getTrendingUserTrackList();
        } else {
            getFriendsTrackList();
        }
    }

    private void initObject() {
        mRecyclerView = findViewById(R.id.mRecyclerView_friends_track);
        btnClose = findViewById(R.id.btn_close);
        tvTitle = findViewById(R.id.tv_title);

        // The title is the same fixed string for both modes.
        tvTitle.setText(getResources().getString(R.string.recently_listened));
        btnClose.setOnClickListener(v -> finish());
    }

    /**
     * Sends only the song id. There is no network check and no skeleton, and the error handler
     * does not call setAdapter, so a failed call leaves the list unset.
     */
    private void getTrendingUserTrackList() {
        VolleyRequest<JSONObject> friendsTrackReq = new VolleyRequest<>(ApiHelper.getUserTracks(), JSONObject.class, true);
        friendsTrackReq.putParam("id", songId);
        friendsTrackReq.listener(response -> {
            if (response != null) {
                try {
                    Gson gson = new GsonBuilder().create();
                    JSONArray users = response.getJSONArray("users");
                    String usersStr = String.valueOf(users);
                    Type listType = new TypeToken<ArrayList<FriendProfile>>() {
                    }.getType();
                    // addAll appends rather than replaces; each activity instance issues only one
                    // request, so rows are not duplicated.
                    addFriendsList.addAll(gson.fromJson(usersStr, listType));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                setAdapter();
            }
        });
        friendsTrackReq.errorListener(error -> {
            VolleyErrorHandler.handle(mContext, friendsTrackReq, error, false);
        });
        RequestManager.getInstance().addToRequestQueue(friendsTrackReq, "API_USER_TRACK_LIST");
    }

    private void getFriendsTrackList() {
        if (MyMethod.isNetworkAvailable()) {
            shimmerView();
            VolleyRequest<JSONObject> friendsTrackReq = new VolleyRequest<>(ApiHelper.getFriendsTracks(), JSONObject.class, true);
            // The signed-in user's guid travels under "ip", alongside the song id under "id".
            friendsTrackReq.putParam("ip", PreferenceManager.getRalrorixGuid());
            friendsTrackReq.putParam("id", songId);
            friendsTrackReq.listener(response -> {
                if (response != null) {
                    try {
                        Gson gson = new GsonBuilder().create();
                        JSONArray users = response.getJSONArray("users");
                        String usersStr = String.valueOf(users);
                        Type listType = new TypeToken<ArrayList<FriendProfile>>() {
                        }.getType();
                        addFriendsList.addAll(gson.fromJson(usersStr, listType));
                        // Hidden only when parsing succeeds; setAdapter still runs afterwards, so
                        // the rows parsed so far are shown.
                        skeletonScreen.hide();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    setAdapter();
                }
            });
            // On failure the skeleton is removed and an adapter is installed over the current
            // list, which is empty on this path, so the screen is not left shimmering.
            friendsTrackReq.errorListener(error -> {
                VolleyErrorHandler.handle(mContext, friendsTrackReq, error, false);
                skeletonScreen.hide();
                setAdapter();
            });
            RequestManager.getInstance().addToRequestQueue(friendsTrackReq, "API_FRIENDS_TRACKS");
        }
    }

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
     * Builds a new adapter over the shared addFriendsList on each call and replaces the skeleton's
     * adapter, which was created while addFriendsAdapter was still null.
     */
    private void setAdapter() {
        addFriendsAdapter = new AddFriendsAdapter(mContext, addFriendsList, AddFriendsFragment.class.getSimpleName(),
                1, mFriendsListener, false, mRecyclerView, false);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext, RecyclerView.VERTICAL, false));
        mRecyclerView.setAdapter(addFriendsAdapter);
        addFriendsAdapter.notifyDataSetChanged();
    }

    /**
     * The position indexes addFriendsList, the list the adapter displays. Signed-out users are
     * sent to sign-in instead of the profile.
     */
    FriendsListener mFriendsListener = (view, position) -> {
        if (PreferenceManager.isUserLoggedIn()) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("FRIENDS", addFriendsList.get(position));
            bundle.putString("from", "addfriends");
            Intent fromIntent = new Intent(mContext, FriendsProfileActivity.class);
            fromIntent.putExtras(bundle);
            startActivity(fromIntent);

        } else {
            IntentHelper.openSignInScreen(mContext);
        }
    };

}
