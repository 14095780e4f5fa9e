/*
 * Binds a list of Radio items to rows, giving rows whose cast type name is "Live" an animated
 * background and a live-radio tap action, and all other rows a profile image and a normal playback
 * tap action. The list is stored as given, and getItemCount reports a null list as zero rows.
 * setData swaps the list and rebinds everything. Each bind sets the visibility of all four image
 * views and both click listeners for its branch, because a recycled holder may still carry the
 * other branch's state. The more button either opens a menu or shares the radio, depending on
 * platform version, pinned-shortcut support and offline mode.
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

import androidx.recyclerview.widget.RecyclerView;

import com.ralrorix.android.R;
import com.ralrorix.android.data.Radio;
import com.ralrorix.android.singleton.GlideApp;
import com.ralrorix.android.utils.EventHelper;
import com.ralrorix.android.utils.Helper;
import com.ralrorix.android.utils.PlaybackHelper;
import com.ralrorix.android.utils.PreferenceManager;
import com.ralrorix.android.utils.ShareHelper;

import java.util.ArrayList;

public class RadioAdapter extends RecyclerView.Adapter {
    /**
     * Stored as passed in, not copied. A null list shows no rows.
     */
    private ArrayList<Radio> mDataList;
    private Context mContext;

    public RadioAdapter(Context context, ArrayList<Radio> dataList){
        this.mContext = context;
        this.mDataList = dataList ;
    }


    /**
     * Acts only when a different list instance is passed, and then reports the whole data set as
     * changed. Passing the same instance again does nothing and sends no notification.
     */
    public void setData(ArrayList dataList) {
        if (mDataList != dataList) {
            this.mDataList = dataList;
            notifyDataSetChanged();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself. The parent is passed
        // only so the layout's params are resolved.
        return new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_radio, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final ItemViewHolder holderItem = (ItemViewHolder)holder;
        // position indexes mDataList directly, so the list must not change size without a matching
        // notify call.
        final Radio radio = mDataList.get(position);

        // The match ignores case, so "live" and "LIVE" also take this branch. Every other name,
        // including other cast types, takes the normal branch.
        if(radio.getCastTypeName().equalsIgnoreCase("Live")){
            holderItem.radioProfileImage.setVisibility(View.INVISIBLE);
            holderItem.radioIndicatorImage.setVisibility(View.INVISIBLE);
            holderItem.liveFeedBgView.setVisibility(View.VISIBLE);
            holderItem.liveRadioIndicatorImage.setVisibility(View.VISIBLE);
            // The background is set from the resource first, so the cast below works on the
            // drawable that this resource produces.
            holderItem.liveFeedBgView.setBackgroundResource(R.drawable.animation_live_radio_list);
            AnimationDrawable frameAnimation = (AnimationDrawable)holderItem.liveFeedBgView.getBackground();
            // Each frame change fades in and out over 1000 ms.
            frameAnimation.setEnterFadeDuration(1000);
            frameAnimation.setExitFadeDuration(1000);
            // The check keeps a rebind from restarting an animation that is already running.
            if (!frameAnimation.isRunning()) {
                frameAnimation.start();
            }
            // Live rows log the event and store the channel id as the live language code before
            // openLiveRadio is called.
            holderItem.itemView.setOnClickListener(view -> {
                EventHelper.logFBEvent("RALRORIX_LIVE_CLICKED", "OneTouch");
                PlaybackHelper.setLiveLanguageCode(radio.getChId());
                PlaybackHelper.openLiveRadio(mContext);
            });
            // In offline mode, the more button on a live row does nothing.
            holderItem.radioMore.setOnClickListener(view -> {
                if(!PreferenceManager.isInOfflineMode()) {
                    ShareHelper.share(mContext, radio);
                }
            });
        }
        else{
            // All four visibilities are reset because this holder may last have been bound as a
            // live row.
            holderItem.radioProfileImage.setVisibility(View.VISIBLE);
            holderItem.radioIndicatorImage.setVisibility(View.VISIBLE);
            holderItem.liveFeedBgView.setVisibility(View.INVISIBLE);
            holderItem.liveRadioIndicatorImage.setVisibility(View.INVISIBLE);
            // The image is loaded only when a URL is present. Otherwise the view shows the default
            // image.
            if (!TextUtils.isEmpty(radio.getProfileImage())) {
                GlideApp.with(mContext)
                        .load(radio.getProfileImage())
                        .placeholder(R.drawable.img_default_square)
                        .error(R.drawable.img_default_square)
                        .into(holderItem.radioProfileImage);
            } else {
                // Clearing cancels any Glide load still pending for this recycled view, so an
                // earlier row's image cannot replace the default after it is set.
                GlideApp.with(mContext).clear(holderItem.radioProfileImage);
                holderItem.radioProfileImage.setImageResource(R.drawable.img_default_square);
            }
            // No event is logged on this path. The cast type name is passed on to playback
            // unchanged.
            holderItem.itemView.setOnClickListener(view -> PlaybackHelper.openRadio(mContext, radio.getChId(), radio.getName(), radio.getCastTypeName(), radio.getProfileImage()));
            holderItem.radioMore.setOnClickListener(view -> {
                // The pin check runs only on API 26 (O) and later. If pinning is supported, the
                // menu always opens. Otherwise the menu opens when online and the radio is shared
                // when offline. For example, on API 28 with pinning unsupported and offline mode
                // on, the radio is shared.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    ShortcutManager shortcutManager = mContext.getSystemService(ShortcutManager.class);
                    if (shortcutManager.isRequestPinShortcutSupported()) {
                        Helper.showRadioMoreMenu(mContext, radio);
                    } else {
                        if(!PreferenceManager.isInOfflineMode()) {
                            Helper.showRadioMoreMenu(mContext, radio);
                        } else{
                            ShareHelper.share(mContext, radio);
                        }
                    }
                } else {
                    if(!PreferenceManager.isInOfflineMode()) {
                        Helper.showRadioMoreMenu(mContext, radio);
                    } else{
                            ShareHelper.share(mContext, radio);
                    }
                }
            });
        }
        // Both branches set the title and language text. The language label is derived from the
        // channel id, not from a language field.
        holderItem.radioTitle.setText(radio.getName());
        holderItem.radioMusicLang.setText(Helper.convertCodeToLanguage(radio.getChId()));
    }

    @Override
    public int getItemCount() {
        // A null list and an empty list both give 0.
        if (mDataList != null && mDataList.size() > 0)
        {
            return mDataList.size();
        }
        else
        {
            return 0;
        }
    }

    /**
     * Looks up the row's views once, when the holder is created, so binds do not search the layout
     * again.
     */
    protected static class ItemViewHolder extends RecyclerView.ViewHolder {

        ImageView radioProfileImage,radioIndicatorImage,radioMore, liveFeedBgView, liveRadioIndicatorImage;
        TextView radioTitle,radioMusicLang;

        public ItemViewHolder(View itemView) {
            super(itemView);

            liveFeedBgView = itemView.findViewById(R.id.live_feed_bg_view);
            liveRadioIndicatorImage = itemView.findViewById(R.id.live_radio_indicator_image);
            // Starts hidden, so a fresh row shows no live background until a bind makes it
            // visible.
            liveFeedBgView.setVisibility(View.INVISIBLE);

            radioProfileImage = (ImageView) itemView.findViewById(R.id.adapter_radio_image);
            radioIndicatorImage = (ImageView) itemView.findViewById(R.id.adapter_radio_indicator_image);
            radioTitle = (TextView) itemView.findViewById(R.id.adapter_radio_title);
            radioMusicLang = (TextView) itemView.findViewById(R.id.adapter_radio_music_lang);
            radioMore = (ImageView) itemView.findViewById(R.id.adapter_radio_more);
        }
    }
}
