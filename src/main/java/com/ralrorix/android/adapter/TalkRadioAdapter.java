/*
 * Shows talk radio categories as coloured cards, each with a play duration that can be changed and
 * a tap that starts playback. Bind styles each card: the category with id all gets an animated
 * background and its duration in large text, and every other card gets a colour chosen by position
 * and shows its name. A duration tap goes through setDurationRequest, which stores the value on
 * the item and sends it to the server, and then the chosen option is highlighted. A card tap logs
 * an analytics event, asks the server for episodes in that category and duration, and hands them
 * to PlaybackHelper to play from the first episode.
 */
package com.ralrorix.android.adapter;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.Group;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Response;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.ralrorix.android.R;
import com.ralrorix.android.constant.ApiHelper;
import com.ralrorix.android.data.Episode;
import com.ralrorix.android.data.TalkRadio;
import com.ralrorix.android.network.RequestManager;
import com.ralrorix.android.network.VolleyErrorHandler;
import com.ralrorix.android.network.VolleyRequest;
import com.ralrorix.android.utils.EventHelper;
import com.ralrorix.android.utils.Helper;
import com.ralrorix.android.utils.Logger;
import com.ralrorix.android.utils.PlaybackHelper;
import com.ralrorix.android.utils.PreferenceManager;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Declared with the raw RecyclerView.Adapter type, so onBindViewHolder casts each holder to
 * ItemViewHolder, the only holder type onCreateViewHolder creates.
 */
public class TalkRadioAdapter extends RecyclerView.Adapter {

    Context mContext;
    /**
     * setDurationRequest edits these items in place, so an item's stored duration is what later
     * binds and the card-tap request read.
     */
    private ArrayList<TalkRadio> mDataList;

    public TalkRadioAdapter(Context mContext, ArrayList<TalkRadio> mDataList) {
        this.mContext = mContext;
        this.mDataList = mDataList;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_talk_radio_new, parent, false);
        // Every row uses one layout and one holder type, whatever the viewType.
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        ItemViewHolder itemHolder = (ItemViewHolder) holder;
        TalkRadio talkRadio = mDataList.get(position);
        itemHolder.radioTitle.setText(talkRadio.getCatName());
        itemHolder.radioCenterTitle.setText(talkRadio.getCatDuration());

        //Animate for ALL Category
        if (talkRadio.getCatId().equalsIgnoreCase("all")) {
            itemHolder.radioCenterTitle.setVisibility(View.VISIBLE);
            itemHolder.radioCenterTitleMin.setVisibility(View.VISIBLE);
            itemHolder.radioTitle.setVisibility(View.GONE);
            itemHolder.radioCenterTitle.setText(talkRadio.getCatDuration());
            // Setting an animation-list resource as the background is what lets the next line cast
            // getBackground to AnimationDrawable.
            itemHolder.radioCardLay.setBackgroundResource(R.drawable.animation_talk_radio_list);
            AnimationDrawable animationDrawable = (AnimationDrawable) itemHolder.radioCardLay.getBackground();
            // Fades of 4000 ms in and 2000 ms out blend the frame changes. start runs only when
            // the animation is not already running, so rebinding the card does not restart it.
            animationDrawable.setEnterFadeDuration(4000);
            animationDrawable.setExitFadeDuration(2000);
            if (animationDrawable != null && !animationDrawable.isRunning()) {
                animationDrawable.start();
            }
        } else {
            
            // Cycles through eight colours by position. Position 10 gives 10 % 8 = 2 and
            // card_color3, and position 8 gives 0 and card_color8. The all card's position counts
            // too, so it shifts which colour its neighbours get.
            int number = position % 8;
            if (number == 0) {
                itemHolder.radioCardLay.setCardBackgroundColor(mContext.getResources().getColor(R.color.card_color8));
            } else if (number == 1) {
                itemHolder.radioCardLay.setCardBackgroundColor(mContext.getResources().getColor(R.color.card_color1));
            } else if (number == 2) {
                itemHolder.radioCardLay.setCardBackgroundColor(mContext.getResources().getColor(R.color.card_color3));
            } else if (number == 3) {
                itemHolder.radioCardLay.setCardBackgroundColor(mContext.getResources().getColor(R.color.card_color4));
            } else if (number == 4) {
                itemHolder.radioCardLay.setCardBackgroundColor(mContext.getResources().getColor(R.color.card_color7));
            } else if (number == 5) {
                itemHolder.radioCardLay.setCardBackgroundColor(mContext.getResources().getColor(R.color.card_color5));
            } else if (number == 6) {
                itemHolder.radioCardLay.setCardBackgroundColor(mContext.getResources().getColor(R.color.card_color6));
            } else if (number == 7) {
                itemHolder.radioCardLay.setCardBackgroundColor(mContext.getResources().getColor(R.color.card_color2));
            }
            // Undoes the all branch's visibility changes, because a recycled holder may previously
            // have shown the all card.
            itemHolder.radioCenterTitle.setVisibility(View.GONE);
            itemHolder.radioCenterTitleMin.setVisibility(View.GONE);
            itemHolder.radioTitle.setVisibility(View.VISIBLE);
            itemHolder.radioTitle.setText(talkRadio.getCatName());
        }

        //update selected duration
        if (talkRadio.getCatDuration().equalsIgnoreCase("30")) {
            setSelectedTV(itemHolder.rb30min, itemHolder.rb45min, itemHolder.rb60min, itemHolder.rb90min, itemHolder.rb120min);
        } else if (talkRadio.getCatDuration().equalsIgnoreCase("45")) {
            setSelectedTV(itemHolder.rb45min, itemHolder.rb30min, itemHolder.rb60min, itemHolder.rb90min, itemHolder.rb120min);
        } else if (talkRadio.getCatDuration().equalsIgnoreCase("60")) {
            setSelectedTV(itemHolder.rb60min, itemHolder.rb30min, itemHolder.rb45min, itemHolder.rb90min, itemHolder.rb120min);
        } else if (talkRadio.getCatDuration().equalsIgnoreCase("90")) {
            setSelectedTV(itemHolder.rb90min, itemHolder.rb30min, itemHolder.rb45min, itemHolder.rb60min, itemHolder.rb120min);
        } else if (talkRadio.getCatDuration().equalsIgnoreCase("120")) {
            setSelectedTV(itemHolder.rb120min, itemHolder.rb30min, itemHolder.rb45min, itemHolder.rb60min, itemHolder.rb90min);
        }

        //more options for duration of category needs to be set and selected
        itemHolder.rb30min.setOnClickListener(view -> {
            setDurationRequest(itemHolder, position, "30");
            setSelectedTV(itemHolder.rb30min, itemHolder.rb45min, itemHolder.rb60min, itemHolder.rb90min, itemHolder.rb120min);
        });

        itemHolder.rb45min.setOnClickListener(view -> {
            setDurationRequest(itemHolder, position, "45");
            setSelectedTV(itemHolder.rb45min, itemHolder.rb30min, itemHolder.rb60min, itemHolder.rb90min, itemHolder.rb120min);
        });

        itemHolder.rb60min.setOnClickListener(view -> {
            setDurationRequest(itemHolder, position, "60");
            setSelectedTV(itemHolder.rb60min, itemHolder.rb30min, itemHolder.rb45min, itemHolder.rb90min, itemHolder.rb120min);
        });

        itemHolder.rb90min.setOnClickListener(view -> {
            setDurationRequest(itemHolder, position, "90");
            setSelectedTV(itemHolder.rb90min, itemHolder.rb30min, itemHolder.rb45min, itemHolder.rb60min, itemHolder.rb120min);
        });

        itemHolder.rb120min.setOnClickListener(view -> {
            setDurationRequest(itemHolder, position, "120");
            setSelectedTV(itemHolder.rb120min, itemHolder.rb30min, itemHolder.rb45min, itemHolder.rb60min, itemHolder.rb90min);
        });

        //popup for more options for category
        itemHolder.radioMoreBtn.setOnClickListener(view -> {
            itemHolder.radioOptionGroup.setVisibility(View.VISIBLE);
        });

        itemHolder.radioOptionClose.setOnClickListener(view -> {
            itemHolder.radioOptionGroup.setVisibility(View.GONE);
        });

        itemHolder.itemView.setOnClickListener(view -> {
            // TextUtils.isEmpty is true for both null and "", so an unnamed category is logged as
            // All.
            if (TextUtils.isEmpty(mDataList.get(position).getCatName())) {
                EventHelper.logFBEvent("RALRORIX_TALK_RADIO_CLICKED", "All");
            } else {
                EventHelper.logFBEvent("RALRORIX_TALK_RADIO_CLICKED", mDataList.get(position).getCatName());

            }
            // Reads the category id and duration from the item at tap time, so a duration changed
            // through the options is used without a rebind.
            VolleyRequest volleyRequest = new VolleyRequest(ApiHelper.getTalkRadioDetails(), String.class, true);
            volleyRequest.putParam("user_id", PreferenceManager.getRalrorixGuid());
            volleyRequest.putParam("device_id", Helper.getDeviceMac());
            volleyRequest.putParam("cat_id", mDataList.get(position).getCatId());
            volleyRequest.putParam("lang", PreferenceManager.getPreferredLanguageCode());
            volleyRequest.putParam("duration", mDataList.get(position).getCatDuration());
            // Expects a JSON object holding a radio_data array, which Gson maps to Episode
            // objects. A missing key or malformed JSON throws, the exception is only logged, and
            // nothing plays.
            volleyRequest.listener((Response.Listener<String>) response -> {
                try {
                    JSONObject object = new JSONObject(response);
                    GsonBuilder gsonBuilder = new GsonBuilder();
                    Gson gson = gsonBuilder.create();
                    ArrayList<Episode> episodeArrayList = gson.fromJson(String.valueOf(object.getJSONArray("radio_data")), new TypeToken<ArrayList<Episode>>() {
                    }.getType());
                    // The video-ad ready flag is set before the queue starts, and playback begins
                    // at index 0.
                    PreferenceManager.setVideoAdReadyStatus(true);
                    PlaybackHelper.setTalkQueueAndPlay(episodeArrayList, 0);
                } catch (Exception e) {
                    Logger.writeExceptionFile(e);
                }
            });

            // Network failures go to VolleyErrorHandler. The request is queued under a fixed tag
            // string.
            volleyRequest.errorListener(error -> VolleyErrorHandler.handle(mContext, volleyRequest, error, true));
            RequestManager.getInstance()
                    .addToRequestQueue(volleyRequest, "API_TALK_RADIO_DETAILS");

        });

    }

    /**
     * Colours the first view with the accent colour and the other four with tint_white. Callers
     * pass the chosen option first and the remaining four options after it.
     */
    private void setSelectedTV(TextView selected, TextView rb30min, TextView rb45min, TextView rb60min, TextView rb90min) {
        selected.setTextColor(mContext.getResources().getColor(R.color.colorAccent));
        rb30min.setTextColor(mContext.getResources().getColor(R.color.tint_white));
        rb45min.setTextColor(mContext.getResources().getColor(R.color.tint_white));
        rb60min.setTextColor(mContext.getResources().getColor(R.color.tint_white));
        rb90min.setTextColor(mContext.getResources().getColor(R.color.tint_white));
    }

    @Override
    public int getItemCount() {
        // Reads the current list, which setData may have replaced.
        return mDataList.size();
    }

    /**
     * Replaces the list only when a different instance is passed, so passing the same instance
     * with changed contents does nothing. A new list is reported as a changed data set.
     */
    public void setData(ArrayList<TalkRadio> mDataList) {

        if (this.mDataList != mDataList) {
            this.mDataList = mDataList;
            notifyDataSetChanged();
        }
    }

    private class ItemViewHolder extends RecyclerView.ViewHolder {

        TextView radioTitle;
        TextView radioCenterTitle;
        TextView radioCenterTitleMin;
        ImageView radioPlayBtn;
        ImageView radioMoreBtn;
        ImageView radioOptionClose;
        Group radioOptionGroup;
        TextView rb30min;
        TextView rb45min;
        TextView rb60min;
        TextView rb90min;
        TextView rb120min;
        CardView radioCardLay;

        public ItemViewHolder(View view) {
            super(view);
            radioCardLay = view.findViewById(R.id.talk_radio_card);
            radioTitle = view.findViewById(R.id.tv_talk_radio_title);
            radioCenterTitle = view.findViewById(R.id.tv_talk_radio_playtime);
            radioCenterTitleMin = view.findViewById(R.id.tv_talk_radio_playtime_min);
            rb30min = view.findViewById(R.id.rb_30min);
            rb45min = view.findViewById(R.id.rb_45min);
            rb60min = view.findViewById(R.id.rb_60min);
            rb90min = view.findViewById(R.id.rb_90min);
            rb120min = view.findViewById(R.id.rb_120min);
            radioPlayBtn = view.findViewById(R.id.radio_play_btn);
            radioMoreBtn = view.findViewById(R.id.iv_talk_radio_more);
            radioOptionClose = view.findViewById(R.id.talk_radio_option_close);
            radioOptionGroup = view.findViewById(R.id.talk_radio_option_group);
        }

    }

    /**
     * Hides the picker, keeps the new value on the item for rebinds and playback, and shows it at
     * once on the "all" card, without waiting for the server. This request names its fields userid
     * and ch_name, and ch_name carries the category id. The response body is ignored, and errors
     * go to VolleyErrorHandler.
     */
    public void setDurationRequest(@NonNull ItemViewHolder holder, int position, String duration) {
        holder.radioOptionGroup.setVisibility(View.GONE);
        mDataList.get(position).setCatDuration(duration);
        if (mDataList.get(position).getCatId().equalsIgnoreCase("all")) {
            holder.radioCenterTitle.setText(duration);
        }
        //Api call to update duration of content
        VolleyRequest volleyRequestDuration = new VolleyRequest(ApiHelper.updateTalkRadioDuration(), String.class, true);
        volleyRequestDuration.putParam("userid", PreferenceManager.getRalrorixGuid());
        volleyRequestDuration.putParam("device_id", Helper.getDeviceMac());
        volleyRequestDuration.putParam("ch_name", mDataList.get(position).getCatId());
        volleyRequestDuration.putParam("duration", duration);
        volleyRequestDuration.listener((Response.Listener<String>) response -> {
            //nothing
        });

        volleyRequestDuration.errorListener(error -> VolleyErrorHandler.handle(mContext, volleyRequestDuration, error, true));
        RequestManager.getInstance()
                .addToRequestQueue(volleyRequestDuration, "API_TALK_RADIO_UPDATE_DURATION");

    }

}
