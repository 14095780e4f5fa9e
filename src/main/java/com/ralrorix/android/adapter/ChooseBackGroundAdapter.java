/*
 * Shows a list of background images for a dedication card, tracks which one the user tapped and
 * pages in more items as the list scrolls. The constructor attaches a scroll listener to the given
 * RecyclerView. That listener calls the load-more listener once the last visible row comes within
 * visibleThreshold of the end, then blocks further calls until the caller calls setLoaded. Rows
 * are filled in only when templateId is 3: a HEADER item shows a camera icon, and other items load
 * their image URL or a default square. A tap stores the position as selected, reports it to the
 * click listener and rebinds every row so the highlight moves.
 */
package com.ralrorix.android.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrorix.android.R;
import com.ralrorix.android.data.DedicationCard;
import com.ralrorix.android.interfaces.OnLoadMoreListener;
import com.ralrorix.android.singleton.GlideApp;

import java.util.ArrayList;

public class ChooseBackGroundAdapter extends RecyclerView.Adapter {

    private Context mContext;
    private ArrayList<DedicationCard> dedicationCardList;

    /**
     * Only the value 3 gets rows filled in; with any other id onBindViewHolder leaves the inflated
     * row as it is.
     */
    private int templateId;
    private OnChildItemClickListener mListener;
    private boolean isLyricCard;
    /**
     * -1 means nothing is selected; each bound position is compared with this value to decide
     * whether to draw the highlight frame.
     */
    int selectedPosition = -1;
    private int selectedIndex = 0;
    private OnLoadMoreListener onLoadMoreListener;
    /**
     * Set when a load-more request fires and cleared by setLoaded, so a burst of scroll events
     * sends only one request.
     */
    private boolean loading = false;
    private int totalItemCount = 0;
    /**
     * For example, with 30 items and the last visible row at position 20, 30 <= 20 + 10 holds and
     * loading is triggered.
     */
    private int visibleThreshold = 10;
    private int lastVisibleItem;
    private RecyclerView mRecyclerView;

    public ChooseBackGroundAdapter(Context mContext, ArrayList<DedicationCard> cardList, int templateId,
                                   OnChildItemClickListener mListener, boolean isFromLyrics, RecyclerView rvBgImage) {
        this.mContext = mContext;
        dedicationCardList = cardList;
        this.templateId = templateId;
        this.mListener = mListener;
        this.isLyricCard = isFromLyrics;
        mRecyclerView = rvBgImage;
        // Requests the next page once the last visible item is within the threshold of the end.
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                totalItemCount = recyclerView.getLayoutManager().getItemCount();
                // The cast requires the RecyclerView to use a LinearLayoutManager or a subclass;
                // any other manager throws ClassCastException here.
                lastVisibleItem = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
                if (!loading && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                    if (onLoadMoreListener != null)
                        onLoadMoreListener.onLoadMore();
                    // loading is set even when no listener is registered, so no request fires
                    // until setLoaded is called.
                    loading = true;
                }
            }
        });
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        return new ItemViewHolder(LayoutInflater.from(
                parent.getContext()).inflate(R.layout.item_dedication_card_bg_row, parent, false));


    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        final DedicationCard item = dedicationCardList.get(position);
        if (templateId == 3) {
            ItemViewHolder viewHolder = (ItemViewHolder) holder;
            if (selectedPosition == position) {

                // The selected row gets 4px of padding so imgBg shows around the image as a frame;
                // unselected rows drop the padding and hide imgBg.
                viewHolder.img.setPadding(4, 4, 4, 4);
                viewHolder.imgBg.setVisibility(View.VISIBLE);
            } else {

                viewHolder.imgBg.setVisibility(View.INVISIBLE);
                viewHolder.img.setPadding(0, 0, 0, 0);
            }
            if (item.getType().equals("HEADER")) {
                viewHolder.img.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                GlideApp.with(mContext).load(R.drawable.ic_dedicate_camera_icon)
                        .placeholder(R.drawable.ic_dedicate_camera_icon)
                        .error(R.drawable.ic_dedicate_camera_icon)
                        .into(viewHolder.img);
            } else {
                viewHolder.img.setScaleType(ImageView.ScaleType.FIT_XY);
                if (TextUtils.isEmpty(item.getImage())) {

                    GlideApp.with(mContext).load(R.drawable.img_default_square)
                            .placeholder(R.drawable.img_default_square)
                            .error(R.drawable.img_default_square)
                            .into(viewHolder.img);
                } else {
                    GlideApp.with(mContext).load(item.getImage())
                            .placeholder(R.drawable.img_default_square)
                            .error(R.drawable.img_default_square)
                            .into(viewHolder.img);
                }
            }

            viewHolder.itemView.setOnClickListener(view -> {
                // Stores the position captured at bind time; notifyDataSetChanged rebinds all rows
                // so the previous selection loses its frame.
                selectedPosition = position;
                mListener.onPositionClick(position);
                notifyDataSetChanged();
            });
        }
    }


    /**
     * Call this after a page has loaded; otherwise the scroll listener stays blocked and no
     * further pages are requested.
     */
    public void setLoaded() {
        loading = false;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }


    @Override
    public int getItemCount() {
        return dedicationCardList.size();
    }

    public void setSelectedIndex(int index) {
        selectedIndex = index;
        notifyDataSetChanged();
    }

    public interface OnChildItemClickListener {
        void onPositionClick(int position);
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder {

        ImageView img, imgBg;


        public ItemViewHolder(View itemView) {
            super(itemView);
            img = itemView.findViewById(R.id.dedication_card_img);
            imgBg = itemView.findViewById(R.id.dedication_card_bg);
        }
    }

    public void setData(ArrayList<DedicationCard> cardList) {
        // Only the reference is compared, so passing the same list object after changing its
        // contents does not notify, and the caller must notify the adapter itself.
        if (dedicationCardList != cardList) {
            dedicationCardList = cardList;
            notifyDataSetChanged();
        }
    }

}
