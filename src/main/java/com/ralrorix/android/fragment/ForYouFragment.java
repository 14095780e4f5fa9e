/*
 * Builds the home feed screen as a vertical list of rows, each a RowItem held in one list that the
 * adapter also receives. An editors-pick request returns an ordered array of section descriptors,
 * and each becomes a typed row according to its "categoryid"; ad rows and a premium footer are
 * then added for non-premium users. The editors-pick response starts a chain of requests: friends
 * details, then recent plays, plus pending friend requests for logged-in users. Each of these
 * inserts its row at a computed index into the already built list. Flags and recentPlaysPosition
 * are reset on every load, so each chained row is added once per load.
 */
package com.ralrorix.android.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.ralrorix.android.R;
import com.ralrorix.android.adapter.ForYouRowAdapter;
import com.ralrorix.android.ads.InterstitialAdHelper;
import com.ralrorix.android.constant.ApiHelper;
import com.ralrorix.android.data.Album;
import com.ralrorix.android.data.DedicationCard;
import com.ralrorix.android.data.Discover;
import com.ralrorix.android.data.ForYouData;
import com.ralrorix.android.data.FriendProfile;
import com.ralrorix.android.data.InboxMessage;
import com.ralrorix.android.data.Program;
import com.ralrorix.android.data.PromoData;
import com.ralrorix.android.data.Radio;
import com.ralrorix.android.data.RecentPlay;
import com.ralrorix.android.data.RowItem;
import com.ralrorix.android.data.Skeleton;
import com.ralrorix.android.data.TrendingTag;
import com.ralrorix.android.db.InboxDbHelper;
import com.ralrorix.android.network.RequestManager;
import com.ralrorix.android.network.VolleyErrorHandler;
import com.ralrorix.android.network.VolleyRequest;
import com.ralrorix.android.utils.EventHelper;
import com.ralrorix.android.utils.FirebaseHelper;
import com.ralrorix.android.utils.Helper;
import com.ralrorix.android.utils.IntentHelper;
import com.ralrorix.android.utils.Logger;
import com.ralrorix.android.utils.MyMethod;
import com.ralrorix.android.utils.PreferenceManager;
import com.ralrorix.android.widget.LayoutManager.WrapContentLinearLayoutManager;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Requests run from onCreateView and from the swipe refresh, and all of their responses write into
 * mRowItemArrayList.
 */
public class ForYouFragment extends Fragment {
    private static final String TAG = ForYouFragment.class.getSimpleName();

    /**
     * Kept after the first inflation, so a recreated view reuses the same hierarchy and the
     * adapter's data without fetching again.
     */
    private View rootView;
    private Context mContext;

    private ForYouRowAdapter mForYouRowAdapter;
    /**
     * The adapter gets this same list in setUpAdapter, so each insert here needs a matching
     * adapter notify call. Without it the RecyclerView's item count no longer matches the list.
     */
    private ArrayList<RowItem> mRowItemArrayList = new ArrayList<>();
    private ArrayList<RecentPlay> mRecentPlayList = new ArrayList<>();
    private ArrayList<FriendProfile> addFriendsList = new ArrayList<>();
    private ArrayList<FriendProfile> pendingFriendRequestList = new ArrayList<>();
    private ArrayList<InboxMessage> inboxMessageArrayList = new ArrayList<>();


    /**
     * Reset by each editors-pick response so that a refresh can insert the friends and
     * pending-request rows again, while repeated chained responses within one load add nothing
     * further.
     */
    private boolean isFriendsFetched = false;
    private boolean isPendingFriendRequestsFetched = false;
    /**
     * Index where the recently played row, and the notifications row next to it, will be inserted.
     * It is set from the editors-pick array index of the "recentplay" entry and is shifted as ad
     * rows are inserted before it.
     */
    private int recentPlaysPosition = 0;
    private RecyclerView mRecyclerView;

    private ArrayList<Skeleton> mDiscoverShowAllList = new ArrayList<>();
    /**
     * Entries handed to the adapter's discovery section: album skeletons plus one entry per item
     * of a "discover" section, with later duplicates of a categoryId removed.
     */
    private ArrayList<Skeleton> mDiscoverArrayList = new ArrayList<>();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for the adapter, the error handler and the rating screen, all of which are used
        // only after attachment.
        mContext = context;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        // Widgets are set up and data is loaded only on the first call, so coming back to this
        // fragment does not reload the feed.
        if (rootView == null) {
            // Inflated with a null parent, so the root's layout params come from the container the
            // fragment is added to, not from the XML.
            rootView = layoutInflater.inflate(R.layout.fragment_for_you, null);
            getAllWidgets();
            // Passing false marks this as the initial load, which lets the chained requests log
            // the page-visit event.
            getEditorsPick(false);

            // Content Related Events
            EventHelper.eventContentHomeViewed("ForYou");
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Runs on each view creation, including when the cached rootView is returned again, so the
        // ad check and the rating prompt run on every return to this screen.
        super.onViewCreated(view, savedInstanceState);
        //Add Ads
        InterstitialAdHelper.showAdIfNecessary();
        //Show rating option
        IntentHelper.openRatingScreen(mContext, "PlayCount");
    }

    private void getAllWidgets() {

        mRecyclerView = rootView.findViewById(R.id.for_you_recycler_view);
        SwipeRefreshLayout swipeRefreshLayout = rootView.findViewById(R.id.swipe);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorAccent);
        swipeRefreshLayout.setEnabled(true);
        // A refresh rebuilds the whole feed through getEditorsPick(true).
        swipeRefreshLayout.setOnRefreshListener(() -> {
            swipeRefreshLayout.setRefreshing(true);
            Logger.d("SwipeRefreshLayout", "OnRefresh");
            // The spinner is hidden after a fixed 1000 ms, whether or not the request has
            // finished.
            new Handler().postDelayed(() -> swipeRefreshLayout.setRefreshing(false), 1000);
            getEditorsPick(true);
        });

        //Set Adapter
        setUpAdapter();
    }

    private void setUpAdapter() {

        mForYouRowAdapter = new ForYouRowAdapter(mContext, mRowItemArrayList, mRecyclerView, TAG);
        mForYouRowAdapter.setHasStableIds(true);
        // The list is vertical and not reversed, so row 0 sits at the top.
        mRecyclerView.setLayoutManager(new WrapContentLinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false));
        mRecyclerView.setAdapter(mForYouRowAdapter);
    }

    /**
     * Fetches the section descriptors and rebuilds mRowItemArrayList from them. isPullToRefresh is
     * passed on to the request and to the chained friends request, where it decides whether the
     * page visit is logged.
     */
    private void getEditorsPick(boolean isPullToRefresh) {
        //Request getEditorsPick Details
        VolleyRequest<JSONArray> jsonObjectRequest = new VolleyRequest<>(ApiHelper.getEditorsPick(), JSONArray.class, isPullToRefresh);
        jsonObjectRequest.putParam("l", PreferenceManager.getSelectedLanguageCodes());
        jsonObjectRequest.putParam("lutf", PreferenceManager.getDisplayLanguageCode());
        jsonObjectRequest.putParam("user_id", PreferenceManager.getRalrorixGuid());
        jsonObjectRequest.putParam("devicetoken", Helper.getDeviceMac());
        jsonObjectRequest.putParam("v", "8");
        // Date and time are formatted separately from two Date objects in the device's local time
        // zone.
        jsonObjectRequest.putParam("d", DateFormat.format("yyyy-MM-dd", new Date()) + "");
        jsonObjectRequest.putParam("t", DateFormat.format("HH:mm:ss", new Date()) + "");
        jsonObjectRequest.putParam("userip", PreferenceManager.getPublicIPAddress());
        jsonObjectRequest.putParam("country", PreferenceManager.getUserCountryCode());
        // Logged-out users still send the parameter, with an empty value.
        if (PreferenceManager.isUserLoggedIn()) {
            jsonObjectRequest.putParam("user_name", PreferenceManager.getDisplayName());
        } else {
            jsonObjectRequest.putParam("user_name", "");
        }
        // The list and the flags are rebuilt only on success; on an error the previous rows stay
        // in place.
        jsonObjectRequest.listener(response -> {

            //Call Friends and Recent play
            getFriendsDetails(isPullToRefresh);

            Gson gson = new GsonBuilder().create();

            // Clearing the list and resetting the flags and the recent-play index makes the
            // chained requests insert their rows again for this load.
            mRowItemArrayList.clear();
            mDiscoverShowAllList.clear();
            mDiscoverArrayList.clear();
            isFriendsFetched = false;
            isPendingFriendRequestsFetched = false;
            recentPlaysPosition = 0;
            // Each array entry produces at most one row, in array order, apart from the ad rows
            // and footer added after the loop.
            for (int i = 0; i < response.length(); i++) {

                JSONObject jsonObject;
                Skeleton skeleton = new Skeleton();
                try {
                    jsonObject = response.getJSONObject(i);

                    skeleton.setTitle(jsonObject.optString("title"));
                    skeleton.setTitleEn(jsonObject.optString("title_en"));
                    skeleton.setSubTitle(jsonObject.optString("subtitle"));
                    skeleton.setCategorytype(jsonObject.optString("categorytype"));
                    skeleton.setCategoryId(jsonObject.optString("categoryid"));
                    skeleton.setType(jsonObject.optString("type"));
                    skeleton.setChId(jsonObject.optString("chId"));
                    skeleton.setAction(jsonObject.optString("action"));
                    skeleton.setApi(jsonObject.optString("api"));
                    skeleton.setPosition(jsonObject.optInt("position"));
                    skeleton.setHasseeall(jsonObject.optBoolean("hasseeall"));
                    // The switch uses the value of "categoryid". A value not listed here, or an
                    // entry whose "recentplay" case only records a position, adds no row.
                    switch (skeleton.getCategoryId()) {
                        case "album":
                            if (jsonObject.getString("categoryid").equals("newrelease")) {
                                ArrayList<Album> albums = new ArrayList<>();
                                // A missing "data" gives null, so the length call throws; the
                                // outer catch logs it and that entry is skipped.
                                JSONArray albumArray = jsonObject.optJSONArray("data");
                                if (albumArray.length() > 0) {
                                    // Only the first element decides the format for the whole
                                    // array. If it has "movie_id", every item is mapped field by
                                    // field, with "cdpath" used for both thumb and art; otherwise
                                    // Gson maps the array directly.
                                    if (albumArray.getJSONObject(0).has("movie_id")) {
                                        for (int n = 0; n < albumArray.length(); n++) {
                                            JSONObject albumObject = albumArray.getJSONObject(n);
                                            Album album = new Album();
                                            album.setAlbumName(albumObject.optString("title"));
                                            album.setAlbumNameEn(albumObject.optString("title_en"));
                                            album.setAlbumThumb(albumObject.optString("cdpath"));
                                            album.setAlbumArt(albumObject.optString("cdpath"));
                                            album.setAlbumId(albumObject.optString("movie_id"));
                                            album.setLanguage(albumObject.optString("lang"));
                                            albums.add(album);
                                        }
                                    } else {
                                        Type albumListType = new TypeToken<ArrayList<Album>>() {
                                        }.getType();
                                        albums = gson.fromJson(jsonObject.getJSONArray("data") + "", albumListType);
                                    }
                                    mRowItemArrayList.add(new RowItem(skeleton, albums, RowItem.ALBUM_NEW_RELEASE));
                                    // When "api" is set it replaces the categoryId and is then
                                    // cleared, so the discovery entry carries the api value as its
                                    // id. For example, api "topalbums" gives categoryId
                                    // "topalbums" and api "".
                                    if (!TextUtils.isEmpty(skeleton.getApi())) {
                                        skeleton.setCategoryId(skeleton.getApi());
                                        skeleton.setApi("");
                                    }
                                    mDiscoverShowAllList.add(skeleton);
                                    mDiscoverArrayList.add(skeleton);
                                }
                            } else {
                                ArrayList<Album> albums = new ArrayList<>();
                                JSONArray albumArray = jsonObject.optJSONArray("data");
                                // An empty "data" array adds neither an album row nor a discovery
                                // entry.
                                if (albumArray.length() > 0) {
                                    if (albumArray.getJSONObject(0).has("movie_id")) {
                                        for (int n = 0; n < albumArray.length(); n++) {
                                            JSONObject albumObject = albumArray.getJSONObject(n);
                                            Album album = new Album();
                                            album.setAlbumName(albumObject.optString("title"));
                                            album.setAlbumNameEn(albumObject.optString("title_en"));
                                            album.setAlbumThumb(albumObject.optString("cdpath"));
                                            album.setAlbumArt(albumObject.optString("cdpath"));
                                            album.setAlbumId(albumObject.optString("movie_id"));
                                            album.setLanguage(albumObject.optString("lang"));
                                            albums.add(album);
                                        }
                                    } else {
                                        Type albumListType = new TypeToken<ArrayList<Album>>() {
                                        }.getType();
                                        albums = gson.fromJson(jsonObject.getJSONArray("data") + "", albumListType);
                                    }
                                    mRowItemArrayList.add(new RowItem(skeleton, albums, RowItem.ALBUM));
                                    if (!TextUtils.isEmpty(skeleton.getApi())) {
                                        skeleton.setCategoryId(skeleton.getApi());
                                        skeleton.setApi("");
                                    }
                                    mDiscoverShowAllList.add(skeleton);
                                    mDiscoverArrayList.add(skeleton);
                                }
                            }
                            break;
                        case "recentplay":
                            // Records the response index, not the row index, so it matches the row
                            // position only while every earlier entry has produced exactly one
                            // row.
                            recentPlaysPosition = i;
                            break;
                        case "infocard":
                            Type infoCardType = new TypeToken<ArrayList<ForYouData>>() {
                            }.getType();
                            ArrayList<ForYouData> infoCardArrayList = gson.fromJson(String.valueOf(jsonObject.getJSONArray("data")), infoCardType);
                            mRowItemArrayList.add(new RowItem(skeleton, infoCardArrayList, RowItem.FOR_YOU_INFO_CARD));
                            break;
                        case "textcard":
                            Type textCard = new TypeToken<ArrayList<ForYouData>>() {
                            }.getType();
                            ArrayList<ForYouData> textCardArrayList = gson.fromJson(String.valueOf(jsonObject.getJSONArray("data")), textCard);
                            mRowItemArrayList.add(new RowItem(skeleton, textCardArrayList, RowItem.FOR_YOU_TEXT_CARD));
                            break;
                        case "dedicate":
                            // The inner catch covers a failed parse or an empty array (get(0)
                            // throws). Only the first dedication card becomes the row.
                            try {
                                Type dedicateCardType = new TypeToken<ArrayList<DedicationCard>>() {
                                }.getType();
                                ArrayList<DedicationCard> dedicateCardArrayList = new GsonBuilder().create().fromJson(String.valueOf(jsonObject.getJSONArray("data")), dedicateCardType);
                                mRowItemArrayList.add(new RowItem(skeleton, dedicateCardArrayList.get(0), RowItem.DEDICATION));

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        case "stories":
                        case "instrument":
                            Type instrumentType = new TypeToken<ArrayList<ForYouData>>() {
                            }.getType();
                            ArrayList<ForYouData> instrumentArrayList = gson.fromJson(String.valueOf(jsonObject.getJSONArray("data")), instrumentType);
                            mRowItemArrayList.add(new RowItem(skeleton, instrumentArrayList, RowItem.FOR_YOU_STORIES));
                            break;
                        case "banner":
                            Type bannerType = new TypeToken<ArrayList<ForYouData>>() {
                            }.getType();
                            ArrayList<ForYouData> bannerArrayList = gson.fromJson(String.valueOf(jsonObject.getJSONArray("data")), bannerType);
                            mRowItemArrayList.add(new RowItem(skeleton, bannerArrayList, RowItem.FORYOU_BANNER));
                            break;
                        case "premium":
                            Type galleryType = new TypeToken<ArrayList<ForYouData>>() {
                            }.getType();
                            ArrayList<ForYouData> galleryArrayList = gson.fromJson(String.valueOf(jsonObject.getJSONArray("data")), galleryType);
                            mRowItemArrayList.add(new RowItem(skeleton, galleryArrayList, RowItem.FORYOU_PREMIUM));
                            break;
                        case "promos":
                            Type promo = new TypeToken<ArrayList<PromoData>>() {
                            }.getType();
                            ArrayList<PromoData> promoArrayList = new GsonBuilder().create().fromJson(String.valueOf(jsonObject.getJSONArray("data")), promo);
                            // Only the first promo's id is checked. A "premium" promo is shown
                            // only to non-premium users, and any other id is always shown. An
                            // empty array throws at get(0) and is skipped by the outer catch.
                            if (promoArrayList.get(0).getId().equalsIgnoreCase("premium")) {
                                if (!PreferenceManager.getPremiumState()) {
                                    mRowItemArrayList.add(new RowItem(skeleton, promoArrayList, RowItem.PROMOS));
                                }
                            } else {
                                mRowItemArrayList.add(new RowItem(skeleton, promoArrayList, RowItem.PROMOS));
                            }
                            break;
                        case "instantplay":
                            Type instantPlayType = new TypeToken<ArrayList<ForYouData>>() {
                            }.getType();
                            ArrayList<ForYouData> instantPlayArrayList = gson.fromJson(String.valueOf(jsonObject.getJSONArray("data")), instantPlayType);
                            mRowItemArrayList.add(new RowItem(skeleton, instantPlayArrayList, RowItem.FORYOU_INSTANT));
                            break;
                        case "dailymix":
                            Type dailyMixType = new TypeToken<ArrayList<ForYouData>>() {
                            }.getType();
                            ArrayList<ForYouData> dailyMixArrayList = gson.fromJson(String.valueOf(jsonObject.getJSONArray("data")), dailyMixType);
                            mRowItemArrayList.add(new RowItem(skeleton, dailyMixArrayList, RowItem.FORYOU_MIX));
                            break;
                        case "madeforyou":
                            Type madeForYouType = new TypeToken<ArrayList<ForYouData>>() {
                            }.getType();
                            ArrayList<ForYouData> madeForYouArrayList = gson.fromJson(String.valueOf(jsonObject.getJSONArray("data")), madeForYouType);
                            mRowItemArrayList.add(new RowItem(skeleton, madeForYouArrayList, RowItem.FORYOU_MADE4U));
                            break;
                        case "discover":
                            Type discoverType = new TypeToken<ArrayList<Discover>>() {
                            }.getType();
                            ArrayList<Discover> discoverList = gson.fromJson(String.valueOf(jsonObject.getJSONArray("data")), discoverType);
                            mRowItemArrayList.add(new RowItem(skeleton, discoverList, RowItem.DISCOVER));
                            // Each discover item becomes a minimal Skeleton holding title,
                            // categoryId, position and chId for the discovery list.
                            for (int k = 0; k < discoverList.size(); k++) {
                                Skeleton s = new Skeleton();
                                s.setTitle(discoverList.get(k).getTitle());
                                s.setCategoryId(discoverList.get(k).getCategoryId());
                                s.setPosition(discoverList.get(k).getPosition());
                                s.setChId(discoverList.get(k).getChId());
                                mDiscoverArrayList.add(s);
                            }
                            // Keeps the first entry for each categoryId and removes later ones;
                            // k-- rechecks the element that slid into the removed slot. Example:
                            // ids [pop, rock, pop, pop] become [pop, rock].
                            for (int j = 0; j < mDiscoverArrayList.size(); j++) {
                                for (int k = j + 1; k < mDiscoverArrayList.size(); k++) {
                                    if (mDiscoverArrayList.get(j).getCategoryId().equals(mDiscoverArrayList.get(k).getCategoryId())) {
                                        mDiscoverArrayList.remove(k);
                                        k--;
                                    }
                                }
                            }
                            break;
                        case "jumpto":
                            Type jumpToType = new TypeToken<ArrayList<ForYouData>>() {
                            }.getType();
                            ArrayList<ForYouData> jumpToArrayList = gson.fromJson(String.valueOf(jsonObject.getJSONArray("data")), jumpToType);
                            mRowItemArrayList.add(new RowItem(skeleton, jumpToArrayList, RowItem.FORYOU_JUMP_TO));
                            break;
                        case "moodsfor":
                            Type moodsType = new TypeToken<ArrayList<ForYouData>>() {
                            }.getType();
                            ArrayList<ForYouData> moodsArrayList = gson.fromJson(String.valueOf(jsonObject.getJSONArray("data")), moodsType);
                            mRowItemArrayList.add(new RowItem(skeleton, moodsArrayList, RowItem.FORYOU_MOODS));
                            break;
                        case "talknews":
                            Type podcastType = new TypeToken<ArrayList<ForYouData>>() {
                            }.getType();
                            ArrayList<ForYouData> podcastArrayList = gson.fromJson(String.valueOf(jsonObject.getJSONArray("data")), podcastType);
                            mRowItemArrayList.add(new RowItem(skeleton, podcastArrayList, RowItem.FORYOU_NEWS));
                            break;
                        case "continuelistening":
                            Type continueListeningType = new TypeToken<ArrayList<ForYouData>>() {
                            }.getType();
                            ArrayList<ForYouData> continueListeningArrayList = gson.fromJson(String.valueOf(jsonObject.getJSONArray("data")), continueListeningType);
                            mRowItemArrayList.add(new RowItem(skeleton, continueListeningArrayList, RowItem.CONTINUE_LISTEN));
                            break;
                        case "trendingcollection":
                            Type trendingType = new TypeToken<ArrayList<TrendingTag>>() {
                            }.getType();
                            ArrayList<TrendingTag> trendingArrayList = gson.fromJson(String.valueOf(jsonObject.getJSONArray("data")), trendingType);
                            mRowItemArrayList.add(new RowItem(skeleton, trendingArrayList, RowItem.FORYOU_TRENDING_TAG));
                            break;
                        case "recentradio":
                            Type radioType = new TypeToken<ArrayList<Radio>>() {
                            }.getType();
                            ArrayList<Radio> radioArrayList = gson.fromJson(String.valueOf(jsonObject.getJSONArray("data")), radioType);
                            mRowItemArrayList.add(new RowItem(skeleton, radioArrayList, RowItem.RADIO));
                            break;
                        case "recommendedshows":
                            Type showType = new TypeToken<ArrayList<Program>>() {
                            }.getType();
                            ArrayList<Program> programList = gson.fromJson(String.valueOf(jsonObject.getJSONArray("data")), showType);
                            mRowItemArrayList.add(new RowItem(skeleton, programList, RowItem.PROGRAM));
                            break;
                        case "albumforyou":
                            Type albumForYouType = new TypeToken<ArrayList<ForYouData>>() {
                            }.getType();
                            ArrayList<ForYouData> albumForYouArrayList = gson.fromJson(String.valueOf(jsonObject.getJSONArray("data")), albumForYouType);
                            mRowItemArrayList.add(new RowItem(skeleton, albumForYouArrayList, RowItem.FOR_YOU_ALBUM4YOU));
                            break;
                    }
                } catch (Exception ex) {
                    Logger.writeExceptionFile(ex);
                }
                // Runs once per response entry, so the adapter is notified repeatedly while the
                // list is still being built.
                if (mDiscoverArrayList.size() > 0) {
                    mForYouRowAdapter.setDiscoveryData(mDiscoverArrayList);
                }
                mForYouRowAdapter.notifyDataSetChanged();
            }
            //Add Ad type to recyclerview
            if (!PreferenceManager.getPremiumState()) {
                for (int i = 0; i < mRowItemArrayList.size(); i++) {
                    if (i % 5 == 0) {
                        mRowItemArrayList.add(i, new RowItem(new Skeleton(), RowItem.AD_LARGE_DYNAMIC));
                        mForYouRowAdapter.notifyItemChanged(i);
                        //Increase position for new items added to List
                        if (i < recentPlaysPosition) {
                            recentPlaysPosition = (recentPlaysPosition + 1);
                        }
                    }
                }
            }

            // Appended after the ads, so for non-premium users the footer is always the last row
            // of a freshly built list.
            if (!PreferenceManager.getPremiumState()) {
                Skeleton premiumPromo = new Skeleton();
                premiumPromo.setTitle("Premium Footer");
                premiumPromo.setCategoryId("premiumpromobanner");
                premiumPromo.setCategorytype("premiumfooter");
                premiumPromo.setHasseeall(false);
                mRowItemArrayList.add(new RowItem(premiumPromo, RowItem.FORYOU_PREMIUM_FOOTER));
            }
            // Loads the notifications that addRecentInbox later inserts. The recent-play response
            // that triggers that insert comes only after this listener has finished.
            getRecentInboxMessageListFromDB();
        });
        // No rows change on an error, so the previous feed stays on screen.
        jsonObjectRequest.errorListener(error -> VolleyErrorHandler.handle(mContext, jsonObjectRequest, error, true));
        // Add the request to the RequestQueue.
        RequestManager.getInstance().addToRequestQueue(jsonObjectRequest, "API_FOR_YOU");
    }

    // This is for sample PromoCard Use only
    private void createSamplePromo(Skeleton skeleton) {
        ArrayList<PromoData> promoDataList = new ArrayList<>();
        PromoData promoData = new PromoData();
        promoData.setFeaturetitle("Promo Sample");
        promoData.setSubtitle("Promo description");
        promoData.setFooter("Promo Action");
        promoData.setFeaturecolor("#00c288");
        promoData.setFeaturecolorDark("#2CFFC0");
        promoData.setTitlecolor("#000000");
        promoData.setTitlecolorDark("#ffffff");
        promoData.setSubtitlecolor("#6a6868");
        promoData.setSubtitlecolorDark("#F5F5F5");
        promoData.setFootercolor("#11b719");
        promoData.setFootercolorDark("#F5F5F5");
        promoData.setId("special");
        promoData.setTitle("Vinayaka-Chathurthi");
        promoData.setData("Vinayagar Chathurthi");
        promoDataList.add(promoData);
        mRowItemArrayList.add(new RowItem(skeleton, promoDataList, RowItem.PROMOS));
    }

    /**
     * Does nothing when the network is unavailable, and in that case the recent-play and
     * pending-request rows are not requested either.
     */
    private void getFriendsDetails(boolean isPullToRefresh) {
        if (MyMethod.isNetworkAvailable()) {
            VolleyRequest<JSONObject> jsonObjectRequest = new VolleyRequest<>(ApiHelper.getFriendsDetailsAPI(), JSONObject.class, true);
            jsonObjectRequest.putParam("userid", PreferenceManager.getRalrorixGuid());
            jsonObjectRequest.putParam("users", "friends");
            jsonObjectRequest.putParam("page", "home");

            jsonObjectRequest.listener(response -> {
                //Call Recent Played
                getRecentPlayedData();
                if (response != null) {
                    try {
                        addFriendsList.clear();

                        // The first element is always a HEADER placeholder, and the friends from
                        // the response follow it.
                        FriendProfile headerItem = new FriendProfile();
                        headerItem.setType("HEADER");
                        addFriendsList.add(headerItem);

                        Gson gson = new GsonBuilder().create();
                        addFriendsList.addAll(gson.fromJson(response.getJSONArray("friends") + "", new TypeToken<ArrayList<FriendProfile>>() {
                        }.getType()));

                        // A size of 1 means only the header is present (no friends). Two invite
                        // items are then added so the row is not empty.
                        if (addFriendsList.size() == 1) {
                            FriendProfile facebookItem = new FriendProfile();
                            facebookItem.setType("FACEBOOK");
                            addFriendsList.add(facebookItem);

                            FriendProfile whatsAppItem = new FriendProfile();
                            whatsAppItem.setType("WHATSAPP");
                            addFriendsList.add(whatsAppItem);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    //friend see all item footer
                    FriendProfile footerItem = new FriendProfile();
                    footerItem.setType("FOOTER");

                    // More than 11 entries means header plus more than 10 friends. The footer goes
                    // at index 11, after ten friends, and carries how many more there are:
                    // friendscount 25 gives "15", and a missing count gives "0".
                    if (addFriendsList.size() > 11) {
                        footerItem.setId(String.valueOf(response.optInt("friendscount", 10) - 10));
                        addFriendsList.add(11, footerItem);
                    }

                    Skeleton skeleton = new Skeleton();
                    skeleton.setTitle("Friends");
                    skeleton.setCategoryId("friends");
                    skeleton.setCategorytype("friends");
                    skeleton.setHasseeall(true);
                    // Inserted only on the first friends response after an editors-pick load; the
                    // flag is set even when the row was already added.
                    if (!isFriendsFetched) {
                        addFriends(skeleton, 3);
                    }
                    isFriendsFetched = true;
                }

                // Logged-in users continue to pending requests, which log the page visit there.
                // Logged-out users log it here, but only on the initial load.
                if (PreferenceManager.isUserLoggedIn()) {
                    getPendingFriendRequestDetails(isPullToRefresh);
                } else {
                    if (!isPullToRefresh)
                        FirebaseHelper.logEvent("FE_ForYouFragment", "PAGE_VISIT");
                }
            });
            // Recent plays are still requested on error so the recent and notifications rows can
            // appear.
            jsonObjectRequest.errorListener(error -> {
                getRecentPlayedData();
                VolleyErrorHandler.handle(mContext, jsonObjectRequest, error, false);
            });
            // Add the request to the RequestQueue.
            RequestManager.getInstance().addToRequestQueue(jsonObjectRequest, "API_FRIENDS_USER_DETAILS");
        }
    }

    /**
     * Inserts at a fixed index. If the list is shorter than position, add throws, the catch logs
     * it, and no friends row appears for this load.
     */
    private void addFriends(Skeleton skeleton, int position) {
        try {
            mRowItemArrayList.add(position, new RowItem(skeleton, addFriendsList, RowItem.FORYOU_FRIENDS));
            //adapter update
            mForYouRowAdapter.notifyItemInserted(position);
        } catch (Exception e) {
            Logger.d("ForYouFragment", "addFriends Exception");
            Logger.writeExceptionFile(e);
            e.printStackTrace();
        }

    }


    /**
     * Wall-clock time of the last recent-play response. It is updated even for dropped responses,
     * so responses 4 s apart are all dropped after the first: at t=8 s the previous value is 4 s,
     * a 4000 ms gap.
     */
    private long mLastResponseTime;
    /**
     * Recent-play responses arriving less than 5000 ms after the previous one are dropped whole,
     * with no recent row and no notifications row. mLastResponseTime starts at 0, so the first
     * response always passes. A pull-to-refresh 3 s after the last response is ignored.
     */
    private static final long MIN_DELAY_MS = 5000;

    //Call RecentPlay
    private void getRecentPlayedData() {
        // Unlike the other requests, this is an explicit GET with no parameters added.
        VolleyRequest<JSONObject> jsonObjectRequest = new VolleyRequest<>(Request.Method.GET, ApiHelper.getHomeRecentPlayData(), JSONObject.class, true);
        jsonObjectRequest.listener(response -> {
            // The previous time is read before the field is overwritten, so the gap is measured
            // against the last response of any outcome.
            long previousTime = mLastResponseTime;
            mLastResponseTime = System.currentTimeMillis();
            if (mLastResponseTime - previousTime < MIN_DELAY_MS) {
                Logger.d("Too fast: ignored", "getAlbumDetails request");
                return;
            }
            // A missing "data" array throws, so only the notifications row is added and an error
            // message is shown.
            try {
                JSONArray jsonArray = response.getJSONArray("data");
                parseRecentPlayData(jsonArray);
            } catch (Exception e) {
                addRecentInbox();
                Logger.writeExceptionFile(e);
                Helper.errorMessage(mContext);
            }
        });
        jsonObjectRequest.errorListener(error -> {
            addRecentInbox();
            VolleyErrorHandler.handle(mContext, jsonObjectRequest, error, false);
        });
        // Add the request to the RequestQueue.
        if (PreferenceManager.isUserLoggedIn()) {
            RequestManager.getInstance().addToRequestQueue(jsonObjectRequest, "API_RECENT_PLAYED");
        }
    }

    // To add Notification List Item into RecyclerView
    private void addRecentInbox() {
        // Adds nothing when no notifications were loaded from the database. This method makes no
        // adapter notify call of its own.
        if (inboxMessageArrayList.size() > 0) {
            Skeleton skeleton = new Skeleton();
            skeleton.setTitle("Notifications");
            skeleton.setCategoryId("notifications");
            skeleton.setCategorytype("notifications");
            skeleton.setHasseeall(false);

            try {
                // Uses the same index as the recently played row, so when called after it the
                // notifications row takes that index and pushes the recent row down by one. An
                // index past the list's end throws and is only printed.
                mRowItemArrayList.add(recentPlaysPosition, new RowItem(skeleton, inboxMessageArrayList, RowItem.FORYOU_NOTIFICATIONS));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    //Parse the JSON Data From API
    private void parseRecentPlayData(JSONArray jsonArray) {
        //Checking Array length
        if (jsonArray.length() > 0) {
            mRecentPlayList.clear();
            Type type = new TypeToken<ArrayList<RecentPlay>>() {
            }.getType();
            mRecentPlayList.addAll(new GsonBuilder().create().fromJson(String.valueOf(jsonArray), type));

            Skeleton skeleton = new Skeleton();
            skeleton.setTitle("Recently Played");
            skeleton.setCategoryId("recentplay");
            skeleton.setCategorytype("recentplay");
            skeleton.setHasseeall(false);

            try {
                // The recent row goes in first and notifications after it at the same index, which
                // leaves notifications above recent plays.
                mRowItemArrayList.add(recentPlaysPosition, new RowItem(skeleton, mRecentPlayList, RowItem.RECENTLY_PLAYED));
                //adapter update
                mForYouRowAdapter.notifyItemInserted(recentPlaysPosition);
                addRecentInbox();
            } catch (Exception e) {
                Logger.d("ForYouFragment", "Recently_Played Exception");
                Logger.writeExceptionFile(e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs only when the network is available and the user is logged in. Both are checked again
     * here because the caller checks only login.
     */
    private void getPendingFriendRequestDetails(boolean isPullToRefresh) {
        if (MyMethod.isNetworkAvailable() && PreferenceManager.isUserLoggedIn()) {
            // Cleared before the request is sent, so a row from an earlier load shows an empty
            // list until the new response refills it.
            pendingFriendRequestList.clear();
            VolleyRequest<JSONObject> jsonObjectRequest = new VolleyRequest<>(ApiHelper.pendingFriendRequestsAPI(), JSONObject.class, true);
            jsonObjectRequest.putParam("userid", PreferenceManager.getRalrorixGuid());
            jsonObjectRequest.listener(response -> {
                if (response != null) {
                    try {
                        Gson gson = new GsonBuilder().create();
                        pendingFriendRequestList.addAll(gson.fromJson(response.getJSONArray("pending") + "", new TypeToken<ArrayList<FriendProfile>>() {
                        }.getType()));
                        Skeleton skeleton = new Skeleton();
                        skeleton.setTitle("Pending Friend Requests");
                        skeleton.setCategoryId("friend_requests");
                        skeleton.setCategorytype("friend_requests");
                        skeleton.setHasseeall(true);

                        // The row is added only when there are requests and none was added during
                        // this load. The flag stays false for an empty list, so a later non-empty
                        // response can still add it.
                        if (pendingFriendRequestList.size() > 0 && !isPendingFriendRequestsFetched) {
                            addPendingFriendRequests(skeleton);
                            isPendingFriendRequestsFetched = true;
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Logs the page visit for logged-in users on the initial load only, whether or not
                // the response was null.
                if (!isPullToRefresh) {
                    FirebaseHelper.logEvent("FE_" + TAG, "PAGE_VISIT");
                }
            });

            jsonObjectRequest.errorListener(error -> VolleyErrorHandler.handle(mContext, jsonObjectRequest, error, false));
            // Add the request to the RequestQueue.
            RequestManager.getInstance().addToRequestQueue(jsonObjectRequest, "API_PENDING_FRIEND_REQUEST_DETAILS");
        }
    }

    private void addDummyTextCard() {
        ArrayList<ForYouData> forYouDataList = new ArrayList<>();
        Skeleton skeleton = new Skeleton();
        skeleton.setTitle("Actions");
        skeleton.setCategoryId("textcard");
        skeleton.setCategorytype("textcard");
        skeleton.setHasseeall(false);
        ForYouData dummyForYouData = new ForYouData();
        dummyForYouData.setTitle("Hey Nee Kelen Text Card Sample");
        dummyForYouData.setImage("https://cdn.example/podcast/episode_image/thumb_250/sample.jpg");
        forYouDataList.add(dummyForYouData);
        try {
            mRowItemArrayList.add(0, new RowItem(skeleton, forYouDataList, RowItem.FOR_YOU_TEXT_CARD));
            //adapter update
            mForYouRowAdapter.notifyItemInserted(0);
        } catch (Exception e) {
            Logger.d("ForYouFragment", "DummyTextCard Exception");
            Logger.writeExceptionFile(e);
            e.printStackTrace();
        }
    }

    private void addPendingFriendRequests(Skeleton skeleton) {
        try {
            int position = 0;
            // Place the row after the last banner row
            for (int i = 0; i < mRowItemArrayList.size(); i++) {
                if (mRowItemArrayList.get(i).viewType == RowItem.FORYOU_BANNER) {
                    position = i;
                }
            }
            mRowItemArrayList.add((position + 1), new RowItem(skeleton, pendingFriendRequestList, RowItem.FORYOU_PENDING_FRIENDS));
            mForYouRowAdapter.notifyItemInserted((position + 1));
        } catch (Exception e) {
            Logger.d("ForYouFragment", "pendingFriendRequests Exception");
            Logger.writeExceptionFile(e);
            e.printStackTrace();
        }
    }

    /**
     * Reads synchronously on the calling thread, replacing the previous contents. The database is
     * opened and closed around each read.
     */
    private void getRecentInboxMessageListFromDB() {
        inboxMessageArrayList.clear();
        InboxDbHelper inboxDbHelper = new InboxDbHelper();
        inboxDbHelper.open();
        inboxMessageArrayList.addAll(inboxDbHelper.getRecentNotifications());
        inboxDbHelper.close();
    }
}
