/*
 * Holds a section that lists pending friend requests vertically, using AddFriendsAdapter. Only the
 * title, the view-more text and the inner list are looked up from the layout. The public profile
 * list and adapter let outside code supply the requests.
 */
package com.ralrorix.android.holder;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrorix.android.R;
import com.ralrorix.android.adapter.AddFriendsAdapter;
import com.ralrorix.android.data.FriendProfile;
import com.ralrorix.android.widget.LayoutManager.WrapContentLinearLayoutManager;

import java.util.ArrayList;

public class PendingRequestsHolder extends RecyclerView.ViewHolder {

    public TextView sectionTitleTV;
    public Button sectionShowAll;
    public TextView tvViewMore;
    public ArrayList<FriendProfile> mFriendsProfileArrayList = new ArrayList<>();
    public AddFriendsAdapter addFriendsAdapter;

    public PendingRequestsHolder(Context context, View itemView) {
        super(itemView);
        sectionTitleTV = itemView.findViewById(R.id.holder_row_title);
        RecyclerView recyclerView = itemView.findViewById(R.id.holder_row_recycler_view);

        // The view-more text is looked up here but given no listener or visibility, so outside
        // code sets its behaviour.
        tvViewMore = itemView.findViewById(R.id.holder_row_view_more);

        // Same adapter class as the horizontal friends row, but tagged with this holder's class
        // name and given 1 instead of 2 as its numeric argument.
        addFriendsAdapter = new AddFriendsAdapter(context, mFriendsProfileArrayList, PendingRequestsHolder.class.getSimpleName(),
                1, null, false, recyclerView, false);
        // Vertical wrap-content layout, so the section's height follows the number of requests.
        recyclerView.setLayoutManager(new WrapContentLinearLayoutManager(context, RecyclerView.VERTICAL, false));
        recyclerView.setAdapter(addFriendsAdapter);
    }

}
