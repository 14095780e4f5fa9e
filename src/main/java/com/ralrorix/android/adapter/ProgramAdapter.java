/*
 * Binds a list of Program objects into RecyclerView cards, each showing a title, a description
 * line, a program thumbnail and a latest-episode image. The card type given to the constructor
 * picks the layout and decides whether a follow button is bound, and both create and bind read it,
 * so it must not be null. Follow clicks go through FavoritesHelper, which both reports and changes
 * the followed state. Card clicks open the program as a fragment inside the hosting
 * ContentDetailActivity, or start a new ContentDetailActivity when the context is some other
 * screen. The origin set by setOrigin is passed along on either route.
 */
package com.ralrorix.android.adapter;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrorix.android.R;
import com.ralrorix.android.activity.ContentDetailActivity;
import com.ralrorix.android.data.Program;
import com.ralrorix.android.fragment.TalkProgramFragment;
import com.ralrorix.android.singleton.GlideApp;
import com.ralrorix.android.utils.FavoritesHelper;
import com.ralrorix.android.utils.IntentHelper;
import com.ralrorix.android.utils.PreferenceManager;
import com.ralrorix.android.utils.ToastHelper;

import java.util.ArrayList;

public class ProgramAdapter extends RecyclerView.Adapter {

    private Context mContext;
    private ArrayList<Program> mDataList;
    /**
     * cardType is matched case-insensitively against fav_program. contentOrigin stays null until
     * setOrigin is called and is then forwarded as-is to the fragment or the launch bundle.
     */
    private String cardType, contentOrigin;

    /**
     * The list is kept by reference and not copied, so later changes to it show only after a
     * notify call or a setData with a different list.
     */
    public ProgramAdapter(Context context, String type, ArrayList<Program> list) {
        this.mContext = context;
        this.mDataList = list;
        this.cardType = type;
    }

    /**
     * Lists are swapped only when a different list object is passed. Passing the same list back,
     * even after changing its contents, triggers no redraw.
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
        View view;
        // Favorite cards use their own layout, and onBindViewHolder leaves the follow button on
        // them unbound.
        if (cardType.equalsIgnoreCase("fav_program"))
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_fav_program, parent, false);
        else
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_program, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        ItemViewHolder itemHolder = (ItemViewHolder) holder;
        itemHolder.tvProgramTitle.setText(mDataList.get(itemHolder.getAdapterPosition()).getProgramNameDecoded());
        // Picks one description line. With 12 episodes and 250 followers it reads 12 Episodes •
        // 250 Followers, and with 12 and 80 only 12 Episodes. With 0 and 150 it reads 150
        // Followers, and with 0 and 80 it shows the category name or an empty string, so a
        // recycled card does not keep the previous program's text.
        if (mDataList.get(position).getTotalEpisodes() > 0) {
            // Html.fromHtml turns the &#160; entities into non-breaking spaces and &#8226; into a
            // bullet. That is why this branch goes through HTML and the plain branches do not.
            if (mDataList.get(position).getFollowCount() > 100)
                itemHolder.tvProgramDesc.setText(Html.fromHtml(mDataList.get(position).getTotalEpisodes() + " Episodes &#160; &#8226; &#160; " + mDataList.get(position).getFollowCount() + " Followers"));
            else
                itemHolder.tvProgramDesc.setText(mDataList.get(position).getTotalEpisodes() + " Episodes");
        } else if (mDataList.get(position).getFollowCount() > 100) {
            itemHolder.tvProgramDesc.setText(mDataList.get(position).getFollowCount() + " Followers");
        } else {
            if (!TextUtils.isEmpty(mDataList.get(position).getCatName()))
                itemHolder.tvProgramDesc.setText(mDataList.get(position).getCatName());
            else
                itemHolder.tvProgramDesc.setText("");
        }

        // Prefers the 250 thumbnail over the 150 one. Both Glide loads show the square default
        // while loading and on failure.
        if (!TextUtils.isEmpty(mDataList.get(position).getProgramThumb250()))
            GlideApp.with(mContext).load(mDataList.get(position).getProgramThumb250()).placeholder(R.drawable.img_default_square).error(R.drawable.img_default_square).into(itemHolder.ivProgramImage);
        else if (!TextUtils.isEmpty(mDataList.get(position).getProgramThumb150()))
            GlideApp.with(mContext).load(mDataList.get(position).getProgramThumb150()).placeholder(R.drawable.img_default_square).error(R.drawable.img_default_square).into(itemHolder.ivProgramImage);
        else {
            // Clearing cancels any load still pending on a recycled holder, so it cannot replace
            // the default image set next.
            GlideApp.with(mContext).clear(itemHolder.ivProgramImage);
            itemHolder.ivProgramImage.setImageResource(R.drawable.img_default_square);
        }

        // The latest-episode image follows the same pattern with the landscape default.
        if (!TextUtils.isEmpty(mDataList.get(position).getEpisodeImg()))
            GlideApp.with(mContext).load(mDataList.get(position).getEpisodeImg()).placeholder(R.drawable.img_default_land).error(R.drawable.img_default_land).into(itemHolder.ivProgramLatestEpisodeImage);
        else {
            GlideApp.with(mContext).clear(itemHolder.ivProgramLatestEpisodeImage);
            itemHolder.ivProgramLatestEpisodeImage.setImageResource(R.drawable.img_default_land);
        }

        if (!cardType.equalsIgnoreCase("fav_program")) {
            // The button style follows the followed state FavoritesHelper reports at bind time:
            // filled with white text when followed, outlined otherwise.
            if (FavoritesHelper.isProgramFav(mDataList.get(position).getProgramId())) {
                itemHolder.tvProgramFollow.setText(R.string.following);
                itemHolder.tvProgramFollow.setTextColor(mContext.getResources().getColor(R.color.white));
                itemHolder.tvProgramFollow.setBackground(mContext.getResources().getDrawable(R.drawable.shape_rect_btn_bg_fill));
            } else {
                itemHolder.tvProgramFollow.setText(R.string.follow);
                itemHolder.tvProgramFollow.setTextColor(mContext.getResources().getColor(R.color.button_bg));
                itemHolder.tvProgramFollow.setBackground(mContext.getResources().getDrawable(R.drawable.shape_rect_btn_bg_stroke));
            }

            itemHolder.tvProgramFollow.setOnClickListener(view -> {
                // Users who are not logged in are sent to sign-in and nothing is changed.
                if (PreferenceManager.isUserLoggedIn()) {
                    // The state is checked again at click time, so the click toggles the current
                    // state rather than the state shown at bind.
                    if (FavoritesHelper.isProgramFav(mDataList.get(position).getProgramId())) {
                        FavoritesHelper.removeProgramFav(mDataList.get(position).getProgramId(), (success, msg) -> {
                            // The button is restyled only on success and only while this holder
                            // still shows the same position. If it has been recycled to another
                            // row, only the toast appears. The message is shown in every case.
                            if (success && itemHolder.getAdapterPosition() == position) {
                                itemHolder.tvProgramFollow.setText(R.string.follow);
                                itemHolder.tvProgramFollow.setTextColor(mContext.getResources().getColor(R.color.button_bg));
                                itemHolder.tvProgramFollow.setBackground(mContext.getResources().getDrawable(R.drawable.shape_rect_btn_bg_stroke));
                                ToastHelper.showShort(mContext, msg);
                            } else
                                ToastHelper.showShort(mContext, msg);
                        });
                    } else {
                        FavoritesHelper.addProgramFav(mDataList.get(position).getProgramId(), (success, msg) -> {
                            if (success && itemHolder.getAdapterPosition() == position) {
                                itemHolder.tvProgramFollow.setText(R.string.following);
                                itemHolder.tvProgramFollow.setTextColor(mContext.getResources().getColor(R.color.white));
                                itemHolder.tvProgramFollow.setBackground(mContext.getResources().getDrawable(R.drawable.shape_rect_btn_bg_fill));
                                ToastHelper.showShort(mContext, msg);
                            } else
                                ToastHelper.showShort(mContext, msg);
                        });
                    }
                } else
                    IntentHelper.openSignInScreen(mContext);
            });
        }

        itemHolder.itemView.setOnClickListener(view -> {
            try {
                // First tries to open the program inside the current ContentDetailActivity. The
                // cast throws ClassCastException when the context is any other screen, and control
                // moves to the catch branch.
                TalkProgramFragment talkProgramFragment = TalkProgramFragment.newInstance(mDataList.get(position), contentOrigin);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // On Lollipop and later the thumbnail takes the program id as its transition
                    // name so it can act as the shared element.
                    itemHolder.ivProgramImage.setTransitionName(mDataList.get(position).getProgramId());
                    ((ContentDetailActivity) mContext).loadProgramFragmentWithTransition(talkProgramFragment, itemHolder.ivProgramImage);
                } else
                    ((ContentDetailActivity) mContext).loadProgramFragment(talkProgramFragment);
            } catch (ClassCastException e) {
                // Fallback that starts a new ContentDetailActivity with the program as string
                // extras. The program id fills both from and program_id and also names the
                // shared-element transition.
                Bundle bundle = new Bundle();
                bundle.putString("from", mDataList.get(position).getProgramId());
                bundle.putString("load", "program");
                bundle.putString("program_id", mDataList.get(position).getProgramId());
                bundle.putString("program_title", mDataList.get(position).getProgramNameDecoded());
                bundle.putString("program_image", mDataList.get(position).getProgramThumb150());
                bundle.putString("content_origin", contentOrigin);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    itemHolder.ivProgramImage.setTransitionName(mDataList.get(position).getProgramId());
                    IntentHelper.launchWithTransition(mContext, ContentDetailActivity.class, bundle, false, itemHolder.ivProgramImage, mDataList.get(position).getProgramId());
                } else
                    IntentHelper.launch(mContext, ContentDetailActivity.class, bundle);
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list and an empty list both count as zero rows.
        if (mDataList != null && mDataList.size() > 0)
            return mDataList.size();
        else
            return 0;
    }

    /**
     * Finds the card's views once per inflated card, so binding does not search the layout again.
     */
    protected static class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView tvProgramTitle, tvProgramDesc, tvProgramFollow;
        ImageView ivProgramImage, ivProgramLatestEpisodeImage;

        public ItemViewHolder(View itemView) {
            super(itemView);
            tvProgramTitle = itemView.findViewById(R.id.tv_program_title);
            tvProgramDesc = itemView.findViewById(R.id.tv_program_desc);
            tvProgramFollow = itemView.findViewById(R.id.tv_program_follow);
            ivProgramImage = itemView.findViewById(R.id.iv_program_thumb);
            ivProgramLatestEpisodeImage = itemView.findViewById(R.id.iv_program_latest_episode_thumb);
        }
    }
}
