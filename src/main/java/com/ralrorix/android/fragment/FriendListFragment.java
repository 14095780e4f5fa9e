/*
 * Shows one tab of the user's social lists: tab position 0 lists friends, 1 followers and 2
 * following, the position coming from the pager arguments. Each resume requests that list from the
 * server while a shimmer skeleton covers the RecyclerView, then replaces the held list with the
 * parsed JSON array and installs a new adapter over it. showDataScreen and showEmptyScreen switch
 * between the list and an empty view whose text, image and action depend on the tab. On the
 * friends tab a search box filters the current adapter, and tapping a row opens that person's
 * profile.
 */
package com.ralrorix.android.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ethanhua.skeleton.Skeleton;
import com.ethanhua.skeleton.SkeletonScreen;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItem;
import com.ralrorix.android.R;
import com.ralrorix.android.activity.AddFriendsActivity;
import com.ralrorix.android.activity.BaseActivity;
import com.ralrorix.android.activity.BrowseActivity;
import com.ralrorix.android.activity.FriendsProfileActivity;
import com.ralrorix.android.adapter.AddFriendsAdapter;
import com.ralrorix.android.constant.ApiHelper;
import com.ralrorix.android.data.FriendProfile;
import com.ralrorix.android.interfaces.FriendsListener;
import com.ralrorix.android.network.RequestManager;
import com.ralrorix.android.network.VolleyErrorHandler;
import com.ralrorix.android.network.VolleyRequest;
import com.ralrorix.android.utils.IntentHelper;
import com.ralrorix.android.utils.MyMethod;
import com.ralrorix.android.utils.PreferenceManager;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONObject;

public class FriendListFragment extends Fragment {
    private View rootView;
    RecyclerView mRecyclerView;
    InputMethodManager mInputMethodManager;
    private Context mContext;
    private AddFriendsAdapter addFriendsAdapter;
    private ArrayList<FriendProfile> addFriendsList = new ArrayList<>();
    private RelativeLayout searchContainer;
    /**
     * Holds the list name sent to the server, which is also the key of the JSON array read back
     * from the response.
     */
    String users = "";
    private String queryString;
    private ConstraintLayout emptyContainer;
    private ImageView emptyViewLogo;
    private TextView emptyViewDesc;
    private Button emptyViewAction;
    private SkeletonScreen skeletonScreen;
    /**
     * Tab position from the pager; it picks the list requested, the empty-view text and action,
     * and whether search is shown. It stays 0 when no arguments are set.
     */
    private int friendsListTabId = 0;
    private EditText mEtSearchBox;
    private String searchText;

    public FriendListFragment() {

    }

    @Override
    public void setArguments(@Nullable Bundle args) {
        super.setArguments(args);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // FragmentPagerItem stores each page's position in its arguments, so this fragment can
            // tell which tab it fills.
            friendsListTabId = FragmentPagerItem.getPosition(getArguments());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_friend_list, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initObjects();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is fetched on every resume rather than once, so it reflects changes made in
        // screens opened from here, such as adding friends.
        getFriendsDetails();
    }

    private void initObjects() {
        mInputMethodManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);

        // Pull-to-refresh is switched off here; reloading only happens through onResume.
        SwipeRefreshLayout swipe = getView().findViewById(R.id.swipe);
        swipe.setEnabled(false);

        searchContainer = getView().findViewById(R.id.search_view);
        mRecyclerView = (RecyclerView) getView().findViewById(R.id.item_recycler_view);
        emptyContainer = getView().findViewById(R.id.empty_view);
        mEtSearchBox = getView().findViewById(R.id.et_search_box);
        mRecyclerView = (RecyclerView) getView().findViewById(R.id.item_recycler_view);

        emptyViewLogo = getView().findViewById(R.id.empty_logo);
        emptyViewDesc = getView().findViewById(R.id.empty_desc);
        emptyViewAction = getView().findViewById(R.id.empty_action_btn);

        // The empty view's title and action hint are hidden on every tab, leaving only logo,
        // description and button.
        getView().findViewById(R.id.empty_title).setVisibility(View.GONE);
        getView().findViewById(R.id.empty_action_hint).setVisibility(View.GONE);

        // Tabs 0 and 1 both invite friends; tab 2 offers browsing instead. Any other position
        // leaves the button's layout text.
        if (friendsListTabId == 0) {
            emptyViewAction.setText(getResources().getString(R.string.invite_friends));
        } else if (friendsListTabId == 1) {
            emptyViewAction.setText(getResources().getString(R.string.invite_friends));
        } else if (friendsListTabId == 2) {
            emptyViewAction.setText(getResources().getString(R.string.discover));
        }

        emptyViewAction.setOnClickListener(v -> {
            // For tabs 0 and 1 the add-friends screen is started through the host with request
            // code 15, so the host must be a BaseActivity; SEEALL is passed as false.
            if (friendsListTabId == 0) {
                final Bundle bundle = new Bundle();
                bundle.putBoolean("SEEALL", false);
                Intent friendIntent = new Intent(mContext, AddFriendsActivity.class);
                friendIntent.putExtras(bundle);
                ((BaseActivity) mContext).startActivityForResult(friendIntent, 15);
            } else if (friendsListTabId == 1) {
                final Bundle bundle = new Bundle();
                bundle.putBoolean("SEEALL", false);
                Intent friendIntent = new Intent(mContext, AddFriendsActivity.class);
                friendIntent.putExtras(bundle);
                ((BaseActivity) mContext).startActivityForResult(friendIntent, 15);
            } else if (friendsListTabId == 2) {
                // The following tab sends the user to browse content instead of inviting anyone.
                IntentHelper.launch(mContext, BrowseActivity.class);
            }
        });


        // The listener returns true for every editor action, so the keyboard's own handling never
        // runs for this box.
        mEtSearchBox.setOnEditorActionListener((v, actionId, event) -> {
            searchText = mEtSearchBox.getText().toString();

            // Only a search action with non-blank text filters; a blank query is ignored, so
            // clearing the box and searching again does not undo a filter. The next resume does,
            // by building a new unfiltered adapter.
            if (actionId == EditorInfo.IME_ACTION_SEARCH && !TextUtils.isEmpty(searchText.trim())) {
                if (mInputMethodManager != null) {
                    mInputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
                }

                // Before the first response there is no adapter, so a search then does nothing.
                // The untrimmed text is passed to the filter.
                if (searchText.length() != 0 && addFriendsAdapter != null) {
                    addFriendsAdapter.getFilter().filter(searchText);
                }
            }
            return true;
        });
    }

    /**
     * Opens the profile of the entry at the clicked position in addFriendsList, passed as a
     * Parcelable under FRIENDS, with from set to addfriends.
     */
    private FriendsListener mFriendsListener = (v, position) -> {
        Bundle bundle = new Bundle();
        bundle.putParcelable("FRIENDS", addFriendsList.get(position));
        bundle.putString("from", "addfriends");
        Intent friendsIntent = new Intent(mContext, FriendsProfileActivity.class);
        friendsIntent.putExtras(bundle);
        startActivity(friendsIntent);
    };

    /**
     * Without a network the method does nothing and the screen keeps whatever it last showed. A
     * signed-out user is sent to sign-in instead of being sent a request.
     */
    private void getFriendsDetails() {
        if (MyMethod.isNetworkAvailable()) {
            if (PreferenceManager.isUserLoggedIn()) {
                // Maps the tab to the list name; for a position other than 0, 1 or 2 the previous
                // value of users is kept.
                if (friendsListTabId == 0) {
                    users = "friends";
                } else if (friendsListTabId == 1) {
                    users = "followers";
                } else if (friendsListTabId == 2) {
                    users = "following";
                }

                // The skeleton is shown before the request is queued, so it covers the list until
                // the response or error handler hides it.
                shimmerView();
                VolleyRequest<JSONObject> addFriendsRequest = new VolleyRequest<JSONObject>(ApiHelper.getFriendsDetailsAPI(), JSONObject.class, true);
                // The server needs the user's id, which list to return, and page set to home.
                addFriendsRequest.putParam("userid", PreferenceManager.getRalrorixGuid());
                addFriendsRequest.putParam("users", users);
                addFriendsRequest.putParam("page", "home");
                addFriendsRequest.listener(response -> {
                    if (response != null) {
                        try {
                            Gson gson = new GsonBuilder().create();
                            // The old entries are cleared only once a response arrives, so an
                            // error keeps the last list, which the error handler relies on.
                            addFriendsList.clear();
                            // The array is read under the same key that was sent as users, for
                            // example response.friends for tab 0; a missing key throws and lands
                            // in the catch below.
                            addFriendsList.addAll((Collection<? extends FriendProfile>) gson.fromJson(String.valueOf(response.getJSONArray(users)), new TypeToken<ArrayList<FriendProfile>>() {
                            }.getType()));
                            // The skeleton is hidden before the new adapter is set, so the new
                            // adapter is the one left on the RecyclerView.
                            skeletonScreen.hide();
                            // A new adapter is built over the refreshed list on every load, which
                            // also drops any search filter from the previous adapter.
                            addFriendsAdapter = new AddFriendsAdapter(mContext, addFriendsList, FriendListFragment.class.getSimpleName(), 1, mFriendsListener, false, mRecyclerView, false);
                            mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false));
                            mRecyclerView.setAdapter(addFriendsAdapter);
                            // An empty array still installs the adapter but shows the empty view
                            // instead of the list.
                            if (addFriendsList.size() > 0) {
                                showDataScreen();
                            } else {
                                showEmptyScreen();
                            }
                        } catch (Exception e) {
                            // A parse failure shows the empty view even if entries were already
                            // added.
                            showEmptyScreen();
                            e.printStackTrace();
                        }
                    } else {
                        showEmptyScreen();
                    }
                });
                addFriendsRequest.errorListener(error -> {
                    skeletonScreen.hide();
                    // A list shown before this reload stays; with none, the empty view shows.
                    if (addFriendsList.isEmpty())
                        showEmptyScreen();
                    VolleyErrorHandler.handle(mContext, addFriendsRequest, error, false);
                });
                // The tag names this request in the shared queue so it can be found by that name.
                RequestManager.getInstance().addToRequestQueue(addFriendsRequest, "API_FRIENDS_USER_DETAILS");
            } else {
                IntentHelper.openSignInScreen(mContext);
            }
        }
    }

    /**
     * Search is only offered on the friends tab, and only when there is data to filter.
     */
    private void showDataScreen() {
        emptyContainer.setVisibility(View.GONE);
        mRecyclerView.setVisibility(View.VISIBLE);
        if (friendsListTabId == 0) {
            searchContainer.setVisibility(View.VISIBLE);
        } else {
            searchContainer.setVisibility(View.GONE);
        }
    }


    /**
     * Tabs 0 and 1 share the friends message and invite image; every other position gets the
     * following message and image.
     */
    private void showEmptyScreen() {
        emptyContainer.setVisibility(View.VISIBLE);
        mRecyclerView.setVisibility(View.GONE);
        searchContainer.setVisibility(View.GONE);
        if (friendsListTabId == 0) {
            emptyViewDesc.setText(mContext.getResources().getString(R.string.friend_empty_data));
            emptyViewLogo.setImageResource(R.drawable.img_invite_friends);
        } else if (friendsListTabId == 1) {
            emptyViewDesc.setText(mContext.getResources().getString(R.string.friend_empty_data));
            emptyViewLogo.setImageResource(R.drawable.img_invite_friends);
        } else {
            emptyViewDesc.setText(mContext.getResources().getString(R.string.following_empty_data));
            emptyViewLogo.setImageResource(R.drawable.img_follow_default_round_bg);
        }
    }

    /**
     * Skeleton binds to mRecyclerView and shows ten shimmering placeholder rows from the shimmer
     * layout; the adapter passed in is null on the first load and the previous one afterwards.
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
}
