/*
 * A single-choice list of display languages. The highlighted row is the one whose key is contained
 * in selectedDisplayLang, which starts as the stored display language code. A click highlights the
 * tapped row at once, records its position in checkedPosition and its key in selectedDisplayLang,
 * and asks the previously checked row to rebind so it loses its highlight. getSelectedDisplayItems
 * returns the choice as a key and getSelected returns it as a Language.
 */
package com.ralrorix.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrorix.android.R;
import com.ralrorix.android.data.Language;
import com.ralrorix.android.utils.PreferenceManager;

import java.util.ArrayList;

public class SelectDisplayLanguageAdapter extends RecyclerView.Adapter<SelectDisplayLanguageAdapter.ViewHolder> {

    private Context context;
    private ArrayList<Language> mChannels;
    /**
     * -1 means no row has been bound as selected or clicked yet, and getSelected returns null in
     * that state.
     */
    private int checkedPosition = -1;
    private String selectedDisplayLang;

    public SelectDisplayLanguageAdapter(Context context, ArrayList<Language> channels) {
        this.context = context;
        this.mChannels = channels;
        selectedDisplayLang = PreferenceManager.getDisplayLanguageCode();
    }

    @Override
    public SelectDisplayLanguageAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.item_row_select_dp_language, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.bind(mChannels.get(position));
    }


    @Override
    public int getItemCount() {
        return mChannels.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        private TextView tvLanguage;

        ViewHolder(View itemView) {
            super(itemView);
            tvLanguage = itemView.findViewById(R.id.title_name);
        }

        public void bind(Language language) {

            // contains is a substring test on the stored code, so a stored "en" matches the key
            // "en". Binding a matching row also records its position as the checked one.
            if (selectedDisplayLang.contains(language.getKey())) {
                showSelected(true);
                checkedPosition = getAdapterPosition();
            } else {
                showSelected(false);
            }
            tvLanguage.setText(language.getValue());
            tvLanguage.setOnClickListener(view -> {

                // The tapped row is highlighted directly instead of through a rebind.
                showSelected(true);

                if (checkedPosition != getAdapterPosition()) {
                    // The old row's rebind is only queued here. It runs after selectedDisplayLang
                    // is replaced on the next lines, so that row binds against the new key and is
                    // drawn unselected.
                    notifyItemChanged(checkedPosition);
                    checkedPosition = getAdapterPosition();
                    selectedDisplayLang = language.getKey();
                }
            });
        }

        private void showSelected(boolean selected) {
            if (selected) {
                tvLanguage.setBackground(context.getResources().getDrawable(R.drawable.shape_card_accent_fill));
                tvLanguage.setTextColor(context.getResources().getColor(R.color.white));
            } else {
                tvLanguage.setBackground(context.getResources().getDrawable(R.drawable.shape_card_text_secondary_stroke));
                tvLanguage.setTextColor(context.getResources().getColor(R.color.text_primary));
            }
        }
    }

    public String getSelectedDisplayItems() {
        return selectedDisplayLang;
    }

    /**
     * The result follows the position of the last bound or clicked row, not the stored key.
     */
    public Language getSelected() {
        if (checkedPosition != -1) {
            return mChannels.get(checkedPosition);
        }
        return null;
    }
}
