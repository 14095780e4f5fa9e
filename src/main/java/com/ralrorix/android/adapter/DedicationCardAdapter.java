/*
 * Binds a list of DedicationCard items into a RecyclerView, choosing one layout and one binding
 * path for the whole adapter from templateId rather than from a per-item view type. Template 4
 * shows saved cards with preview, edit and share actions. Template 1 shows selectable mood chips,
 * template 2 shows card rows (or lyric cards when isLyricCard is set) that open the sender screen,
 * and template 3 shows background images where a HEADER item gets a camera icon. A scroll listener
 * on the passed RecyclerView asks the OnLoadMoreListener for the next page and then blocks further
 * requests until setLoaded is called. selectedIndex drives the template 1 highlight and is changed
 * through setSelectedIndex, which rebinds every row.
 */
package com.ralrorix.android.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrorix.android.R;
import com.ralrorix.android.activity.BaseActivity;
import com.ralrorix.android.activity.DedicationPreviewActivity;
import com.ralrorix.android.activity.DedicationSenderActivity;
import com.ralrorix.android.data.DedicationCard;
import com.ralrorix.android.holder.DedicationHolder;
import com.ralrorix.android.interfaces.OnLoadMoreListener;
import com.ralrorix.android.singleton.GlideApp;
import com.ralrorix.android.utils.Helper;
import com.ralrorix.android.utils.IntentHelper;

import java.util.ArrayList;

public class DedicationCardAdapter extends RecyclerView.Adapter {
    private Context mContext;
    private ArrayList<DedicationCard> dedicationCardList;
    /**
     * Position of the highlighted mood chip in template 1; starts on the first item.
     */
    private int selectedIndex = 0;
    /**
     * Picks the layout and binding for every row: 1 to 4 are handled, and any other value inflates
     * the moods row but binds nothing into it.
     */
    private int templateId;
    private OnChildItemClickListener mListener;

    /**
     * Set to true as soon as a load-more request fires and cleared only by setLoaded, so scroll
     * events in between do not fire the listener again.
     */
    private boolean loading = false;
    private int totalItemCount = 0;
    /**
     * How many items from the end of the list a scroll may come before the next page is requested.
     * For example, with 30 items and last visible position 20, 30 <= 20 + 10 holds and a load is
     * requested.
     */
    private int visibleThreshold = 10;
    private int lastVisibleItem;
    private OnLoadMoreListener onLoadMoreListener;
    private RecyclerView mRecyclerView;
    private boolean isLyricCard;

    /**
     * Reports the adapter position of a tapped row; used by templates 1 and 3 for the whole row
     * and by template 2 for its share icon.
     */
    public interface OnChildItemClickListener {
        void onPositionClick(int position);
    }


    /**
     * Registers the scroll listener right away, so the RecyclerView must already have a
     * LinearLayoutManager when scrolling starts; another layout manager type fails the cast in
     * onScrolled.
     */
    public DedicationCardAdapter(Context mContext, ArrayList<DedicationCard> dedicationCardList, int templateId, OnChildItemClickListener mListener, boolean isLyricCard, RecyclerView mRecyclerView) {
        this.mContext = mContext;
        this.dedicationCardList = dedicationCardList;
        this.templateId = templateId;
        this.mListener = mListener;
        this.isLyricCard = isLyricCard;

        this.mRecyclerView = mRecyclerView;
        this.mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Counts are read from the layout manager on every scroll event, so appended pages
                // are taken into account without extra calls.
                totalItemCount = recyclerView
                        .getLayoutManager().getItemCount();
                lastVisibleItem = ((LinearLayoutManager)
                        recyclerView.getLayoutManager())
                        .findLastVisibleItemPosition();

                // Ask for the next page once the end of the list comes within the threshold
                if (!loading
                        && totalItemCount <= (lastVisibleItem + visibleThreshold)
                ) {
                        if (onLoadMoreListener != null) {
                            onLoadMoreListener.onLoadMore();
                        }
                    // The flag is set even when no listener is registered, so a listener attached
                    // later still waits for setLoaded before it is first called.
                    loading = true;
                }

            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The holder class chosen here must match the cast in onBindViewHolder: template 4 builds
        // a DedicationHolder and all others build an ItemViewHolder.
        switch (templateId) {

            case 4: {
                return new DedicationHolder(LayoutInflater.from(mContext)
                        .inflate(R.layout.item_dedication_card, parent, false));
            }
            case 1: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_dedication_moods_row, parent, false);
                return new ItemViewHolder(view);
            }
            case 2: {
                if(!isLyricCard) {
                    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_dedication_card_row, parent, false);
                    return new ItemViewHolder(view);
                } else {
                    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_dedication_lyric_card, parent, false);
                    return new ItemViewHolder(view);
                }

            }
            case 3: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_dedication_card_bg_row, parent, false);
                return new ItemViewHolder(view);
            }
            default: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_dedication_moods_row, parent, false);
                return new ItemViewHolder(view);
            }
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The card is fetched before the switch, so position must be inside the current list even
        // for the default template, which binds nothing.
        DedicationCard dedicationCard = dedicationCardList.get(position);

        switch (templateId) {

            case 4: {
                DedicationHolder viewHolder = (DedicationHolder) holder;
                viewHolder.title.setText(dedicationCard.getSongName());
                viewHolder.subtitle.setText(dedicationCard.getAlbumName());

                // With a preview image, that image goes into the card view; without one, the
                // default square drawable is loaded instead. The song icon is loaded in both
                // branches.
                if (!TextUtils.isEmpty(dedicationCard.getPreviewImg())) {
                    GlideApp.with(mContext)
                            .load(dedicationCard.getPreviewImg())
                            .placeholder(R.drawable.img_default_square)
                            .error(R.drawable.img_default_square)
                            .into(viewHolder.cardImage);
                    GlideApp.with(mContext)
                            .load(dedicationCard.getIconimg())
                            .placeholder(R.drawable.img_default_square)
                            .error(R.drawable.img_default_square)
                            .into(viewHolder.songImage);
                } else {
                    GlideApp.with(mContext)
                            .load(R.drawable.img_default_square)
                            .placeholder(R.drawable.img_default_square)
                            .error(R.drawable.img_default_square)
                            .into(viewHolder.cardImage);
                    GlideApp.with(mContext)
                            .load(dedicationCard.getIconimg())
                            .placeholder(R.drawable.img_default_square)
                            .error(R.drawable.img_default_square)
                            .into(viewHolder.songImage);
                }

                // The same editable flag decides below whether the edit container opens the sender
                // or the preview, so the label and the action stay in step.
                if (dedicationCard.getEditable()) {
                    viewHolder.ivEdit.setImageResource(R.drawable.ic_edit_line);
                    viewHolder.tvEdit.setText("Edit");
                } else {
                    viewHolder.ivEdit.setImageResource(R.drawable.ic_preview_line);
                    viewHolder.tvEdit.setText("Preview");
                }

                // A row tap opens the preview screen for this card with isSaved set to true;
                // mContext must be a BaseActivity or the cast fails.
                viewHolder.itemView.setOnClickListener(v -> {
                    Intent intent = new Intent(mContext, DedicationPreviewActivity.class);
                    intent.putExtra("songId", dedicationCard.getSongId());
                    intent.putExtra("cardId", dedicationCard.getCardId());
                    intent.putExtra("cardImage", dedicationCard.getPreviewImg());
                    intent.putExtra("songName", dedicationCard.getSongName());
                    intent.putExtra("albumName", dedicationCard.getAlbumName());
                    intent.putExtra("chId", dedicationCard.getChId());
                    intent.putExtra("isSaved", true);
                    ((BaseActivity) mContext).startActivity(intent);
                });

                // For an editable card, only the card id is passed to the sender screen under the
                // key "data"; otherwise the same preview intent as the row tap is built.
                viewHolder.containerEdit.setOnClickListener(v -> {
                    if (dedicationCard.getEditable()) {
                        String data = dedicationCard.getCardId();
                        Bundle bundle = new Bundle();
                        bundle.putString("data", data);
                        IntentHelper.launch(mContext, DedicationSenderActivity.class, bundle);
                    } else {
                        Intent intent = new Intent(mContext, DedicationPreviewActivity.class);
                        intent.putExtra("songId", dedicationCard.getSongId());
                        intent.putExtra("cardId", dedicationCard.getCardId());
                        intent.putExtra("cardImage", dedicationCard.getPreviewImg());
                        intent.putExtra("songName", dedicationCard.getSongName());
                        intent.putExtra("albumName", dedicationCard.getAlbumName());
                        intent.putExtra("chId", dedicationCard.getChId());
                        intent.putExtra("isSaved", true);
                        ((BaseActivity) mContext).startActivity(intent);
                    }
                });

                viewHolder.containerLike.setOnClickListener(v -> {
                });

                // Share and WhatsApp go through the same dialog helper and differ only in the mode
                // string passed.
                viewHolder.containerShare.setOnClickListener(v -> {
                    Helper.showDedicationShareDialog(mContext, dedicationCard, "SHARE_COMMON");
                });

                viewHolder.containerWhatsapp.setOnClickListener(v -> {
                    Helper.showDedicationShareDialog(mContext, dedicationCard, "SHARE_WHATSAPP");
                });
                break;
            }

            case 1: {
                ItemViewHolder viewHolder = (ItemViewHolder) holder;
                // Only the row at selectedIndex gets the accent fill and every other row gets the
                // secondary fill, so a recycled holder never keeps an old highlight.
                if (position == selectedIndex)
                    viewHolder.moodsName.setBackground(mContext.getResources().getDrawable(R.drawable.shape_card_accent_fill));
                else {
                    viewHolder.moodsName.setBackground(mContext.getResources().getDrawable(R.drawable.shape_card_text_secondary_fill));
                }
                viewHolder.moodsName.setText(dedicationCard.getTitle());
                // The position is captured at bind time; it stays correct because selection and
                // data changes call notifyDataSetChanged, which rebinds all rows.
                viewHolder.itemView.setOnClickListener(v -> mListener.onPositionClick(position));
                break;
            }
            case 2: {
                ItemViewHolder viewHolder = (ItemViewHolder) holder;
                if (!TextUtils.isEmpty(dedicationCard.getPreviewImg())) {
                    GlideApp.with(mContext)
                            .load(dedicationCard.getPreviewImg())
                            .placeholder(R.drawable.img_default_square)
                            .error(R.drawable.img_default_square)
                            .into(viewHolder.img);
                } else {
                    GlideApp.with(mContext)
                            .load(R.drawable.img_default_square)
                            .placeholder(R.drawable.img_default_square)
                            .error(R.drawable.img_default_square)
                            .into(viewHolder.img);
                }
                viewHolder.img.setVisibility(View.VISIBLE);
                viewHolder.title.setText(dedicationCard.getSongName());
                viewHolder.subtitle.setText(dedicationCard.getAlbumName());
                viewHolder.imgShareDedication.setOnClickListener(view -> {
                    if (templateId == 2) {
                        mListener.onPositionClick(position);
                    }
                });
                // The card is read from the current list at click time, and its id is passed to
                // the sender screen under the key "data".
                viewHolder.itemView.setOnClickListener(v -> {
                    String data = dedicationCardList.get(position).getCardId();
                    Bundle bundle = new Bundle();
                    bundle.putString("data", data);
                    IntentHelper.launch(mContext, DedicationSenderActivity.class, bundle);
                });
                break;
            }
            case 3: {
                ItemViewHolder viewHolder = (ItemViewHolder) holder;
                // getType must not be null here. The scale type is set in both branches because
                // holders are recycled between header and image items.
                if (dedicationCard.getType().equals("HEADER")) {
                    viewHolder.img.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    GlideApp.with(mContext)
                            .load(R.drawable.ic_dedicate_camera_icon)
                            .placeholder(R.drawable.ic_dedicate_camera_icon)
                            .error(R.drawable.ic_dedicate_camera_icon)
                            .into(viewHolder.img);
                } else {
                    viewHolder.img.setScaleType(ImageView.ScaleType.FIT_XY);
                    // A card with no image URL gets the default square drawable instead of a
                    // request for an empty address.
                    if (TextUtils.isEmpty(dedicationCard.getImage())) {
                        GlideApp.with(mContext)
                                .load(R.drawable.img_default_square)
                                .placeholder(R.drawable.img_default_square)
                                .error(R.drawable.img_default_square)
                                .into(viewHolder.img);

                    } else {
                        GlideApp.with(mContext)
                                .load(dedicationCard.getImage())
                                .placeholder(R.drawable.img_default_square)
                                .error(R.drawable.img_default_square)
                                .into(viewHolder.img);
                    }
                }
                viewHolder.itemView.setOnClickListener(v -> mListener.onPositionClick(position));
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public int getItemCount() {
        return dedicationCardList.size();
    }

    /**
     * Looks up every view id any of the template layouts may contain; ids missing from the
     * inflated layout leave their field null, so each template touches only its own views.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder {
        ImageView img, imgShareDedication;
        TextView moodsName,title, subtitle, dedicationFontType;

        public ItemViewHolder(View view) {
            super(view);

            img = view.findViewById(R.id.dedication_card_img);
            title = view.findViewById(R.id.dedication_card_title);
            subtitle = view.findViewById(R.id.dedication_card_sub_title);
            moodsName = view.findViewById(R.id.suggested_name);
            dedicationFontType = view.findViewById(R.id.dedication_font_type);
            imgShareDedication = view.findViewById(R.id.img_share_dedication);
        }
    }

    /**
     * Must be called after a requested page has been handled, or the scroll listener never
     * requests another page.
     */
    public void setLoaded() {
        loading = false;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }

    /**
     * notifyDataSetChanged rebinds every row, so the old highlighted chip loses its accent fill as
     * the new one gains it.
     */
    public void setSelectedIndex(int index) {
        this.selectedIndex = index;
        notifyDataSetChanged();
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Passing the same list instance does nothing, so items changed inside the current list need
     * their own notify call. A new list is reported as a changed data set.
     */
    public void setData(ArrayList<DedicationCard> dedicationCardList) {
        if (this.dedicationCardList != dedicationCardList) {
            this.dedicationCardList = dedicationCardList;
            notifyDataSetChanged();
        }
    }
}
