/*
 * Lists programs as follow cards, with ad rows mixed in; each card shows a name, a description
 * line, a thumbnail and a follow toggle. getItemViewType picks the row kind from each Program's
 * type string, onCreateViewHolder builds either an ad holder or a program card, and
 * onBindViewHolder fills only program cards. Each bind also adjusts the bottom padding of the
 * RecyclerView passed to the constructor. setOrigin must be called before any program card is
 * bound, because binding calls equalsIgnoreCase on the origin; the same value is passed on when a
 * card opens the program.
 */
package com.ralrorix.android.adapter;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrorix.android.R;
import com.ralrorix.android.activity.ContentDetailActivity;
import com.ralrorix.android.data.Program;
import com.ralrorix.android.holder.AdViewLargeDynamicHolder;
import com.ralrorix.android.singleton.GlideApp;
import com.ralrorix.android.utils.FavoritesHelper;
import com.ralrorix.android.utils.IntentHelper;
import com.ralrorix.android.utils.PreferenceManager;
import com.ralrorix.android.utils.ToastHelper;

import java.util.ArrayList;

public class ProgramFollowAdapter extends RecyclerView.Adapter {

    private Context mContext;
    /**
     * The RecyclerView that shows this adapter. Only its padding and its holder lookup by position
     * are used.
     */
    private RecyclerView mRecyclerView;
    private ArrayList<Program> mDataList;
    /**
     * View type codes returned by getItemViewType and switched on in onCreateViewHolder.
     */
    private static final int AD_LARGE_DYNAMIC = 1;
    private static final int PROGRAM_FEED = 2;
    private String contentOrigin;

    /**
     * The list is kept by reference and not copied.
     */
    public ProgramFollowAdapter(Context context, ArrayList<Program> list, RecyclerView recyclerView) {
        this.mContext = context;
        this.mDataList = list;
        this.mRecyclerView = recyclerView;
    }

    /**
     * Lists are compared by reference. A new list is reported as a changed data set.
     */
    public void setData(ArrayList list) {
        if (mDataList != list) {
            mDataList = list;
            notifyDataSetChanged();
        }
    }

    public void setOrigin(String origin) {
        contentOrigin = origin;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case AD_LARGE_DYNAMIC: {
                // Ad rows get their holder from AdViewLargeDynamicHolder, and every other type
                // code gets a program card.
                return AdViewLargeDynamicHolder.create(mContext, parent);
            }
            default: {
                return new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_program_follow, parent, false));
            }
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        // Binding the last row adds bottom padding equal to the player sheet's peek height, so
        // that row can scroll clear of it. Binding any other row sets it back to 0 only while the
        // last row is not shown. For example, with 10 items, binding position 9 adds the padding.
        if (position == mDataList.size() - 1) {
            mRecyclerView.setPadding(0, 0, 0, mContext.getResources().getDimensionPixelSize(R.dimen.bottom_sheet_player_peek_height));
        } else if (mRecyclerView.findViewHolderForAdapterPosition(mDataList.size() - 1) == null) {
            mRecyclerView.setPadding(0, 0, 0, 0);
        }
        // Ad rows get no binding here beyond the padding step above.
        if (holder.getItemViewType() != AD_LARGE_DYNAMIC) {
            ItemViewHolder itemHolder = (ItemViewHolder) holder;
            // The title uses the program name, while the tap extras use the decoded name.
            itemHolder.tvProgramTitle.setText(mDataList.get(itemHolder.getAdapterPosition()).getProgramName());
            // For the SearchCategory origin the line shows the vendor name instead of counts.
            // Otherwise 30 episodes and 500 followers give 30 Episodes • 500 Followers, 30 and 90
            // give 30 Episodes, and 0 and 500 give 500 Followers. With 0 and 90 the category name
            // is set only when it is non-empty.
            if (contentOrigin.equalsIgnoreCase("SearchCategory"))
                itemHolder.tvProgramDesc.setText(mDataList.get(position).getVendorName());
            else if (mDataList.get(position).getTotalEpisodes() > 0) {
                if (mDataList.get(position).getFollowCount() > 100)
                    itemHolder.tvProgramDesc.setText(Html.fromHtml(mDataList.get(position).getTotalEpisodes() + " Episodes &#160; &#8226; &#160; " + mDataList.get(position).getFollowCount() + " Followers"));
                else
                    itemHolder.tvProgramDesc.setText(mDataList.get(position).getTotalEpisodes() + " Episodes");
            } else if (mDataList.get(position).getFollowCount() > 100) {
                itemHolder.tvProgramDesc.setText(mDataList.get(position).getFollowCount() + " Followers");
            } else {
                if (!TextUtils.isEmpty(mDataList.get(position).getCatName()))
                    itemHolder.tvProgramDesc.setText(mDataList.get(position).getCatName());
            }

            // The 250 thumbnail is tried first, then the 150 one, with the square default while
            // loading, on failure, or when neither is set. The clear call stops a load still
            // pending on a recycled card.
            if (!TextUtils.isEmpty(mDataList.get(position).getProgramThumb250()))
                GlideApp.with(mContext).load(mDataList.get(position).getProgramThumb250()).placeholder(R.drawable.img_default_square).error(R.drawable.img_default_square).into(itemHolder.ivProgramImage);
            else if (!TextUtils.isEmpty(mDataList.get(position).getProgramThumb150()))
                GlideApp.with(mContext).load(mDataList.get(position).getProgramThumb150()).placeholder(R.drawable.img_default_square).error(R.drawable.img_default_square).into(itemHolder.ivProgramImage);
            else {
                GlideApp.with(mContext).clear(itemHolder.ivProgramImage);
                itemHolder.ivProgramImage.setImageResource(R.drawable.img_default_square);
            }

            // Show program follow button
            if (FavoritesHelper.isProgramFav(mDataList.get(position).getProgramId())) {
                itemHolder.tvFollow.setText(R.string.following);
                itemHolder.tvFollow.setTextColor(mContext.getResources().getColor(R.color.white));
                itemHolder.tvFollow.setBackground(mContext.getResources().getDrawable(R.drawable.shape_rect_btn_bg_fill));
            } else {
                itemHolder.tvFollow.setText(R.string.follow);
                itemHolder.tvFollow.setTextColor(mContext.getResources().getColor(R.color.button_bg));
                itemHolder.tvFollow.setBackground(mContext.getResources().getDrawable(R.drawable.shape_rect_btn_bg_stroke));
            }

            // Logged-in users toggle the follow state as read at click time, and others are sent
            // to sign-in.
            itemHolder.tvFollow.setOnClickListener(view -> {
                if (PreferenceManager.isUserLoggedIn()) {
                    if (FavoritesHelper.isProgramFav(mDataList.get(position).getProgramId())) {
                        FavoritesHelper.removeProgramFav(mDataList.get(position).getProgramId(), (success, msg) -> {
                            // The button flips only on success while this holder still shows the
                            // same position. The message is shown either way.
                            if (success && itemHolder.getAdapterPosition() == position) {
                                itemHolder.tvFollow.setText(R.string.follow);
                                itemHolder.tvFollow.setTextColor(mContext.getResources().getColor(R.color.button_bg));
                                itemHolder.tvFollow.setBackground(mContext.getResources().getDrawable(R.drawable.shape_rect_btn_bg_stroke));
                                ToastHelper.showShort(mContext, msg);
                            } else
                                ToastHelper.showShort(mContext, msg);
                        });
                    } else {
                        FavoritesHelper.addProgramFav(mDataList.get(position).getProgramId(), (success, msg) -> {
                            if (success && itemHolder.getAdapterPosition() == position) {
                                itemHolder.tvFollow.setText(R.string.following);
                                itemHolder.tvFollow.setTextColor(mContext.getResources().getColor(R.color.white));
                                itemHolder.tvFollow.setBackground(mContext.getResources().getDrawable(R.drawable.shape_rect_btn_bg_fill));
                                ToastHelper.showShort(mContext, msg);
                            } else
                                ToastHelper.showShort(mContext, msg);
                        });
                    }
                } else
                    IntentHelper.openSignInScreen(mContext);
            });

            // Tapping a card always starts a new ContentDetailActivity with animation, passing the
            // program id, decoded name, 150 thumbnail and origin as extras.
            itemHolder.itemView.setOnClickListener(view -> {
                Bundle bundle = new Bundle();
                bundle.putString("from", mDataList.get(position).getProgramId());
                bundle.putString("load", "program");
                bundle.putString("program_id", mDataList.get(position).getProgramId());
                bundle.putString("program_title", mDataList.get(position).getProgramNameDecoded());
                bundle.putString("program_image", mDataList.get(position).getProgramThumb150());
                bundle.putString("content_origin", contentOrigin);
                IntentHelper.launchWithAnimation(mContext, ContentDetailActivity.class, bundle);
            });
        }
    }

    @Override
    public int getItemViewType(int position) {
        // An item counts as an ad only if its type string is non-empty and equals
        // AD_LARGE_DYNAMIC, ignoring case. A null or any other type makes a program row.
        Program data = mDataList.get(position);
        if (!TextUtils.isEmpty(data.getType()) && data.getType().equalsIgnoreCase("AD_LARGE_DYNAMIC")) {
            return AD_LARGE_DYNAMIC;
        } else
            return PROGRAM_FEED;
    }

    @Override
    public int getItemCount() {
        // A null list and an empty list both give zero rows.
        if (mDataList != null && mDataList.size() > 0)
            return mDataList.size();
        else
            return 0;
    }

    /**
     * Caches the four views of a program card. Ad rows use their own holder type.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView tvProgramTitle, tvProgramDesc, tvFollow;
        ImageView ivProgramImage;

        public ItemViewHolder(View itemView) {
            super(itemView);
            tvProgramTitle = itemView.findViewById(R.id.adapter_program_details_title);
            tvProgramDesc = itemView.findViewById(R.id.adapter_program_count);
            tvFollow = itemView.findViewById(R.id.tv_follow);
            ivProgramImage = itemView.findViewById(R.id.adapter_program_image);
        }
    }
}
