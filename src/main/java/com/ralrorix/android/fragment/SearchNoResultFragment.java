/*
 * Shows a fixed "no results" layout and logs one page-visit analytics event each time its view is
 * created.
 */
package com.ralrorix.android.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.ralrorix.android.R;
import com.ralrorix.android.utils.FirebaseHelper;

/**
 * To display if no matching result found of our search.
 */
public class SearchNoResultFragment extends Fragment {

    private static final String TAG = SearchNoResultFragment.class.getSimpleName();
    private Context mContext;
    private View view;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Stores the attached context.
        mContext = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passes false for attachToRoot because the fragment manager adds the view to the
        // container.
        view = inflater.inflate(R.layout.fragment_search_noresult, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Logs "FE_SearchNoResultFragment" once for each view creation.
        FirebaseHelper.logEvent("FE_" + TAG, "PAGE_VISIT");
    }
}
