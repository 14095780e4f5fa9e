package com.ralrorix.android.holder;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrorix.android.R;

/**
 * Empty row as tall as the player sheet with its menu, so the last real row can scroll clear of
 * the player.
 */
public class PaddingHolder extends RecyclerView.ViewHolder {

    private PaddingHolder(View view) {
        super(view);
    }

    public static PaddingHolder create(ViewGroup parent) {
        View view = new View(parent.getContext());
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                parent.getResources().getDimensionPixelSize(R.dimen.bottom_sheet_player_with_menu_peek_height)));
        return new PaddingHolder(view);
    }
}
