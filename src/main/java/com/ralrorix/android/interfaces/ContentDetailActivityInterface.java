package com.ralrorix.android.interfaces;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

/**
 * What the content fragments (album, playlists, program) ask of their host ContentDetailActivity:
 * handle a back/close click, show or hide the loading dialog, and start the postponed shared
 * element transition once the shared view is laid out.
 */
public interface ContentDetailActivityInterface {

    void onClickAtView(Fragment fragment, View view, Bundle data);

    void onProgressChanged(boolean loading, boolean cancelable);

    void scheduleStartPostponedTransition(View sharedElement);
}
