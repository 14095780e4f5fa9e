/*
 * Binds the header row of a playlist screen: it shows the owner's name and avatar, opens the
 * owner's profile when the avatar area is tapped, and sends a follow request when the follow
 * button is tapped. create inflates the row. bind fills the views and attaches both click
 * listeners. bind also stores the owner's id in friendsRguid, so the follow click, which runs
 * later, sends the id from the most recent bind.
 */
package com.ralrorix.android.holder;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Response;
import com.ralrorix.android.R;
import com.ralrorix.android.activity.BaseActivity;
import com.ralrorix.android.activity.FriendsProfileActivity;
import com.ralrorix.android.constant.ApiHelper;
import com.ralrorix.android.data.Playlist;
import com.ralrorix.android.network.RequestManager;
import com.ralrorix.android.network.VolleyErrorHandler;
import com.ralrorix.android.network.VolleyRequest;
import com.ralrorix.android.singleton.GlideApp;
import com.ralrorix.android.utils.Helper;
import com.ralrorix.android.utils.IntentHelper;
import com.ralrorix.android.utils.Logger;
import com.ralrorix.android.utils.PreferenceManager;
import com.ralrorix.android.utils.ToastHelper;

import org.json.JSONObject;

public class PlaylistHeaderHolder extends RecyclerView.ViewHolder {

    ConstraintLayout btnPublicUser;
    private ImageView ivPlUsrImg;
    private ImageView ivPlUsrImgTxt;
    private TextView tvVendorName;
    private TextView btnVendorFollow;

    /**
     * Sent as the invitee of the follow request. It is emptied when the bound playlist has no user
     * id.
     */
    private String friendsRguid = "";

    public PlaylistHeaderHolder(Context context, View view) {
        super(view);
        btnPublicUser = view.findViewById(R.id.adapter_artists_image_lay);
        ivPlUsrImg = view.findViewById(R.id.adapter_artists_image);
        ivPlUsrImgTxt = view.findViewById(R.id.adapter_artists_image_txt);
        tvVendorName = view.findViewById(R.id.tv_artist_name);
        btnVendorFollow = view.findViewById(R.id.btn_user_follow);
    }

    /**
     * Inflates layout_user_playlist without attaching it to parent, because the RecyclerView
     * attaches holder views itself and parent only supplies layout parameters.
     */
    public static RecyclerView.ViewHolder create(Context context, ViewGroup parent) {
        return new PlaylistHeaderHolder(context, LayoutInflater.from(context).inflate(R.layout.layout_user_playlist, parent, false));
    }


    /**
     * The context must be a BaseActivity, because the follow click casts it. Both listeners are
     * set after the try blocks, so they are attached even when filling the views throws.
     */
    public void bind(final Context context, final Playlist playlist) {
        try {
            // A name that is present is trimmed and passed through Helper.toCamelCase before it is
            // shown.
            if (!TextUtils.isEmpty(playlist.getPlUserName())) {
                tvVendorName.setText(Helper.toCamelCase(playlist.getPlUserName().trim()));
            } else {
                // With no name and a private playlist the text view is not set at all. A null type
                // throws here, and the outer catch then skips the id and avatar steps.
                if (!playlist.getType().equalsIgnoreCase("private"))
                    tvVendorName.setText("Ralrorix User");
            }
            // The id from getPlUsrRguid is taken only when getPlUsrId is non-empty; otherwise an
            // empty invitee is sent on follow.
            if (!TextUtils.isEmpty(playlist.getPlUsrId())) {
                friendsRguid = playlist.getPlUsrRguid();
            } else {
                friendsRguid = "";
            }
            try {
                if (!TextUtils.isEmpty(playlist.getPlUserImage())) {
                    // A URL containing profile_user is not loaded; the row shows a letter avatar
                    // instead, the same as when there is no URL.
                    if (playlist.getPlUserImage().contains("profile_user")) {
                        ivPlUsrImgTxt.setVisibility(View.VISIBLE);
                        // INVISIBLE, unlike GONE, leaves the hidden view still taking up its space
                        // in the layout.
                        ivPlUsrImg.setVisibility(View.INVISIBLE);
                        if (!TextUtils.isEmpty(playlist.getPlUserName().trim())) {
                            // The letter is the first character of the trimmed name, uppercased: "
                            // jazz " gives "J". An empty trimmed name falls back to "R".
                            ivPlUsrImgTxt.setImageDrawable(Helper.profileLetterGenerator(String.valueOf(playlist.getPlUserName().trim().charAt(0)).toUpperCase(), 52));
                        } else {
                            ivPlUsrImgTxt.setImageDrawable(Helper.profileLetterGenerator("R", 52));
                        }
                    } else {
                        ivPlUsrImgTxt.setVisibility(View.INVISIBLE);
                        ivPlUsrImg.setVisibility(View.VISIBLE);
                        // Glide shows img_default_square while the URL loads.
                        GlideApp.with(context)
                                .load(playlist.getPlUserImage())
                                .placeholder(R.drawable.img_default_square)
                                .into(ivPlUsrImg);
                    }
                } else {
                    if (!TextUtils.isEmpty(playlist.getPlUserName().trim())) {
                        ivPlUsrImgTxt.setVisibility(View.VISIBLE);
                        ivPlUsrImg.setVisibility(View.INVISIBLE);
                        ivPlUsrImgTxt.setImageDrawable(Helper.profileLetterGenerator(String.valueOf(playlist.getPlUserName().trim().charAt(0)).toUpperCase(), 52));
                    } else {
                        ivPlUsrImgTxt.setVisibility(View.VISIBLE);
                        ivPlUsrImg.setVisibility(View.INVISIBLE);
                        ivPlUsrImgTxt.setImageDrawable(Helper.profileLetterGenerator("R", 52));
                    }
                }
            } catch (Exception e) {
                // A failure while setting the avatar is only logged and leaves the image views as
                // they were.
                Logger.writeExceptionFile(e);
            }

        } catch (Exception e) {
            Logger.writeExceptionFile(e);
        }

        // The profile extras are read from playlist when the tap happens, not when bind runs.
        btnPublicUser.setOnClickListener(view -> {
            Bundle bundle = new Bundle();
            bundle.putString("from", "public_playlist");
            bundle.putString("friend_ralrorix_id", playlist.getPlUsrId());
            bundle.putString("FRIEND_NAME", playlist.getPlUserName());
            bundle.putString("FRIENDS", playlist.getPlUserImage());
            Intent friendsIntent = new Intent(context, FriendsProfileActivity.class);
            friendsIntent.putExtras(bundle);
            context.startActivity(friendsIntent);
        });

        btnVendorFollow.setOnClickListener(view -> {
            // Logged-out users are sent to sign-in. Otherwise a loading dialog is shown on the
            // BaseActivity and a follow request is queued.
            if (PreferenceManager.isUserLoggedIn()) {
                ((BaseActivity) context).showLoadingDialog(true);
                VolleyRequest userDetailsRequest = new VolleyRequest(ApiHelper.getFriendRequest(), JSONObject.class, true);
                // The signed-in user's id goes in as inviter and friendsRguid goes in as invitee.
                // friendsRguid is read at click time, so it holds the value from the last bind.
                userDetailsRequest.putParam("inviter", PreferenceManager.getRalrorixGuid());
                userDetailsRequest.putParam("invitee", friendsRguid);
                userDetailsRequest.putParam("follow", "1");
                // For any non-null response, the dialog is hidden and statusMsg is shown as a
                // toast. The button is then restyled with a filled background, white text and the
                // label Following.
                userDetailsRequest.listener((Response.Listener<JSONObject>) object -> {
                    if (object != null) {
                        try {
                            ((BaseActivity) context).hideLoadingDialog();
                            object.optInt("status");
                            String message = object.optString("statusMsg");
                            ToastHelper.showShort(context, message);
                            btnVendorFollow.setBackground(context.getResources().getDrawable(R.drawable.shape_rect_btn_bg_fill));
                            btnVendorFollow.setTextColor(context.getResources().getColor(R.color.white));
                            btnVendorFollow.setText("Following");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });
                // Failures are passed to VolleyErrorHandler together with the request.
                userDetailsRequest.errorListener(error -> VolleyErrorHandler.handle(context, userDetailsRequest, error, false));
                RequestManager.getInstance().addToRequestQueue(userDetailsRequest, "API_FRIENDS_FOLLOW_DETAILS");
            } else {
                IntentHelper.openSignInScreen(context);
            }
        });

    }
}
