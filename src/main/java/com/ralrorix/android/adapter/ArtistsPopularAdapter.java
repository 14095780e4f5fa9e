/*
 * Shows a list of artists, each labelled with a role taken from its cast type code and a profile
 * image or a default drawable. Taps are not handled here; they go to the listener with the row
 * position and its image view, and the caller decides the selection and reports it back through
 * setSelectedIndex, which rebinds every row. Each bind reads the switch_compat toggle from the
 * hosting Activity, so the context must be that Activity. The row's scale, border, text colour and
 * add icon come from the pair of selected-or-not and switch-on-or-off.
 */
package com.ralrorix.android.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrorix.android.R;
import com.ralrorix.android.data.Artist;
import com.ralrorix.android.singleton.GlideApp;

import java.util.ArrayList;

/**
 * Artist picker where at most one position is selected. Each row's look depends on selectedIndex
 * and on the auto-mode switch of the screen's SmartPlArtistsFragment.
 */
public class ArtistsPopularAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Held by reference and must be non-null, since getItemCount calls size on it directly.
     */
    private ArrayList<Artist> myArtistsData;
    private Context mContext;
    /**
     * -1 means nothing is selected, because adapter positions start at 0.
     */
    private int selectedIndex = -1;
    /**
     * Called on every row tap, so it must be non-null.
     */
    private final OnChildItemClickListener listener;

    public ArtistsPopularAdapter( Context context, ArrayList<Artist> data ,OnChildItemClickListener listener) {
        mContext = context;
        myArtistsData = data;
        this.listener = listener;
    }
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder( @NonNull ViewGroup viewGroup, int i ) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.adapter_artists_smart_pl, viewGroup, false);
        return new ItemViewHolder(view);
    }
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof ItemViewHolder) {
            ItemViewHolder itemHolder = (ItemViewHolder) holder;
            // Each bind reads the current artist at this position, so setSelectedIndex and data
            // changes show after a rebind.
            Artist artist = myArtistsData.get(position);
            String artistName = artist.getName();
            String castType = artist.getCastType();
            itemHolder.artistsName.setText(artistName);
            // Codes not listed here leave the label unchanged, so a recycled row keeps the text of
            // the artist it showed before. "S" and "CL" both map to the singer label.
            switch (castType) {
                case "MD":
                    itemHolder.artistsID.setText(R.string.music_dir);
                    break;
                case "A":
                    itemHolder.artistsID.setText(R.string.actor);
                    break;
                case "AC":
                    itemHolder.artistsID.setText(R.string.actress);
                    break;
                case "L":
                    itemHolder.artistsID.setText(R.string.lyricist);
                    break;
                case "S":
                    itemHolder.artistsID.setText(R.string.singer);
                    break;
                case "HI":
                    itemHolder.artistsID.setText(R.string.hindustani);
                    break;
                case "CL":
                    itemHolder.artistsID.setText(R.string.singer);
                    break;
                case "IN":
                    itemHolder.artistsID.setText(R.string.instrumentalist);
                    break;
            }

            // An empty image path still goes through Glide with the default drawable, which also
            // replaces any pending load on a recycled view.
            if(artist.getProfileImage().isEmpty()){
                GlideApp.with(mContext)
                        .load(R.drawable.ic_default_artists)
                        .placeholder(R.drawable.ic_default_artists)
                        .error(R.drawable.ic_default_artists)
                        .into(itemHolder.artistsImage);
            }else {
                GlideApp.with(mContext)
                        .load(artist.getProfileImage())
                        .placeholder(R.drawable.ic_default_artists)
                        .error(R.drawable.ic_default_artists)
                        .into(itemHolder.artistsImage);
            }

            // The switch is the auto-mode toggle of the screen this adapter shows in, so it must
            // already exist when any row binds.
            ToggleButton switchCompat = ((Activity) mContext).findViewById(R.id.switch_compat);
            // With the switch on, every row looks the same: shrunk to 0.8, neutral border and the
            // add icon shown. With the switch off, only the selected row grows back to full size
            // with the accent border and text, and the others stay at 0.8 with no icons. The
            // selected icon is invisible in all four cases.
            if(position == selectedIndex){
                if (switchCompat.isChecked()){
                    itemHolder.artistsImage.setBackground(mContext.getResources().getDrawable(R.drawable.shape_circle_stroke_btn_bg));
                    itemHolder.artistsName.setTextColor(mContext.getResources().getColor(
                            R.color.text_primary));
                    itemHolder.addImg.setVisibility(View.VISIBLE);
                    itemHolder.selectedImg.setVisibility(View.INVISIBLE);
                    // Each scale animates over 500 ms from the row's current scale, so switching
                    // between the two states shrinks or grows the row smoothly.
                    itemHolder.itemView.animate().scaleX(0.8f).scaleY(0.8f).setDuration(500).start();
                }else {
                    itemHolder.itemView.animate().scaleX(1f).scaleY(1f).setDuration(500).start();
                    itemHolder.artistsImage.setBackground(mContext.getResources().getDrawable(R.drawable.shape_card_accent_stroke));
                    itemHolder.artistsName.setTextColor(mContext.getResources().getColor(
                            R.color.colorAccent));
                    itemHolder.addImg.setVisibility(View.INVISIBLE);
                    itemHolder.selectedImg.setVisibility(View.INVISIBLE);
                }
            }else {
                if (switchCompat.isChecked()){
                    itemHolder.artistsImage.setBackground(mContext.getResources().getDrawable(R.drawable.shape_circle_stroke_btn_bg));
                    itemHolder.artistsName.setTextColor(mContext.getResources().getColor(
                            R.color.text_primary));
                    itemHolder.addImg.setVisibility(View.VISIBLE);
                    itemHolder.selectedImg.setVisibility(View.INVISIBLE);
                    itemHolder.itemView.animate().scaleX(0.8f).scaleY(0.8f).setDuration(500).start();
                }
                else {
                    itemHolder.itemView.animate().scaleX(0.8f).scaleY(0.8f).setDuration(500).start();
                    itemHolder.artistsImage.setBackground(mContext.getResources().getDrawable(R.drawable.shape_circle_stroke_btn_bg));
                    itemHolder.artistsName.setTextColor(mContext.getResources().getColor(
                            R.color.text_primary));
                    itemHolder.addImg.setVisibility(View.INVISIBLE);
                    itemHolder.selectedImg.setVisibility(View.INVISIBLE);
                }

            }

            // Passes the position captured at this bind and the image view, so the caller can use
            // the image, for example as a source for its own UI.
            itemHolder.itemView.setOnClickListener(v -> listener.onPositionClick(position,itemHolder.artistsImage));
        }

    }
    @Override
    public int getItemCount() {
        // Rows match the list size one to one; there are no extra header or ad rows.
        return myArtistsData.size();
    }

    public interface OnChildItemClickListener{
        void onPositionClick( int position, View view);
    }

    /**
     * Rebinds all rows because the old and the new selected rows both change look; passing -1
     * clears the selection.
     */
    public void setSelectedIndex( int index) {
        selectedIndex = index;
        notifyDataSetChanged();
    }

    /**
     * Non-static and holds only view lookups; the row is styled in onBindViewHolder.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView artistsID,artistsName;
        ImageView artistsImage, selectedImg, addImg ;
        LinearLayout rootview;

        public ItemViewHolder( @NonNull View v) {
            super(v);
            artistsName =  v.findViewById(R.id.section_channelinfo_line1);
            artistsID =  v.findViewById(R.id.relatedchannelID);
            artistsImage =  v.findViewById(R.id.section_channel_image);
            selectedImg = v.findViewById(R.id.selected_img);
            addImg = v.findViewById(R.id.add_img);
            rootview = v.findViewById(R.id.rootview);
        }
    }
}
