/*
 * Binds a list of FriendProfile rows into a RecyclerView for several host screens. It picks the
 * row layout from templateID and each row's look from its type string (HEADER, FACEBOOK, WHATSAPP,
 * DEDICATE HEADER, Download, FOOTER, or an ordinary friend). The host screen's class simple name,
 * passed as simpleName, decides how many rows show, what the footer says and where a tap leads. In
 * template 1, ordinary friend rows show a friend-state control that can send a friend request or
 * unblock a user through Volley requests; the row is restyled or removed when the server answers.
 * SearchFilter narrows the shown rows by name, while mDataFilterList keeps the full list that
 * searches run against.
 */
package com.ralrorix.android.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.bumptech.glide.request.RequestOptions;
import com.ralrorix.android.R;
import com.ralrorix.android.activity.AcceptFriendRequestActivity;
import com.ralrorix.android.activity.AddFriendsActivity;
import com.ralrorix.android.activity.BaseActivity;
import com.ralrorix.android.activity.DedicationSenderActivity;
import com.ralrorix.android.activity.FriendsProfileActivity;
import com.ralrorix.android.constant.ApiHelper;
import com.ralrorix.android.data.FriendProfile;
import com.ralrorix.android.fragment.ForYouFragment;
import com.ralrorix.android.fragment.MyRalrorixHomeFragment;
import com.ralrorix.android.interfaces.FriendsListener;
import com.ralrorix.android.interfaces.OnShowMoreClickedListener;
import com.ralrorix.android.network.RequestManager;
import com.ralrorix.android.network.VolleyErrorHandler;
import com.ralrorix.android.network.VolleyRequest;
import com.ralrorix.android.singleton.GlideApp;
import com.ralrorix.android.utils.EventHelper;
import com.ralrorix.android.utils.Helper;
import com.ralrorix.android.utils.IntentHelper;
import com.ralrorix.android.utils.PreferenceManager;
import com.ralrorix.android.utils.ShareHelper;
import com.ralrorix.android.utils.ToastHelper;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * A raw RecyclerView.Adapter, so each bind casts the holder to ItemViewHolder, the only holder
 * type onCreateViewHolder creates.
 */
public class AddFriendsAdapter extends RecyclerView.Adapter {

    /**
     * Rows currently shown, indexed by adapter position; a filter result or setData replaces it.
     */
    private ArrayList<FriendProfile> mDataList;
    private Context mContext;
    /**
     * When true, template-1 friend rows always show the friends-active icon, and tapping the icon
     * sends no request.
     */
    private boolean isFbData;
    /**
     * Simple class name of the host screen. It is compared against ForYouFragment,
     * FriendsProfileActivity, MyRalrorixHomeFragment and DedicationSenderActivity to pick row
     * caps, footer text and tap handling. It must be non-null, since getItemCount calls equals on
     * it.
     */
    private String simpleName;
    /**
     * Supplies the total friend count for the footer on the home screen; it must be set through
     * setOnMyRalrorixShowItemCount before a FOOTER row binds there.
     */
    private MyRalrorixHomeFragment.OnShowItemsCount mOnShowItemsCount;
    /**
     * Supplies the total friend count for the footer on FriendsProfileActivity; it must be set
     * through setOnShowItemCount before a FOOTER row binds there.
     */
    private FriendsProfileActivity.OnShowItemsCount mOShowItemsCount;
    /**
     * Chooses one of three row layouts: 1, 3, or any other value. Only 1 gets the friend-state
     * controls, and 3 skips the footer and header count handling.
     */
    private int templateID;
    /**
     * When true, template-1 friend rows show an unblock button instead of the friend-state icon.
     */
    private boolean isFromBlock;
    RecyclerView recyclerView;

    /**
     * Created lazily by getFilter; setData keeps it pointed at the current full list.
     */
    private SearchFilter mFilter;
    private ArrayList<FriendProfile> mDataFilterList;

    /**
     * Receives taps on rows that no screen-specific branch claims, and on position 0 on
     * DedicationSenderActivity.
     */
    FriendsListener mFriendsListener;

    /**
     * Called when the FOOTER row is tapped on ForYouFragment, FriendsProfileActivity or
     * MyRalrorixHomeFragment, so those screens must set it before the footer can be tapped.
     */
    private OnShowMoreClickedListener mOnShowMoreClickedListener;

    public void setOnShowMoreClickedListener(OnShowMoreClickedListener mOnShowMoreClickedListener) {
        this.mOnShowMoreClickedListener = mOnShowMoreClickedListener;
    }

    /**
     * The id is the position itself, so an item's id changes whenever rows above it are added or
     * removed.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * mDataList may be null, in which case getItemCount reports zero rows.
     */
    public AddFriendsAdapter(Context mContext, ArrayList<FriendProfile> mDataList, String simpleName, int templateID, FriendsListener mFriendsListener, boolean isFbData, RecyclerView recyclerView, boolean isFromBlock) {
        this.mContext = mContext;
        this.mDataList = mDataList;
        // Both fields start as the same list. mDataFilterList is the full list that filtering
        // searches. setData replaces it, while a filter result replaces only mDataList.
        this.mDataFilterList = mDataList;
        this.simpleName = simpleName;
        this.templateID = templateID;
        this.isFbData = isFbData;
        this.isFromBlock = isFromBlock;
        this.recyclerView = recyclerView;
        this.mFriendsListener = mFriendsListener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View mView;
        // templateID alone picks the layout and viewType is not consulted. For example, templateID
        // 2 falls to the else and inflates adapter_add_friends_fb.
        if (templateID == 1) {
            mView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.adapter_add_friends, parent, false);
        } else if (templateID == 3) {
            mView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.adapter_dedicate_friends, parent, false);
        } else {
            mView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.adapter_add_friends_fb, parent, false);
        }
        return new ItemViewHolder(mView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only creates ItemViewHolder instances.
        final ItemViewHolder itemViewHolder = (ItemViewHolder) holder;

        // Only the HEADER check ignores case; the other type names must match exactly, so a type
        // of "footer" falls through to the ordinary friend branch.
        if (mDataList.get(position).getType().equalsIgnoreCase("HEADER")) {
            itemViewHolder.imgFriends.setVisibility(View.VISIBLE);
            itemViewHolder.imgFriends.setBackgroundColor(mContext.getResources().getColor(R.color.activity_background));
            itemViewHolder.imgFriends.setPadding(0, 0, 0, 0);
            GlideApp.with(mContext).load(R.drawable.ic_findfriends)
                    .error(R.drawable.ic_findfriends).into(itemViewHolder.imgFriends);
            itemViewHolder.tvUserName.setText(mContext.getResources().getString(R.string.add_friends));

            // Template 3 leaves the count view alone. For other layouts, findViewById returns null
            // when the inflated layout has no tv_adapter_friends_count, and the catch absorbs the
            // resulting exception so the bind carries on.
            if (templateID != 3) {
                try {
                    itemViewHolder.tvAdapterFriendsCount.setVisibility(View.GONE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (mDataList.get(position).getType().equals("FACEBOOK")) {
            itemViewHolder.imgFriends.setVisibility(View.VISIBLE);
            itemViewHolder.imgFriends.setBackground(mContext.getResources().getDrawable(R.drawable.shape_circle_facebook_bg_fill));
            itemViewHolder.imgFriends.setPadding(mContext.getResources().getDimensionPixelSize(R.dimen.margin_medium_large),
                    mContext.getResources().getDimensionPixelSize(R.dimen.margin_medium_large),
                    mContext.getResources().getDimensionPixelSize(R.dimen.margin_medium_large),
                    mContext.getResources().getDimensionPixelSize(R.dimen.margin_medium_large));

            GlideApp.with(mContext).load(R.drawable.ic_facebook)
                    .error(R.drawable.ic_findfriends).into(itemViewHolder.imgFriends);
            itemViewHolder.tvUserName.setText(mContext.getResources().getString(R.string.facebook));
            itemViewHolder.itemView.setOnClickListener(v -> {
            });
        } else if (mDataList.get(position).getType().equals("WHATSAPP")) {
            itemViewHolder.imgFriends.setVisibility(View.VISIBLE);
            itemViewHolder.imgFriends.setBackground(mContext.getResources().getDrawable(R.drawable.shape_circle_whatsapp_bg_fill));
            itemViewHolder.imgFriends.setPadding(mContext.getResources().getDimensionPixelSize(R.dimen.margin_medium_large),
                    mContext.getResources().getDimensionPixelSize(R.dimen.margin_medium_large),
                    mContext.getResources().getDimensionPixelSize(R.dimen.margin_medium_large),
                    mContext.getResources().getDimensionPixelSize(R.dimen.margin_medium_large));

            GlideApp.with(mContext).load(R.drawable.ic_whatsapp_icon)
                    .error(R.drawable.ic_whatsapp_icon).into(itemViewHolder.imgFriends);
            itemViewHolder.tvUserName.setText(mContext.getResources().getString(R.string.whatsapp));
            // Shares the invite text, built from share_app_message and the app invite link,
            // straight to the WhatsApp package when Helper reports it installed; otherwise a toast
            // asks the user to install it.
            itemViewHolder.itemView.setOnClickListener(v -> {
                if (Helper.whatsAppInstalledOrNot(mContext)) {
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.putExtra(Intent.EXTRA_TEXT, mContext.getString(R.string.share_app_message, ShareHelper.getAppInviteLink(mContext)));
                    shareIntent.setType("text/plain");
                    shareIntent.setPackage("com.whatsapp");
                    mContext.startActivity(shareIntent);
                } else {
                    ToastHelper.showShort(mContext, "Please Install WhatsApp Messenger");
                }
            });

        } else if (mDataList.get(position).getType().equals("DEDICATE HEADER")) {
            itemViewHolder.imgFriends.setPadding(mContext.getResources().getDimensionPixelSize(R.dimen.margin_medium_large),
                    mContext.getResources().getDimensionPixelSize(R.dimen.margin_medium_large),
                    mContext.getResources().getDimensionPixelSize(R.dimen.margin_medium_large),
                    mContext.getResources().getDimensionPixelSize(R.dimen.margin_medium_large));
            itemViewHolder.imgFriends.setVisibility(View.VISIBLE);
            itemViewHolder.imgFriends.setBackground(mContext.getResources().getDrawable(R.drawable.shape_circle_button_bg_fill));
            itemViewHolder.imgFriends.setImageResource(R.drawable.ic_dedication_icon_32x32);
            itemViewHolder.tvUserName.setText(mContext.getResources().getString(R.string.dedicate));
        } else if (mDataList.get(position).getType().equals("Download")) {

            itemViewHolder.imgFriends.setPadding(mContext.getResources().getDimensionPixelSize(R.dimen.margin_medium),
                    mContext.getResources().getDimensionPixelSize(R.dimen.margin_medium),
                    mContext.getResources().getDimensionPixelSize(R.dimen.margin_medium),
                    mContext.getResources().getDimensionPixelSize(R.dimen.margin_medium));
            itemViewHolder.imgFriends.setVisibility(View.VISIBLE);
            itemViewHolder.imgFriends.setBackground(mContext.getResources().getDrawable(R.drawable.shape_circle_white_fill));
            itemViewHolder.imgFriends.setImageResource(R.drawable.ic_download_new);
            itemViewHolder.tvUserName.setText(mContext.getResources().getString(R.string.download));

        } else if (mDataList.get(position).getType().equals("FOOTER")) {
            // Template 3 footers are left untouched; for other templates the image and name are
            // hidden and only the count text shows.
            if (templateID != 3) {
                itemViewHolder.imgFriends.setVisibility(View.GONE);
                itemViewHolder.tvUserName.setVisibility(View.GONE);
                if (simpleName.equals(FriendsProfileActivity.class.getSimpleName())) {
                    // The count listener returns the full total, and 10 is subtracted to get the
                    // friends not shown, so a total of 25 gives "15 +".
                    int remainingItems = mOShowItemsCount.onShowItemsCount() - 10;
                    itemViewHolder.tvFriendsCount.setText(remainingItems + " +");
                } else if (simpleName.equals(MyRalrorixHomeFragment.class.getSimpleName())) {
                    // Same rule for the home screen, using the listener set through
                    // setOnMyRalrorixShowItemCount. A total of 14 shows "4 +".
                    int remainingItems = mOnShowItemsCount.onShowItemsCount() - 10;
                    itemViewHolder.tvFriendsCount.setText(remainingItems + " +");
                } else {
                    // Screens other than these two take the number from the FOOTER profile's own
                    // id field, so an id of 7 shows "7 +".
                    itemViewHolder.tvFriendsCount.setText(String.format("%s +", mDataList.get(position).getId()));
                }
            }
        } else {
            // Ordinary friend row. A profile image URL is loaded with a circle crop, using
            // ic_friends_circle as both placeholder and error image; without a URL, a letter
            // drawable is generated instead.
            itemViewHolder.imgFriends.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(mDataList.get(itemViewHolder.getAdapterPosition()).getProfileImg())) {
                GlideApp.with(mContext).load(mDataList.get(itemViewHolder.getAdapterPosition()).getProfileImg()).
                        apply(RequestOptions.circleCropTransform()).placeholder(R.drawable.ic_friends_circle).error(R.drawable.ic_friends_circle)
                        .into(itemViewHolder.imgFriends);
            } else {
                String mName = mDataList.get(itemViewHolder.getAdapterPosition()).getName().trim();

                // No profile image: show the name's initials instead
                if (!TextUtils.isEmpty(mName)) {
                    // Two or more characters use the first two, so "maya" gives "MA" and "  jo "
                    // trims to "JO"; a single character such as "k" gives "K", and a blank name
                    // gets the fixed "Ra".
                    if (mName.length() > 1) {
                        String initials = mName.substring(0, 2).toUpperCase();
                        itemViewHolder.imgFriends.setImageDrawable(Helper.profileLetterGeneratorForFriends(initials, 45));

                    } else {
                        String initials = mName.substring(0, 1).toUpperCase();
                        itemViewHolder.imgFriends.setImageDrawable(Helper.profileLetterGeneratorForFriends(initials, 45));
                    }
                } else {
                    itemViewHolder.imgFriends.setImageDrawable(Helper.profileLetterGeneratorForFriends("Ra", 45));
                }
            }

            // With an empty name the label text is not set at all; otherwise Helper.toCamelCase
            // formats it.
            if (!TextUtils.isEmpty(mDataList.get(itemViewHolder.getAdapterPosition()).getName()))
                itemViewHolder.tvUserName.setText(Helper.toCamelCase(mDataList.get(itemViewHolder.getAdapterPosition()).getName()));

            // Friend-state controls exist only in template 1. The isfriend value picks the
            // control: 1 shows the friends-active icon, 0 the invite icon, 3 a "requested" button
            // that only toasts, and 2 an "accept" button. Any other value hides both controls and
            // shows the "you" label.
            if (templateID == 1) {
                if (!isFromBlock) {
                    if (!isFbData) {
                        if (mDataList.get(itemViewHolder.getAdapterPosition()).getIsfriend() == 1) {
                            itemViewHolder.ivAddFriend.setVisibility(View.VISIBLE);
                            itemViewHolder.btnAddFriends.setVisibility(View.INVISIBLE);
                            itemViewHolder.ivAddFriend.setImageResource(R.drawable.ic_friends_active);
                        } else if (mDataList.get(itemViewHolder.getAdapterPosition()).getIsfriend() == 0) {
                            itemViewHolder.ivAddFriend.setVisibility(View.VISIBLE);
                            itemViewHolder.btnAddFriends.setVisibility(View.INVISIBLE);
                            itemViewHolder.ivAddFriend.setImageResource(R.drawable.ic_invite_friend);
                        } else if (mDataList.get(itemViewHolder.getAdapterPosition()).getIsfriend() == 3) {
                            itemViewHolder.ivAddFriend.setVisibility(View.INVISIBLE);
                            itemViewHolder.btnAddFriends.setVisibility(View.VISIBLE);
                            itemViewHolder.tvUser.setVisibility(View.INVISIBLE);
                            itemViewHolder.btnAddFriends.setText(mContext.getResources().getString(R.string.requested));
                            itemViewHolder.btnAddFriends.setOnClickListener((v) -> {
                                ToastHelper.showShort(mContext, "Already Request has been sent");
                            });
                        } else if (mDataList.get(itemViewHolder.getAdapterPosition()).getIsfriend() == 2) {
                            itemViewHolder.ivAddFriend.setVisibility(View.INVISIBLE);
                            itemViewHolder.btnAddFriends.setVisibility(View.VISIBLE);
                            itemViewHolder.tvUser.setVisibility(View.INVISIBLE);
                            itemViewHolder.btnAddFriends.setBackground(mContext.getResources().getDrawable(R.drawable.shape_card_btn_bg_fill));
                            itemViewHolder.btnAddFriends.setTextColor(mContext.getResources().getColor(R.color.white));
                            itemViewHolder.btnAddFriends.setText(mContext.getResources().getString(R.string.accept));
                            // Accept passes the sender's rguid, name and image under senderid,
                            // sendername and senderimg to AcceptFriendRequestActivity, reading the
                            // row at tap time.
                            itemViewHolder.btnAddFriends.setOnClickListener((v) -> {

                                Bundle mBundle = new Bundle();
                                mBundle.putString("senderid", mDataList.get(itemViewHolder.getAdapterPosition()).getRguid());
                                mBundle.putString("sendername", mDataList.get(itemViewHolder.getAdapterPosition()).getName());
                                mBundle.putString("senderimg", mDataList.get(itemViewHolder.getAdapterPosition()).getProfileImg());

                                Intent accIntent = new Intent(mContext, AcceptFriendRequestActivity.class);
                                accIntent.putExtras(mBundle);
                                mContext.startActivity(accIntent, mBundle);

                            });
                        } else {
                            itemViewHolder.ivAddFriend.setVisibility(View.INVISIBLE);
                            itemViewHolder.btnAddFriends.setVisibility(View.INVISIBLE);
                            itemViewHolder.tvUser.setVisibility(View.VISIBLE);
                            itemViewHolder.tvUser.setText(mContext.getResources().getString(R.string.you));
                        }
                    } else {
                        // Rows built from Facebook data always show as friends, whatever isfriend
                        // holds.
                        itemViewHolder.ivAddFriend.setVisibility(View.VISIBLE);
                        itemViewHolder.btnAddFriends.setVisibility(View.INVISIBLE);
                        itemViewHolder.ivAddFriend.setImageResource(R.drawable.ic_friends_active);
                    }
                } else {
                    // Blocked-user list: every row shows an unblock button, whatever isfriend
                    // holds.
                    itemViewHolder.ivAddFriend.setVisibility(View.INVISIBLE);
                    itemViewHolder.btnAddFriends.setVisibility(View.VISIBLE);
                    itemViewHolder.tvUser.setVisibility(View.INVISIBLE);
                    itemViewHolder.btnAddFriends.setBackground(mContext.getResources().getDrawable(R.drawable.shape_card_btn_bg_fill));
                    itemViewHolder.btnAddFriends.setTextColor(mContext.getResources().getColor(R.color.white));
                    itemViewHolder.btnAddFriends.setText(mContext.getResources().getString(R.string.unblock));
                    // The button is restyled right after unBlockUser queues the request, before
                    // the server answers; on success the row is then removed from the list.
                    itemViewHolder.btnAddFriends.setOnClickListener((v) -> {
                        unBlockUser(itemViewHolder.getAdapterPosition());
                        itemViewHolder.btnAddFriends.setBackground(mContext.getResources().getDrawable(R.drawable.shape_bg_btn_stroke_white_fill));
                        itemViewHolder.btnAddFriends.setTextColor(mContext.getResources().getColor(R.color.button_bg));
                        itemViewHolder.btnAddFriends.setText(mContext.getResources().getString(R.string.unblock));
                    });
                }

                // Only isfriend 0 sends a request, and never for Facebook data. The icon keeps
                // this listener in every state, so taps in other states do nothing.
                itemViewHolder.ivAddFriend.setOnClickListener((v) -> {
                    if (mDataList.get(itemViewHolder.getAdapterPosition()).getIsfriend() == 0) {
                        if (!isFbData) {
                            sendFriendRequest(itemViewHolder, itemViewHolder.getAdapterPosition());
                        }
                    }
                });
            }
        }

        // The branches are tested in order, so position 0 on ForYou always opens find-friends,
        // whatever its type. The position is read at the tap, as rows above may have been removed.
        itemViewHolder.itemView.setOnClickListener((v) -> {
            int adapterPosition = itemViewHolder.getAdapterPosition();
            // Signed-out users are sent to the sign-in screen instead; when signed in, SEEALL is
            // passed as false.
            if (adapterPosition == 0 && simpleName.equals(ForYouFragment.class.getSimpleName())) {
                if (PreferenceManager.isUserLoggedIn()) {
                    Bundle mBundle = new Bundle();
                    mBundle.putBoolean("SEEALL", false);
                    Intent findfriends = new Intent(mContext, AddFriendsActivity.class);
                    findfriends.putExtras(mBundle);
                    mContext.startActivity(findfriends);
                } else {
                    IntentHelper.openSignInScreen(mContext);
                }
            } else if (!mDataList.get(adapterPosition).getType().equals("FOOTER") && !mDataList.get(adapterPosition).getType().equals("WHATSAPP") && !mDataList.get(adapterPosition).getType().equals("FACEBOOK")
                    && simpleName.equals(ForYouFragment.class.getSimpleName())) {
                // Any other ForYou row except footer, WhatsApp and Facebook opens the friend's
                // profile, passing the whole FriendProfile as the FRIENDS parcelable and "foryou"
                // as from. Signed-out users go to sign-in instead.
                if (PreferenceManager.isUserLoggedIn()) {
                    Bundle mBundle = new Bundle();
                    mBundle.putParcelable("FRIENDS", mDataList.get(adapterPosition));
                    mBundle.putString("from", "foryou");
                    Intent friendsProfileIntent = new Intent(mContext, FriendsProfileActivity.class);
                    friendsProfileIntent.putExtras(mBundle);
                    mContext.startActivity(friendsProfileIntent);
                } else {
                    IntentHelper.openSignInScreen(mContext);
                }
            } else if (mDataList.get(adapterPosition).getType().equals("WHATSAPP")) {
                // WhatsApp taps on any screen share the invite text to WhatsApp, or show a toast
                // when it is not installed.
                if (Helper.whatsAppInstalledOrNot(mContext)) {
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.putExtra(Intent.EXTRA_TEXT, mContext.getString(R.string.share_app_message, ShareHelper.getAppInviteLink(mContext)));
                    shareIntent.setType("text/plain");
                    shareIntent.setPackage("com.whatsapp");
                    mContext.startActivity(shareIntent);
                } else {
                    ToastHelper.showShort(mContext, "Please Install WhatsApp Messenger");
                }
            } else if (mDataList.get(adapterPosition).getType().equals("FACEBOOK")) {
                // Facebook taps open AddFriendsActivity with OPEN_DEFAULT_FACEBOOK set, or the
                // sign-in screen when signed out.
                if (PreferenceManager.isUserLoggedIn()) {
                    Bundle mBundle = new Bundle();
                    mBundle.putBoolean("SEEALL", false);
                    mBundle.putBoolean("OPEN_DEFAULT_FACEBOOK", true);
                    Intent findfriends = new Intent(mContext, AddFriendsActivity.class);
                    findfriends.putExtras(mBundle);
                    mContext.startActivity(findfriends);
                } else {
                    IntentHelper.openSignInScreen(mContext);
                }
            } else if (adapterPosition == 0 && simpleName.equals(DedicationSenderActivity.class.getSimpleName())) {
                // Position 0 on the dedication screen calls mFriendsListener without a null check,
                // so that screen has to pass one.
                mFriendsListener.OnFriendsClicked(itemViewHolder.itemView, itemViewHolder.getAdapterPosition());
            } else if (mDataList.get(adapterPosition).getType().equals("FOOTER") && simpleName.equals(ForYouFragment.class.getSimpleName())) {
                // Footer taps on the three capped screens ask the host for more rows through
                // mOnShowMoreClickedListener.
                mOnShowMoreClickedListener.onShowMoreClicked();
            } else if (mDataList.get(adapterPosition).getType().equals("FOOTER") && simpleName.equals(FriendsProfileActivity.class.getSimpleName())) {
                mOnShowMoreClickedListener.onShowMoreClicked();
            } else if (mDataList.get(adapterPosition).getType().equals("FOOTER") && simpleName.equals(MyRalrorixHomeFragment.class.getSimpleName())) {
                mOnShowMoreClickedListener.onShowMoreClicked();
            } else {
                // Everything else, including footers on other screens, goes to mFriendsListener
                // when one was given.
                if (mFriendsListener != null) {
                    mFriendsListener.OnFriendsClicked(itemViewHolder.itemView, itemViewHolder.getAdapterPosition());
                }
            }
        });
    }


    /**
     * Asks the server to unblock the row's user: inviter is the signed-in user's guid, invitee is
     * the row's rguid, and block is "0". mContext must be a BaseActivity, since the loading dialog
     * is shown and hidden through it on both success and error. Signed-out users go to the sign-in
     * screen and no request is sent.
     */
    private void unBlockUser(int mAdapterPosition) {

        if (PreferenceManager.isUserLoggedIn()) {
            VolleyRequest<JSONObject> mRequest = new VolleyRequest<>(ApiHelper.getFriendRequest(), JSONObject.class, true);
            mRequest.putParam("inviter", PreferenceManager.getRalrorixGuid());
            mRequest.putParam("invitee", mDataList.get(mAdapterPosition).getRguid());
            mRequest.putParam("block", "0");

            mRequest.listener((JSONObject object) -> {

                ((BaseActivity) mContext).hideLoadingDialog();

                if (object != null) {
                    try {
                        EventHelper.eventFriendRequest("UN_BLOCKED");
                        object.optInt("status");

                        String stat = object.optString("statusMsg");
                        ToastHelper.showShort(mContext, stat);
                        // On success the row leaves the shown list. While a filter is active, the
                        // shown list is a separate list, so the same profile is also removed from
                        // the full list; when both are the same list, one removal covers both. The
                        // index used is the position captured at the tap.
                        FriendProfile removed = mDataList.remove(mAdapterPosition);
                        if (mDataFilterList != mDataList) {
                            mDataFilterList.remove(removed);
                        }
                        // Notifying a single removal lets RecyclerView drop just this row and
                        // shift the rows below it up by one.
                        notifyItemRemoved(mAdapterPosition);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            mRequest.errorListener((VolleyError error) -> {
                ((BaseActivity) mContext).hideLoadingDialog();
                VolleyErrorHandler.handle(mContext, mRequest, error, false);
            });
            ((BaseActivity) mContext).showLoadingDialog(true);

            RequestManager.getInstance().addToRequestQueue(mRequest, "API_FRIENDS_FOLLOW_DETAILS");
        } else {
            IntentHelper.openSignInScreen(mContext);
        }
    }

    /**
     * Sends a friend request from the signed-in user to the row's user, without checking sign-in
     * itself. The invitee param is left out when the row has no rguid. On success the given holder
     * switches to the "requested" button and the server's status message is toasted; errors go to
     * VolleyErrorHandler.
     */
    private void sendFriendRequest(ItemViewHolder itemViewHolder, int adapterPosition) {
        VolleyRequest<JSONObject> mRequest = new VolleyRequest<>(ApiHelper.getFriendRequest(), JSONObject.class, true);
        mRequest.putParam("inviter", PreferenceManager.getRalrorixGuid());
        if (!TextUtils.isEmpty(mDataList.get(adapterPosition).getRguid())) {
            mRequest.putParam("invitee", mDataList.get(adapterPosition).getRguid());
        }

        mRequest.listener((JSONObject object) -> {
            if (object != null) {
                try {
                    EventHelper.eventFriendRequest("SENT");
                    object.optInt("status");

                    String stat = object.optString("statusMsg");

                    // Restyles the row to the same "requested" look that isfriend 3 gets in
                    // onBindViewHolder.
                    itemViewHolder.btnAddFriends.setBackground(mContext.getResources().getDrawable(R.drawable.shape_bg_btn_stroke_white_fill));
                    itemViewHolder.btnAddFriends.setTextColor(mContext.getResources().getColor(R.color.button_bg));
                    itemViewHolder.btnAddFriends.setText(mContext.getResources().getString(R.string.requested));
                    itemViewHolder.ivAddFriend.setVisibility(View.INVISIBLE);
                    itemViewHolder.btnAddFriends.setVisibility(View.VISIBLE);
                    itemViewHolder.tvUser.setVisibility(View.INVISIBLE);
                    ToastHelper.showShort(mContext, stat);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        mRequest.errorListener((VolleyError error) -> {
            VolleyErrorHandler.handle(mContext, mRequest, error, false);
        });
        RequestManager.getInstance().addToRequestQueue(mRequest, "API_FRIENDS_REQUEST_DETAILS");
    }

    /**
     * Caps the visible rows by screen: ForYou shows at most 12, FriendsProfileActivity and
     * MyRalrorixHomeFragment at most 11, and other screens show all rows. For example, 20 profiles
     * on ForYou show 12 rows, and 5 profiles show 5. A null list gives 0.
     */
    @Override
    public int getItemCount() {
        if (!(mDataList == null)) {
            if (simpleName.equals(ForYouFragment.class.getSimpleName())) {
                if (mDataList.size() > 12) {
                    return 12;
                } else {
                    return mDataList.size();
                }
            } else if (simpleName.equals(FriendsProfileActivity.class.getSimpleName())) {
                if (mDataList.size() > 11) {
                    return 11;
                } else {
                    return mDataList.size();
                }
            } else if (simpleName.equals(MyRalrorixHomeFragment.class.getSimpleName())) {
                if (mDataList.size() > 11) {
                    return 11;
                } else {
                    return mDataList.size();
                }
            } else {
                return mDataList.size();
            }
        } else {
            return 0;
        }
    }

    /**
     * Every position reports its own view type, so RecyclerView only reuses a holder for the same
     * position number; onCreateViewHolder ignores the type.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    /**
     * Holds the row's views, looked up by id. The layouts differ by template, so any of these may
     * be null when the inflated layout lacks that id.
     */
    protected static class ItemViewHolder extends RecyclerView.ViewHolder {

        TextView tvUserName;
        ImageView imgFriends;
        ConstraintLayout tvAdapterFriendsCount;
        TextView tvFriendsCount;
        ImageView ivAddFriend;
        Button btnAddFriends;
        TextView tvUser;

        public ItemViewHolder(@NonNull View itemView) {
            super(itemView);
            // tv_facebook serves as the name label in every row type, not only the Facebook row.
            tvUserName = itemView.findViewById(R.id.tv_facebook);
            imgFriends = itemView.findViewById(R.id.adapter_friends_image);
            tvAdapterFriendsCount = itemView.findViewById(R.id.tv_adapter_friends_count);
            tvFriendsCount = itemView.findViewById(R.id.tv_friends_count);
            ivAddFriend = itemView.findViewById(R.id.iv_add_friends);
            btnAddFriends = itemView.findViewById(R.id.btn_add_friends);
            tvUser = itemView.findViewById(R.id.tv_user);
        }
    }


    /**
     * Sets the total-count source for the home screen footer; call it before the footer binds.
     */
    public void setOnMyRalrorixShowItemCount(MyRalrorixHomeFragment.OnShowItemsCount mOnShowItemsCount) {
        this.mOnShowItemsCount = mOnShowItemsCount;
    }

    /**
     * Sets the total-count source for the FriendsProfileActivity footer; call it before the footer
     * binds.
     */
    public void setOnShowItemCount(FriendsProfileActivity.OnShowItemsCount mOShowItemsCount) {
        this.mOShowItemsCount = mOShowItemsCount;
    }

    public Filter getFilter() {
        if (mFilter == null) {
            // The filter is created once. A later setData changes the list it searches.
            mFilter = new SearchFilter(mDataFilterList, this);
        }
        return mFilter;
    }

    public void setData(ArrayList<FriendProfile> mData) {
        // Passing the list already held does nothing. A new list replaces the shown rows and
        // becomes the list that filtering searches.
        if (mDataList != mData) {
            mDataList = mData;
            mDataFilterList = mData;
            if (mFilter != null) {
                mFilter.mSearchFilterList = mData;
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Filters by name against mSearchFilterList and hands the result to the adapter by replacing
     * mDataList. As with any Android Filter, performFiltering runs on a worker thread and
     * publishResults on the main thread.
     */
    public static class SearchFilter extends Filter {

        ArrayList<FriendProfile> mSearchFilterList;
        AddFriendsAdapter mAdapter;

        public SearchFilter(ArrayList<FriendProfile> searchFilterList, AddFriendsAdapter adapter) {
            this.mAdapter = adapter;
            this.mSearchFilterList = searchFilterList;
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();

            // Matching is a lowercase substring test on the name, keeping the full list's order.
            // For example, "AN" becomes "an", which matches "Dan" and "Anika" but not "Bob".
            if (constraint != null && constraint.length() > 0) {
                constraint = constraint.toString().toLowerCase();
                ArrayList<FriendProfile> filterList = new ArrayList<>();

                for (int i = 0; i < mSearchFilterList.size(); i++) {
                    if (mSearchFilterList.get(i).getName().toLowerCase().contains(constraint)) {
                        filterList.add(mSearchFilterList.get(i));
                    }
                }

                results.count = filterList.size();
                results.values = filterList;
            } else {
                // A null or empty query returns the full list object itself, not a copy, so the
                // shown list and the full list become the same object again.
                results.count = mSearchFilterList.size();
                results.values = mSearchFilterList;
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Only the shown list changes; mDataFilterList keeps the full list, and getItemCount's
            // caps still apply to the filtered rows.
            mAdapter.mDataList = (ArrayList<FriendProfile>) results.values;
            mAdapter.notifyDataSetChanged();
        }
    }


}
