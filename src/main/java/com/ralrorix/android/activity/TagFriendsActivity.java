/*
 * Lets the user tick friends to tag and hands the chosen ids back to the calling screen. onCreate
 * wires the views, then getFriendsDetails shows a shimmer placeholder and requests the friend
 * list. The response replaces mFriendsList, builds a checkbox adapter that shares selectedItems,
 * and switches to the list or to the empty view. The close button, the save button and back all
 * end in upDateSelectedId. It joins the selected keys into one string, sets it as the result and
 * finishes.
 */
package com.ralrorix.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Response;
import com.ethanhua.skeleton.Skeleton;
import com.ethanhua.skeleton.SkeletonScreen;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.ralrorix.android.R;
import com.ralrorix.android.adapter.TagFriendAdapter;
import com.ralrorix.android.constant.ApiHelper;
import com.ralrorix.android.data.FriendProfile;
import com.ralrorix.android.network.RequestManager;
import com.ralrorix.android.network.VolleyErrorHandler;
import com.ralrorix.android.network.VolleyRequest;
import com.ralrorix.android.utils.IntentHelper;
import com.ralrorix.android.utils.Logger;
import com.ralrorix.android.utils.MyMethod;
import com.ralrorix.android.utils.PreferenceManager;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Screen for choosing friends to tag, returning their ids as a comma-separated result extra.
 */
public class TagFriendsActivity extends BaseActivity {

    private ConstraintLayout emptyContainer;
    private RelativeLayout searchContainer;
    RecyclerView mRecyclerView;
    private ImageView emptyViewLogo;
    private TextView emptyViewDesc;
    private EditText mEtSearchBox;
    private Button emptyViewAction;
    private ArrayList<FriendProfile> mFriendsList = new ArrayList<>();
    TagFriendAdapter mFriendsAdapter;
    private TextView btnSave;
    private SkeletonScreen skeletonScreen;
    /**
     * Given to the adapter as its selection store. upDateSelectedId reads only the keys, never the
     * boolean values, so any key present counts as selected.
     */
    public SparseBooleanArray selectedItems = new SparseBooleanArray();
    private String addFriendsId;

    @Override
    protected int getContentViewId() {
        return R.layout.activity_tag_friend;
    }

    @Override
    protected int getNavigationMenuItemId() {
        // Zero, so no bottom navigation item is tied to this screen.
        return 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views must be bound before the request, because the shimmer and the response handler use
        // mRecyclerView and the empty-view fields.
        initObjects();
        getFriendsDetails();

    }

    private void initObjects() {
        SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe);
        // Pull-to-refresh is turned off; the list loads once, in onCreate.
        swipeRefreshLayout.setEnabled(false);
        searchContainer = (RelativeLayout) findViewById(R.id.search_view);
        mRecyclerView = (RecyclerView) findViewById(R.id.item_recycler_view);
        mEtSearchBox = (EditText) findViewById(R.id.et_search_box);
        btnSave = (TextView) findViewById(R.id.btn_next);
        emptyContainer = (ConstraintLayout) findViewById(R.id.empty_view);
        // Closing still returns the current selection rather than cancelling it.
        findViewById(R.id.btn_close).setOnClickListener(v -> {
            upDateSelectedId();
            finish();
        });
        emptyViewLogo = (ImageView) findViewById(R.id.empty_logo);
        emptyViewDesc = (TextView ) findViewById(R.id.empty_desc);
        emptyViewAction = (Button) findViewById(R.id.empty_action_btn);
        // The search box stays hidden even when showDataScreen makes its container visible.
        mEtSearchBox.setVisibility(View.GONE);

        emptyViewAction.setOnClickListener(view -> {
            Bundle data = new Bundle();
            data.putBoolean("SEEALL", false);
            Intent intent = new Intent(mContext, AddFriendsActivity.class);
            intent.putExtras(data);
            ((BaseActivity) mContext).startActivityForResult(intent, 15);
        });
        btnSave.setOnClickListener(view -> {
            upDateSelectedId();
        });
    }

    /**
     * Builds the result from selectedItems in key order. For keys 3, 7 and 12 the loop adds a
     * comma before every key but the first, giving "3,7,12". With nothing selected the string is
     * empty, but the result is still set.
     */
    private void upDateSelectedId() {
        ((BaseActivity)mContext).showLoadingDialog(true);
        int size = selectedItems.size();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < size; i++) {
            int key = selectedItems.keyAt(i);
            if (i != 0) {
                sb.append(",");
            }
            sb.append(key);
        }
        addFriendsId = sb.toString();
        Logger.t("addFriendsId",addFriendsId);

        Intent returnIntent = new Intent();
        returnIntent.putExtra("friendsId", addFriendsId);
        // Result code 2 is used instead of RESULT_OK, so the caller must check for 2 to read
        // "friendsId".
        setResult(2, returnIntent);
        finish();
    }

    private void getFriendsDetails() {
        // With no network nothing happens at all: no placeholder, no request and no empty view.
        if (MyMethod.isNetworkAvailable()) {
            // A logged-out user is sent to sign-in, and no request is made.
            if(PreferenceManager.isUserLoggedIn()) {
                shimmerView();
                VolleyRequest volleyRequest = new VolleyRequest(ApiHelper.getFriendsDetailsAPI(), JSONObject.class, true);
                volleyRequest.putParam("userid", PreferenceManager.getRalrorixGuid());
                volleyRequest.putParam("users", "friends");
                volleyRequest.putParam("page", "home");
                volleyRequest.listener((Response.Listener<JSONObject>) object -> {
                    if (object != null) {
                        try {
                            Gson gson = new GsonBuilder().create();
                            mFriendsList.clear();
                            // getJSONArray throws if "friends" is missing. The catch below then
                            // shows the empty screen.
                            mFriendsList.addAll((ArrayList<FriendProfile>) gson.fromJson(String.valueOf(object.getJSONArray("friends")), new TypeToken<ArrayList<FriendProfile>>() {
                            }.getType()));
                            // The skeleton is hidden before the real adapter is attached, so the
                            // placeholder rows do not replace it.
                            skeletonScreen.hide();
                            mFriendsAdapter = new TagFriendAdapter(mContext, mFriendsList, TagFriendsActivity.class.getSimpleName(),1,null,false,mRecyclerView,false);
                            mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext, RecyclerView.VERTICAL, false));
                            mRecyclerView.setAdapter(mFriendsAdapter);
                            mFriendsAdapter.setShowCheckBox(true);
                            // The same SparseBooleanArray instance is passed to the adapter, so
                            // checkbox changes there can be read by upDateSelectedId.
                            mFriendsAdapter.setSelectedItems(selectedItems);
                            if (mFriendsList.size() > 0) {
                                showDataScreen();
                            } else {
                                showEmptyScreen();
                            }
                        } catch (Exception e) {
                            showEmptyScreen();
                            e.printStackTrace();
                        }
                    } else {
                        showEmptyScreen();
                    }
                });
                volleyRequest.errorListener(error -> VolleyErrorHandler.handle(mContext, volleyRequest, error, false));
                // The tag names this request in the shared request queue.
                RequestManager.getInstance().addToRequestQueue(volleyRequest, "API_FRIENDS_USER_DETAILS");
            }else{
                IntentHelper.openSignInScreen(mContext);
            }
        }
    }

    private void showDataScreen() {
        emptyContainer.setVisibility(View.GONE);
        mRecyclerView.setVisibility(View.VISIBLE);
        searchContainer.setVisibility(View.VISIBLE);
    }

    private void shimmerView() {
        // Shows ten shimmering placeholder rows in the recycler until the response arrives.
        skeletonScreen = Skeleton.bind(mRecyclerView)
                .adapter(mFriendsAdapter)
                .shimmer(true)
                .angle(10)
                .frozen(false)
                .count(10)
                .duration(300)
                .load(R.layout.layout_shimmer_song_items)
                .show();
    }

    private void showEmptyScreen() {
        emptyContainer.setVisibility(View.VISIBLE);
        mRecyclerView.setVisibility(View.GONE);
        searchContainer.setVisibility(View.GONE);
        // Texts, logo and the action button are set each time the empty view is shown, so it
        // always prompts the user to invite friends.
        emptyViewDesc.setText(this.mContext.getResources().getString(R.string.friend_empty_data));
        emptyViewLogo.setImageResource(R.drawable.img_invite_friends);
        emptyViewAction.setText(getResources().getString(R.string.invite_friends));
    }

    @Override
    public void onBackPressed() {
        // Sets the result and finishes before the default back handling runs.
        upDateSelectedId();
        super.onBackPressed();
    }
}
