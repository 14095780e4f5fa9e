package com.ralrorix.module.photoeditor;

import android.view.View;

/**
 * Events of the text layer of a PhotoEditor: a tap on editable text, the layer being added or
 * removed, and the start and end of a drag.
 */
public interface OnPhotoEditorListener {

    /**
     * The editable text layer was tapped; rootView is the text view, with its text and colour.
     */
    void onEditTextChangeListener(View rootView, String text, int colorCode);

    void onAddViewListener(ViewType viewType, int numberOfAddedViews);

    void onRemoveViewListener(int numberOfAddedViews);

    void onRemoveViewListener(ViewType viewType, int numberOfAddedViews);

    void onStartViewChangeListener(ViewType viewType);

    void onStopViewChangeListener(ViewType viewType);
}
