/*
 * Shows radio stations as tiles in one of three forms, chosen by cast type name. A "live" tile has
 * an animated background; tapping it logs an event and opens live radio for the language code in
 * chId. A "create" tile opens the create-station screen, and its more button does nothing. Any
 * other tile shows the station's profile image and opens that station by id. The more button shows
 * the radio menu when pinned shortcuts are supported or the app is online, and otherwise shares
 * the station. Every row finally gets its title and a language label derived from chId.
 */
package com.ralrorix.android.adapter;

import android.content.Context;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrorix.android.R;
import com.ralrorix.android.activity.CreateRadioActivity;
import com.ralrorix.android.data.Radio;
import com.ralrorix.android.singleton.GlideApp;
import com.ralrorix.android.utils.EventHelper;
import com.ralrorix.android.utils.Helper;
import com.ralrorix.android.utils.IntentHelper;
import com.ralrorix.android.utils.PlaybackHelper;
import com.ralrorix.android.utils.PreferenceManager;
import com.ralrorix.android.utils.ShareHelper;

import java.util.ArrayList;

public class OneTouchAdapter extends RecyclerView.Adapter {

    private Context mContext;
    private ArrayList<Radio> mDataList;
    /**
     * Null until setOrigin is called; it is sent as the event parameter when a regular station is
     * tapped.
     */
    private String contentOrigin;

    public OneTouchAdapter(Context context, ArrayList<Radio> radiosList) {
        this.mContext = context;
        this.mDataList = radiosList;
    }

    /**
     * Only a different list reference notifies, and the whole data set is reported as changed.
     */
    public void setData(ArrayList<Radio> data) {
        if (mDataList != data) {
            mDataList = data;
            this.notifyDataSetChanged();
        }
    }

    /**
     * The click lambda reads this field at tap time, so a later call also changes the origin
     * logged by rows already bound.
     */
    public void setOrigin(String contentOrigin) {
        this.contentOrigin = contentOrigin;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflates the radio row layout; the live and create forms reuse it by toggling views.
        return new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_radio, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
        // The cast type name is compared ignoring case, so "Live" and "LIVE" also choose the live
        // form.
        Radio data = mDataList.get(position);

        if (data.getCastTypeName().equalsIgnoreCase("live")) {
            // The profile and indicator views are hidden while the live background and its icon
            // are shown. Each branch sets all four visibilities because holders are recycled
            // between forms.
            itemViewHolder.radioProfileImage.setVisibility(View.INVISIBLE);
            itemViewHolder.radioIndicatorImage.setVisibility(View.INVISIBLE);
            itemViewHolder.liveFeedBgView.setVisibility(View.VISIBLE);
            itemViewHolder.liveRadioIndicatorImage.setVisibility(View.VISIBLE);

            // animation for live feed indicator
            itemViewHolder.liveFeedBgView.setBackgroundResource(R.drawable.animation_live_radio_list);
            // The background is replaced with a fresh animation drawable on each bind, given
            // one-second fades in and out, then started if it is not already running.
            AnimationDrawable animationDrawable = (AnimationDrawable) itemViewHolder.liveFeedBgView.getBackground();
            animationDrawable.setEnterFadeDuration(1000);
            animationDrawable.setExitFadeDuration(1000);
            if (!animationDrawable.isRunning()) {
                animationDrawable.start();
            }
            // indicator animation ends


            GlideApp.with(mContext)
                    .load(R.drawable.img_default_live_radio)
                    .placeholder(R.drawable.img_default_live_radio)
                    .error(R.drawable.img_default_live_radio)
                    .into(itemViewHolder.liveRadioIndicatorImage);

            itemViewHolder.itemView.setOnClickListener(v -> {
                EventHelper.logFBEvent("RALRORIX_LIVE_CLICKED", "OneTouch");
                // The station's chId is stored as the live language code before the live player
                // opens, so the player opens for that language.
                PlaybackHelper.setLiveLanguageCode(data.getChId());
                PlaybackHelper.openLiveRadio(mContext);
            });

            itemViewHolder.radioMore.setOnClickListener(v -> {
                // From Android O, when the launcher supports pinned shortcuts, the full menu is
                // shown even in offline mode. Otherwise the menu is shown only online, and offline
                // mode falls back to sharing the station.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    ShortcutManager manager = mContext.getSystemService(ShortcutManager.class);
                    if (manager.isRequestPinShortcutSupported()) {
                        Helper.showRadioMoreMenu(mContext, data);
                    } else {
                        if (!PreferenceManager.isInOfflineMode()) {
                            Helper.showRadioMoreMenu(mContext, data);
                        } else {
                            ShareHelper.share(mContext, data);
                        }
                    }
                } else {
                    // Before Android O there is no shortcut check, so only offline mode decides
                    // between the menu and sharing.
                    if (!PreferenceManager.isInOfflineMode()) {
                        Helper.showRadioMoreMenu(mContext, data);
                    } else {
                        ShareHelper.share(mContext, data);
                    }
                }
            });
        } else if (data.getCastTypeName().equalsIgnoreCase("create")){

            // The create form reuses the live views, but with a static image and no background
            // animation started here.
            itemViewHolder.radioProfileImage.setVisibility(View.INVISIBLE);
            itemViewHolder.radioIndicatorImage.setVisibility(View.INVISIBLE);
            itemViewHolder.liveFeedBgView.setVisibility(View.VISIBLE);
            itemViewHolder.liveRadioIndicatorImage.setVisibility(View.VISIBLE);


            GlideApp.with(mContext)
                    .load(R.drawable.img_create_station)
                    .placeholder(R.drawable.img_create_station)
                    .error(R.drawable.img_create_station)
                    .into(itemViewHolder.liveRadioIndicatorImage);

            itemViewHolder.itemView.setOnClickListener(v -> {
                IntentHelper.launchWithAnimation(mContext, CreateRadioActivity.class);
            });

            // An empty listener replaces any more-button action left from an earlier bind of this
            // recycled holder.
            itemViewHolder.radioMore.setOnClickListener(v -> {
            });

        } else {
            // A regular station shows its profile image and indicator and hides the live views.
            itemViewHolder.radioProfileImage.setVisibility(View.VISIBLE);
            itemViewHolder.radioIndicatorImage.setVisibility(View.VISIBLE);
            itemViewHolder.liveFeedBgView.setVisibility(View.INVISIBLE);
            itemViewHolder.liveRadioIndicatorImage.setVisibility(View.INVISIBLE);

            itemViewHolder.radioTitle.setText(data.getName());

            if (!TextUtils.isEmpty(data.getProfileImage())) {
                GlideApp.with(mContext)
                        .load(data.getProfileImage())
                        .placeholder(R.drawable.img_default_square)
                        .error(R.drawable.img_default_square)
                        .into(itemViewHolder.radioProfileImage);
            } else {
                // Clearing cancels any Glide load still pending on this recycled view, so it
                // cannot later overwrite the default image set next.
                GlideApp.with(mContext).clear(itemViewHolder.radioProfileImage);
                itemViewHolder.radioProfileImage.setImageResource(R.drawable.img_default_square);
            }

            itemViewHolder.itemView.setOnClickListener(v -> {
                EventHelper.logFBEvent("RALRORIX_ONETOUCH_CLICKED", contentOrigin);
                // The English name is preferred when present, and the display name is used
                // otherwise.
                if (!TextUtils.isEmpty(data.getNameEn())) {
                    PlaybackHelper.openRadio(mContext, data.getChId(), data.getNameEn(), data.getCastTypeName(), data.getProfileImage());
                } else {
                    PlaybackHelper.openRadio(mContext, data.getChId(), data.getName(), data.getCastTypeName(), data.getProfileImage());
                }
            });

            itemViewHolder.radioMore.setOnClickListener(v -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    ShortcutManager manager = mContext.getSystemService(ShortcutManager.class);
                    if (manager.isRequestPinShortcutSupported()) {
                        Helper.showRadioMoreMenu(mContext, data);
                    } else {
                        if (!PreferenceManager.isInOfflineMode()) {
                            Helper.showRadioMoreMenu(mContext, data);
                        } else {
                            ShareHelper.share(mContext, data);
                        }
                    }
                } else {
                    if (!PreferenceManager.isInOfflineMode()) {
                        Helper.showRadioMoreMenu(mContext, data);
                    } else {
                        ShareHelper.share(mContext, data);
                    }
                }
            });

        }

        // Applied after every branch, so the live and create tiles also show the station's name
        // and language.
        itemViewHolder.radioTitle.setText(data.getName());
        // The language label is derived from chId by Helper.convertCodeToLanguage.
        itemViewHolder.radioMusicLang.setText(Helper.convertCodeToLanguage(data.getChId()));

    }

    @Override
    public int getItemCount() {
        // A null or empty list both report zero items.
        return (mDataList != null && mDataList.size() > 0) ? mDataList.size() : 0;
    }

    /**
     * Caches the row's views. The live background starts invisible, and each bind then sets its
     * visibility for the chosen form.
     */
    private class ItemViewHolder extends RecyclerView.ViewHolder {
        ImageView radioProfileImage, radioIndicatorImage, radioMore;
        ImageView liveFeedBgView, liveRadioIndicatorImage;
        TextView radioTitle, radioMusicLang;

        public ItemViewHolder(View itemView) {
            super(itemView);

            liveFeedBgView = itemView.findViewById(R.id.live_feed_bg_view);
            liveRadioIndicatorImage = itemView.findViewById(R.id.live_radio_indicator_image);
            liveFeedBgView.setVisibility(View.INVISIBLE);

            radioProfileImage = (ImageView) itemView.findViewById(R.id.adapter_radio_image);
            radioIndicatorImage = (ImageView) itemView.findViewById(R.id.adapter_radio_indicator_image);
            radioTitle = (TextView) itemView.findViewById(R.id.adapter_radio_title);
            radioMusicLang = (TextView) itemView.findViewById(R.id.adapter_radio_music_lang);
            radioMore = (ImageView) itemView.findViewById(R.id.adapter_radio_more);
        }
    }
}
