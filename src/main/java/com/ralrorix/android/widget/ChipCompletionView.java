package com.ralrorix.android.widget;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ralrorix.android.R;
import com.ralrorix.android.data.Artist;
import com.tokenautocomplete.TokenCompleteTextView;

/**
 * Text field that turns picked artists into chips. Each chip is a rounded accent label with the
 * artist's name; text typed without picking a suggestion becomes an artist of that name.
 */
public class ChipCompletionView extends TokenCompleteTextView<Artist> {

    public ChipCompletionView(Context context) {
        super(context);
    }

    public ChipCompletionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChipCompletionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected View getViewForObject(Artist artist) {
        Context context = getContext();
        int paddingH = context.getResources().getDimensionPixelSize(R.dimen.margin_small);
        int paddingV = context.getResources().getDimensionPixelSize(R.dimen.margin_lite);

        GradientDrawable background = new GradientDrawable();
        background.setColor(ContextCompat.getColor(context, R.color.colorAccent));
        // A radius larger than half the chip height gives fully round ends.
        background.setCornerRadius(context.getResources().getDimension(R.dimen.margin_large));

        TextView chip = new TextView(context);
        chip.setText(artist.getName());
        chip.setTextColor(ContextCompat.getColor(context, R.color.white));
        chip.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_standard));
        chip.setSingleLine(true);
        chip.setPadding(paddingH, paddingV, paddingH, paddingV);
        chip.setBackground(background);
        return chip;
    }

    @Override
    protected Artist defaultObject(String completionText) {
        Artist artist = new Artist();
        artist.setName(completionText);
        return artist;
    }
}
