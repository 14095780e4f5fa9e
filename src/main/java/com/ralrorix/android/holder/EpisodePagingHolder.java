/*
 * Fills one episode row with episode and program text, images, a follow button and three click
 * targets. The static bind method writes every view from the given Episode and replaces the
 * listeners left by any earlier bind. boundProgramId holds the program id of the latest bind, and
 * the follow callbacks read it when they finish. Follow state is read from FavoritesHelper twice:
 * once while binding, to style the button, and again at click time, to choose between adding and
 * removing the program.
 */
package com.ralrorix.android.holder;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrorix.android.R;
import com.ralrorix.android.activity.ContentDetailActivity;
import com.ralrorix.android.data.Episode;
import com.ralrorix.android.singleton.GlideApp;
import com.ralrorix.android.utils.FavoritesHelper;
import com.ralrorix.android.utils.IntentHelper;
import com.ralrorix.android.utils.PlaybackHelper;
import com.ralrorix.android.utils.PreferenceManager;
import com.ralrorix.android.utils.TimeStampUtils;
import com.ralrorix.android.utils.ToastHelper;

import java.util.ArrayList;

public class EpisodePagingHolder extends RecyclerView.ViewHolder {

    ImageView ivPodcastImage;
    TextView tvPodcastTitle;
    TextView tvPodcastDesc;
    TextView tvPodcastDuration;
    TextView tvProgramFollow;
    ImageView ivProgramImage;
    TextView tvProgramTitle;
    TextView tvProgramDesc;
    LinearLayout programContainer;
    /**
     * Program id of the episode most recently bound to this holder. Async follow callbacks compare
     * it with their own episode's id, so a holder recycled for another program keeps its button
     * style.
     */
    String boundProgramId;

    public EpisodePagingHolder(View itemView) {
        super(itemView);
        ivPodcastImage = (ImageView) itemView.findViewById(R.id.adapter_episode_podcast_image);
        tvPodcastTitle = (TextView) itemView.findViewById(R.id.adapter_episode_podcast_title);
        tvPodcastDesc = (TextView) itemView.findViewById(R.id.adapter_episode_podcast_desc);
        tvPodcastDuration = (TextView) itemView.findViewById(R.id.adapter_episode_total_duration);
        tvProgramFollow = (TextView) itemView.findViewById(R.id.adapter_episode_program_follow);
        ivProgramImage = (ImageView) itemView.findViewById(R.id.adapter_episode_program_image);
        tvProgramTitle = (TextView) itemView.findViewById(R.id.adapter_episode_program_title);
        tvProgramDesc = (TextView) itemView.findViewById(R.id.adapter_episode_program_desc);
        programContainer = (LinearLayout) itemView.findViewById(R.id.program_container);
    }

    /**
     * Static, so the caller passes the holder it wants to fill. Every view and listener is set on
     * each call, which means nothing from a previous episode stays on a recycled holder.
     */
    public static void bind(Context context, EpisodePagingHolder podCastHolder, Episode episode) {
        podCastHolder.tvPodcastTitle.setText(episode.getPodcastTitleDecoded());
        // The publish timestamp is shown as a time difference rather than as a date.
        podCastHolder.tvPodcastDesc.setText(TimeStampUtils.printTimeDifferenceFromSeconds(episode.getPubdateTmestamp()));
        podCastHolder.tvProgramTitle.setText(episode.getProgramName());
        podCastHolder.tvProgramDesc.setText(episode.getVendorName());
        podCastHolder.boundProgramId = episode.getProgramId();
        // When the total duration is empty, the duration view is hidden.
        if (!TextUtils.isEmpty(episode.getTotalDuration())) {
            // Only the exact string "0" counts as zero here. A value such as "00" is still
            // formatted and shown.
            if (!episode.getTotalDuration().equalsIgnoreCase("0")) {
                podCastHolder.tvPodcastDuration.setText(TimeStampUtils.getDurationFromSeconds(episode.getTotalDuration()));
                podCastHolder.tvPodcastDuration.setVisibility(View.VISIBLE);
            } else {
                podCastHolder.tvPodcastDuration.setVisibility(View.GONE);
            }
        } else {
            podCastHolder.tvPodcastDuration.setVisibility(View.GONE);
        }

        // Glide shows the landscape default while the thumbnail loads and also if the load fails.
        if (!TextUtils.isEmpty(episode.getPodcastThumb250())) {
            GlideApp.with(context).load(episode.getPodcastThumb250())
                    .placeholder(R.drawable.img_default_land)
                    .error(R.drawable.img_default_land).into(podCastHolder.ivPodcastImage);
        } else {
            // Clearing first cancels any Glide load still pending from an earlier bind. Without
            // it, that load could finish later and cover the default image.
            GlideApp.with(context).clear(podCastHolder.ivPodcastImage);
            podCastHolder.ivPodcastImage.setImageResource(R.drawable.img_default_land);
        }

        if (!TextUtils.isEmpty(episode.getProgramThumb150())) {
            GlideApp.with(context).load(episode.getProgramThumb150())
                    .placeholder(R.drawable.img_default_square)
                    .error(R.drawable.img_default_square).into(podCastHolder.ivProgramImage);
        } else {
            GlideApp.with(context).clear(podCastHolder.ivProgramImage);
            podCastHolder.ivProgramImage.setImageResource(R.drawable.img_default_square);
        }

        // Styles the button from the favourite state at bind time: filled with white text when
        // followed, outlined with the button colour when not.
        if (FavoritesHelper.isProgramFav(episode.getProgramId())) {
            podCastHolder.tvProgramFollow.setText(R.string.following);
            podCastHolder.tvProgramFollow.setTextColor(context.getResources().getColor(R.color.white));
            podCastHolder.tvProgramFollow.setBackground(context.getResources().getDrawable(R.drawable.shape_rect_btn_bg_fill));
        } else {
            podCastHolder.tvProgramFollow.setText(R.string.follow);
            podCastHolder.tvProgramFollow.setTextColor(context.getResources().getColor(R.color.button_bg));
            podCastHolder.tvProgramFollow.setBackground(context.getResources().getDrawable(R.drawable.shape_rect_btn_bg_stroke));
        }

        // The favourite state is checked again on each click, so a change made elsewhere after
        // binding still picks the right action. Users who are not logged in are sent to the
        // sign-in screen instead.
        podCastHolder.tvProgramFollow.setOnClickListener(view -> {
            if (PreferenceManager.isUserLoggedIn()) {
                if (FavoritesHelper.isProgramFav(episode.getProgramId())) {
                    FavoritesHelper.removeProgramFav(episode.getProgramId(), (success, message) -> {
                        // On success the button is restyled only if the holder still shows the
                        // same program. The message is toasted in every case, including failure
                        // and a recycled holder.
                        if (success && TextUtils.equals(podCastHolder.boundProgramId, episode.getProgramId())) {
                            podCastHolder.tvProgramFollow.setText(R.string.follow);
                            podCastHolder.tvProgramFollow.setTextColor(context.getResources().getColor(R.color.button_bg));
                            podCastHolder.tvProgramFollow.setBackground(context.getResources().getDrawable(R.drawable.shape_rect_btn_bg_stroke));
                            ToastHelper.showShort(context, message);
                        } else {
                            ToastHelper.showShort(context, message);
                        }
                    });
                } else {
                    FavoritesHelper.addProgramFav(episode.getProgramId(), (success, message) -> {
                        if (success && TextUtils.equals(podCastHolder.boundProgramId, episode.getProgramId())) {
                            podCastHolder.tvProgramFollow.setText(R.string.following);
                            podCastHolder.tvProgramFollow.setTextColor(context.getResources().getColor(R.color.white));
                            podCastHolder.tvProgramFollow.setBackground(context.getResources().getDrawable(R.drawable.shape_rect_btn_bg_fill));
                            ToastHelper.showShort(context, message);
                        } else {
                            ToastHelper.showShort(context, message);
                        }
                    });
                }
            } else {
                IntentHelper.openSignInScreen(context);
            }
        });

        // Tapping the program area opens the program detail screen. The program id goes under both
        // "from" and "program_id", and "content_origin" marks this feed as the source.
        podCastHolder.programContainer.setOnClickListener(view -> {
            Bundle programBundle = new Bundle();
            programBundle.putString("from", episode.getProgramId());
            programBundle.putString("load", "program");
            programBundle.putString("program_id", episode.getProgramId());
            programBundle.putString("program_title", episode.getProgramName());
            programBundle.putString("program_image", episode.getProgramThumb150());
            programBundle.putString("content_origin", "EpisodeFeed");
            IntentHelper.launch(context, ContentDetailActivity.class, programBundle);
        });

        // Tapping the row plays only this episode, as a queue of one starting at index 0.
        podCastHolder.itemView.setOnClickListener(view -> {
            ArrayList<Episode> episodes = new ArrayList<>();
            episodes.add(episode);
            PlaybackHelper.setTalkQueueAndPlay(episodes, 0);
        });
    }
}
