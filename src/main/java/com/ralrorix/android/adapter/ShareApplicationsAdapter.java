/*
 * Shows one row per LabeledIntent, with its non-localized label and an icon loaded through the
 * package manager. Taps are reported by position to the OnClickListener given at construction. The
 * caller keeps the intent list and maps the reported position back to an intent.
 */
package com.ralrorix.android.adapter;

import android.content.Context;
import android.content.pm.LabeledIntent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrorix.android.R;

import java.util.ArrayList;

public class ShareApplicationsAdapter extends RecyclerView.Adapter<ShareApplicationsAdapter.ViewHolder> {

    private Context context;
    private ArrayList<LabeledIntent> mLabeledIntents;
    private OnClickListener mListener;

    public ShareApplicationsAdapter(Context context, ArrayList<LabeledIntent> intents, OnClickListener listener) {
        this.context = context;
        this.mLabeledIntents = intents;
        mListener = listener;
    }

    @Override
    public ShareApplicationsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.item_share_apps, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        if (position != -1) {
            holder.tvAppName.setText(mLabeledIntents.get(position).getNonLocalizedLabel());
            holder.ivAppIcon.setImageDrawable(mLabeledIntents.get(position).loadIcon(context.getPackageManager()));
            // The click reports the position captured at bind time rather than getAdapterPosition,
            // so it is the row's index as of its last bind.
            holder.itemView.setOnClickListener(view -> mListener.onClick(position));
        }
    }

    @Override
    public int getItemCount() {
        return mLabeledIntents.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        private TextView tvAppName;
        private ImageView ivAppIcon;

        ViewHolder(View itemView) {
            super(itemView);
            tvAppName = itemView.findViewById(R.id.tv_app_name);
            ivAppIcon = itemView.findViewById(R.id.iv_app_icon);
        }
    }

    /**
     * Receives row taps. The position indexes the intent list passed to the constructor.
     */
    public interface OnClickListener {
        public void onClick(int position);
    }
}
