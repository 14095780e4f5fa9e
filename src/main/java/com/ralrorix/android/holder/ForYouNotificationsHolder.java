/*
 * Sets up a vertical list of InboxMessage rows inside a feed item, backed by an InboxAdapter that
 * also receives the inner RecyclerView. The class fills no data and sets no click listener; the
 * public view-more text and adapter are left for the code that binds this holder.
 */
package com.ralrorix.android.holder;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrorix.android.R;
import com.ralrorix.android.adapter.InboxAdapter;
import com.ralrorix.android.data.InboxMessage;
import com.ralrorix.android.widget.LayoutManager.WrapContentLinearLayoutManager;

import java.util.ArrayList;

/**
 * Latest notifications row of the For You feed (holder_row_foryou_notifications). The messages use
 * the inbox's "recent" template (3); "view more" opens the full inbox.
 */
public class ForYouNotificationsHolder extends RecyclerView.ViewHolder {

    public TextView tvViewMore;
    private RecyclerView mRecyclerView;
    /**
     * Empty list given to the adapter at construction; nothing in this class adds to it.
     */
    private ArrayList<InboxMessage> mMessageList = new ArrayList<>();
    public InboxAdapter mInboxAdapter;

    public ForYouNotificationsHolder(Context context, View itemView) {
        super(itemView);
        tvViewMore = itemView.findViewById(R.id.holder_row_view_more);
        mRecyclerView = itemView.findViewById(R.id.holder_row_recycler_view);

        mInboxAdapter = new InboxAdapter(context, mMessageList, mRecyclerView, 3);
        mRecyclerView.setLayoutManager(new WrapContentLinearLayoutManager(context, RecyclerView.VERTICAL, false));
        mRecyclerView.setAdapter(mInboxAdapter);
    }
}
