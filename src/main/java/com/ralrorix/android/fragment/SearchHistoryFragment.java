/*
 * Lists the search queries kept in the local history database and opens a search when one is
 * tapped. The history is read once when the view is created and handed to the adapter. A "recent"
 * label is shown only when at least one entry exists. A tap sends the text to the hosting
 * SearchActivity as a new query and puts it in the activity's search field.
 */
package com.ralrorix.android.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrorix.android.R;
import com.ralrorix.android.activity.SearchActivity;
import com.ralrorix.android.adapter.SearchHistoryAdapter;
import com.ralrorix.android.db.SearchHistoryDatabaseHelper;
import com.ralrorix.android.interfaces.ItemClickListener;
import com.ralrorix.android.utils.FirebaseHelper;
import com.ralrorix.android.widget.LayoutManager.WrapContentLinearLayoutManager;

import java.util.List;

/**
 * To display search history from recently fired useful query.
 */
public class SearchHistoryFragment extends Fragment {

    private static final String TAG = SearchHistoryFragment.class.getSimpleName();
    private Context mContext;
    private View view;
    /**
     * Created in onViewCreated with the attached context and used only to read the history list.
     */
    private SearchHistoryDatabaseHelper databaseHelper;
    private RecyclerView historyRecyclerView;
    private List<String> historyList;
    private SearchHistoryAdapter historyAdapter;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_search_empty, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        databaseHelper = new SearchHistoryDatabaseHelper(mContext);
        // Read once for each view creation. Entries saved later appear only after the view is
        // created again.
        historyList = databaseHelper.getHistoryList();
        // For example, an empty history hides the label with GONE, so it takes no space.
        if (historyList.size() > 0) {
            view.findViewById(R.id.tvl_recent).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.tvl_recent).setVisibility(View.GONE);
        }
        historyRecyclerView = view.findViewById(R.id.rv_history);
        // Uses the wrap-content layout manager from this app's widget package.
        historyRecyclerView.setLayoutManager(new WrapContentLinearLayoutManager(mContext));
        historyAdapter = new SearchHistoryAdapter(mContext, historyList, mClickListener);
        historyRecyclerView.setAdapter(historyAdapter);

        FirebaseHelper.logEvent("FE_" + TAG, "PAGE_VISIT");
    }

    /**
     * Casts the host to SearchActivity, so the fragment must be attached to that activity or a tap
     * throws ClassCastException.
     */
    private ItemClickListener mClickListener = new ItemClickListener() {
        @Override
        public void onItemClick(String text) {
            ((SearchActivity) mContext).submitSearchQuery(text);
            ((SearchActivity) mContext).mSearchView.setQuery(text, false);
        }
    };
}
