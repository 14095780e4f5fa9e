/*
 * Shows programs as exclusive cards with a text line and a thumbnail, and opens a program when a
 * card is tapped. A tap shows the program as a fragment inside the hosting ContentDetailActivity,
 * or starts a new ContentDetailActivity when the context is another screen. The origin on both
 * routes is fixed to MusicHome_Exclusive rather than set by the caller.
 */
package com.ralrorix.android.adapter;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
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
import com.ralrorix.android.utils.IntentHelper;

import java.util.ArrayList;

public class ProgramExclusiveAdapter extends RecyclerView.Adapter {
    private Context mContext;
    private ArrayList<Program> mDataList;

    /**
     * The list is kept by reference. It may be null, which getItemCount treats as empty.
     */
    public ProgramExclusiveAdapter(Context context, ArrayList<Program> dataList) {
        this.mContext = context;
        this.mDataList = dataList;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // There is only one view type, so viewType is ignored.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_exclusive, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        ItemViewHolder itemHolder = (ItemViewHolder) holder;
        // If the context is not a ContentDetailActivity, the cast throws ClassCastException and
        // the tap falls through to starting a new activity.
        itemHolder.itemView.setOnClickListener(view -> {
            try {
                TalkProgramFragment talkProgramFragment = TalkProgramFragment.newInstance(mDataList.get(position), "MusicHome_Exclusive");
                // On Lollipop and later the program id becomes the image's transition name so the
                // fragment can animate from it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    itemHolder.programImage.setTransitionName(mDataList.get(position).getProgramId());
                    ((ContentDetailActivity) mContext).loadProgramFragmentWithTransition(talkProgramFragment, itemHolder.programImage);
                } else
                    ((ContentDetailActivity) mContext).loadProgramFragment(talkProgramFragment);
            } catch (ClassCastException e) {
                // Fallback extras send the undecoded program name as program_title and the 150
                // thumbnail as program_image, even when the card shows the 250 one.
                Bundle bundle = new Bundle();
                bundle.putString("from", mDataList.get(position).getProgramId());
                bundle.putString("load", "program");
                bundle.putString("program_id", mDataList.get(position).getProgramId());
                bundle.putString("program_title", mDataList.get(position).getProgramName());
                bundle.putString("program_image", mDataList.get(position).getProgramThumb150());
                bundle.putString("content_origin", "MusicHome_Exclusive");

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    itemHolder.programImage.setTransitionName(mDataList.get(position).getProgramId());
                    IntentHelper.launchWithTransition(mContext, ContentDetailActivity.class, bundle, false, itemHolder.programImage, mDataList.get(position).getProgramId());
                } else
                    IntentHelper.launch(mContext, ContentDetailActivity.class, bundle);
            }
        });
        // The card's text view shows the program description, not its name.
        itemHolder.programTitle.setText(mDataList.get(itemHolder.getAdapterPosition()).getProgramDescription());
        // Prefers the 250 thumbnail, then the 150 one. No placeholder is set, and if both are
        // empty no load starts and the image is cleared.
        if (!TextUtils.isEmpty(mDataList.get(position).getProgramThumb250()))
            GlideApp.with(mContext).load(mDataList.get(position).getProgramThumb250()).into(itemHolder.programImage);
        else if (!TextUtils.isEmpty(mDataList.get(position).getProgramThumb150()))
            GlideApp.with(mContext).load(mDataList.get(position).getProgramThumb150()).into(itemHolder.programImage);
        else {
            GlideApp.with(mContext).clear(itemHolder.programImage);
            itemHolder.programImage.setImageDrawable(null);
        }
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
     * Lists are compared by reference. A new list is reported as a changed data set.
     */
    public void setData(ArrayList arrayList) {
        if (mDataList != arrayList) {
            mDataList = arrayList;
            notifyDataSetChanged();
        }
    }

    /**
     * Holds the two views of the exclusive card, found once per inflated card.
     */
    protected static class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView programTitle;
        ImageView programImage;

        public ItemViewHolder(View itemView) {
            super(itemView);
            programTitle = itemView.findViewById(R.id.adapter_exclusive_title);
            programImage = itemView.findViewById(R.id.adapter_exclusive_image);
        }
    }
}
