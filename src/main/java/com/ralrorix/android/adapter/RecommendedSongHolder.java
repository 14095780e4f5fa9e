/*
 * Caches the views of one item_song_row so each bind reuses them instead of looking them up again.
 * The constructor is private, so create is the only way to build one.
 */
package com.ralrorix.android.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrorix.android.R;

/**
 * Song row of SongRecommendedAdapter: thumbnail with its flip-side "selected" image, title,
 * singers, a checkbox and the more menu. The adapter binds every view.
 */
public class RecommendedSongHolder extends RecyclerView.ViewHolder {

    public View mRootContainer;
    public ImageView ivSongThumb;
    public ImageView ivSongSelected;
    public TextView tvSongTitle;
    public TextView tvSongAlbum;
    public ImageView ivCheckBox;
    public ImageView ivSongMoreMenu;

    /**
     * Every child is found once, when the row is inflated. A recycled holder keeps these same
     * references.
     */
    private RecommendedSongHolder(View view) {
        super(view);
        mRootContainer = view.findViewById(R.id.root_view);
        ivSongThumb = view.findViewById(R.id.iv_song_thumb);
        ivSongSelected = view.findViewById(R.id.iv_song_selected);
        tvSongTitle = view.findViewById(R.id.tv_song_title);
        tvSongAlbum = view.findViewById(R.id.tv_song_album);
        ivCheckBox = view.findViewById(R.id.iv_check_box);
        ivSongMoreMenu = view.findViewById(R.id.iv_song_more_menu);
    }

    public static RecommendedSongHolder create(ViewGroup parent) {
        // Passing parent with attachToRoot false gives the row the parent's layout params, and
        // leaves attaching the view to RecyclerView.
        return new RecommendedSongHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_song_row, parent, false));
    }
}
