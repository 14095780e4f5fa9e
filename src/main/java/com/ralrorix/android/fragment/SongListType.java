/*
 * Gson TypeToken subclass capturing ArrayList<Song>. Its type is also the key the live-radio
 * deserializer is registered under.
 */
package com.ralrorix.android.fragment;

import com.google.gson.reflect.TypeToken;
import com.ralrorix.android.data.Song;

import java.util.ArrayList;

class SongListType extends TypeToken<ArrayList<Song>> {
    final PlayerBrowserDialog dialog;

    SongListType(PlayerBrowserDialog dialog) {
        this.dialog = dialog;
    }
}
