/*
 * Renders a header row for an album's tracks with a song count, total duration and a download
 * switch. The constructor sets the switch from whether all tracks are cached; bind writes the
 * summary, shows a tooltip on the switch and installs the listener that starts the album download.
 */
package com.ralrorix.android.holder;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrorix.android.R;
import com.ralrorix.android.data.Album;
import com.ralrorix.android.tooltip.Tooltip;
import com.ralrorix.android.utils.EventHelper;
import com.ralrorix.android.utils.Helper;
import com.ralrorix.android.utils.TimeStampUtils;
import com.ralrorix.android.utils.ToastHelper;

public class AlbumTrackDownloadHolder extends RecyclerView.ViewHolder {

    public Button sectionShowAll;
    /**
     * Field initialisers run after super(view) has stored itemView, so these lookups see the
     * inflated view.
     */
    public TextView tvSongCount = itemView.findViewById(R.id.tv_song_count);
    private SwitchCompat switchDownload = (SwitchCompat) itemView.findViewById(R.id.switch_privacy);

    public AlbumTrackDownloadHolder(boolean isAllTracksCached, View view) {
        super(view);
        // Set before bind adds a listener, so the initial state never starts a download.
        switchDownload.setChecked(isAllTracksCached);
    }

    public void bind(Context context, RecyclerView.ViewHolder viewHolder, Album album) {
        AlbumTrackDownloadHolder holder = (AlbumTrackDownloadHolder) viewHolder;

        String songCount = album.getTrackCount() + " songs ";
        songCount += "&#160; &#8226; &#160;  " + TimeStampUtils.getDurationStringFromSeconds(album.getTotalDuration());

        // For 12 songs this reads "12 songs", then a bullet between non-breaking spaces, then the
        // duration; Html.fromHtml turns the entities into those characters.
        holder.tvSongCount.setText(Html.fromHtml(songCount));

        Helper.showTooltip(context, holder.switchDownload, "Tap here to download!", Tooltip.Gravity.BOTTOM);

        switchDownload.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(album.getAvailStatus()) {
                if (isChecked) {
                    EventHelper.eventDownloadClicked("Album");
                    Helper.fetchAndDownloadByAlbumId(context, album.getAlbumId());
                }
            }else if (isChecked) {
                ToastHelper.showContentNotAvailableToast(context);
                // Unchecking calls the listener again with false, which matches neither branch, so
                // nothing more runs.
                switchDownload.setChecked(false);
            }
        });
    }
}
