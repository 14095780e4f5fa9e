/*
 * Lists languages with one checkbox each and keeps the checked display values in
 * selectedLanguages, seeded from a comma-separated preference string. Each check subscribes to,
 * and each uncheck unsubscribes from, a topic named by the lower-cased value through
 * FirebaseHelper. The number of selected languages is held between one and four. Callers read the
 * result with getSelectedItems, which returns the live list.
 */
package com.ralrorix.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrorix.android.R;
import com.ralrorix.android.data.Language;
import com.ralrorix.android.utils.FirebaseHelper;
import com.ralrorix.android.utils.PreferenceManager;
import com.ralrorix.android.utils.ToastHelper;

import java.util.ArrayList;
import java.util.Arrays;

public class SelectChannelAdapter extends RecyclerView.Adapter<SelectChannelAdapter.ViewHolder> {

    private Context context;
    private ArrayList<Language> mChannels;
    private ArrayList<String> selectedLanguages = new ArrayList<>();

    public SelectChannelAdapter(Context context, ArrayList<Language> channels) {
        this.context= context;
        this.mChannels = channels;
        // The split turns "Hindi,Tamil" into two entries. An empty preference yields [""], which
        // the next line removes so the count starts at 0.
        selectedLanguages.addAll(Arrays.asList(PreferenceManager.getSelectedLanguages().split(",")));
        // remove("") drops only the first empty string in the list.
        selectedLanguages.remove("");
    }

    @Override
    public SelectChannelAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.item_row_select_language, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final Language language = mChannels.get(position);
        holder.tvLanguage.setText(language.getValue());

        // The checkbox is set on every bind because holders are recycled. Matching uses the
        // language's display value, not its key.
        if(selectedLanguages.contains(language.getValue())) {
            holder.selectLang.setChecked(true);
        }else {
            holder.selectLang.setChecked(false);
        }

        holder.selectLang.setOnClickListener(view -> {

            if(selectedLanguages.contains(language.getValue())){

                // Unchecking is refused when this is the only selected language: the click has
                // already unticked the box, so it is set back to checked and a toast explains why.
                if (getSelectedItemCount() != 1){
                    selectedLanguages.remove(language.getValue());
                    // The topic is the lower-cased value, so "Hindi" maps to "hindi".
                    FirebaseHelper.unsubscribeFromTopic(language.getValue().toLowerCase());
                }else{
                    holder.selectLang.setChecked(true);
                    ToastHelper.showShort(context,"Select atleast one language ");
                }


            }else {
                // Checking is allowed only while fewer than four languages are selected. With four
                // already selected, the click is undone by clearing the box.
                if (getSelectedItemCount() < 4) {
                    selectedLanguages.add(language.getValue());
                    FirebaseHelper.subscribeToTopic(language.getValue().toLowerCase());
                }else{
                    holder.selectLang.setChecked(false);
                    ToastHelper.showShort(context,"Only 4 Languages allowed ");
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mChannels.size();
    }

    public int getSelectedItemCount(){
        return selectedLanguages.size();
    }

    public ArrayList<String> getSelectedItems(){
        // Returns the adapter's own list, so later clicks keep changing what the caller holds.
        return selectedLanguages;
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        private TextView tvLanguage;
        CheckBox selectLang;

        ViewHolder(View itemView) {
            super(itemView);
            tvLanguage = itemView.findViewById(R.id.tv_language);
            selectLang = itemView.findViewById(R.id.image_select_lang);
        }

    }
}
