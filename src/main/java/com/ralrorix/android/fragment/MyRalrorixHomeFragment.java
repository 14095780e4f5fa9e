/*
 * Builds the signed-in user's home screen: display name and profile image, follow and library
 * counts, recently played songs, a horizontal strip of friends, and dedication lyric cards. When
 * the view is created it binds views and click handlers, then queues three separate Volley
 * requests (home details, friends, dedication cards), and each callback fills its own views and
 * adapters. Taps on counts and buttons either load a tab fragment into the host activity or start
 * the friends list, settings or share screens. Sharing a card builds a Firebase dynamic link,
 * shortens it asynchronously, and only then opens the share dialog with the short link.
 */
package com.ralrorix.android.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.GravityCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.firebase.FirebaseApp;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.ralrorix.android.R;
import com.ralrorix.android.activity.FriendsListActivity;
import com.ralrorix.android.activity.FriendsProfileActivity;
import com.ralrorix.android.activity.MyRalrorixActivity;
import com.ralrorix.android.activity.SettingActivity;
import com.ralrorix.android.adapter.AddFriendsAdapter;
import com.ralrorix.android.adapter.DedicationLyricCardAdapter;
import com.ralrorix.android.adapter.SongsTabAdapter;
import com.ralrorix.android.ads.InterstitialAdHelper;
import com.ralrorix.android.constant.ApiHelper;
import com.ralrorix.android.constant.VariableHelper;
import com.ralrorix.android.data.FriendProfile;
import com.ralrorix.android.data.MyRalrorixLyricCard;
import com.ralrorix.android.data.Song;
import com.ralrorix.android.interfaces.FriendsListener;
import com.ralrorix.android.network.RequestManager;
import com.ralrorix.android.network.VolleyErrorHandler;
import com.ralrorix.android.network.VolleyRequest;
import com.ralrorix.android.singleton.App;
import com.ralrorix.android.singleton.GlideApp;
import com.ralrorix.android.utils.EventHelper;
import com.ralrorix.android.utils.FirebaseHelper;
import com.ralrorix.android.utils.Helper;
import com.ralrorix.android.utils.IntentHelper;
import com.ralrorix.android.utils.LinkHelper;
import com.ralrorix.android.utils.Logger;
import com.ralrorix.android.utils.PreferenceManager;
import com.ralrorix.android.utils.ShareHelper;
import com.ralrorix.android.utils.ToastHelper;
import com.ralrorix.android.widget.CustomImage.BlurTransform;
import com.ralrorix.android.widget.CustomImage.SelectableRoundedImageView;
import com.ralrorix.android.widget.DrawableSupportTextView;

import java.util.ArrayList;

import org.json.JSONObject;

public class MyRalrorixHomeFragment extends Fragment implements View.OnClickListener {
    /**
     * Request code passed to ShareHelper when a dedication card is shared; the invite share in
     * onClick passes 123 instead.
     */
    private static final int SHARE_LINK_CODE = 514;
    /**
     * Root view returned from onCreateView; the lookups in initObjects use the view handed to
     * onViewCreated instead.
     */
    View mRootView;
    /**
     * Rebuilt with a new list each time a home-details response is handled.
     */
    SongsTabAdapter mRecentPlayAdapter;
    private ImageView ivProfileBg;
    private Toolbar toolbar;
    private ImageView navSettings;
    private TextView tvDisplayName;
    private ConstraintLayout followersLay, followingLay, friendsLay, dedicateCardLay;
    private TextView tvUserPlaylistCount;
    private TextView tvFollowingCount;
    private SelectableRoundedImageView ivUserProfilePicture;
    private DrawableSupportTextView tvMyPlaylist;
    private DrawableSupportTextView tvMyLikes;
    private DrawableSupportTextView tvFavPlaylist;
    private TextView tvMyPlaylistCount;
    private TextView tvMyLikesCount;
    private TextView tvFavPlaylistCount;
    private DrawableSupportTextView tvAlbums;
    private TextView tvAlbumsCount;
    private DrawableSupportTextView tvArtists;
    private TextView tvArtistsCount;
    private DrawableSupportTextView tvRadio;
    private TextView tvRadioCount;
    private TextView tvShowCount, tvSeeAll;
    private RecyclerView recycleViewRecentSongs, fbFriendsRecyclerView, myLyricCardRV;
    /**
     * Set in onAttach before any view exists; every callback and click handler here dereferences
     * it.
     */
    private MyRalrorixActivity mContext;
    /**
     * Shared with AddFriendsAdapter and mFriendsListener, so an adapter position indexes straight
     * into this list, the footer entry included.
     */
    private ArrayList<FriendProfile> addFriendsList = new ArrayList<>();
    private AddFriendsAdapter addFriendsAdapter;
    private TextView tvFriendsCount;
    /**
     * Total friend count reported by the server, which can exceed the at most ten profiles
     * fetched; the adapter reads it through the callback set in getFriendsDetails.
     */
    private int friendscount = 0;
    /**
     * The same list instance is handed to DedicationLyricCardAdapter, and processCardResponse
     * refills it in place; assigning a new list here would leave the adapter showing the old one.
     */
    private ArrayList<MyRalrorixLyricCard> mDedicationCard = new ArrayList<>();
    private DedicationLyricCardAdapter dedicationCardAdapter;
    /**
     * Written by the short-link callback just before openShareIntent reads it; null until the
     * first link has been shortened.
     */
    private Uri dynamicShortLink;


    private static final String TAG = MyRalrorixHomeFragment.class.getSimpleName();
    /**
     * Deep-link action from the "load" argument, or empty when none was given; only "invite"
     * triggers anything in processDeeplink.
     */
    private String load = "";


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be MyRalrorixActivity, or this cast throws. Its drawer, toolbar, loading
        // dialog and tab loader are used throughout the fragment.
        mContext = (MyRalrorixActivity) context;
    }

    public MyRalrorixHomeFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false, so the container only supplies layout parameters and the fragment
        // manager adds the view itself.
        mRootView = inflater.inflate(R.layout.fragment_myraaga_home, container, false);
        return mRootView;
    }

    /**
     * @return A new instance of fragment MyRalrorixHomeFragment.
     */
    public static MyRalrorixHomeFragment newInstance(String load) {
        MyRalrorixHomeFragment fragment = new MyRalrorixHomeFragment();
        Bundle args = new Bundle();
        // The key must match the one read in onCreate, or load stays empty and the deep link is
        // ignored.
        args.putString("load", load);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // The empty default keeps the switch in processDeeplink from receiving null, which
            // would throw.
            load = getArguments().getString("load", "");
        }
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // initObjects must run first because prepareObjects and every request callback use the
        // fields it assigns.
        initObjects(view);
        prepareObjects();
        getMyRalrorixHomeDetails();
        getFriendsDetails();
        // The card adapter is attached before the dedication request is queued, so
        // processCardResponse only has to refill mDedicationCard and notify the adapter.
        setCardAdapter();
        getDedicationListDetail();
        InterstitialAdHelper.showAdIfNecessary();

        // The page view is reported under the My Ralrorix category URL with an empty category.
        EventHelper.pageViewed(LinkHelper.getMyRalrorixCategoryURL(""));
        // Runs after initObjects so the invite button already has its click listener when
        // processDeeplink clicks it.
        processDeeplink(view);
        FirebaseHelper.logEvent("FE_" + TAG, "PAGE_VISIT");
    }

    /**
     * Looks up every view used later and registers this fragment as the shared click handler for
     * several of them; onClick tells them apart by view id.
     */
    void initObjects(View view) {

        ivProfileBg = view.findViewById(R.id.iv_profile_bg);
        toolbar = view.findViewById(R.id.toolbar);
        navSettings = view.findViewById(R.id.nav_settings);
        tvDisplayName = view.findViewById(R.id.tv_display_name);
        followersLay = view.findViewById(R.id.followers_lay);
        followingLay = view.findViewById(R.id.following_lay);
        tvUserPlaylistCount = view.findViewById(R.id.tv_user_playlist_count);
        tvFollowingCount = view.findViewById(R.id.tv_following);
        ivUserProfilePicture = view.findViewById(R.id.iv_user_profile_picture);
        tvMyPlaylist = view.findViewById(R.id.tv_my_playlist);
        tvMyLikes = view.findViewById(R.id.tv_my_likes);
        tvFavPlaylist = view.findViewById(R.id.tv_fav_playlist);
        tvMyPlaylistCount = view.findViewById(R.id.tv_my_playlist_count);
        tvMyLikesCount = view.findViewById(R.id.tv_my_likes_count);
        tvFavPlaylistCount = view.findViewById(R.id.tv_fav_playlist_count);
        tvAlbums = view.findViewById(R.id.tv_albums);
        tvAlbumsCount = view.findViewById(R.id.tv_albums_count);
        tvArtists = view.findViewById(R.id.tv_artists);
        tvArtistsCount = view.findViewById(R.id.tv_artists_count);
        tvRadio = view.findViewById(R.id.tv_radio);
        tvRadioCount = view.findViewById(R.id.tv_radio_count);
        recycleViewRecentSongs = view.findViewById(R.id.recycle_view_recent_songs);
        fbFriendsRecyclerView = view.findViewById(R.id.recycler_view_friends);
        myLyricCardRV = view.findViewById(R.id.recycler_lyric_card);
        tvSeeAll = view.findViewById(R.id.tv_add_contact);
        tvFriendsCount = view.findViewById(R.id.tv_find_people);
        friendsLay = view.findViewById(R.id.friends_lay);
        dedicateCardLay = view.findViewById(R.id.dedication_lay);

        navSettings.setOnClickListener(v -> IntentHelper.launch(mContext, SettingActivity.class));
        tvSeeAll.setOnClickListener(MyRalrorixHomeFragment.this);
        view.findViewById(R.id.btn_invite_friends).setOnClickListener(MyRalrorixHomeFragment.this);
        view.findViewById(R.id.btn_save_recent_played).setOnClickListener(MyRalrorixHomeFragment.this);
        view.findViewById(R.id.btn_more_recent_played).setOnClickListener(MyRalrorixHomeFragment.this);
        view.findViewById(R.id.tv_see_all_cards).setOnClickListener(MyRalrorixHomeFragment.this);

        // The fragment's own toolbar toggles the host activity's drawer from the start edge.
        toolbar.setNavigationOnClickListener((View.OnClickListener) v -> {
            if (mContext.mHomeDrawerLayout.isDrawerOpen(GravityCompat.START)) {
                mContext.mHomeDrawerLayout.closeDrawer(GravityCompat.START);
            } else {
                mContext.mHomeDrawerLayout.openDrawer(GravityCompat.START);
            }
        });
        final AppBarLayout appbarlayout = view.findViewById(R.id.appbar_layout);
        appbarlayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // verticalOffset is 0 when the app bar is fully expanded and falls to minus the
                // total scroll range when collapsed. With a range of 300, an offset of -300
                // switches to the dark icons, while -150 or 0 keep the white ones; the last two
                // branches set the same white icons.
                if (Math.abs(verticalOffset) == appBarLayout.getTotalScrollRange()) {
                    toolbar.setNavigationIcon(R.drawable.ic_hamburger);
                    navSettings.setImageDrawable(getResources().getDrawable(R.drawable.ic_settings));
                } else if (verticalOffset == 0) {
                    toolbar.setNavigationIcon(R.drawable.ic_hamburger_white);
                    navSettings.setImageDrawable(getResources().getDrawable(R.drawable.ic_settings_white));
                } else {
                    toolbar.setNavigationIcon(R.drawable.ic_hamburger_white);
                    navSettings.setImageDrawable(getResources().getDrawable(R.drawable.ic_settings_white));
                }
            }
        });
    }

    /**
     * Adds a scroll listener that, once the recent-songs list can scroll no further down and holds
     * at least one song, sets a bottom padding so the last rows clear the bottom sheet.
     */
    private void attachLoadMore(final ArrayList<Song> recentPlayedSongs) {
        recycleViewRecentSongs.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (!recyclerView.canScrollVertically(1) && recentPlayedSongs.size() > 0) {
                    // Premium users get padding equal to the player-with-menu peek height;
                    // everyone else gets the taller value that also leaves room for an ad.
                    if (PreferenceManager.getPremiumState()) {
                        recyclerView.setPadding(0, 0, 0, (int) getResources().getDimension(R.dimen.bottom_sheet_player_with_menu_peek_height));
                    } else {
                        recyclerView.setPadding(0, 0, 0, (int) getResources().getDimension(R.dimen.bottom_sheet_ad_with_player_menu_peek_height));
                    }

                }
            }
        });
    }


    /**
     * Fetches up to ten friends plus the total friend count, then rebuilds the horizontal friends
     * strip and the section header.
     */
    private void getFriendsDetails() {

        VolleyRequest<JSONObject> friendsDetailRequest = new VolleyRequest<>(ApiHelper.getFriendsDetailsAPI(), JSONObject.class, true);
        friendsDetailRequest.putParam("userid", PreferenceManager.getRalrorixGuid());
        friendsDetailRequest.putParam("users", "friends");
        // Only ten profiles are requested, which is why the footer below is placed at index 10.
        friendsDetailRequest.putParam("count", "10");
        friendsDetailRequest.listener(jsonObject -> {
            // isAdded keeps a late response from touching views or resources after the fragment
            // has been detached.
            if (jsonObject != null && isAdded()) {
                try {
                    // If parsing fails after this line, friendscount keeps the new value while
                    // addFriendsList keeps its old contents; the code after the catch still runs
                    // with both.
                    friendscount = jsonObject.getInt("friendscount");
                    Gson gson = new GsonBuilder().create();
                    ArrayList<FriendProfile> friends = gson.fromJson(String.valueOf(jsonObject.getJSONArray("friends")), new TypeToken<ArrayList<FriendProfile>>() {
                    }.getType());
                    addFriendsList.clear();
                    addFriendsList.addAll(friends);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // Extra list entry typed "FOOTER" for the adapter to render in place of a profile.
                FriendProfile friendProfile = new FriendProfile();
                friendProfile.setType("FOOTER");
                // The footer is inserted only when the server reports more than ten friends and at
                // least ten entries are present. For example, with 11 friends and ten returned, the
                // footer takes index 10, after the tenth friend.
                if (friendscount > 10 && addFriendsList.size() >= 10) {
                    addFriendsList.add(10, friendProfile);
                }
                addFriendsAdapter = new AddFriendsAdapter(mContext, addFriendsList, MyRalrorixHomeFragment.class.getSimpleName(), 2, mFriendsListener, false, fbFriendsRecyclerView, false);
                fbFriendsRecyclerView.setLayoutManager(new LinearLayoutManager(MyRalrorixHomeFragment.this.mContext, RecyclerView.HORIZONTAL, false));
                fbFriendsRecyclerView.setAdapter(addFriendsAdapter);
                // Tapping the footer reuses the see-all handler, which opens FriendsListActivity
                // with request code 15.
                addFriendsAdapter.setOnShowMoreClickedListener(() -> tvSeeAll.performClick());
                addFriendsAdapter.setOnMyRalrorixShowItemCount(() -> friendscount);
                // For a count of 12 the header reads the friends label followed by " (12)" and the
                // section is shown; for 0 it shows the bare label and the whole section is hidden.
                if (friendscount > 0) {
                    tvFriendsCount.setText(getResources().getString(R.string.friends) + " (" + friendscount + ")");

                    friendsLay.setVisibility(View.VISIBLE);
                } else {
                    tvFriendsCount.setText(getResources().getString(R.string.friends));
                    friendsLay.setVisibility(View.GONE);
                }
            }
        });
        // Errors are passed to the shared handler only while the fragment is still attached to an
        // activity.
        friendsDetailRequest.errorListener(volleyError -> {
            if (getActivity() != null && isAdded()) {
                VolleyErrorHandler.handle(MyRalrorixHomeFragment.this.mContext, friendsDetailRequest, volleyError, false);
            }
        });
        RequestManager.getInstance().addToRequestQueue(friendsDetailRequest, "API_FRIENDS_USER_DETAILS");
    }

    /**
     * Opens the tapped friend's profile; the position indexes addFriendsList directly and the
     * profile is passed under "FRIENDS" with "from" set to "foryou".
     */
    FriendsListener mFriendsListener = (view, position) -> {
        Bundle bundle = new Bundle();
        bundle.putParcelable("FRIENDS", addFriendsList.get(position));
        bundle.putString("from", "foryou");
        Intent intent = new Intent(mContext, FriendsProfileActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    };

    private void setCardAdapter() {
        // Tapping a card builds a share link for the card at that position in mDedicationCard.
        dedicationCardAdapter = new DedicationLyricCardAdapter(mContext, TAG, myLyricCardRV, mDedicationCard, 2, (view, position) -> showCompletedShareDialog(mDedicationCard.get(position)), true);
        myLyricCardRV.setLayoutManager(new LinearLayoutManager(MyRalrorixHomeFragment.this.mContext, RecyclerView.HORIZONTAL, false));
        myLyricCardRV.setAdapter(dedicationCardAdapter);
    }

    /**
     * Requests the user's dedication cards from the My Ralrorix service, sending the user GUID in
     * the "ip" parameter.
     */
    private void getDedicationListDetail() {
        VolleyRequest<JSONObject> dedicationDetailRequest = new VolleyRequest<>(ApiHelper.getMyRalrorixSvc(), JSONObject.class, true);
        dedicationDetailRequest.putParam("svc", "dedicationcard");
        dedicationDetailRequest.putParam("ip", PreferenceManager.getRalrorixGuid());
        dedicationDetailRequest.listener(jsonObject -> {
            processCardResponse(jsonObject);
        });
        dedicationDetailRequest.errorListener(volleyError -> {
            if (getActivity() != null && isAdded()) {
                VolleyErrorHandler.handle(MyRalrorixHomeFragment.this.mContext, dedicationDetailRequest, volleyError, false);
            }
        });
        RequestManager.getInstance().addToRequestQueue(dedicationDetailRequest, "API_DEDICATION_DETAILS");
    }

    /**
     * A null response is ignored. The list is cleared before parsing, so a malformed "carddetail"
     * array leaves it empty, logs the exception and shows a generic error.
     */
    private void processCardResponse(JSONObject jsonObject) {
        if (jsonObject != null) {
            try {
                mDedicationCard.clear();
                Gson gson = new GsonBuilder().create();
                mDedicationCard.addAll(gson.fromJson(String.valueOf(jsonObject.getJSONArray("carddetail")), new TypeToken<ArrayList<MyRalrorixLyricCard>>() {
                }.getType()));
                // Visibility follows the server's "carddetail_count" rather than the parsed list
                // size; a count of 0 hides the section even if the array held cards.
                if (jsonObject.getInt("carddetail_count") > 0) {
                    dedicateCardLay.setVisibility(View.VISIBLE);
                } else {
                    dedicateCardLay.setVisibility(View.GONE);
                }

                // Needed because the adapter's list was changed in place rather than replaced.
                dedicationCardAdapter.notifyDataSetChanged();
            } catch (Exception ex) {
                Logger.writeExceptionFile(ex);
                Helper.errorMessage(mContext);
            }
        }
    }

    /**
     * Replays a deep-link action as a tap; "invite" goes through onClick's invite case exactly as
     * a user tap would.
     */
    private void processDeeplink(View view) {
        switch (load) {
            case "invite":
                view.findViewById(R.id.btn_invite_friends).performClick();
                break;
        }
    }

    /**
     * Called only from the short-link success callback, so dynamicShortLink already holds the
     * newly shortened link that is appended to the body text.
     */
    private void openShareIntent(MyRalrorixLyricCard mCurrentCard) {
        String bodyText = "\uD83C\uDF81 Checkout this song and message I have dedicated just FOR U!!" + "\n" + dynamicShortLink;
        EventHelper.eventShareClicked("Dedication");
        ShareHelper.showShareDialog(mContext, dynamicShortLink + "", bodyText, "Dedication", SHARE_LINK_CODE, mCurrentCard);
    }

    /**
     * A card without an id shows an error toast straight away. Otherwise a long dynamic link is
     * built, shortened asynchronously and then shared. The loading dialog is hidden on every exit
     * path, including an exception while the link is built.
     */
    private void showCompletedShareDialog(MyRalrorixLyricCard mCurrentCard) {
        try {
            if (!TextUtils.isEmpty(mCurrentCard.getCardId())) {
                // Initializes Firebase with the application instance before
                // FirebaseDynamicLinks.getInstance is called.
                FirebaseApp.initializeApp(App.getInstance());
                // The long link points at the dedication web URL built from the card's song and
                // card ids, under the configured domain prefix with forced redirect. It also
                // carries platform parameters (an Android minimum version of 104), analytics tags
                // and the social preview title and description.
                Uri shareLink = FirebaseDynamicLinks.getInstance().createDynamicLink().setLink(ApiHelper.getDedicationWebUrl(mCurrentCard.getSongId(), mCurrentCard.getCardId())).setDomainUriPrefix(VariableHelper.FIRE_BASE_DOMAIN).setNavigationInfoParameters(new DynamicLink.NavigationInfoParameters.Builder().setForcedRedirectEnabled(true).build()).setAndroidParameters(new DynamicLink.AndroidParameters.Builder().setMinimumVersion(104).build()).setIosParameters(new DynamicLink.IosParameters.Builder("YOUR_IOS_BUNDLE_ID").setAppStoreId("YOUR_APP_STORE_ID").setMinimumVersion("5.6").setCustomScheme("ralrorix").build()).setGoogleAnalyticsParameters(new DynamicLink.GoogleAnalyticsParameters.Builder().setSource("Android Dedicate Song").setMedium("Android Application").setCampaign("Android Song Dedication").build()).setItunesConnectAnalyticsParameters(new DynamicLink.ItunesConnectAnalyticsParameters.Builder().setProviderToken(PreferenceManager.getRalrorixGuid()).setCampaignToken("Dedicate Song").setAffiliateToken("YOUR_AFFILIATE_TOKEN").build()).setSocialMetaTagParameters(new DynamicLink.SocialMetaTagParameters.Builder().setTitle("Hey! Here is a dedication for you!").setDescription("Checkout this song and message I have dedicated just FOR U!!").build()).buildDynamicLink().getUri();

                // Shortening is a network call whose result arrives in the completion listener, so
                // sharing has to wait until it finishes.
                FirebaseDynamicLinks.getInstance().createDynamicLink().setLongLink(shareLink).buildShortDynamicLink().addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        dynamicShortLink = task.getResult().getShortLink();
                        Logger.t("dynamicShortLink ", dynamicShortLink.toString());
                        openShareIntent(mCurrentCard);
                    } else {
                        ToastHelper.showShort(mContext, "Error Generating link!!!");
                    }
                    // Runs after both success and failure, so the dialog never stays up once the
                    // link task completes.
                    mContext.hideLoadingDialog();
                });
            } else {
                ToastHelper.showShort(mContext, "Error Creating dedication!!!");
                mContext.hideLoadingDialog();
            }
        } catch (Exception ex) {
            Logger.writeExceptionFile(ex);
            ToastHelper.showShort(mContext, "Error Creating dedication!!!");
            mContext.hideLoadingDialog();
        }
    }

    /**
     * Sets up the host activity's shared toolbar and drawer toggle, and registers the library and
     * follow entries with onClick.
     */
    void prepareObjects() {
        mContext.setToolbarWithTitle(R.string.my_ralrorix, R.drawable.ic_hamburger, true);
        mContext.baseToolbar.setNavigationOnClickListener(view -> {
            if (mContext.mHomeDrawerLayout.isDrawerOpen(GravityCompat.START)) {
                mContext.mHomeDrawerLayout.closeDrawer(GravityCompat.START);
            } else {
                // Records the first drawer open in preferences; later opens skip the write.
                if (!PreferenceManager.isDrawerUsed()) {
                    PreferenceManager.setDrawerUsed(true);
                }
                mContext.mHomeDrawerLayout.openDrawer(GravityCompat.START);
            }
        });

        followersLay.setOnClickListener(this);
        followingLay.setOnClickListener(this);
        tvAlbums.setOnClickListener(this);
        tvArtists.setOnClickListener(this);
        tvMyPlaylist.setOnClickListener(this);
        tvMyLikes.setOnClickListener(this);
        tvFavPlaylist.setOnClickListener(this);
        tvRadio.setOnClickListener(this);
        // Nested scrolling is off so the list does not consume scroll gestures itself and the
        // outer scrolling container moves the page.
        recycleViewRecentSongs.setHasFixedSize(true);
        recycleViewRecentSongs.setNestedScrollingEnabled(false);

    }

    /**
     * Loads the profile counts and recent plays; the loading dialog shown here is hidden by the
     * response handler or the error listener.
     */
    private void getMyRalrorixHomeDetails() {
        VolleyRequest<JSONObject> homeDetailRequest = new VolleyRequest<>(ApiHelper.getMyRalrorixHome(), JSONObject.class, false);
        homeDetailRequest.putParam("ip", PreferenceManager.getRalrorixGuid());
        homeDetailRequest.putParam("lutf", PreferenceManager.getDisplayLanguageCode());
        homeDetailRequest.putParam("userip", PreferenceManager.getPublicIPAddress());
        homeDetailRequest.putParam("country", PreferenceManager.getUserCountryCode());
        homeDetailRequest.listener(jsonObject -> {
            handleMyRalrorixHomeResponse(jsonObject);
        });
        homeDetailRequest.errorListener(volleyError -> {
            volleyError.printStackTrace();
            mContext.hideLoadingDialog();
        });
        // Shown before the request is queued, so a fast response cannot hide the dialog before it
        // appears.
        mContext.showLoadingDialog(false);
        RequestManager.getInstance().addToRequestQueue(homeDetailRequest, "API_MY_RALRORIX_HOME");
    }

    /**
     * The name comes from stored preferences rather than the response. Each count falls back to
     * "0" when its key is absent; the followers count goes into the view held by
     * tvUserPlaylistCount.
     */
    private void handleMyRalrorixHomeResponse(JSONObject jsonObject) {
        tvDisplayName.setText(PreferenceManager.getDisplayName());
        try {
            tvFollowingCount.setText(jsonObject.optString("followingCount", "0"));
            tvUserPlaylistCount.setText(jsonObject.optString("followersCount", "0"));
            tvMyPlaylistCount.setText(jsonObject.optString("plCount", "0"));
            tvMyLikesCount.setText(jsonObject.optString("mylikescount", "0"));
            tvFavPlaylistCount.setText(jsonObject.optString("favplCount", "0"));
            tvAlbumsCount.setText(jsonObject.optString("favAlbumsCount", "0"));
            tvArtistsCount.setText(jsonObject.optString("favCastCount", "0"));
            tvRadioCount.setText(jsonObject.optString("showFollowsCount", "0"));
        } catch (Exception ex) {
            Logger.writeExceptionFile(ex);
        }
        // The stored image is loaded twice: plainly into the round avatar, and blurred with radius
        // 25 into the header background, which shows the default landscape image while loading, on
        // error or for a null source.
        if (!TextUtils.isEmpty(PreferenceManager.getProfileImage())) {
            GlideApp.with(mContext).load(PreferenceManager.getProfileImage()).into(ivUserProfilePicture);
            try {
                GlideApp.with(mContext).load(PreferenceManager.getProfileImage())
                        .transform(new BlurTransform(mContext, 25))
                        .placeholder(R.drawable.img_default_land).error(R.drawable.img_default_land)
                        .fallback(R.drawable.img_default_land).into(ivProfileBg);
            } catch (Exception e) {
                Logger.writeExceptionFile(e);
            }
        }


        ArrayList<Song> recentPlayedSongs = new ArrayList<>();
        try {

            Gson gson = new GsonBuilder().setPrettyPrinting().create();
            // optJSONArray returns null when "recentplays" is absent, and the resulting exception
            // is caught below, so the list then gets no adapter and no scroll listener.
            String responseString = jsonObject.optJSONArray("recentplays").toString();
            recentPlayedSongs.addAll(gson.fromJson(responseString, new TypeToken<ArrayList<Song>>() {
            }.getType()));
            mRecentPlayAdapter = new SongsTabAdapter(mContext, recentPlayedSongs, true, recycleViewRecentSongs, MyRalrorixHomeFragment.class.getSimpleName(), "recentplays");
            recycleViewRecentSongs.setLayoutManager(new LinearLayoutManager(mContext, RecyclerView.VERTICAL, false));
            recycleViewRecentSongs.setAdapter(mRecentPlayAdapter);

            attachLoadMore(recentPlayedSongs);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Hides the dialog whether or not the recent plays were parsed.
        mContext.hideLoadingDialog();
    }

    /**
     * Library entries load MyRalrorixTabFragment into the host with a title and a type, such as
     * "My Favs" with "album" or "artist". The friend entries open FriendsListActivity: followers
     * with "pos" 1, following with "pos" 2, and see-all with no "pos" extra.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_albums:
                mContext.loadTabFragment(MyRalrorixTabFragment.newInstance("My Favs", "album"));
                break;
            case R.id.tv_artists:
                mContext.loadTabFragment(MyRalrorixTabFragment.newInstance("My Favs", "artist"));
                break;
            case R.id.tv_my_playlist:
                mContext.loadTabFragment(MyRalrorixTabFragment.newInstance("My Playlists", ""));
                break;
            case R.id.tv_my_likes:
                mContext.loadTabFragment(MyRalrorixTabFragment.newInstance("My Likes", ""));
                break;
            case R.id.tv_fav_playlist:
                mContext.loadTabFragment(MyRalrorixTabFragment.newInstance("My Favs", "favplaylist"));
                break;
            case R.id.tv_radio:
                mContext.loadTabFragment(MyRalrorixTabFragment.newInstance("Shows", ""));
                break;
            case R.id.tv_add_contact:
                Bundle seeAllBundle = new Bundle();
                Intent seeAllIntent = new Intent(mContext, FriendsListActivity.class);
                seeAllIntent.putExtras(seeAllBundle);
                // Request code 15 is also used for the following list; the followers list is
                // started without expecting a result.
                startActivityForResult(seeAllIntent, 15);
                break;
            case R.id.followers_lay:
                Bundle followersBundle = new Bundle();
                followersBundle.putInt("pos", 1);
                Intent followersIntent = new Intent(mContext, FriendsListActivity.class);
                followersIntent.putExtras(followersBundle);
                startActivity(followersIntent);
                break;
            case R.id.following_lay:
                Bundle followingBundle = new Bundle();
                followingBundle.putInt("pos", 2);
                Intent followingIntent = new Intent(mContext, FriendsListActivity.class);
                followingIntent.putExtras(followingBundle);
                startActivityForResult(followingIntent, 15);
                break;
            // Both recent-play buttons open the same "Recently played" tab.
            case R.id.btn_save_recent_played:
            case R.id.btn_more_recent_played:
                mContext.loadTabFragment(MyRalrorixTabFragment.newInstance("Recently played", ""));
                break;
            case R.id.btn_invite_friends:
                EventHelper.eventShareClicked("Invite Friends");
                // The invite link is fetched twice, once as the shared link and once formatted
                // into the share message, and request code 123 is used.
                ShareHelper.showShareDialog(mContext, ShareHelper.getAppInviteLink(mContext), getString(R.string.share_app_message, ShareHelper.getAppInviteLink(mContext)), "", "App", 123);
                break;
            case R.id.tv_see_all_cards:
                mContext.loadTabFragment(MyRalrorixTabFragment.newInstance("My Lyric Card", ""));
                break;
        }
    }


    /**
     * Callback with no arguments and no result for a show-more action.
     */
    public interface OnShowMoreClicked {
        void onShowMoreClicked();
    }

    /**
     * Callback that returns an item count when asked.
     */
    public interface OnShowItemsCount {
        int onShowItemsCount();
    }
}
