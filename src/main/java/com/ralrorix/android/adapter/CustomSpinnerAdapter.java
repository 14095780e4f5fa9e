package com.ralrorix.android.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;

import com.ralrorix.android.R;

/**
 * Spinner adapter over plain strings whose item layouts are not bare TextViews: the text goes into
 * the view with id spinner_text, in both the selected and the drop-down layout.
 */
public class CustomSpinnerAdapter extends ArrayAdapter<String> {

    public CustomSpinnerAdapter(@NonNull Context context, @LayoutRes int resource, @NonNull String[] items) {
        super(context, resource, R.id.spinner_text, items);
    }
}
