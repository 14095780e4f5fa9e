package com.ralrorix.android.interfaces;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

/**
 * What the home rows and fragments ask of their host activity: open the "show all" screen of a
 * row, handle a click from a fragment, and show or hide the loading indicator.
 */
public interface HomeActivityInterface {

    void onShowAllClicked(RecyclerView.ViewHolder holder, Bundle data);

    void onClickAtView(Fragment fragment, View view, Bundle data);

    void onProgressChanged(boolean visibility, boolean cancelable);
}
