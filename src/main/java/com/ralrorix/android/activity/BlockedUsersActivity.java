/*
 * Shows the logged-in user's blocked friends, fetched once at creation. Without network nothing
 * happens; a logged-out user is sent to sign-in instead. While the request runs, a shimmer
 * skeleton is bound over the recycler view. A successful response is parsed from the
 * "blockedfriends" array into FriendProfile items and shown through a newly built
 * AddFriendsAdapter.
 */
package com.ralrorix.android.activity;

import android.os.Bundle;
import android.view.Menu;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Response;
import com.ethanhua.skeleton.RecyclerViewSkeletonScreen;
import com.ethanhua.skeleton.Skeleton;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.ralrorix.android.R;
import com.ralrorix.android.adapter.AddFriendsAdapter;
import com.ralrorix.android.constant.ApiHelper;
import com.ralrorix.android.data.FriendProfile;
import com.ralrorix.android.fragment.FriendListFragment;
import com.ralrorix.android.network.RequestManager;
import com.ralrorix.android.network.VolleyErrorHandler;
import com.ralrorix.android.network.VolleyRequest;
import com.ralrorix.android.utils.Helper;
import com.ralrorix.android.utils.IntentHelper;
import com.ralrorix.android.utils.MyMethod;
import com.ralrorix.android.utils.PreferenceManager;

import java.util.ArrayList;

import org.json.JSONObject;

public class BlockedUsersActivity extends BaseActivity {

    private AddFriendsAdapter addFriendsAdapter;
    private ArrayList<FriendProfile> addFriendsList = new ArrayList<>();
    private RecyclerViewSkeletonScreen skeletonScreen;
    RecyclerView mRecyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initObject();
    }

    private void initObject() {
        setToolbarWithTitle("Blocked Users", R.drawable.ic_back_arrow_small);

        baseToolbar.setNavigationOnClickListener(view -> {
            onBackPressed();
        });
        mRecyclerView = findViewById(R.id.dedicate_share_items_rv);
        getBlockedUserList();
    }

    private void getBlockedUserList() {
        if (MyMethod.isNetworkAvailable()) {
            if (PreferenceManager.isUserLoggedIn()) {
                // The skeleton is shown before the request and hidden after a parse, successful
                // or not. On a request failure, it stays on screen.
                shimmerView();
                VolleyRequest request = new VolleyRequest<>(ApiHelper.getFriendsDetailsAPI(), JSONObject.class, true);
                request.putParam("userid", PreferenceManager.getRalrorixGuid());
                // users=blockedfriends selects which list the endpoint returns, and the same name
                // is the array key read from the response.
                request.putParam("users", "blockedfriends");
                request.putParam("page", "home");
                request.listener((Response.Listener<JSONObject>) response -> {
                    // A null response is ignored, leaving the skeleton on screen and the list
                    // unchanged.
                    if (response != null) {
                        try {
                            final Gson gson = new GsonBuilder().create();
                            // The list is cleared before adding, so it holds exactly one
                            // response's entries.
                            addFriendsList.clear();
                            addFriendsList.addAll(gson.fromJson(String.valueOf(response.getJSONArray("blockedfriends")), new TypeToken<ArrayList<FriendProfile>>() {
                            }.getType()));
                            skeletonScreen.hide();
                            // A new adapter and layout manager are installed after the skeleton is
                            // hidden, so the real list replaces the placeholder.
                            addFriendsAdapter = new AddFriendsAdapter(mContext, addFriendsList, FriendListFragment.class.getSimpleName(), 1, null, false, mRecyclerView, true);
                            mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext, RecyclerView.VERTICAL, false));
                            mRecyclerView.setAdapter(addFriendsAdapter);
                        } catch (Exception ex) {
                            // On a parse failure the skeleton is hidden and a message is shown.
                            ex.printStackTrace();
                            skeletonScreen.hide();
                            Helper.errorMessage(mContext);
                        }
                    }
                });
                request.errorListener(error -> {
                    VolleyErrorHandler.handle(mContext, request, error, false);
                });
                // Add the request to the RequestQueue.
                RequestManager.getInstance().addToRequestQueue(request, "API_FRIENDS_USER_DETAILS");
            } else {
                IntentHelper.openSignInScreen(mContext);
            }
        }
    }

    private void shimmerView() {
        // Binds ten placeholder rows of the song shimmer layout to the recycler view until hide is
        // called.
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


    @Override
    protected int getContentViewId() {
        return R.layout.layout_friend_favourite;
    }

    @Override
    protected int getNavigationMenuItemId() {
        return 0;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true shows the menu, but no items are inflated into it.
        return true;
    }


}
