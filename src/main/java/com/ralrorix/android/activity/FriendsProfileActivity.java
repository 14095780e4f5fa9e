/*
 * Shows another user's profile. The page has a header with name, picture and counts, three
 * horizontal lists (friends, favourites, playlists) and buttons to follow, add, message, block or
 * unfollow. onCreate binds the views and attaches each list's adapter behind a shimmer
 * placeholder. It then reads who to show from the intent, draws the header once with what it has,
 * and posts a details request. The reply fills the shared fields and lists, then redraws the
 * header and all three lists. The flags from that reply (fofView, friendsFlag, followingFlag)
 * decide which action buttons appear, both in the header and in the app-bar scroll listener. Each
 * action posts to the friend-request endpoint with inviter and invitee ids. Each "see all" link
 * opens FriendsFavouriteActivity with a SEEALL code and the friend's id and name.
 */
package com.ralrorix.android.activity;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.ethanhua.skeleton.Skeleton;
import com.ethanhua.skeleton.SkeletonScreen;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.ralrorix.android.R;
import com.ralrorix.android.adapter.AddFriendsAdapter;
import com.ralrorix.android.adapter.FriendsFavouritesAdapter;
import com.ralrorix.android.adapter.PlaylistDetailsAdapter;
import com.ralrorix.android.ads.InterstitialAdHelper;
import com.ralrorix.android.constant.ApiHelper;
import com.ralrorix.android.data.FavouritesDeserializer;
import com.ralrorix.android.data.FriendProfile;
import com.ralrorix.android.data.Playlist;
import com.ralrorix.android.interfaces.FriendsListener;
import com.ralrorix.android.network.RequestManager;
import com.ralrorix.android.network.VolleyErrorHandler;
import com.ralrorix.android.network.VolleyRequest;
import com.ralrorix.android.singleton.GlideApp;
import com.ralrorix.android.utils.EventHelper;
import com.ralrorix.android.utils.FirebaseHelper;
import com.ralrorix.android.utils.Helper;
import com.ralrorix.android.utils.IntentHelper;
import com.ralrorix.android.utils.Logger;
import com.ralrorix.android.utils.MyMethod;
import com.ralrorix.android.utils.PreferenceManager;
import com.ralrorix.android.utils.ToastHelper;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Acts as its own click listener: the follow, add, followers, following and see-all views all
 * route into onClick, which switches on the view id.
 */
public class FriendsProfileActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Besides logging, forms the page-visit event name "FE_" plus the simple class name.
     */
    private static final String TAG = FriendsProfileActivity.class.getSimpleName();
    private ImageView ivFriendProfileImg, imgFriendsName, ivAddFriend;
    private TextView tvFriendsName, tvUserCount, tvFriendsSeeAll, tvFriendsPlaylistSeeAll, tvFriendsFavSeeAll, tvNoFriends, tvFollowersCount, tvFollowingCount;
    private TextView tvPlaylistCount, tvFavCount;
    /**
     * Starts as an empty object so it is never null. It is replaced by the parcelable from the
     * intent only when the caller did not come from one of the three string-based screens.
     */
    private FriendProfile friendsProfile = new FriendProfile();
    private RecyclerView recyclerViewFriends, recyclerViewPlaylists, recyclerViewFavorites;
    /**
     * All counts start at 0, so the first header draw shows zeros until the details reply
     * overwrites them. friendsCount, favouriteCount and friendPlCount are also what the adapters'
     * item-count callbacks return.
     */
    int friendPlCount = 0, friendListenCount = 0, friendFollowerCount = 0, friendFollowingCount = 0, friendFavAlbumsCount = 0, favouriteCount = 0, friendsCount = 0;
    private Button btnFollow, btnMessage;
    /**
     * Defaults before the reply: fofView 0 hides the add icon and follow button entirely.
     * friendsFlag 1 keeps the add icon hidden and the unfollow menu item visible. followingFlag 0
     * would show follow, but only once fofView is non-zero.
     */
    private int fofView = 0, friendsFlag = 1, followerFlag = 0, followingFlag = 0;
    private ConstraintLayout headerPlaylist, headerFavorites, followersLay, followingLay, btnFavPlaylist, btnFav;

    /**
     * friendId is sent as "fuid" and handed to the see-all screens. friendRguid is the invitee id
     * for follow, add, block and unfollow, and the source of the chat id. It stays "" until the
     * intent parcelable or the reply supplies it.
     */
    private String fromScreen = "", friendRguid = "", friendId = "", friendProfileName, friendProfileImage;
    /**
     * The adapters are built over these list objects. The favourites and playlists fields are
     * later replaced by freshly parsed lists, which are handed over again through setData.
     */
    private ArrayList<FriendProfile> friendsRowList = new ArrayList<>();
    private FriendsFavouritesAdapter friendsFavRowAdapter;
    private AddFriendsAdapter friendsRowAdapter;
    private PlaylistDetailsAdapter playlistDetailsAdapter;
    private ArrayList<Object> favouritesRowList = new ArrayList<>();
    private ArrayList<Playlist> playlistRowList = new ArrayList<>();
    /**
     * Each skeleton is shown in initObjects and hidden only in the matching setup method. Any list
     * whose request never succeeds keeps its shimmer.
     */
    private SkeletonScreen friendsRowShimmerView, friendsFavRowShimmerView, friendsPlaylistRowShimmerView;
    private CollapsingToolbarLayout collapsingToolbarLayout;

    @Override
    protected int getContentViewId() {
        // Returned to BaseActivity, which inflates this layout, so every findViewById in
        // initObjects relies on ids from this layout.
        return R.layout.activity_individual_friend_profile;
    }

    @Override
    protected int getNavigationMenuItemId() {
        return 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters here. initObjects must run first because setFriendsHeaderDetails
        // (reached through prepareObjects) writes into the views it finds. The adapters it creates
        // must also exist before the details reply calls setData on them.
        super.onCreate(savedInstanceState);
        initObjects();
        prepareObjects();
        getFriendsDetailsAPI();
        InterstitialAdHelper.showAdIfNecessary();
        FirebaseHelper.logEvent("FE_" + TAG, "PAGE_VISIT");
    }

    /**
     * Binds every view and installs the app-bar listener and click handlers. It then creates the
     * three adapters with their skeleton screens; that happens here rather than later so the reply
     * handler can fill and hide them.
     */
    private void initObjects() {
        // Starts in the expanded look: empty title and white back arrow. The offset listener below
        // swaps this as the header collapses.
        setToolbarWithTitle("", R.drawable.ic_back_arrow_white);
        baseToolbar.setNavigationOnClickListener(v -> onBackPressed());
        ivFriendProfileImg = findViewById(R.id.iv_friends_image);
        imgFriendsName = findViewById(R.id.adapter_friends_image);
        tvFriendsName = findViewById(R.id.tv_fb_user_name);
        tvUserCount = findViewById(R.id.tv_user_count);
        tvFriendsSeeAll = findViewById(R.id.tv_add_contact);
        tvFriendsPlaylistSeeAll = findViewById(R.id.tv_friends_playlist_see_all);
        tvFriendsFavSeeAll = findViewById(R.id.tv_friends_fav_see_all);
        tvNoFriends = findViewById(R.id.tv_no_friends);
        btnFollow = findViewById(R.id.btn_follow);
        btnMessage = findViewById(R.id.btn_message);
        tvPlaylistCount = findViewById(R.id.tv_playlist_count);
        tvFavCount = findViewById(R.id.tv_fav_count);
        ivAddFriend = findViewById(R.id.iv_add_friends);
        // Hidden from the start. It is shown only by the header logic or the offset listener when
        // fofView is non-zero and friendsFlag is 0.
        ivAddFriend.setVisibility(View.GONE);
        recyclerViewFriends = findViewById(R.id.recycler_view_friends);
        recyclerViewPlaylists = findViewById(R.id.rv_friends_playlist);
        recyclerViewFavorites = findViewById(R.id.rv_friends_fav);
        followersLay = findViewById(R.id.followers_Lay);
        tvFollowersCount = findViewById(R.id.tv_followers_count);
        followingLay = findViewById(R.id.following_Lay);
        tvFollowingCount = findViewById(R.id.tv_following_count);
        headerPlaylist = findViewById(R.id.playlist_header);
        headerFavorites = findViewById(R.id.favorites_header);
        btnFavPlaylist = findViewById(R.id.btn_fav_playlist);
        btnFav = findViewById(R.id.btn_fav);
        collapsingToolbarLayout = findViewById(R.id.collapsing_toolbar_layout);
        AppBarLayout appBarLayout = findViewById(R.id.appbar_layout);
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            // -1 marks the range as not yet read; it is measured once on the first offset callback
            // and reused.
            int scrollRange = -1;

            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                if (scrollRange == -1) {
                    scrollRange = appBarLayout.getTotalScrollRange();
                }
                // verticalOffset runs from 0 when fully expanded to minus the total scroll range
                // when fully collapsed. For example, with a range of 400, an offset of -150 gives
                // 250 and takes the expanded branch, while -400 gives 0 and takes the collapsed
                // branch.
                if (scrollRange + verticalOffset > 0) {
                    // Same rule as the header: the add icon appears only when fofView is non-zero
                    // and friendsFlag is 0.
                    if (fofView == 0) {
                        ivAddFriend.setVisibility(View.GONE);
                    } else {
                        if (friendsFlag == 0) {
                            ivAddFriend.setVisibility(View.VISIBLE);
                        } else {
                            ivAddFriend.setVisibility(View.GONE);
                        }
                    }
                    // Expanded look: no title, white icons and overflow tint over a translucent
                    // bar. The toolbar is reset on every offset callback, so the back listener is
                    // attached again each time.
                    collapsingToolbarLayout.setTitle("");
                    setToolbarWithTitle("", R.drawable.ic_back_arrow_white);
                    baseToolbar.setNavigationOnClickListener(v -> onBackPressed());
                    baseToolbar.getOverflowIcon().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
                    getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.light_transparent)));
                } else {
                    // Collapsed look: the add icon is always hidden, the friend's name becomes the
                    // title, and dark icons sit on the primary-coloured bar.
                    ivAddFriend.setVisibility(View.GONE);
                    collapsingToolbarLayout.setTitle(Helper.toCamelCase(friendProfileName));
                    setToolbarWithTitle("", R.drawable.ic_back_arrow_small);
                    baseToolbar.setNavigationOnClickListener(v -> onBackPressed());
                    baseToolbar.getOverflowIcon().setColorFilter(getResources().getColor(R.color.text_primary), PorterDuff.Mode.SRC_ATOP);
                    getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));
                }
            }
        });
        // Opens a one-to-one chat named after the friend. The room id is derived from friendRguid,
        // so it depends on the intent or the details reply having supplied that id.
        btnMessage.setOnClickListener(view -> {
            Intent intent = new Intent(FriendsProfileActivity.this, ChatActivity.class);
            intent.putExtra("chat_room_name", friendProfileName);
            intent.putExtra("chat_room_id", MyMethod.getChatId(friendRguid));
            intent.putExtra("is_group", false);
            startActivity(intent);
        });
        // These views all share the single onClick switch below; the message button uses its own
        // lambda above.
        tvFriendsSeeAll.setOnClickListener(this);
        btnFollow.setOnClickListener(this);
        ivAddFriend.setOnClickListener(this);
        tvFriendsPlaylistSeeAll.setOnClickListener(this);
        tvFriendsFavSeeAll.setOnClickListener(this);
        followersLay.setOnClickListener(this);
        followingLay.setOnClickListener(this);
        // Each call builds one list's adapter and covers that list with a shimmer placeholder
        // until its data arrives.
        friendsRVShimmerView();
        friendsFavRVShimmerView();
        friendsPlaylistRVShimmerView();
    }

    private void prepareObjects() {
        // Two intent shapes are accepted. From "public_playlist", "activity_inbox" or "comment",
        // the id, name and image come as separate strings, and the image URL arrives under
        // "FRIENDS". From anywhere else, "FRIENDS" holds a FriendProfile parcelable.
        if (getIntent() != null) {
            fromScreen = getIntent().getStringExtra("from");
            if (fromScreen.equals("public_playlist") || fromScreen.equals("activity_inbox") || fromScreen.equals("comment")) {
                friendId = getIntent().getStringExtra("friend_ralrorix_id");
                friendProfileName = getIntent().getStringExtra("FRIEND_NAME");
                friendProfileImage = getIntent().getStringExtra("FRIENDS");
            } else {
                friendsProfile = getIntent().getParcelableExtra("FRIENDS");
                friendId = friendsProfile.getId();
                friendProfileName = friendsProfile.getName();
                friendProfileImage = friendsProfile.getProfileImg();
                // Copied only when non-empty, so a profile without an rguid leaves the field at ""
                // for the details reply to fill.
                if (!TextUtils.isEmpty(friendsProfile.getRguid())) {
                    friendRguid = friendsProfile.getRguid();
                }
            }
        }
        // Draws the header straight away with the name and image already known and zero counts,
        // before any network reply.
        setFriendsHeaderDetails();
    }

    /**
     * Runs twice: once from prepareObjects with intent data, and again after the details reply
     * with the flags and counts filled in. Each run fully resets the picture, buttons and count
     * texts from the current fields.
     */
    private void setFriendsHeaderDetails() {
        if (!TextUtils.isEmpty(friendProfileName)) {
            tvFriendsName.setText(Helper.toCamelCase(friendProfileName));
        }

        // With an image URL, the letter avatar is hidden and the image is loaded through Glide.
        // The big default profile drawable is shown if loading fails.
        if (!TextUtils.isEmpty(friendProfileImage)) {
            imgFriendsName.setVisibility(View.GONE);
            GlideApp
                    .with(mContext)
                    .load(friendProfileImage)
                    .error(getResources().getDrawable(R.drawable.ic_default_profile_big))
                    .into(ivFriendProfileImg);
        } else {
            // Without an image URL, a background image is picked from the name's first character
            // and initials are drawn over it in the letter avatar.
            imgFriendsName.setVisibility(View.VISIBLE);
            String trimmedName = friendProfileName == null ? "" : friendProfileName;
            trimmedName = trimmedName.trim();
            if (!TextUtils.isEmpty(trimmedName)) {
                // The match is case-sensitive and the character is not uppercased. "Maria" starts
                // with "M" and gets image 6, but "maria" falls to default 7. So do G, N, U, digits
                // and any other character. Each of images 1 to 5 takes four letters spaced seven
                // apart, and image 6 takes F, M and T.
                switch (trimmedName.substring(0, 1)) {
                    case "A":
                    case "H":
                    case "O":
                    case "V":
                        ivFriendProfileImg.setImageResource(R.drawable.img_profiile_default_1);
                        break;
                    case "B":
                    case "I":
                    case "P":
                    case "W":
                        ivFriendProfileImg.setImageResource(R.drawable.img_profiile_default_2);
                        break;
                    case "C":
                    case "J":
                    case "Q":
                    case "X":
                        ivFriendProfileImg.setImageResource(R.drawable.img_profiile_default_3);
                        break;
                    case "D":
                    case "K":
                    case "R":
                    case "Y":
                        ivFriendProfileImg.setImageResource(R.drawable.img_profiile_default_4);
                        break;
                    case "E":
                    case "L":
                    case "S":
                    case "Z":
                        ivFriendProfileImg.setImageResource(R.drawable.img_profiile_default_5);
                        break;
                    case "F":
                    case "M":
                    case "T":
                        ivFriendProfileImg.setImageResource(R.drawable.img_profiile_default_6);
                        break;
                    default:
                        ivFriendProfileImg.setImageResource(R.drawable.img_profiile_default_7);
                }
            } else {
                // A missing or whitespace-only name gets the first default image.
                ivFriendProfileImg.setImageResource(R.drawable.img_profiile_default_1);
            }
            // Initials are the first two characters uppercased, or one if the name is a single
            // character. For example, "al" gives "AL", "a" gives "A", and "A B" gives "A " because
            // the space is kept.
            if (!TextUtils.isEmpty(trimmedName)) {
                if (trimmedName.length() > 1) {
                    imgFriendsName.setImageDrawable(Helper.profileLetterGeneratorForFriends(trimmedName.substring(0, 2).toUpperCase(), 160));
                } else {
                    imgFriendsName.setImageDrawable(Helper.profileLetterGeneratorForFriends(trimmedName.substring(0, 1).toUpperCase(), 160));
                }
            } else {
                imgFriendsName.setImageResource(R.drawable.ic_friends_circle);
            }
        }

        // When fofView is 0, the add icon and follow button are hidden whatever the other flags
        // say. The message button is left as it was.
        if (fofView == 0) {
            ivAddFriend.setVisibility(View.GONE);
            btnFollow.setVisibility(View.GONE);

        } else {

            // friendsFlag 0 shows the add icon and follow button and hides message. Any other
            // value hides both and shows message.
            if (friendsFlag == 0) {
                //send request
                ivAddFriend.setBackground(getResources().getDrawable(R.drawable.shape_circle_button_bg_fill));
                ivAddFriend.setImageResource(R.drawable.ic_white_profile_add);
                ivAddFriend.setVisibility(View.VISIBLE);
                btnFollow.setVisibility(View.VISIBLE);
                btnMessage.setVisibility(View.GONE);

            } else {
                //green icon
                ivAddFriend.setBackground(getResources().getDrawable(R.drawable.shape_circle_secondary_fill));
                ivAddFriend.setImageResource(R.drawable.ic_white_added);
                ivAddFriend.setVisibility(View.GONE);
                btnFollow.setVisibility(View.GONE);
                btnMessage.setVisibility(View.VISIBLE);
            }

            // This overrides the follow visibility set just above. For example, friendsFlag 1
            // hides follow, but followingFlag 0 shows it again.
            if (followingFlag == 0) {
                btnFollow.setVisibility(View.VISIBLE);
            } else {
                btnFollow.setVisibility(View.GONE);
            }


        }
        // Builds the summary line. For example, 3 playlists and 12 listens give "3  Playlists",
        // the mid-dot string, then " 12  Listen". 0 playlists and 5 listens give "5  Listen", and
        // both 0 give an empty text. The double spaces are part of the output.
        String userPlaylistCount = "";
        if (this.friendPlCount > 0) {
            if (friendPlCount == 1) {
                userPlaylistCount = friendPlCount + "  Playlist";
            } else {
                userPlaylistCount = friendPlCount + "  Playlists";
            }
        }
        if (this.friendPlCount != 0 && friendListenCount != 0) {
            userPlaylistCount = userPlaylistCount + getResources().getString(R.string.mid_dot_space) + " " + friendListenCount + "  Listen";
        } else if (friendListenCount != 0) {
            userPlaylistCount = friendListenCount + "  Listen";
        }
        // The separate count views show raw numbers, including 0, unlike the summary line above.
        tvPlaylistCount.setText(String.valueOf(friendPlCount));
        tvFavCount.setText(String.valueOf(favouriteCount));
        tvUserCount.setText(userPlaylistCount);
        tvFollowersCount.setText(String.valueOf(friendFollowerCount));
        tvFollowingCount.setText(String.valueOf(friendFollowingCount));
    }


    /**
     * Posts the current user's guid with "fuid" set to friendId, asking for friend rows with a
     * count of 15. If offline or if friendId is empty, only a toast appears, and the skeletons
     * stay up.
     */
    private void getFriendsDetailsAPI() {

        if (MyMethod.isNetworkAvailable() && !TextUtils.isEmpty(friendId)) {
            VolleyRequest<JSONObject> request = new VolleyRequest<>(Request.Method.POST, ApiHelper.getFriendsDetailsAPI(), JSONObject.class, true);
            request.putParam("userid", PreferenceManager.getRalrorixGuid());
            request.putParam("users", "friends");
            request.putParam("fuid", friendId);
            request.putParam("count", "15");
            request.listener(new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Logger.d("getFriendsDetailsAPI", response);
                        try {
                            // The reply's name and image are used only when the intent supplied
                            // none, so values passed in by the caller win.
                            if (TextUtils.isEmpty(friendProfileName)) {
                                friendProfileName = response.optString("name");
                                Logger.d("getFriendsDetailsAPI friendProfileName", friendProfileName);
                            }
                            if (TextUtils.isEmpty(friendProfileImage)) {
                                friendProfileImage = response.optString("profileImg");
                                Logger.d("getFriendsDetailsAPI friendProfileImage", friendProfileImage);
                            }
                            // optInt returns 0 for a missing key. A reply without "fofview"
                            // therefore hides the add and follow controls, and one without
                            // "friendsflag" is treated as "not friends".
                            fofView = response.optInt("fofview");
                            friendsFlag = response.optInt("friendsflag");
                            followerFlag = response.optInt("followerflag");
                            followingFlag = response.optInt("followingflag");
                            // Overwritten on every reply. From here on, this is the id used as
                            // invitee and for the chat room.
                            friendRguid = response.optString("userid");
                            friendPlCount = response.optInt("plCount", 0);
                            friendFavAlbumsCount = response.optInt("favAlbumsCount");
                            favouriteCount = response.optInt("favouriteCount");
                            friendsCount = response.optInt("friendscount");

                            friendListenCount = response.optInt("listencount");
                            friendFollowerCount = response.optInt("followercount");
                            friendFollowingCount = response.optInt("followingcount");
                            Logger.d("getFriendsDetailsAPI friendPlCount", friendPlCount);
                            Logger.d("getFriendsDetailsAPI friendFavAlbumsCount", friendFavAlbumsCount);
                            Logger.d("getFriendsDetailsAPI favouriteCount", favouriteCount);
                            Logger.d("getFriendsDetailsAPI friendsCount", friendsCount);
                            Logger.d("getFriendsDetailsAPI friendListenCount", friendListenCount);
                            Logger.d("getFriendsDetailsAPI friendFollowerCount", friendFollowerCount);
                            Logger.d("getFriendsDetailsAPI friendFollowingCount", friendFollowingCount);
                            // getJSONArray throws when "friends", "favorites" or "playlists" is
                            // absent. The catch below then shows a toast before the header and
                            // lists are redrawn, leaving the skeletons in place.
                            Gson gson = new GsonBuilder().create();
                            // The friends list is cleared and refilled in place, so it stays the
                            // same object the adapter was built with.
                            friendsRowList.clear();
                            ArrayList<FriendProfile> tempFriendsList = gson.fromJson(String.valueOf(response.getJSONArray("friends")), new TypeToken<ArrayList<FriendProfile>>() {
                            }.getType());
                            friendsRowList.addAll(tempFriendsList);
                            Logger.d("getFriendsDetailsAPI friendsRowList", friendsRowList.size());
                            // Favourites hold mixed item kinds, so they are parsed as a list of
                            // Object through FavouritesDeserializer, registered for exactly this
                            // collection type.
                            Type collectionType = new TypeToken<ArrayList<Object>>() {
                            }.getType();
                            favouritesRowList.clear();
                            gson = new GsonBuilder()
                                    .registerTypeAdapter(collectionType, new FavouritesDeserializer())
                                    .create();
                            // This assigns a new list to the field. The clear above only emptied
                            // the list the adapter was first built with; the new one reaches the
                            // adapter through setData.
                            favouritesRowList = gson.fromJson(String.valueOf(response.getJSONArray("favorites")), collectionType);
                            Logger.d("getFriendsDetailsAPI favouritesRowList", favouritesRowList.size());
                            gson = new GsonBuilder().create();
                            playlistRowList.clear();
                            // Parsed with a plain Gson again. The field is replaced the same way
                            // as favourites, and the new list is handed over in
                            // setupFriendsPlaylistRV.
                            playlistRowList = gson.fromJson(String.valueOf(response.getJSONArray("playlists")), new TypeToken<ArrayList<Playlist>>() {
                            }.getType());
                            Logger.d("getFriendsDetailsAPI favouritesRowList", playlistRowList.size());
                            // The header is redrawn first so the flags and counts from this reply
                            // drive the buttons. Then each list hides its skeleton and shows
                            // either rows or its empty state.
                            setFriendsHeaderDetails();
                            setupFriendsRV();
                            setupFriendsFavRV();
                            setupFriendsPlaylistRV();
                        } catch (Exception e) {
                            Logger.d("getFriendsDetailsAPI Exception", e.getMessage());
                            ToastHelper.showShort(mContext, "OOPS something went wrong!!!");
                            e.printStackTrace();
                        }
                    }
                }
            });
            // Failures go to the shared Volley error handler with this request, so that handler
            // decides how the failure is reported.
            request.errorListener(error -> VolleyErrorHandler.handle(mContext, request, error, true));
            // The request is queued under a tag naming this call.
            RequestManager.getInstance().addToRequestQueue(request, "API_USER_FRIEND_DETAILS");
        } else {
            ToastHelper.showShort(mContext, "Unable to get user details!!!");
        }
    }


    private void setupFriendsRV() {
        // a footer row after the first 10 entries leads to the full list
        if (friendsRowList.size() > 10) {
            FriendProfile friendProfile = new FriendProfile();
            friendProfile.setType("FOOTER");
            friendsRowList.add(10, friendProfile);
        }

        // The skeleton is hidden before either the rows or the "no friends" text is shown, so the
        // placeholder never covers the result.
        friendsRowShimmerView.hide();
        // A list that is empty after parsing shows the "no friends" text and hides both the list
        // and its see-all link.
        if (friendsRowList.size() > 0) {
            tvFriendsSeeAll.setVisibility(View.VISIBLE);
            recyclerViewFriends.setVisibility(View.VISIBLE);
            tvNoFriends.setVisibility(View.GONE);
            friendsRowAdapter.setData(friendsRowList);
            friendsRowAdapter.notifyDataSetChanged();
        } else {
            tvFriendsSeeAll.setVisibility(View.GONE);
            recyclerViewFriends.setVisibility(View.GONE);
            tvNoFriends.setVisibility(View.VISIBLE);
        }
        // A tap on the footer row is forwarded as a click on the see-all link, so it reuses that
        // link's navigation in onClick.
        friendsRowAdapter.setOnShowMoreClickedListener(() -> {
            tvFriendsSeeAll.performClick();
        });
        // The adapter is given the server's total friend count rather than the number of rows it
        // holds.
        friendsRowAdapter.setOnShowItemCount(() -> {
            return friendsCount;
        });
    }

    /**
     * Unlike friends and playlists, favourites get no footer row inserted here. An empty list
     * swaps the header, list and link for the btnFav view.
     */
    private void setupFriendsFavRV() {
        friendsFavRowShimmerView.hide();
        if (favouritesRowList.size() > 0) {
            tvFriendsFavSeeAll.setVisibility(View.VISIBLE);
            headerFavorites.setVisibility(View.VISIBLE);
            recyclerViewFavorites.setVisibility(View.VISIBLE);
            btnFav.setVisibility(View.GONE);
            friendsFavRowAdapter.setData(favouritesRowList);
            friendsFavRowAdapter.notifyDataSetChanged();
        } else {
            tvFriendsFavSeeAll.setVisibility(View.GONE);
            headerFavorites.setVisibility(View.GONE);
            recyclerViewFavorites.setVisibility(View.GONE);
            btnFav.setVisibility(View.VISIBLE);
        }
        // The adapter's show-more action is forwarded to the favourites see-all link, and the item
        // count comes from the reply's favouriteCount.
        friendsFavRowAdapter.setOnShowMoreClicked(() -> {
            tvFriendsFavSeeAll.performClick();
        });
        friendsFavRowAdapter.setOnShowItemCount(() -> {
            return favouriteCount;
        });
    }

    /**
     * This is the interface to handle the onClick event on list item and it take the appropriate action
     */
    private FriendsListener mFriendsListener = (view, currentPosition) -> {

        // Rows whose getIsfriend is 4 do nothing when tapped. Any other row opens another instance
        // of this screen with from set to "individual_profile", so the parcelable branch of
        // prepareObjects reads it.
        if (friendsRowList.get(currentPosition).getIsfriend() != 4) {

            Bundle bundle = new Bundle();
            bundle.putParcelable("FRIENDS", friendsRowList.get(currentPosition));
            bundle.putString("from", "individual_profile");
            Intent friendsIntent = new Intent(mContext, FriendsProfileActivity.class);
            friendsIntent.putExtras(bundle);
            startActivity(friendsIntent);
        }
    };

    private void friendsRVShimmerView() {
        // Built over friendsRowList itself, with this class's simple name and mFriendsListener for
        // row taps, laid out horizontally.
        friendsRowAdapter = new AddFriendsAdapter(mContext, friendsRowList, FriendsProfileActivity.class.getSimpleName(), 2, mFriendsListener, false, recyclerViewFriends, false);
        recyclerViewFriends.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false));
        recyclerViewFriends.setAdapter(friendsRowAdapter);
        // The skeleton takes over the recycler with ten shimmering placeholder rows from the
        // shimmer layout until hide() restores the real adapter.
        friendsRowShimmerView =
                Skeleton.bind(recyclerViewFriends)
                        .adapter(friendsRowAdapter)
                        .shimmer(true)
                        .angle(10)
                        .frozen(false)
                        .duration(300)
                        .count(10)
                        .load(R.layout.layout_shimmer_friends_items)
                        .show();
    }

    private void friendsFavRVShimmerView() {
        // Built over the initial favourites list. The parsed list later reaches the adapter
        // through setData, not through this reference.
        friendsFavRowAdapter = new FriendsFavouritesAdapter(mContext, favouritesRowList, getClass().getSimpleName(), 1, false);
        recyclerViewFavorites.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false));
        recyclerViewFavorites.setAdapter(friendsFavRowAdapter);
        // Same placeholder setup as the friends list: ten shimmering placeholder rows shown until
        // setupFriendsFavRV hides them.
        friendsFavRowShimmerView =
                Skeleton.bind(recyclerViewFavorites)
                        .adapter(friendsFavRowAdapter)
                        .shimmer(true)
                        .angle(10)
                        .frozen(false)
                        .count(10)
                        .duration(300)
                        .load(R.layout.layout_shimmer_friends_items)
                        .show();
    }

    private void friendsPlaylistRVShimmerView() {
        // Built over the initial playlist list, with this class's simple name and the recycler
        // itself.
        playlistDetailsAdapter = new PlaylistDetailsAdapter(mContext, getClass().getSimpleName(), playlistRowList, null, recyclerViewPlaylists);
        recyclerViewPlaylists.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false));
        recyclerViewPlaylists.setAdapter(playlistDetailsAdapter);
        // Ten shimmering placeholder rows cover the playlist list until setupFriendsPlaylistRV
        // hides them.
        friendsPlaylistRowShimmerView =
                Skeleton.bind(recyclerViewPlaylists)
                        .adapter(playlistDetailsAdapter)
                        .shimmer(true)
                        .angle(10)
                        .frozen(false)
                        .count(10)
                        .duration(300)
                        .load(R.layout.layout_shimmer_friends_items)
                        .show();
    }

    /**
     * The skeleton is hidden first. Then a footer is inserted at index 10 when there are more than
     * 10 playlists: 12 playlists become 13 rows, with the footer after the first ten.
     */
    private void setupFriendsPlaylistRV() {
        friendsPlaylistRowShimmerView.hide();
        if (playlistRowList.size() > 10) {
            Playlist playlist = new Playlist();
            playlist.setType("FOOTER");
            playlistRowList.add(10, playlist);
        }

        if (playlistRowList != null) {
            // An empty list replaces the header, list and see-all link with the btnFav_playlist
            // view.
            if (playlistRowList.size() > 0) {
                tvFriendsPlaylistSeeAll.setVisibility(View.VISIBLE);
                headerPlaylist.setVisibility(View.VISIBLE);
                recyclerViewPlaylists.setVisibility(View.VISIBLE);
                btnFavPlaylist.setVisibility(View.GONE);
                playlistDetailsAdapter.setData(playlistRowList);
                playlistDetailsAdapter.notifyDataSetChanged();
            } else {
                tvFriendsPlaylistSeeAll.setVisibility(View.GONE);
                btnFavPlaylist.setVisibility(View.VISIBLE);
                headerPlaylist.setVisibility(View.GONE);
                recyclerViewPlaylists.setVisibility(View.GONE);
            }
        } else {
            btnFavPlaylist.setVisibility(View.VISIBLE);
            headerPlaylist.setVisibility(View.GONE);
            recyclerViewPlaylists.setVisibility(View.GONE);
        }


        // A footer tap opens the playlist see-all screen, and the adapter's total comes from the
        // reply's plCount rather than the row count.
        playlistDetailsAdapter.setOnShowMoreClicked(() -> {
            tvFriendsPlaylistSeeAll.performClick();
        });
        playlistDetailsAdapter.setOnShowItemCount(() -> {
            return friendPlCount;
        });

    }

    /**
     * Single-method callback with no arguments. The no-argument lambdas passed to the adapters'
     * show-more setters have this shape.
     */
    public interface OnShowMoreClicked {
        void onShowMoreClicked();
    }

    /**
     * Callback returning an int. The lambdas that report friendsCount, favouriteCount or
     * friendPlCount to the adapters have this shape.
     */
    public interface OnShowItemsCount {
        int onShowItemsCount();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The toolbar menu is inflated, then the unfollow item's visibility is set from the
        // current friendsFlag.
        getMenuInflater().inflate(R.menu.menu_friends_toolbar, menu);
        updateView(menu);
        return true;
    }

    /**
     * Shows "unfollow" whenever friendsFlag is non-zero, including its default of 1 before any
     * reply has set it.
     */
    private void updateView(Menu menu) {
        MenuItem item = menu.findItem(R.id.unfollow);
        if (friendsFlag != 0) {
            item.setVisible(true);
        } else {
            item.setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Block and unfollow are handled here. Any other item, such as the toolbar's home action,
        // falls through to the base activity.
        switch (item.getItemId()) {
            case R.id.block:
                blockUser();
                return true;
            case R.id.unfollow:
                unFollowUser();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void unFollowUser() {
        // Signed-out users are sent to sign-in instead. The same rule guards block, follow and
        // add.
        if (PreferenceManager.isUserLoggedIn()) {
            VolleyRequest<JSONObject> request = new VolleyRequest<>(ApiHelper.getFriendRequest(), JSONObject.class, true);
            request.putParam("inviter", PreferenceManager.getRalrorixGuid());
            request.putParam("invitee", friendRguid);
            // follow "0" asks to stop following the invitee.
            request.putParam("follow", "0");
            request.listener(new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // On any non-null reply, the server's status message is shown as a toast.
                    // followingFlag is reset to 0 and both follow and message are made visible.
                    if (response != null) {
                        try {
                            response.optInt("status");
                            String message = response.optString("statusMsg");
                            ivAddFriend.setBackground(getResources().getDrawable(R.drawable.shape_circle_secondary_fill));
                            ivAddFriend.setImageResource(R.drawable.ic_white_added);
                            ToastHelper.showShort(mContext, message);
                            followingFlag = 0;
                            btnFollow.setVisibility(View.VISIBLE);
                            btnMessage.setVisibility(View.VISIBLE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            request.errorListener(error -> VolleyErrorHandler.handle(mContext, request, error, false));
            RequestManager.getInstance().addToRequestQueue(request, "API_FRIENDS_FOLLOW_DETAILS");
        } else {
            IntentHelper.openSignInScreen(mContext);
        }
    }

    private void blockUser() {
        if (PreferenceManager.isUserLoggedIn()) {
            VolleyRequest<JSONObject> request = new VolleyRequest<>(ApiHelper.getFriendRequest(), JSONObject.class, true);
            request.putParam("inviter", PreferenceManager.getRalrorixGuid());
            request.putParam("invitee", friendRguid);
            // block "1" asks to block the invitee. Unlike unfollow, the reply only changes the add
            // icon's look and shows the server message.
            request.putParam("block", "1");
            request.listener(new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        try {
                            // A "BLOCKED_USER" friend-request event is recorded before the reply
                            // is read.
                            EventHelper.eventFriendRequest("BLOCKED_USER");
                            response.optInt("status");
                            String message = response.optString("statusMsg");
                            ivAddFriend.setBackground(getResources().getDrawable(R.drawable.shape_circle_secondary_fill));
                            ivAddFriend.setImageResource(R.drawable.ic_white_added);
                            ToastHelper.showShort(mContext, message);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            request.errorListener(error -> VolleyErrorHandler.handle(mContext, request, error, false));
            RequestManager.getInstance().addToRequestQueue(request, "API_FRIENDS_FOLLOW_DETAILS");
        } else {
            IntentHelper.openSignInScreen(mContext);
        }

    }

    /**
     * Handles every view registered with this in initObjects. Ids not listed below are ignored.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_follow:
                if (PreferenceManager.isUserLoggedIn()) {
                    VolleyRequest<JSONObject> request = new VolleyRequest<>(ApiHelper.getFriendRequest(), JSONObject.class, true);
                    request.putParam("inviter", PreferenceManager.getRalrorixGuid());
                    request.putParam("invitee", friendRguid);
                    // follow "1" asks to follow the invitee. On a non-null reply, follow is hidden
                    // and message is shown.
                    request.putParam("follow", "1");
                    request.listener(new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                try {
                                    response.optInt("status");
                                    String message = response.optString("statusMsg");
                                    ivAddFriend.setBackground(getResources().getDrawable(R.drawable.shape_circle_secondary_fill));
                                    ivAddFriend.setImageResource(R.drawable.ic_white_added);
                                    ToastHelper.showShort(mContext, message);
                                    btnFollow.setVisibility(View.GONE);
                                    btnMessage.setVisibility(View.VISIBLE);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                    request.errorListener(error -> VolleyErrorHandler.handle(mContext, request, error, false));
                    RequestManager.getInstance().addToRequestQueue(request, "API_FRIENDS_FOLLOW_DETAILS");
                } else {
                    IntentHelper.openSignInScreen(mContext);
                }
                break;
            case R.id.followers_Lay:
                // Opens the follower list only when the reply reported at least one follower; a
                // count of 0 shows a toast instead.
                if (friendFollowerCount != 0) {
                    Bundle bundle = new Bundle();
                    // SEEALL 3 with FRIENDSTYPE chooses among the friends, followers and following
                    // lists. Playlists use 1 and favourites use 2 with an empty type.
                    bundle.putInt("SEEALL", 3);
                    bundle.putString("FRIENDSTYPE", "followers");
                    bundle.putString("FRIEND_ID", friendId);
                    bundle.putString("FRIEND_NAME", friendProfileName);
                    Intent intent = new Intent(mContext, FriendsFavouriteActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                } else {
                    ToastHelper.showShort(mContext, "The user has no followers");
                }

                break;
            case R.id.following_Lay:
                // Works like the followers case, but for accounts this user follows, again guarded
                // by a non-zero count.
                if (friendFollowingCount != 0) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("SEEALL", 3);
                    bundle.putString("FRIENDSTYPE", "following");
                    bundle.putString("FRIEND_ID", friendId);
                    bundle.putString("FRIEND_NAME", friendProfileName);
                    Intent intent = new Intent(mContext, FriendsFavouriteActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                } else {
                    ToastHelper.showShort(mContext, "The user has no following");
                }

                break;
            case R.id.iv_add_friends:
                if (PreferenceManager.isUserLoggedIn()) {
                    // Sends only inviter and invitee, with no follow or block parameter.
                    VolleyRequest<JSONObject> request = new VolleyRequest<>(ApiHelper.getFriendRequest(), JSONObject.class, true);
                    request.putParam("inviter", PreferenceManager.getRalrorixGuid());
                    request.putParam("invitee", friendRguid);
                    request.listener(new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                try {
                                    response.optInt("status");
                                    String message = response.optString("statusMsg");
                                    ivAddFriend.setBackground(getResources().getDrawable(R.drawable.shape_circle_secondary_fill));
                                    ivAddFriend.setImageResource(R.drawable.ic_white_added);
                                    ivAddFriend.setVisibility(View.GONE);
                                    // Setting friendsFlag to 1 keeps the add icon hidden when the
                                    // app-bar listener runs again on the next scroll.
                                    friendsFlag = 1;
                                    ToastHelper.showShort(mContext, message);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                    request.errorListener(error -> VolleyErrorHandler.handle(mContext, request, error, false));
                    RequestManager.getInstance().addToRequestQueue(request, "API_FRIENDS_FOLLOW_DETAILS");
                } else {
                    IntentHelper.openSignInScreen(mContext);
                }

                break;
            // tv_add_contact is the friends see-all link. It opens the full friends list with no
            // count check, unlike followers and following.
            case R.id.tv_add_contact:
                Bundle bundle = new Bundle();
                bundle.putInt("SEEALL", 3);
                bundle.putString("FRIENDSTYPE", "friends");
                bundle.putString("FRIEND_ID", friendId);
                bundle.putString("FRIEND_NAME", friendProfileName);
                Intent friendsIntent = new Intent(mContext, FriendsFavouriteActivity.class);
                friendsIntent.putExtras(bundle);
                startActivity(friendsIntent);
                break;
            case R.id.tv_friends_playlist_see_all:
                Bundle plBundle = new Bundle();
                // SEEALL 1 opens the friend's playlists, reached from this link or the playlist
                // footer row.
                plBundle.putInt("SEEALL", 1);
                plBundle.putString("FRIENDSTYPE", "");
                plBundle.putString("FRIEND_ID", friendId);
                plBundle.putString("FRIEND_NAME", friendProfileName);
                Intent intentPlaylist = new Intent(mContext, FriendsFavouriteActivity.class);
                intentPlaylist.putExtras(plBundle);
                startActivity(intentPlaylist);
                break;
            case R.id.tv_friends_fav_see_all:
                Bundle favBundle = new Bundle();
                // SEEALL 2 opens the friend's favourites, reached from this link or the favourites
                // show-more action.
                favBundle.putInt("SEEALL", 2);
                favBundle.putString("FRIENDSTYPE", "");
                favBundle.putString("FRIEND_ID", friendId);
                favBundle.putString("FRIEND_NAME", friendProfileName);
                Intent favIntent = new Intent(mContext, FriendsFavouriteActivity.class);
                favIntent.putExtras(favBundle);
                startActivity(favIntent);
                break;
        }
    }
}
