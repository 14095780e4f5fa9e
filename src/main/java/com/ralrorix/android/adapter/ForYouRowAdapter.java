/*
 * Turns a list of RowItem records into the rows of a home feed, picking a holder class and layout
 * from each item's viewType. Each row is filled from the item's mSkeleton header and its
 * mObjectList payload. getItemViewType reads the type from mDataList, onCreateViewHolder builds
 * the matching holder, and onBindViewHolder casts both the holder and the payload back to the
 * types for that row, so a row's payload must match its view type. Most card rows read only the
 * first payload element. Their click handlers log events, start activities through IntentHelper or
 * hand playback to PlaybackHelper. The row list is shared with the caller: the info card's close
 * button removes from it, and setDiscoveryData swaps the skeleton list that album show-all clicks
 * pass on.
 */
package com.ralrorix.android.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrorix.android.R;
import com.ralrorix.android.activity.AddFriendsActivity;
import com.ralrorix.android.activity.BaseActivity;
import com.ralrorix.android.activity.ContentDetailActivity;
import com.ralrorix.android.activity.DedicationPreviewActivity;
import com.ralrorix.android.activity.DedicationSenderActivity;
import com.ralrorix.android.activity.DedicationTabActivity;
import com.ralrorix.android.activity.DevotionalActivity;
import com.ralrorix.android.activity.ExploreAlbumsActivity;
import com.ralrorix.android.activity.FriendsListActivity;
import com.ralrorix.android.activity.HomeActivity;
import com.ralrorix.android.activity.ImagePreviewActivity;
import com.ralrorix.android.activity.InboxActivity;
import com.ralrorix.android.activity.InstrumentSeeAllActivity;
import com.ralrorix.android.activity.OnBoardMenuActivity;
import com.ralrorix.android.activity.RadioActivity;
import com.ralrorix.android.activity.TalkStoriesActivity;
import com.ralrorix.android.data.Album;
import com.ralrorix.android.data.DedicationCard;
import com.ralrorix.android.data.ForYouData;
import com.ralrorix.android.data.MusicCategory;
import com.ralrorix.android.data.Program;
import com.ralrorix.android.data.PromoData;
import com.ralrorix.android.data.RowItem;
import com.ralrorix.android.data.Skeleton;
import com.ralrorix.android.holder.AdViewLargeDynamicHolder;
import com.ralrorix.android.holder.AlbumHolder;
import com.ralrorix.android.holder.AlbumNewReleaseHolder;
import com.ralrorix.android.holder.ContinueListenHolder;
import com.ralrorix.android.holder.DedicationHolder;
import com.ralrorix.android.holder.DiscoverHolder;
import com.ralrorix.android.holder.ForYouAlbumCardHolder;
import com.ralrorix.android.holder.ForYouBannerHolder;
import com.ralrorix.android.holder.ForYouInfoCardHolder;
import com.ralrorix.android.holder.ForYouMoodsHolder;
import com.ralrorix.android.holder.ForYouNewsHolder;
import com.ralrorix.android.holder.ForYouNotificationsHolder;
import com.ralrorix.android.holder.ForYouPremiumBannerHolder;
import com.ralrorix.android.holder.ForYouPremiumHolder;
import com.ralrorix.android.holder.ForYouStoriesHolder;
import com.ralrorix.android.holder.ForYouTextCardHolder;
import com.ralrorix.android.holder.FriendsHolder;
import com.ralrorix.android.holder.InstantHolder;
import com.ralrorix.android.holder.JumpToHolder;
import com.ralrorix.android.holder.MixHolder;
import com.ralrorix.android.holder.PendingRequestsHolder;
import com.ralrorix.android.holder.ProgramHolder;
import com.ralrorix.android.holder.ProgressViewHolder;
import com.ralrorix.android.holder.PromoHolder;
import com.ralrorix.android.holder.RadioHolder;
import com.ralrorix.android.holder.RecentlyPlayedHolder;
import com.ralrorix.android.holder.TrendingTagHolder;
import com.ralrorix.android.interfaces.HomeActivityInterface;
import com.ralrorix.android.singleton.GlideApp;
import com.ralrorix.android.utils.EventHelper;
import com.ralrorix.android.utils.FirebaseHelper;
import com.ralrorix.android.utils.Helper;
import com.ralrorix.android.utils.IntentHelper;
import com.ralrorix.android.utils.Logger;
import com.ralrorix.android.utils.MyMethod;
import com.ralrorix.android.utils.PlaybackHelper;
import com.ralrorix.android.utils.PreferenceManager;
import com.ralrorix.android.utils.ShareHelper;
import com.ralrorix.android.utils.TimeStampUtils;
import com.ralrorix.android.widget.CustomImage.BlurTransform;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * A raw RecyclerView.Adapter, so holders arrive typed only as RecyclerView.ViewHolder, and
 * onBindViewHolder casts each one to the class onCreateViewHolder created for that view type.
 */
public class ForYouRowAdapter extends RecyclerView.Adapter
{
    /**
     * Used for inflating layouts, Glide loads, resources and starting activities. Several click
     * handlers cast it to BaseActivity or HomeActivityInterface, so those clicks only work when
     * the adapter is given an activity of those types.
     */
    private Context mContext;
    /**
     * Held by reference, not copied: the caller and this adapter see the same rows, and the info
     * card close button removes entries from it. Index i of this list is adapter position i.
     */
    private ArrayList<RowItem> mDataList;

    /**
     * The list this adapter fills. onBindViewHolder changes its bottom padding, and the two album
     * holder factories also receive it.
     */
    private RecyclerView mRecyclerView;
    /**
     * Passed unchanged to the album and new-release holder factories and not read anywhere else in
     * this class.
     */
    private String simpleName;
    /**
     * Starts empty and is replaced wholesale by setDiscoveryData. The ALBUM row's show-all click
     * puts whichever list is current at click time into the bundle it sends.
     */
    private ArrayList<Skeleton> mDiscoverList = new ArrayList<>();

    /**
     * Stores the four arguments as given, with no null checks. getItemCount treats a null list as
     * zero rows.
     */
    public ForYouRowAdapter(Context context, ArrayList<RowItem> dataList, RecyclerView recyclerView, String simpleName)
    {
        this.mContext = context;
        this.mDataList = dataList;
        this.mRecyclerView = recyclerView;
        this.simpleName = simpleName;
    }

    /**
     * Maps a RowItem view type to a new holder. Some types use a holder's static create factory;
     * others inflate a layout here with attachToRoot false, so RecyclerView can attach the view
     * itself. FORYOU_MIX and FORYOU_MADE4U share MixHolder with different layouts, so the same
     * bind branch serves both.
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType)
    {
        // viewType comes from getItemViewType, that is, from the RowItem at that position, so
        // every type a row can carry needs a case here and in onBindViewHolder.
        switch (viewType) {
            case RowItem.ALBUM:
                return AlbumHolder.create(mContext, mRecyclerView, simpleName, parent);
            case RowItem.PROGRAM:
                // The empty string and "program" are passed to the ProgramHolder factory exactly
                // as given.
                return ProgramHolder.create(mContext, "", parent, "program");
            case RowItem.AD_LARGE_DYNAMIC:
                // Inflates with the parent's context, while the PROMOS and DEDICATION cases
                // inflate from mContext; both produce a view that is not yet attached.
                return new AdViewLargeDynamicHolder(mContext, LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_adview_large_dynamic, parent, false));
            case RowItem.RECENTLY_PLAYED:
                return RecentlyPlayedHolder.create(mContext, parent);
            case RowItem.RADIO:
                return RadioHolder.create(mContext, parent);
            case RowItem.PROMOS:
                return new PromoHolder(LayoutInflater.from(mContext).inflate(R.layout.holder_row_promo, parent, false));
            case RowItem.FORYOU_MOODS:
                return ForYouMoodsHolder.create(mContext, parent);
            case RowItem.FORYOU_BANNER:
                return new ForYouBannerHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_foryou_banner, parent, false));
            case RowItem.FORYOU_PREMIUM:
                return new ForYouPremiumHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_foryou_premium, parent, false));
            case RowItem.FOR_YOU_TEXT_CARD:
                return new ForYouTextCardHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_row_foryou_text_card, parent, false));
            case RowItem.FOR_YOU_INFO_CARD:
                return new ForYouInfoCardHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_row_foryou_info_card, parent, false));
            case RowItem.FOR_YOU_ALBUM4YOU:
                return new ForYouAlbumCardHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_row_foryou_album_card, parent, false));
            case RowItem.FORYOU_PREMIUM_FOOTER:
                return new ForYouPremiumBannerHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_foryou_premium_banner, parent, false));
            case RowItem.FORYOU_MIX:
                return new MixHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_foryou_mix, parent, false));
            case RowItem.FORYOU_MADE4U:
                // Same holder class as FORYOU_MIX with a different layout, so this layout has to
                // provide every view MixHolder binds.
                return new MixHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_foryou_made, parent, false));
            case RowItem.FORYOU_INSTANT:
                return new InstantHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_foryou_instant, parent, false));
            case RowItem.DISCOVER:
                return DiscoverHolder.create(mContext, parent);
            case RowItem.FORYOU_TRENDING_TAG:
                return TrendingTagHolder.create(mContext, parent);
            case RowItem.DEDICATION:
                return new DedicationHolder(LayoutInflater.from(mContext).inflate(R.layout.item_dedication_card, parent, false));
            case RowItem.FORYOU_FRIENDS:
                return new FriendsHolder(mContext, LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_row_foryou, parent, false));
            case RowItem.CONTINUE_LISTEN:
                return ContinueListenHolder.create(mContext, parent);
            case RowItem.FORYOU_PENDING_FRIENDS:
                return new PendingRequestsHolder(mContext, LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_row_pending_requests, parent, false));
            case RowItem.FOR_YOU_STORIES:
                return new ForYouStoriesHolder(mContext, LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_row_foryou_stories, parent, false));
            case RowItem.FORYOU_NEWS:
                return ForYouNewsHolder.create(mContext, parent);
            case RowItem.FORYOU_NOTIFICATIONS:
                return new ForYouNotificationsHolder(mContext, LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_row_foryou_notifications, parent, false));
            case RowItem.FORYOU_JUMP_TO:
                return JumpToHolder.create(mContext, parent);
            case RowItem.ALBUM_NEW_RELEASE:
                return AlbumNewReleaseHolder.create(mContext, mRecyclerView, simpleName, parent);
            default:
                // Fallback for any view type not listed. The bind switch's default branch leaves
                // this holder untouched.
                return ProgressViewHolder.create(parent);
        }
    }

    /**
     * Fills one row. After the padding step it switches on the holder's view type, casts the
     * holder and the row payload, sets text and images, and sets click listeners. Those listeners
     * close over the bind-time position and payload list, and some of them read mDataList again at
     * click time using that position.
     */
    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position)
    {
        // The last row gets extra bottom padding so it is not hidden behind the player sheet; other
        // rows clear it only while the last row is not shown
        if (position == getItemCount() - 1) {
            // With 10 rows, binding position 9 sets the peek-height padding. Binding position 3
            // afterwards leaves that padding in place while the holder for position 9 is still
            // attached, and resets it to 0 once that holder is gone.
            mRecyclerView.setPadding(0, 0, 0, mContext.getResources().getDimensionPixelSize(R.dimen.bottom_sheet_ad_with_player_menu_peek_height));
        } else if (mRecyclerView.findViewHolderForAdapterPosition(getItemCount() - 1) == null) {
            mRecyclerView.setPadding(0, 0, 0, 0);
        }

        // The holder's own view type is used rather than the item's, though for a freshly bound
        // holder they are the same value.
        switch (holder.getItemViewType()) {
            case RowItem.ALBUM:
                // Album rows may be built without a header. When sectionTitleTV is null, only the
                // inner album adapter below is filled.
                AlbumHolder albumViewHolder = (AlbumHolder) holder;
                if (albumViewHolder.sectionTitleTV != null) {
                    albumViewHolder.sectionTitleTV.setText(mDataList.get(position).mSkeleton.getTitle());
                    albumViewHolder.sectionSubTitle.setText(mDataList.get(position).mSkeleton.getSubTitle());
                    albumViewHolder.btnPlay.setVisibility(View.VISIBLE);
                    albumViewHolder.sectionSubTitle.setVisibility(View.VISIBLE);
                    // The show-all link is shown only when the skeleton reports that the row has a
                    // see-all page; otherwise it is removed from the layout with GONE.
                    if (mDataList.get(position).mSkeleton.getHasseeall())
                        albumViewHolder.sectionShowAll.setVisibility(View.VISIBLE);
                    else albumViewHolder.sectionShowAll.setVisibility(View.GONE);

                    // On click, the row title at the captured position decides where to go:
                    // DevotionalActivity or the hosting activity's show-all handler.
                    albumViewHolder.sectionShowAll.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // The match is a case-sensitive substring test, so a title such as
                            // "Top Devotional Hits" opens DevotionalActivity, while "devotional"
                            // in lower case falls through to the show-all handler.
                            if(mDataList.get(position).mSkeleton.getTitle().contains("Devotional")){
                                IntentHelper.launch(mContext,DevotionalActivity.class);
                            }else {
                                // Every other title sends the current mDiscoverList to the hosting
                                // activity under the key "data", through
                                // HomeActivityInterface.onShowAllClicked together with the clicked
                                // holder.
                                Bundle bundle = new Bundle();
                                bundle.putParcelableArrayList("data", mDiscoverList);
                                ((HomeActivityInterface) mContext).onShowAllClicked(albumViewHolder, bundle);
                            }
                        }
                    });
                    // Shuffles and plays this row's albums, reading the list from mDataList at
                    // click time rather than from a copy made at bind time.
                    albumViewHolder.btnPlay.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Helper.shufflePlayAlbums((ArrayList<Album>) mDataList.get(position).mObjectList);
                        }
                    });
                }
                // Runs whether or not the header exists. The origin tag "ForYou" is set again on
                // each bind.
                albumViewHolder.mAlbumAdapter.setData((ArrayList<Album>) mDataList.get(position).mObjectList);
                albumViewHolder.mAlbumAdapter.setOrigin("ForYou");
                break;
            case RowItem.PROGRAM:
                ProgramHolder programViewHolder = (ProgramHolder) holder;
                // Program rows always have a header. The inner adapter gets the row's programs and
                // the same "ForYou" origin tag as the album rows.
                programViewHolder.sectionTitleTV.setText(mDataList.get(position).mSkeleton.getTitle());
                programViewHolder.mProgramAdapter.setData((ArrayList<Program>) mDataList.get(position).mObjectList);
                programViewHolder.mProgramAdapter.setOrigin("ForYou");
                break;
            case RowItem.RECENTLY_PLAYED:
                RecentlyPlayedHolder recentlyPlayedHolder = (RecentlyPlayedHolder) holder;
                recentlyPlayedHolder.sectionTitleTV.setText(mDataList.get(position).mSkeleton.getTitle());
                // Raw cast: the payload is handed to the inner adapter without any check of its
                // element type.
                recentlyPlayedHolder.mRecentPlayedAdapter.setData((ArrayList) mDataList.get(position).mObjectList);
                break;
            case RowItem.RADIO:
                RadioHolder radioHolder = (RadioHolder) holder;
                radioHolder.sectionTitleTV.setText(mDataList.get(position).mSkeleton.getTitle());
                // Radio rows always show the show-all link, which opens RadioActivity with no
                // extras.
                radioHolder.sectionShowAll.setVisibility(View.VISIBLE);
                radioHolder.sectionShowAll.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        IntentHelper.launch(mContext, RadioActivity.class);
                    }
                });
                radioHolder.mRadioAdapter.setData((ArrayList) mDataList.get(position).mObjectList);
                break;
            // Only the first PromoData in the payload is used. Its id string decides which icon is
            // shown, which share buttons appear and what a tap on the card does.
            case RowItem.PROMOS: {
                ArrayList<PromoData> data = (ArrayList<PromoData>) mDataList.get(position).mObjectList;
                PromoHolder promoHolder = (PromoHolder) holder;
                // Glide shows img_default_land while loading, when the load fails, and when
                // getMainimg returns null (Glide's fallback case).
                GlideApp.with(mContext)
                        .load(data.get(0).getMainimg())
                        .placeholder(R.drawable.img_default_land)
                        .error(R.drawable.img_default_land)
                        .fallback(R.drawable.img_default_land)
                        .into(promoHolder.specialActionImg);
                // With dark mode on, every promo except id "premium" uses the dark icon. "premium"
                // and all promos in light mode use the regular icon. An empty icon string hides
                // the icon view.
                if (!TextUtils.isEmpty(data.get(0).getIcon())) {
                    if (PreferenceManager.getDarkModePreference()) {
                        if(!data.get(0).getId().equals("premium")){
                            GlideApp.with(mContext)
                                    .load(data.get(0).getIconDark())
                                    .into(promoHolder.promoIcon);
                        }else{
                            GlideApp.with(mContext)
                                    .load(data.get(0).getIcon())
                                    .into(promoHolder.promoIcon);
                        }

                    } else {
                        GlideApp.with(mContext)
                                .load(data.get(0).getIcon())
                                .into(promoHolder.promoIcon);
                    }
                } else {
                    promoHolder.promoIcon.setVisibility(View.GONE);
                }
                // Catching here stops a bad colour string from aborting the whole bind. Texts set
                // before the failing line stay, and the share and click setup below still runs.
                try {
                    promoHolder.promoFeaturedTxt.setText(data.get(0).getFeaturetitle());
                    promoHolder.promoTitle.setText(data.get(0).getTitle());
                    promoHolder.promoSubTitle.setText(data.get(0).getSubtitle());
                    promoHolder.promoFooterTxt.setText(data.get(0).getFooter());
                    String featureColor = data.get(0).getFeaturecolor();
                    String featureColorDark = data.get(0).getFeaturecolorDark();
                    data.get(0).getTitlecolor();
                    data.get(0).getTitlecolorDark();
                    data.get(0).getSubtitlecolor();
                    data.get(0).getSubtitlecolorDark();
                    data.get(0).getFootercolor();
                    data.get(0).getFootercolorDark();
                    // Dark mode uses featurecolorDark, otherwise featurecolor. Color.parseColor
                    // accepts forms such as "#RRGGBB" or "#AARRGGBB" and throws on anything it
                    // cannot parse, which the catch above absorbs.
                    if (PreferenceManager.getDarkModePreference()) {
                        promoHolder.promoFeaturedTxt.setTextColor(Color.parseColor(featureColorDark));
                    } else {
                        promoHolder.promoFeaturedTxt.setTextColor(Color.parseColor(featureColor));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Share buttons appear only for the ids "program", "episode", "track" and "album",
                // the same four ids the two share listeners handle. Any other id hides both
                // containers.
                switch (data.get(0).getId()) {
                    case "program":
                    case "episode":
                    case "track":
                    case "album":
                        promoHolder.containerWhatsapp.setVisibility(View.VISIBLE);
                        promoHolder.containerShare.setVisibility(View.VISIBLE);
                        break;
                    default:
                        promoHolder.containerWhatsapp.setVisibility(View.GONE);
                        promoHolder.containerShare.setVisibility(View.GONE);
                }
                // Direct-share path. Episodes and tracks are fetched by id and shared with the
                // flag true. Programs and albums are shared from a minimal model built from the
                // promo, using getData as the content id and getMainimg for every image field.
                promoHolder.containerWhatsapp.setOnClickListener(v -> {
                    switch (data.get(0).getId()) {
                        case "episode":
                            Helper.getEpisodeDetailsByIdAndShare(mContext, data.get(0).getData(), data.get(0).getMainimg(), true);
                            break;
                        case "program":
                            Program program = new Program();
                            program.setProgramName(data.get(0).getTitle());
                            program.setProgramThumb150(data.get(0).getMainimg());
                            program.setProgramThumb250(data.get(0).getMainimg());
                            program.setProgramId(data.get(0).getData());
                            ShareHelper.whatsappDirectShare(mContext, program, data.get(0).getMainimg());
                            break;
                        case "track":
                            Helper.fetchAndShareBySongIds(mContext, data.get(0).getData(), data.get(0).getMainimg(), true);
                            break;
                        case "album":
                            Album album = new Album();
                            album.setAlbumName(data.get(0).getTitle());
                            album.setAlbumArt(data.get(0).getMainimg());
                            album.setAlbumId(data.get(0).getData());
                            ShareHelper.whatsappDirectShare(mContext, album, data.get(0).getMainimg());
                            break;
                    }
                });
                // Same id dispatch as containerWhatsapp, but it passes false to the fetch helpers
                // and uses ShareHelper.share for the locally built Program and Album.
                promoHolder.containerShare.setOnClickListener(v -> {
                    switch (data.get(0).getId()) {
                        case "episode":
                            Helper.getEpisodeDetailsByIdAndShare(mContext, data.get(0).getData(), data.get(0).getMainimg(), false);
                            break;
                        case "program":
                            Program program = new Program();
                            program.setProgramName(data.get(0).getTitle());
                            program.setProgramThumb150(data.get(0).getMainimg());
                            program.setProgramThumb250(data.get(0).getMainimg());
                            program.setProgramId(data.get(0).getData());
                            ShareHelper.share(mContext, program);
                            break;
                        case "track":
                            Helper.fetchAndShareBySongIds(mContext, data.get(0).getData(), data.get(0).getMainimg(), false);
                            break;
                        case "album":
                            Album album = new Album();
                            album.setAlbumName(data.get(0).getTitle());
                            album.setAlbumArt(data.get(0).getMainimg());
                            album.setAlbumId(data.get(0).getData());
                            ShareHelper.share(mContext, album);
                            break;
                    }
                });
                // The click is logged under the promo id before the network check, so taps made
                // offline are still logged. With no network nothing else happens. The id "promo",
                // and any id not listed, does nothing.
                promoHolder.itemView.setOnClickListener(view -> {
                    FirebaseHelper.logEvent("FOR_YOU_PROMO_CLICKED", data.get(0).getId());
                    EventHelper.logFBEvent("RALRORIX_PROMOTION_CLICKED", data.get(0).getId());
                    if (MyMethod.isNetworkAvailable()) {
                        switch (data.get(0).getId()) {
                            case "promo":
                                break;
                            case "appinvite":
                                ((BaseActivity) mContext).openAppInviteDialog();
                                break;
                            case "liveRadio":
                                EventHelper.logFBEvent("RALRORIX_LIVE_CLICKED", "Promo");
                                // The language code for live radio is set before the live radio
                                // screen opens, so openLiveRadio runs with this promo's getData
                                // value already stored.
                                PlaybackHelper.setLiveLanguageCode(data.get(0).getData());
                                PlaybackHelper.openLiveRadio(mContext);
                                break;
                            // Signed-out users go to sign-in. Signed-in users open the premium
                            // screen, tagged "Promo", only if they are not premium yet, so a
                            // premium user's tap does nothing.
                            case "premium":
                                if (PreferenceManager.isUserLoggedIn()) {
                                    if (!PreferenceManager.getPremiumState())
                                        IntentHelper.openPremiumScreen((BaseActivity) mContext, "Promo");
                                } else {
                                    IntentHelper.openSignInScreen(mContext);
                                }
                                break;
                            case "radio":
                                Logger.d("RadioPromo", data.get(0).getData());
                                // getData must hold at least three fields separated by a literal
                                // pipe, which the regex escapes: preview URL, channel id and
                                // channel name. For "p|42|Hits" this opens channel 42 named Hits
                                // with preview p, and passes an empty string as the last argument.
                                String[] radioArray = data.get(0).getData().split("\\|");
                                String previewUrl = radioArray[0];
                                String channelId = radioArray[1];
                                String channelName = radioArray[2];
                                PlaybackHelper.openRadio(mContext, channelName, previewUrl, channelId, "");
                                break;
                            case "episode":
                                // For an episode, getData is treated as the episode id, whose
                                // details are fetched and then played.
                                PlaybackHelper.getEpisodeDetailsByIdAndPlay(mContext, data.get(0).getData());
                                break;
                            case "program":
                                // getData is used both as the "from" value and as program_id. The
                                // promo title and main image prefill the detail screen, which
                                // opens with a launch animation.
                                Bundle programPathBundle = new Bundle();
                                programPathBundle.putString("from", data.get(0).getData());
                                programPathBundle.putString("load", "program");
                                programPathBundle.putString("program_id", data.get(0).getData());
                                programPathBundle.putString("program_title", data.get(0).getTitle());
                                programPathBundle.putString("program_image", data.get(0).getMainimg());
                                IntentHelper.launchWithAnimation(mContext, ContentDetailActivity.class, programPathBundle);
                                break;
                            case "track":
                                // getData is passed both as the song ids and as the third
                                // argument, with type "track" and a true flag.
                                PlaybackHelper.fetchAndPlayBySongIds(data.get(0).getData(), "track", data.get(0).getData(), true);
                                break;
                            case "album":
                                // Same detail screen as programs but with load "album". album_year
                                // and album_language are sent empty, and content_origin is
                                // "Promo".
                                Bundle albumPathBundle = new Bundle();
                                albumPathBundle.putString("from", data.get(0).getData());
                                albumPathBundle.putString("load", "album");
                                albumPathBundle.putString("album_id", data.get(0).getData());
                                albumPathBundle.putString("album_title", data.get(0).getTitle());
                                albumPathBundle.putString("album_year", "");
                                albumPathBundle.putString("album_language", "");
                                albumPathBundle.putString("album_image", data.get(0).getMainimg());
                                albumPathBundle.putString("content_origin", "Promo");
                                IntentHelper.launch(mContext, ContentDetailActivity.class, albumPathBundle);
                                break;
                            case "special":
                                // Logs the category tap, then opens ExploreAlbumsActivity with a
                                // MusicCategory built on the spot: the promo title, the fixed api
                                // name "albums-by-tag-v3", and getData as the tag.
                                EventHelper.eventContentType("RALRORIX_TAB_MUSIC_CATEGORY", data.get(0).getTitle());
                                MusicCategory category = new MusicCategory();
                                category.setTitle(data.get(0).getTitle());
                                category.setApi("albums-by-tag-v3");
                                category.setTag(data.get(0).getData());
                                Bundle params = new Bundle();
                                params.putParcelable("data", category);
                                IntentHelper.launch(mContext, ExploreAlbumsActivity.class, params);
                                break;
                            case "onboard":
                                // OnBoardMenuActivity opens through launchStandAlone, which the
                                // text and info cards also use for onboard and friendsinvite.
                                IntentHelper.launchStandAlone(mContext, OnBoardMenuActivity.class);
                                break;
                            case "trial":
                                // Requests a premium trial with no login check in this handler;
                                // the premium card below checks login before sending the same
                                // request.
                                MyMethod.activatePremiumTrialRequest((BaseActivity) mContext);
                                break;
                            case "signin":
                                // A user who is already signed in gets no response to this tap.
                                if (!PreferenceManager.isUserLoggedIn()) {
                                    IntentHelper.openSignInScreen(mContext);
                                }
                                break;
                            case "friendsinvite":
                                IntentHelper.launchStandAlone(mContext, AddFriendsActivity.class);
                                break;
                            case "dedication":
                                // Starts DedicationTabActivity directly with from=home. The text
                                // and info cards open the same screen through launchStandAlone
                                // with no extras.
                                Intent intent = new Intent(mContext, DedicationTabActivity.class);
                                intent.putExtra("from", "home");
                                mContext.startActivity(intent);
                                break;
                            case "smartplaylist":
                                ((BaseActivity) mContext).smartPlaylistBottomSheet(mContext);
                                break;
                            case "talkhome":
                                // Starts HomeActivity with a fixed URI as intent data. The text
                                // and info card handlers build the same intent for "talkhome".
                                Intent talkIntent = new Intent(mContext, HomeActivity.class);
                                talkIntent.setData(Uri.parse("https://www.streaming.example/talk"));
                                mContext.startActivity(talkIntent);
                                break;
                        }

                    }
                });
                break;
            }
            // Needs a non-null, non-empty payload. With an empty one this branch changes nothing
            // in the holder.
            case RowItem.FOR_YOU_TEXT_CARD: {
                ForYouTextCardHolder textCardViewHolder = (ForYouTextCardHolder) holder;
                ArrayList<ForYouData> data = (ArrayList<ForYouData>) mDataList.get(position).mObjectList;
                if (data != null && data.size() > 0) {
                    textCardViewHolder.infoTitle.setText(data.get(0).getTitle());
                    // A click listener is set only in this branch. An item without an image gets
                    // the launcher icon, and no listener is set for it here.
                    if (!TextUtils.isEmpty(data.get(0).getImage())) {
                        GlideApp.with(mContext)
                                .load(data.get(0).getImage())
                                .placeholder(R.mipmap.ic_launcher)
                                .error(R.mipmap.ic_launcher)
                                .into(textCardViewHolder.infoImage);
                        textCardViewHolder.itemView.setOnClickListener(view -> {
                            // Handles a subset of the promo ids. "premium" opens the premium
                            // screen tagged "Info" instead of "Promo", and ids not listed do
                            // nothing.
                            switch (data.get(0).getId()) {
                                case "dedication":
                                    IntentHelper.launchStandAlone(mContext, DedicationTabActivity.class);
                                    break;
                                case "smartplaylist":
                                    ((BaseActivity) mContext).smartPlaylistBottomSheet(mContext);
                                    break;
                                case "signin":
                                    if (!PreferenceManager.isUserLoggedIn()) {
                                        IntentHelper.openSignInScreen(mContext);
                                    }
                                    break;
                                case "premium":
                                    if (PreferenceManager.isUserLoggedIn()) {
                                        if (!PreferenceManager.getPremiumState())
                                            IntentHelper.openPremiumScreen((BaseActivity) mContext, "Info");
                                    } else {
                                        IntentHelper.openSignInScreen(mContext);
                                    }
                                    break;
                                case "trial":
                                    MyMethod.activatePremiumTrialRequest((BaseActivity) mContext);
                                    break;
                                case "onboard":
                                    IntentHelper.launchStandAlone(mContext, OnBoardMenuActivity.class);
                                    break;
                                case "friendsinvite":
                                    IntentHelper.launchStandAlone(mContext, AddFriendsActivity.class);
                                    break;
                                case "talkhome":
                                    Intent talkIntent = new Intent(mContext, HomeActivity.class);
                                    talkIntent.setData(Uri.parse("https://www.streaming.example/talk"));
                                    mContext.startActivity(talkIntent);
                                    break;
                            }
                        });
                    } else {
                        // Glide's clear cancels any pending load into the view before the launcher
                        // icon is set, so a late load from an earlier bind of this holder does not
                        // overwrite it.
                        GlideApp.with(mContext).clear(textCardViewHolder.infoImage);
                        textCardViewHolder.infoImage.setImageResource(R.mipmap.ic_launcher);
                    }
                }
                break;
            }
            // Info card: title, subtitle and image come from the first payload item, with an
            // action button and a close button. Nothing is bound when the payload is null or
            // empty.
            case RowItem.FOR_YOU_INFO_CARD: {
                ForYouInfoCardHolder cardviewHolder = (ForYouInfoCardHolder) holder;
                ArrayList<ForYouData> data = (ArrayList<ForYouData>) mDataList.get(position).mObjectList;
                if (data != null && data.size() > 0) {
                    cardviewHolder.infoTitle.setText(data.get(0).getTitle());
                    cardviewHolder.infoSubTitle.setText(data.get(0).getSubtitle());
                    // Signed-out users are sent to sign-in whatever the id. Signed-in users get
                    // the same id dispatch as the text card, with premium tagged "Info".
                    cardviewHolder.btnInfoClick.setOnClickListener(v -> {
                        if (PreferenceManager.isUserLoggedIn()) {
                            switch (data.get(0).getId()) {
                                case "signin":
                                    if (!PreferenceManager.isUserLoggedIn()) {
                                        IntentHelper.openSignInScreen(mContext);
                                    }
                                    break;
                                case "premium":
                                    if (PreferenceManager.isUserLoggedIn()) {
                                        if (!PreferenceManager.getPremiumState())
                                            IntentHelper.openPremiumScreen((BaseActivity) mContext, "Info");
                                    } else {
                                        IntentHelper.openSignInScreen(mContext);
                                    }
                                    break;
                                case "trial":
                                    MyMethod.activatePremiumTrialRequest((BaseActivity) mContext);
                                    break;
                                case "dedication":
                                    IntentHelper.launchStandAlone(mContext, DedicationTabActivity.class);
                                    break;
                                case "smartplaylist":
                                    ((BaseActivity) mContext).smartPlaylistBottomSheet(mContext);
                                    break;
                                case "onboard":
                                    IntentHelper.launchStandAlone(mContext, OnBoardMenuActivity.class);
                                    break;
                                case "friendsinvite":
                                    IntentHelper.launchStandAlone(mContext, AddFriendsActivity.class);
                                    break;
                                case "talkhome":
                                    Intent talkIntent = new Intent(mContext, HomeActivity.class);
                                    talkIntent.setData(Uri.parse("https://www.streaming.example/talk"));
                                    mContext.startActivity(talkIntent);
                                    break;
                            }
                        } else {
                            IntentHelper.openSignInScreen(mContext);
                        }
                    });
                    // Removes this row from the shared list if the captured position is still in
                    // range, then notifies. notifyDataSetChanged rebinds every row, so later rows
                    // capture their new positions: closing row 2 of 6 turns the old row 3 into
                    // position 2, and its next bind captures 2.
                    cardviewHolder.btnClose.setOnClickListener(v -> {
                        if (position < mDataList.size()) {
                            mDataList.remove(position);
                        }
                        notifyItemRemoved(position);
                        notifyDataSetChanged();
                    });
                    // The square default image is the placeholder. An empty image string first
                    // clears any pending load, as in the text card, then sets the default.
                    if (!TextUtils.isEmpty(data.get(0).getImage())) {
                        GlideApp.with(mContext)
                                .load(data.get(0).getImage())
                                .placeholder(R.drawable.img_default_square)
                                .into(cardviewHolder.ivAlbumImage);
                    } else {
                        GlideApp.with(mContext).clear(cardviewHolder.ivAlbumImage);
                        cardviewHolder.ivAlbumImage.setImageResource(R.drawable.img_default_square);
                    }
                    cardviewHolder.itemView.setOnClickListener(view -> {
                    });
                }
                break;
            }
            // Album4You card: animated or still main image, blurred background, styled title with
            // a trailing shuffle icon, plus share, download and play actions. It reads only the
            // first payload item.
            case RowItem.FOR_YOU_ALBUM4YOU: {
                ArrayList<ForYouData> data = (ArrayList<ForYouData>) mDataList.get(position).mObjectList;
                ForYouAlbumCardHolder albumCardViewHolder = (ForYouAlbumCardHolder) holder;
                if (data != null && data.size() > 0) {
                    if (!TextUtils.isEmpty(data.get(0).getImage())) {
                        // An image type of "gif", in any case, loads an animated GIF; any other
                        // type loads a still image. getImgType must not be null whenever an image
                        // is present.
                        if(data.get(0).getImgType().equalsIgnoreCase("gif")){
                            GlideApp.with(mContext)
                                    .asGif()
                                    .load(data.get(0).getImage())
                                    .placeholder(R.drawable.img_default_land)
                                    .into(albumCardViewHolder.ivMainImage);
                        }else {
                            GlideApp.with(mContext)
                                    .load(data.get(0).getImage())
                                    .placeholder(R.drawable.img_default_land)
                                    .into(albumCardViewHolder.ivMainImage);
                        }

                        // The same image, passed through BlurTransform with the argument 25, fills
                        // the background view behind the main image.
                        GlideApp.with(mContext)
                                .load(data.get(0).getImage())
                                .transform(new BlurTransform(mContext, 25))
                                .placeholder(R.drawable.img_default_land)
                                .into(albumCardViewHolder.ivBgImage);
                        // The &#160; entities decode to non-breaking spaces. The final one is the
                        // character the icon span covers below.
                        Spanned plusIcon = Html.fromHtml("&#160; Mix &#160; &#160;");
                        // Concatenating the Spanned calls its toString, so Original is plain text
                        // whose suffix length equals plusIcon.length(). With a 5-character title
                        // and a suffix of length n, the default style covers [0,5), the light
                        // style covers [5,5+n), and the icon replaces the single character at
                        // [5+n-1,5+n).
                        String Original = data.get(0).getTitle() + plusIcon;
                        SpannableStringBuilder headerSpan = new SpannableStringBuilder(Original);
                        headerSpan.setSpan(new TextAppearanceSpan(mContext, R.style.TextFontTypeDefault), 0, Original.length() - plusIcon.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        headerSpan.setSpan(new TextAppearanceSpan(mContext, R.style.TextFontTypeLight), Original.length() - plusIcon.length(), Original.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        // ImageSpan draws the shuffle drawable in place of the last character
                        // instead of showing that character.
                        headerSpan.setSpan(new ImageSpan(mContext, R.drawable.ic_shuffle_circle_bg), Original.length() - 1, Original.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                        albumCardViewHolder.tvTitle.setText(headerSpan, TextView.BufferType.SPANNABLE);
                        // setJustificationMode exists only from API 26 (Android O), so older
                        // devices keep the default alignment.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            albumCardViewHolder.tvTitle.setJustificationMode(Layout.JUSTIFICATION_MODE_INTER_WORD);
                        }
                        // With multi-language enabled, the description shows the language name
                        // converted from getChId. Otherwise tvDesc is not set here.
                        if (PreferenceManager.isMultiLanguageEnabled())
                            albumCardViewHolder.tvDesc.setText(Helper.convertCodeToLanguage(data.get(0).getChId()));

                    } else {
                        GlideApp.with(mContext).clear(albumCardViewHolder.ivMainImage);
                        albumCardViewHolder.ivMainImage.setImageResource(R.drawable.img_default_land);
                        GlideApp.with(mContext).clear(albumCardViewHolder.ivBgImage);
                        albumCardViewHolder.ivBgImage.setImageResource(R.drawable.img_default_land);
                    }
                    // Both share buttons pass the whole first ForYouData item: true for the
                    // containerWhatsapp button, false for the generic share.
                    albumCardViewHolder.containerWhatsapp.setOnClickListener(v -> ShareHelper.forYouShareClicked(mContext, data.get(0), true));
                    albumCardViewHolder.containerShare.setOnClickListener(v -> ShareHelper.forYouShareClicked(mContext, data.get(0), false));
                    // Download needs both sign-in and premium. Signed-out users go to sign-in, and
                    // free users go to the premium screen tagged "ForYou Album4You".
                    albumCardViewHolder.containerDownload.setOnClickListener(v -> {
                        if (PreferenceManager.isUserLoggedIn()) {
                            if (PreferenceManager.getPremiumState()) {
                                Helper.fetchAndDownloadByForYouId(mContext, data.get(0));
                            } else {
                                IntentHelper.openPremiumScreen((BaseActivity) mContext, "ForYou Album4You");
                            }
                        } else {
                            IntentHelper.openSignInScreen(mContext);
                        }
                    });
                    // Tapping anywhere else on the card plays the item through
                    // PlaybackHelper.playForYou.
                    albumCardViewHolder.itemView.setOnClickListener(view -> {
                        PlaybackHelper.playForYou(data.get(0));
                    });
                }
                break;
            }
            case RowItem.FORYOU_MOODS:
                // Binding is delegated to the static ForYouMoodsHolder.bind with the payload and
                // header skeleton; the FORYOU_NEWS row works the same way.
                ForYouMoodsHolder.bind(mContext, holder, (ArrayList<ForYouData>) mDataList.get(position).mObjectList, mDataList.get(position).mSkeleton);
                break;
            case RowItem.FORYOU_BANNER: {
                ForYouBannerHolder forYouBannerHolder = (ForYouBannerHolder) holder;
                ArrayList<ForYouData> data = (ArrayList<ForYouData>) mDataList.get(position).mObjectList;
                // The greeting depends on first-run state and the local hour from the device's
                // default Calendar.
                Calendar calendar = Calendar.getInstance();
                int timeOfDay = calendar.get(Calendar.HOUR_OF_DAY);
                // The flag is cleared at once, so only this one bind shows a time-of-day greeting.
                // Any later bind, even of this same row after scrolling, shows welcome_back.
                if (PreferenceManager.isFirstRun()) {
                    PreferenceManager.clearFirstRun();
                    // Hour buckets from HOUR_OF_DAY (0 to 23): 0 to 11 morning, 12 to 15
                    // afternoon, 16 to 21 evening, 22 and 23 welcome. At 14:30 the hour is 14,
                    // which selects afternoon.
                    if (timeOfDay >= 0 && timeOfDay < 12) {
                        forYouBannerHolder.tvForYouTitle.setText(mContext.getResources().getString(R.string.morning));
                    } else if (timeOfDay >= 12 && timeOfDay < 16) {
                        forYouBannerHolder.tvForYouTitle.setText(mContext.getResources().getString(R.string.afternoon));
                    } else if (timeOfDay >= 16 && timeOfDay < 22) {
                        forYouBannerHolder.tvForYouTitle.setText(mContext.getResources().getString(R.string.evening));
                    } else {
                        forYouBannerHolder.tvForYouTitle.setText(mContext.getResources().getString(R.string.welcome));
                    }

                } else {
                    forYouBannerHolder.tvForYouTitle.setText(mContext.getResources().getString(R.string.welcome_back));
                }
                // The subtitle comes from the first payload item only when the payload is
                // non-empty; the greeting is set either way.
                if (data != null && data.size() > 0) {
                    forYouBannerHolder.tvForYouSub.setText(data.get(0).getTitle());
                }
                break;
            }
            case RowItem.FORYOU_PREMIUM: {
                ForYouPremiumHolder forYouPremiumHolder = (ForYouPremiumHolder) holder;
                ArrayList<ForYouData> data = (ArrayList<ForYouData>) mDataList.get(position).mObjectList;
                if (data != null && data.size() > 0) {
                    forYouPremiumHolder.tvTitle.setText(data.get(0).getTitle());
                    forYouPremiumHolder.tvDesc.setText(data.get(0).getSubtitle());
                    forYouPremiumHolder.tvAction.setText(data.get(0).getButtonText());
                    // Both events are logged before the login check. Signed-out users go to
                    // sign-in. Signed-in users are dispatched on getAction rather than getId.
                    forYouPremiumHolder.tvAction.setOnClickListener(v -> {
                        EventHelper.logFBEvent("RALRORIX_FORYOU_PREMIUM_PROMO", data.get(0).getAction());
                        EventHelper.logFBEvent("RALRORIX_PREMIUM_BOOST", "FOR_YOU");
                        if (PreferenceManager.isUserLoggedIn()) {
                            // "premium" opens the premium screen unless the user is already
                            // premium, "trial" requests a premium trial, and any other action
                            // value does nothing.
                            switch (data.get(0).getAction()) {
                                case "premium":
                                    if (!PreferenceManager.getPremiumState()) {
                                        IntentHelper.openPremiumScreen((BaseActivity) mContext, "Promo");
                                    }
                                    break;
                                case "trial":
                                    MyMethod.activatePremiumTrialRequest((BaseActivity) mContext);
                                    break;
                            }
                        } else {
                            IntentHelper.openSignInScreen(mContext);
                        }
                    });
                }
                break;
            }
            case RowItem.FORYOU_PREMIUM_FOOTER:
                ForYouPremiumBannerHolder forYouPremiumBannerHolder = (ForYouPremiumBannerHolder) holder;
                // Loads a bundled drawable through Glide, with the same drawable as the error
                // image. No payload is read for this row.
                GlideApp.with(mContext).load(R.drawable.img_premium_foryou_banner).error(R.drawable.img_premium_foryou_banner).into(forYouPremiumBannerHolder.imgPremiumBanner);
                // Same login and premium gate as the promo "premium" case, tagged "Promo".
                forYouPremiumBannerHolder.imgPremiumBanner.setOnClickListener(v -> {
                    if (PreferenceManager.isUserLoggedIn()) {
                        if (!PreferenceManager.getPremiumState()) {
                            IntentHelper.openPremiumScreen((BaseActivity) mContext, "Promo");
                        }
                    } else {
                        IntentHelper.openSignInScreen(mContext);
                    }
                });
                break;
            case RowItem.FORYOU_MIX:
            // FORYOU_MIX and FORYOU_MADE4U share this branch. The skeleton's category id, not the
            // view type, decides how much of the card is filled.
            case RowItem.FORYOU_MADE4U: {
                ArrayList<ForYouData> data = (ArrayList<ForYouData>) mDataList.get(position).mObjectList;
                MixHolder mixHolder = (MixHolder) holder;
                if (data != null && data.size() > 0) {
                    // A "dailymix" category, in any case, loads only the main image and the
                    // language description, leaving ivBgImage and tvTitle untouched. getCategoryId
                    // must not be null.
                    if (mDataList.get(position).mSkeleton.getCategoryId().equalsIgnoreCase("dailymix")) {
                        if (!TextUtils.isEmpty(data.get(0).getImage())) {
                            if(data.get(0).getImgType().equalsIgnoreCase("gif")){
                                GlideApp.with(mContext)
                                        .asGif()
                                        .load(data.get(0).getImage())
                                        .placeholder(R.drawable.img_default_land)
                                        .into(mixHolder.ivMainImage);
                            }else {
                                GlideApp.with(mContext)
                                        .load(data.get(0).getImage())
                                        .placeholder(R.drawable.img_default_land)
                                        .into(mixHolder.ivMainImage);
                            }
                            if (PreferenceManager.isMultiLanguageEnabled())
                                mixHolder.tvDesc.setText(Helper.convertCodeToLanguage(data.get(0).getChId()));
                        } else {
                            GlideApp.with(mContext).clear(mixHolder.ivMainImage);
                            mixHolder.ivMainImage.setImageResource(R.drawable.img_default_land);
                        }
                    } else {
                        if (!TextUtils.isEmpty(data.get(0).getImage())) {
                            if(data.get(0).getImgType().equalsIgnoreCase("gif")){
                                GlideApp.with(mContext)
                                        .asGif()
                                        .load(data.get(0).getImage())
                                        .placeholder(R.drawable.img_default_land)
                                        .into(mixHolder.ivMainImage);
                            }else {
                                GlideApp.with(mContext)
                                        .load(data.get(0).getImage())
                                        .placeholder(R.drawable.img_default_land)
                                        .into(mixHolder.ivMainImage);
                            }
                            GlideApp.with(mContext)
                                    .load(data.get(0).getImage())
                                    .transform(new BlurTransform(mContext, 25))
                                    .placeholder(R.drawable.img_default_land)
                                    .into(mixHolder.ivBgImage);
                            Spanned plusIcon = Html.fromHtml("&#160; Mix &#160; &#160;");
                            // Same span scheme as the Album4You card, but built from the subtitle
                            // rather than the title.
                            String Original = data.get(0).getSubtitle() + plusIcon;
                            SpannableStringBuilder headerSpan = new SpannableStringBuilder(Original);
                            headerSpan.setSpan(new TextAppearanceSpan(mContext, R.style.TextFontTypeDefault), 0, Original.length() - plusIcon.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            headerSpan.setSpan(new TextAppearanceSpan(mContext, R.style.TextFontTypeLight), Original.length() - plusIcon.length(), Original.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            headerSpan.setSpan(new ImageSpan(mContext, R.drawable.ic_shuffle_circle_bg), Original.length() - 1, Original.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                            mixHolder.tvTitle.setText(headerSpan, TextView.BufferType.SPANNABLE);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                mixHolder.tvTitle.setJustificationMode(Layout.JUSTIFICATION_MODE_INTER_WORD);
                            }
                            if (PreferenceManager.isMultiLanguageEnabled())
                                mixHolder.tvDesc.setText(Helper.convertCodeToLanguage(data.get(0).getChId()));
                        } else {
                            GlideApp.with(mContext).clear(mixHolder.ivMainImage);
                            mixHolder.ivMainImage.setImageResource(R.drawable.img_default_land);
                            GlideApp.with(mContext).clear(mixHolder.ivBgImage);
                            mixHolder.ivBgImage.setImageResource(R.drawable.img_default_land);
                        }
                    }
                    // Mix shares pass getId as the song ids and getImage as the share image. The
                    // download button calls fetchAndDownloadByForYouId without the sign-in and
                    // premium checks the Album4You card makes.
                    mixHolder.containerWhatsapp.setOnClickListener(v -> Helper.fetchAndShareBySongIds(mContext, data.get(0).getId(), data.get(0).getImage(), true));
                    mixHolder.containerShare.setOnClickListener(v -> Helper.fetchAndShareBySongIds(mContext, data.get(0).getId(), data.get(0).getImage(), false));
                    mixHolder.containerDownload.setOnClickListener(v -> Helper.fetchAndDownloadByForYouId(mContext, data.get(0)));
                    // Logs the mix id, then plays the item.
                    mixHolder.itemView.setOnClickListener(view -> {
                        FirebaseHelper.logEvent("FOR_YOU_MIX_CLICKED", data.get(0).getId());
                        PlaybackHelper.playForYou(data.get(0));
                    });
                }
                break;
            }
            case RowItem.FORYOU_INSTANT: {
                ArrayList<ForYouData> data = (ArrayList<ForYouData>) mDataList.get(position).mObjectList;
                InstantHolder instantHolder = (InstantHolder) holder;
                if (data != null && data.size() > 0) {
                    // Non-downloadable items hide all three action containers with INVISIBLE,
                    // which keeps their space in the layout, unlike GONE, so the card keeps the
                    // same size.
                    if (data.get(0).isDownloadable()) {
                        instantHolder.containerWhatsapp.setVisibility(View.VISIBLE);
                        instantHolder.containerShare.setVisibility(View.VISIBLE);
                        instantHolder.containerDownload.setVisibility(View.VISIBLE);
                    } else {
                        instantHolder.containerWhatsapp.setVisibility(View.INVISIBLE);
                        instantHolder.containerShare.setVisibility(View.INVISIBLE);
                        instantHolder.containerDownload.setVisibility(View.INVISIBLE);
                    }

                    if (!TextUtils.isEmpty(data.get(0).getImage())) {
                        if(data.get(0).getImgType().equalsIgnoreCase("gif")){
                            GlideApp.with(mContext)
                                    .asGif()
                                    .load(data.get(0).getImage())
                                    .placeholder(R.drawable.img_default_land)
                                    .into(instantHolder.ivInstantImage);
                        }else {
                            GlideApp.with(mContext)
                                    .load(data.get(0).getImage())
                                    .placeholder(R.drawable.img_default_land)
                                    .into(instantHolder.ivInstantImage);
                        }
                    } else {
                        GlideApp.with(mContext).clear(instantHolder.ivInstantImage);
                        instantHolder.ivInstantImage.setImageResource(R.drawable.img_default_land);
                    }
                    instantHolder.tvTitle.setText(data.get(0).getTitle());
                    // The subtitle is built only when getTracksCount is non-empty. With
                    // multi-language on, the converted language name and a bullet separator padded
                    // with non-breaking spaces come first. An empty or "0" duration shows just the
                    // count. Any other duration appends a word and the value from
                    // TimeStampUtils.getDurationStringFromSeconds, so the duration string is read
                    // as seconds. Html.fromHtml turns the entities into characters.
                    if (!TextUtils.isEmpty(data.get(0).getTracksCount())) {
                        Spanned tracks;
                        if(PreferenceManager.isMultiLanguageEnabled()){
                            if(!TextUtils.isEmpty(data.get(0).getDuration())){
                                if(!data.get(0).getDuration().equalsIgnoreCase("0")){
                                    if(data.get(0).getDuration().equalsIgnoreCase("1")){
                                        tracks = Html.fromHtml(Helper.convertCodeToLanguage(data.get(0).getChId()) + " &#160; &#8226; &#160;" + data.get(0).getTracksCount() + " song  &#160; &#8226; &#160;" + TimeStampUtils.getDurationStringFromSeconds(data.get(0).getDuration()));
                                    }else{
                                        tracks = Html.fromHtml(Helper.convertCodeToLanguage(data.get(0).getChId()) + " &#160; &#8226; &#160;" + data.get(0).getTracksCount() + " songs  &#160; &#8226; &#160;" + TimeStampUtils.getDurationStringFromSeconds(data.get(0).getDuration()));
                                    }
                                }else{
                                    tracks = Html.fromHtml(Helper.convertCodeToLanguage(data.get(0).getChId()) + " &#160; &#8226; &#160;" + data.get(0).getTracksCount());
                                }
                            }else{
                                tracks = Html.fromHtml(Helper.convertCodeToLanguage(data.get(0).getChId()) + " &#160; &#8226; &#160;" + data.get(0).getTracksCount());
                            }
                        }else{
                            if(!TextUtils.isEmpty(data.get(0).getDuration())){
                                if(!data.get(0).getDuration().equalsIgnoreCase("0")){
                                    if(data.get(0).getDuration().equalsIgnoreCase("1")){
                                        tracks = Html.fromHtml(data.get(0).getTracksCount() + " song  &#160; &#8226; &#160;" + TimeStampUtils.getDurationStringFromSeconds(data.get(0).getDuration()));
                                    }else{
                                        tracks = Html.fromHtml(data.get(0).getTracksCount() + " songs  &#160; &#8226; &#160;" + TimeStampUtils.getDurationStringFromSeconds(data.get(0).getDuration()));
                                    }
                                }else{
                                    tracks = Html.fromHtml(data.get(0).getTracksCount());
                                }
                            }else{
                                tracks = Html.fromHtml(data.get(0).getTracksCount());
                            }
                        }
                        instantHolder.tvSubTitle.setText(tracks);
                    }
                    // Shares and download match the Album4You card, except that download has no
                    // sign-in or premium check. A tap on the card logs the id and then plays the
                    // item.
                    instantHolder.containerWhatsapp.setOnClickListener(v -> ShareHelper.forYouShareClicked(mContext, data.get(0), true));
                    instantHolder.containerShare.setOnClickListener(v -> ShareHelper.forYouShareClicked(mContext, data.get(0), false));
                    instantHolder.containerDownload.setOnClickListener(v -> Helper.fetchAndDownloadByForYouId(mContext, data.get(0)));
                    instantHolder.itemView.setOnClickListener(view -> {
                        FirebaseHelper.logEvent("FOR_YOU_INSTANT_CLICKED", data.get(0).getId());
                        PlaybackHelper.playForYou(data.get(0));
                    });
                }
                break;
            }
            case RowItem.DISCOVER:
                DiscoverHolder discoverHolder = (DiscoverHolder) holder;
                // Header title plus the raw payload for the inner adapter; the FORYOU_TRENDING_TAG
                // row follows the same pattern.
                discoverHolder.sectionTitleTV.setText(mDataList.get(position).mSkeleton.getTitle());
                discoverHolder.mDiscoverAdapter.setData((ArrayList) mDataList.get(position).mObjectList);
                break;
            case RowItem.FORYOU_TRENDING_TAG:
                TrendingTagHolder trendingTagHolder = (TrendingTagHolder) holder;
                trendingTagHolder.sectionTitleTV.setText(mDataList.get(position).mSkeleton.getTitle());
                trendingTagHolder.mTrendingAdapter.setData((ArrayList) mDataList.get(position).mObjectList);
                break;
            case RowItem.DEDICATION:
                // This row's mObjectList holds a single DedicationCard, not a list, unlike every
                // other row type handled here.
                DedicationCard dedicationCard = (DedicationCard) mDataList.get(position).mObjectList;
                DedicationHolder dedicationHolder = (DedicationHolder) holder;
                // Song name becomes the card title and album name the subtitle.
                dedicationHolder.title.setText(dedicationCard.getSongName());
                dedicationHolder.subtitle.setText(dedicationCard.getAlbumName());
                // With a preview image, both views load from the card. Without one, the card view
                // gets the default square drawable while the song icon still loads from
                // getIconimg.
                if (!TextUtils.isEmpty(dedicationCard.getPreviewImg())) {
                    GlideApp.with(mContext).load(dedicationCard.getPreviewImg()).placeholder(R.drawable.img_default_square).error(R.drawable.img_default_square).into(dedicationHolder.cardImage);
                    GlideApp.with(mContext).load(dedicationCard.getIconimg()).placeholder(R.drawable.img_default_square).error(R.drawable.img_default_square).into(dedicationHolder.songImage);
                } else {
                    GlideApp.with(mContext).load(R.drawable.img_default_square).placeholder(R.drawable.img_default_square).error(R.drawable.img_default_square).into(dedicationHolder.cardImage);
                    GlideApp.with(mContext).load(dedicationCard.getIconimg()).placeholder(R.drawable.img_default_square).error(R.drawable.img_default_square).into(dedicationHolder.songImage);
                }
                // Editable cards show an edit icon and the label "Edit"; others show a preview
                // icon and "Preview". containerEdit below branches on the same flag.
                if (dedicationCard.getEditable()) {
                    dedicationHolder.ivEdit.setImageResource(R.drawable.ic_edit_line);
                    dedicationHolder.tvEdit.setText("Edit");
                } else {
                    dedicationHolder.ivEdit.setImageResource(R.drawable.ic_preview_line);
                    dedicationHolder.tvEdit.setText("Preview");
                }
                // Logs the card id and opens DedicationPreviewActivity with the card's song, card,
                // image, album and language fields plus isSaved=true, casting mContext to
                // BaseActivity to start it.
                dedicationHolder.itemView.setOnClickListener(view -> {
                    FirebaseHelper.logEvent("FOR_YOU_DEDICATION_CLICKED", dedicationCard.getCardId());
                    Intent intent = new Intent(mContext, DedicationPreviewActivity.class);
                    intent.putExtra("songId", dedicationCard.getSongId());
                    intent.putExtra("cardId", dedicationCard.getCardId());
                    intent.putExtra("cardImage", dedicationCard.getPreviewImg());
                    intent.putExtra("songName", dedicationCard.getSongName());
                    intent.putExtra("albumName", dedicationCard.getAlbumName());
                    intent.putExtra("chId", dedicationCard.getChId());
                    intent.putExtra("isSaved", true);
                    ((BaseActivity) mContext).startActivity(intent);
                });
                // Editable cards open DedicationSenderActivity with the card id under "data".
                // Other cards open ImagePreviewActivity with the preview image under "preview".
                dedicationHolder.containerEdit.setOnClickListener(view -> {
                    if (dedicationCard.getEditable()) {
                        String editKey = dedicationCard.getCardId();
                        Bundle bundle = new Bundle();
                        bundle.putString("data", editKey);
                        IntentHelper.launch(mContext, DedicationSenderActivity.class, bundle);

                    } else {
                        Bundle bundle = new Bundle();
                        bundle.putString("preview", dedicationCard.getPreviewImg());
                        IntentHelper.launch(mContext, ImagePreviewActivity.class, bundle);
                    }
                });
                dedicationHolder.containerLike.setOnClickListener(view -> {
                });
                // Both share buttons open the same dialog, told apart only by "SHARE_COMMON" and
                // "SHARE_WHATSAPP".
                dedicationHolder.containerShare.setOnClickListener(v -> {
                    Helper.showDedicationShareDialog(mContext, dedicationCard, "SHARE_COMMON");
                });
                dedicationHolder.containerWhatsapp.setOnClickListener(v -> {
                    Helper.showDedicationShareDialog(mContext, dedicationCard, "SHARE_WHATSAPP");
                });
                break;
            case RowItem.FORYOU_FRIENDS:
                FriendsHolder friendsHolder = (FriendsHolder) holder;
                friendsHolder.sectionTitleTV.setText(mDataList.get(position).mSkeleton.getTitle());
                // Show-all is always visible. Signed-in users open FriendsListActivity with pos 0;
                // others go to sign-in.
                friendsHolder.sectionShowAll.setVisibility(View.VISIBLE);
                // Raw cast of the payload for the inner adapter, which the pending-requests row
                // also uses under the same field name.
                friendsHolder.addFriendsAdapter.setData((ArrayList) mDataList.get(position).mObjectList);
                friendsHolder.sectionShowAll.setOnClickListener(view -> {
                    if (PreferenceManager.isUserLoggedIn()) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("pos", 0);
                        Intent intent = new Intent(mContext, FriendsListActivity.class);
                        intent.putExtras(bundle);
                        mContext.startActivity(intent);
                    } else {
                        IntentHelper.openSignInScreen(mContext);
                    }
                });
                break;
            case RowItem.FORYOU_PENDING_FRIENDS:
                PendingRequestsHolder pendingRequestsHolder = (PendingRequestsHolder) holder;
                pendingRequestsHolder.sectionTitleTV.setText(mDataList.get(position).mSkeleton.getTitle());
                pendingRequestsHolder.addFriendsAdapter.setData((ArrayList) mDataList.get(position).mObjectList);
                // Opens FriendsListActivity with pos 1, where the friends row passes 0. This link
                // has no sign-in check.
                pendingRequestsHolder.tvViewMore.setOnClickListener(view -> {
                    Bundle bundle = new Bundle();
                    bundle.putInt("pos", 1);
                    Intent intent = new Intent(mContext, FriendsListActivity.class);
                    intent.putExtras(bundle);
                    mContext.startActivity(intent);
                });
                break;
            case RowItem.CONTINUE_LISTEN:
                ContinueListenHolder continueListenHolder = (ContinueListenHolder) holder;
                continueListenHolder.sectionTitleTV.setText(mDataList.get(position).mSkeleton.getTitle());
                // Continue-listen rows carry Program items, like PROGRAM rows, but no origin tag
                // is set on this adapter.
                continueListenHolder.mProgramAdapter.setData((ArrayList<Program>) mDataList.get(position).mObjectList);
                break;
            case RowItem.FOR_YOU_STORIES: {
                ArrayList<ForYouData> data = (ArrayList<ForYouData>) mDataList.get(position).mObjectList;
                ForYouStoriesHolder forYouStoriesHolder = (ForYouStoriesHolder) holder;
                forYouStoriesHolder.sectionTitleTV.setText(mDataList.get(position).mSkeleton.getTitle());
                forYouStoriesHolder.sectionSubTitleTV.setText(mDataList.get(position).mSkeleton.getSubTitle());
                // The view-more click reads the first item's collection id at tap time, so the
                // payload must be non-empty by then.
                forYouStoriesHolder.tvViewMore.setOnClickListener(v -> {
                    // A non-empty collection id opens TalkStoriesActivity with that id under "id";
                    // otherwise InstrumentSeeAllActivity opens with a launch animation.
                    if (!TextUtils.isEmpty(data.get(0).getCollectionId())) {
                        Bundle bundle = new Bundle();
                        bundle.putString("id", data.get(0).getCollectionId());
                        Intent intent = new Intent(mContext, TalkStoriesActivity.class);
                        intent.putExtras(bundle);
                        mContext.startActivity(intent);
                    } else {
                        IntentHelper.launchWithAnimation(mContext, InstrumentSeeAllActivity.class);
                    }
                });
                forYouStoriesHolder.mForYouStoriesAdapter.setData((ArrayList<ForYouData>) mDataList.get(position).mObjectList);
                break;
            }
            case RowItem.FORYOU_NEWS:
                ForYouNewsHolder.bind(mContext, holder, (ArrayList<ForYouData>) mDataList.get(position).mObjectList, mDataList.get(position).mSkeleton);
                break;
            case RowItem.FORYOU_NOTIFICATIONS:
                ForYouNotificationsHolder forYouNotificationsHolder = (ForYouNotificationsHolder) holder;
                // Opens InboxActivity, then records "Inbox" as a used feature.
                forYouNotificationsHolder.tvViewMore.setOnClickListener(v -> {

                    IntentHelper.launchWithAnimation(mContext, InboxActivity.class);
                    EventHelper.eventFeatureUsed("Inbox");
                });
                forYouNotificationsHolder.mInboxAdapter.setData((ArrayList<ForYouData>) mDataList.get(position).mObjectList);
                break;
            case RowItem.FORYOU_JUMP_TO:
                JumpToHolder jumpToHolder = (JumpToHolder) holder;
                jumpToHolder.sectionTitleTV.setText(mDataList.get(position).mSkeleton.getTitle());
                // Jump-to rows carry Program items, and only the header title and inner adapter
                // are set.
                jumpToHolder.mJumpToAdapter.setData((ArrayList<Program>) mDataList.get(position).mObjectList);
                break;
            case RowItem.ALBUM_NEW_RELEASE:
                // Header handling mirrors the ALBUM row, except that show-all builds its own
                // skeleton list from the feed instead of using mDiscoverList.
                AlbumNewReleaseHolder newReleaseHolder = (AlbumNewReleaseHolder) holder;
                if (newReleaseHolder.sectionTitleTV != null) {
                    newReleaseHolder.sectionTitleTV.setText(mDataList.get(position).mSkeleton.getTitle());
                    newReleaseHolder.sectionSubTitle.setText(mDataList.get(position).mSkeleton.getSubTitle());
                    newReleaseHolder.btnPlay.setVisibility(View.VISIBLE);
                    newReleaseHolder.sectionSubTitle.setVisibility(View.VISIBLE);
                    if (mDataList.get(position).mSkeleton.getHasseeall())
                        newReleaseHolder.sectionShowAll.setVisibility(View.VISIBLE);
                    else newReleaseHolder.sectionShowAll.setVisibility(View.GONE);

                    newReleaseHolder.sectionShowAll.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if(mDataList.get(position).mSkeleton.getTitle().contains("Devotional")){
                                IntentHelper.launch(mContext,DevotionalActivity.class);
                            }else {
                                ArrayList<Skeleton> skeletonData = new ArrayList<>();
                                // Collects the skeleton of every row whose category id equals
                                // "album", ignoring case, in list order. For rows with category
                                // ids album, radio, Album, this yields the first and third
                                // skeletons. Every row must have a non-null skeleton and category
                                // id.
                                for (int i = 0; i < mDataList.size(); i++) {
                                    if (mDataList.get(i).mSkeleton.getCategoryId().equalsIgnoreCase("album") && !mDataList.get(i).mSkeleton.getCategoryId().equalsIgnoreCase("devotional")) {
                                        skeletonData.add(mDataList.get(i).mSkeleton);
                                    }
                                }
                                Bundle bundle = new Bundle();
                                bundle.putParcelableArrayList("data", skeletonData);
                                ((HomeActivityInterface) mContext).onShowAllClicked(newReleaseHolder, bundle);
                            }

                        }
                    });

                    newReleaseHolder.btnPlay.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Helper.shufflePlayAlbums((ArrayList<Album>) mDataList.get(position).mObjectList);
                        }
                    });
                }
                newReleaseHolder.mAlbumAdapter.setData((ArrayList<Album>) mDataList.get(position).mObjectList);
                newReleaseHolder.mAlbumAdapter.setOrigin("ForYou");
                break;
            default:
                // ProgressViewHolder rows and any other type not listed get no binding.
                break;
        }
    }

    /**
     * Returns the viewType stored on the row. Both onCreateViewHolder and the bind switch depend
     * on it being one of the RowItem constants they list.
     */
    @Override
    public int getItemViewType(final int position)
    {
        return mDataList.get(position).viewType;
    }

    /**
     * Uses the adapter position as the id, so a row's id changes when earlier rows are removed, as
     * the info card's close button does.
     */
    @Override
    public long getItemId(int position)
    {
        return position;
    }

    /**
     * A null list and an empty list both give 0 rows.
     */
    @Override
    public int getItemCount()
    {
        return mDataList != null && mDataList.size() > 0 ? mDataList.size() : 0;
    }

    /**
     * Replaces the reference read by the ALBUM show-all click; the list is not copied. Listeners
     * already bound read the field at click time, so they pick up the new list without a rebind.
     */
    public void setDiscoveryData(ArrayList<Skeleton> mDiscoverList) {
        this.mDiscoverList = mDiscoverList;
    }

}
