/*
 * Holds a titled row with a horizontal list of friend profiles, backed by an AddFriendsAdapter.
 * The adapter's show-more action is forwarded to the section's show-all button. Friend data
 * arrives through the public adapter, since this class defines no bind method.
 */
package com.ralrorix.android.holder;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrorix.android.R;
import com.ralrorix.android.adapter.AddFriendsAdapter;
import com.ralrorix.android.data.FriendProfile;
import com.ralrorix.android.fragment.ForYouFragment;

import java.util.ArrayList;

public class FriendsHolder extends RecyclerView.ViewHolder {

    public TextView sectionTitleTV;
    public Button sectionShowAll;
    public AddFriendsAdapter addFriendsAdapter;
    private ArrayList<FriendProfile> mFriendsProfile = new ArrayList<>();

    public FriendsHolder(Context context, View itemView) {
        super(itemView);
        sectionTitleTV = itemView.findViewById(R.id.holder_row_title);
        sectionShowAll = itemView.findViewById(R.id.holder_row_more);
        RecyclerView recyclerView = itemView.findViewById(R.id.holder_row_recycler_view);

        // The adapter gets the simple name of ForYouFragment, the recycler view it will fill, and
        // the numeric and flag arguments exactly as written.
        addFriendsAdapter = new AddFriendsAdapter(context, mFriendsProfile, ForYouFragment.class.getSimpleName(),
                2, null, false, recyclerView, false);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
        recyclerView.setAdapter(addFriendsAdapter);

        // performClick runs whatever listener is set on sectionShowAll. That lets show-more inside
        // the list and the section button share one handler, set outside this class.
        addFriendsAdapter.setOnShowMoreClickedListener(() -> sectionShowAll.performClick());
    }

}
