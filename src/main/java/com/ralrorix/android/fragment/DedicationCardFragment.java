/*
 * Loads dedication cards page by page into a vertical list and, when a card is tapped, builds a
 * Firebase Dynamic Link for it, shortens it and opens a share dialog. onViewCreated creates the
 * handler, binds views, sets up the adapter and requests the first page. processCardResponse
 * records curpage/totalpages, replaces or appends to cardList, and re-registers a load-more
 * listener that requests the next page after a 300 ms delay while pages remain. onDetach clears
 * and drops the handler, so a pending load-more never runs after detach. A result for request code
 * 14 forwards mSelectedSong to the dedication screen.
 */
package com.ralrorix.android.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.google.android.gms.ads.AdView;
import com.google.firebase.FirebaseApp;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.ralrorix.android.R;
import com.ralrorix.android.activity.BaseActivity;
import com.ralrorix.android.activity.DedicationTabActivity;
import com.ralrorix.android.adapter.DedicationCardAdapter;
import com.ralrorix.android.ads.BannerAds;
import com.ralrorix.android.ads.InterstitialAdHelper;
import com.ralrorix.android.constant.ApiHelper;
import com.ralrorix.android.constant.VariableHelper;
import com.ralrorix.android.data.DedicationCard;
import com.ralrorix.android.data.Song;
import com.ralrorix.android.network.RequestManager;
import com.ralrorix.android.network.VolleyErrorHandler;
import com.ralrorix.android.network.VolleyRequest;
import com.ralrorix.android.singleton.App;
import com.ralrorix.android.utils.EventHelper;
import com.ralrorix.android.utils.Helper;
import com.ralrorix.android.utils.IntentHelper;
import com.ralrorix.android.utils.Logger;
import com.ralrorix.android.utils.PreferenceManager;
import com.ralrorix.android.utils.ShareHelper;
import com.ralrorix.android.utils.ToastHelper;

import java.net.URLDecoder;
import java.util.ArrayList;

import org.json.JSONObject;

public class DedicationCardFragment extends Fragment {

    private static final String TAG = DedicationCardFragment.class.getSimpleName();
    /**
     * Passed to ShareHelper as the request code of the share dialog.
     */
    private static final int SHARE_LINK_CODE = 514;

    private Context mContext;
    private InputMethodManager mInputMethodManager;

    /**
     * 1-based page number sent as "p". Each response overwrites it with "curpage", and the
     * load-more callback increments it.
     */
    private int currentPage = 1;
    private int totalPages = 1;

    private View rootView;
    private RecyclerView mCardsRV;

    private TextView dedicationCardTxt, dedicationTxt, suggestedTitle;

    private DedicationCardAdapter cardAdapter;
    private Handler handler;

    /*DATA*/
    private ArrayList<DedicationCard> cardList = new ArrayList<>();
    /**
     * Starts as an empty Song and is what onActivityResult bundles under "song" for request code
     * 14.
     */
    private Song mSelectedSong = new Song();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_dedication_card, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The handler must exist before the first response arrives, because the load-more listener
        // registered there posts to it.
        handler = new Handler();
        mInputMethodManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);

        // initObjects must run first, since prepareObjects attaches the adapter to the mCardsRV
        // view it finds.
        initObjects();
        prepareObjects();
        getAllDedicationCards(false);
        InterstitialAdHelper.showAdIfNecessary();
    }

    private void initObjects() {
        mCardsRV = rootView.findViewById(R.id.holder_row_recycler_view);
        dedicationCardTxt = rootView.findViewById(R.id.dedicate_title);
        dedicationTxt = rootView.findViewById(R.id.dedication_txt);
        suggestedTitle = rootView.findViewById(R.id.suggested_title);
        // Reuses a shared layout: the card picker is shown, and the suggested block, search box,
        // search container and row title/more views are hidden.
        rootView.findViewById(R.id.pick_card).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.suggested_lay).setVisibility(View.GONE);
        rootView.findViewById(R.id.et_search_box).setVisibility(View.GONE);
        rootView.findViewById(R.id.search_container).setVisibility(View.GONE);
        rootView.findViewById(R.id.holder_row_title).setVisibility(View.GONE);
        rootView.findViewById(R.id.holder_row_more).setVisibility(View.GONE);
        dedicationCardTxt.setText(getResources().getString(R.string.pick_cards));
        suggestedTitle.setText(getResources().getString(R.string.suggested_song));
        BannerAds.setupAdView((AdView) rootView.findViewById(R.id.ad_banner_smart));
    }

    private void prepareObjects() {

        // The click lambda reads the cardList field at tap time, not a captured copy, so it sees
        // the list that processCardResponse last assigned.
        cardAdapter = new DedicationCardAdapter(mContext, cardList, 4, position -> showDedicationShareDialog(cardList.get(position)), false, mCardsRV);
        mCardsRV.setLayoutManager(new LinearLayoutManager(mContext, RecyclerView.VERTICAL, false));
        mCardsRV.setAdapter(cardAdapter);
    }

    /*
     * getAllDedicationCards - > get all dedication cards from server
     * */
    private void getAllDedicationCards(boolean isLoadMore) {
        // No loading dialog is shown for this GET. It sends the selected language codes, "c" fixed
        // at 50 and the current page.
        VolleyRequest<JSONObject> request = new VolleyRequest<>(Request.Method.GET, ApiHelper.getDedicationCard(), JSONObject.class, true);
        request.putParam("l", PreferenceManager.getSelectedLanguageCodes());
        request.putParam("c", "50");
        request.putParam("p", currentPage + "");

        request.errorListener(error ->
                VolleyErrorHandler.handle(mContext, request, error, true));
        // isLoadMore is carried through to decide between appending and replacing.
        request.listener(object -> processCardResponse(object, isLoadMore));

        RequestManager.getInstance().addToRequestQueue(request, "API_DEDICATION_CARD_LIST");
    }

    private void processCardResponse(JSONObject object, boolean isLoadMore) {
        if (object != null) {
            try {
                // A missing "curpage" or "totalpages" falls back to 1, which stops any further
                // load-more requests.
                currentPage = object.optInt("curpage", 1);
                totalPages = object.optInt("totalpages", 1);

                if (isLoadMore) {
                    Gson gson = new GsonBuilder().create();
                    // For example, with 50 cards already shown and 50 more parsed, this notifies
                    // an insert of 50 rows starting at index 50.
                    int start = cardList.size();
                    cardList.addAll(gson.fromJson(String.valueOf(object.getJSONArray("dedication")), new TypeToken<ArrayList<DedicationCard>>() {
                    }.getType()));
                    cardAdapter.notifyItemRangeInserted(start, cardList.size() - start);
                } else {
                    Gson gson = new GsonBuilder().create();
                    // The first page replaces the field with a new list object, so setData must
                    // hand it to the adapter, which still holds the previous list.
                    cardList = gson.fromJson(String.valueOf(object.getJSONArray("dedication")), new TypeToken<ArrayList<DedicationCard>>() {
                    }.getType());
                    cardAdapter.setData(cardList);

                    if (cardList.size() > 0)
                        dedicationCardTxt.setVisibility(View.VISIBLE);
                    else
                        dedicationCardTxt.setVisibility(View.GONE);

                    /*Dedication Text*/
                    if (object.has("headtxt")) {
                        String dedicationTxtValue;
                        try {
                            // headtxt arrives URL-encoded. If decoding fails, the raw text is
                            // shown instead.
                            dedicationTxtValue = URLDecoder.decode(object.optString("headtxt", ""), "UTF-8");
                        } catch (Exception e) {
                            dedicationTxtValue = object.optString("headtxt", "");
                        }
                        dedicationTxt.setText(dedicationTxtValue);
                    }
                }
                // Marks the current load finished so the adapter can trigger the next load-more.
                cardAdapter.setLoaded();

                cardAdapter.setOnLoadMoreListener(() -> {
                    // After a 300 ms delay the page advances and is only requested while it does
                    // not exceed totalPages. For example, with curpage 1 and totalpages 3, pages 2
                    // and 3 load, and the next attempt moves to 4 and sends nothing.
                    handler.postDelayed(() -> {
                        currentPage += 1;
                        if (totalPages >= currentPage)
                            getAllDedicationCards(true);
                    }, 300);

                });
            } catch (Exception e) {
                // A missing "dedication" array or a parse error lands here and shows the generic
                // error message.
                Logger.writeExceptionFile(e);
                Helper.errorMessage(mContext);
            }
        } else {
            // A null response hides the header and shows a toast instead of changing the list.
            dedicationCardTxt.setVisibility(View.GONE);
            ToastHelper.showShort(mContext, "Dedication Cards are Not Available");
        }
    }

    private void showDedicationShareDialog(DedicationCard mSelectedCard) {

        try {
            // A link is only built when the card has an id. Every path through this method ends
            // with the loading dialog hidden.
            if (!TextUtils.isEmpty(mSelectedCard.getCardId())) {

                // Makes sure the default Firebase app is set up before
                // FirebaseDynamicLinks.getInstance is used.
                FirebaseApp.initializeApp(App.getInstance());
                Uri dynamicLink;

                DynamicLink dynamicLinks = FirebaseDynamicLinks.getInstance()
                        .createDynamicLink()
                        .setLink(ApiHelper.getDedicationWebUrl(mSelectedCard.getSongId(), mSelectedCard.getCardId()))
                        .setDomainUriPrefix(VariableHelper.FIRE_BASE_DOMAIN)
                        // Open links with this app on Android
                        .setNavigationInfoParameters(
                                new DynamicLink.NavigationInfoParameters.Builder().setForcedRedirectEnabled(true).build())
                        .setAndroidParameters(
                                new DynamicLink.AndroidParameters.Builder()
                                        .setMinimumVersion(104)
                                        .build())
                        // Open links with the iOS app
                        .setIosParameters(
                                new DynamicLink.IosParameters.Builder("com.ralrorix.basic")
                                        .setAppStoreId("APP_STORE_ID")
                                        .setMinimumVersion("5.6")
                                        .setCustomScheme("ralrorix")
                                        .build())
                        .setGoogleAnalyticsParameters(
                                new DynamicLink.GoogleAnalyticsParameters.Builder()
                                        .setSource("Android Dedicate Song") //source define where user find this link ex: social media, marketing etc
                                        .setMedium("Android Application") // Origin of link ex: email ads , sms send
                                        .setCampaign("Android Song Dedication") // campaign name
                                        .build())
                        .setItunesConnectAnalyticsParameters(
                                new DynamicLink.ItunesConnectAnalyticsParameters.Builder()
                                        .setProviderToken(PreferenceManager.getRalrorixGuid())
                                        .setCampaignToken("Dedicate Song")
                                        .setAffiliateToken("AFFILIATE_TOKEN")
                                        .build())

                        /*Firebase Social Media Tags*/
                        .setSocialMetaTagParameters(
                                new DynamicLink.SocialMetaTagParameters.Builder()
                                        .setTitle("Hey! Here is a dedication for you!")
                                        .setDescription("Checkout this song and message I have dedicated just FOR U!!")
                                        .build())
                        .buildDynamicLink();
                // This is the long-form link. The shortener below turns it into the short URL that
                // is shared.
                dynamicLink = dynamicLinks.getUri();

                // Shortening is asynchronous, and the completion listener runs later with the
                // result, so the share dialog opens only after the task finishes.
                FirebaseDynamicLinks.getInstance().createDynamicLink()
                        .setLongLink(dynamicLink)
                        .buildShortDynamicLink()
                        .addOnCompleteListener(task -> {
                            if (task.isSuccessful()) {
                                // Short link created
                                Uri dynamicShortLink = task.getResult().getShortLink();
                                Logger.t("dynamicShortLink ", dynamicShortLink.toString());
                                // The share text is a fixed message, a newline and the short link.
                                // The short link is also passed on its own to the share dialog.
                                String shareText = "\uD83C\uDF81 Checkout this song and message I have dedicated just FOR U!!" +
                                        "\n" + dynamicShortLink;
                                EventHelper.eventShareClicked("Dedication");
                                ShareHelper.showShareDialog(mContext, String.valueOf(dynamicShortLink), shareText, mSelectedCard.getPreviewImg(), "Dedication", SHARE_LINK_CODE);
                            } else {
                                // Error
                                ToastHelper.showShort(mContext, "Error Generating link!!!");
                            }
                            ((BaseActivity) mContext).hideLoadingDialog();
                        });

            } else {
                // A card with an empty id gets an error toast instead of a share dialog.
                ToastHelper.showShort(mContext, "Error Creating dedication!!!");
                ((BaseActivity) mContext).hideLoadingDialog();
            }
        } catch (Exception e) {
            // Errors thrown while building the link are logged and reported with the same toast as
            // an empty card id.
            Logger.writeExceptionFile(e);
            ToastHelper.showShort(mContext, "Error Creating dedication!!!");
            ((BaseActivity) mContext).hideLoadingDialog();
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent result) {
        switch (requestCode) {
            // Dedication login request
            case 14:
                // Only a successful result opens the dedication screen, marked as coming from
                // DedicationTabActivity. Any other result for code 14 is dropped.
                if (resultCode == Activity.RESULT_OK) {
                    Bundle bundle = new Bundle();
                    bundle.putString("from", DedicationTabActivity.class.getSimpleName());
                    bundle.putParcelable("song", mSelectedSong);
                    IntentHelper.openDedication(mContext, bundle);

                }
                // Returning here means request code 14 never reaches the superclass handler.
                return;

            default:
                super.onActivityResult(requestCode, resultCode, result);
        }
    }

}
