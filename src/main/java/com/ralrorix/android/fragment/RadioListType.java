/*
 * Gson TypeToken subclass whose generic supertype carries ArrayList<Radio>, so getType() yields
 * the full list type for radio parsing.
 */
package com.ralrorix.android.fragment;

import com.google.gson.reflect.TypeToken;
import com.ralrorix.android.data.Radio;

import java.util.ArrayList;

class RadioListType extends TypeToken<ArrayList<Radio>> {
    final PlayerBrowserDialog dialog;

    RadioListType(PlayerBrowserDialog dialog) {
        this.dialog = dialog;
    }
}
