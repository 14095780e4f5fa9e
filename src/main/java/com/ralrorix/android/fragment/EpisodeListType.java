/*
 * Gson TypeToken subclass whose generic supertype carries ArrayList<Episode>, so getType() gives
 * Gson the element type for episode lists.
 */
package com.ralrorix.android.fragment;

import com.google.gson.reflect.TypeToken;
import com.ralrorix.android.data.Episode;

import java.util.ArrayList;

class EpisodeListType extends TypeToken<ArrayList<Episode>> {
    final PlayerBrowserDialog dialog;

    EpisodeListType(PlayerBrowserDialog dialog) {
        this.dialog = dialog;
    }
}
