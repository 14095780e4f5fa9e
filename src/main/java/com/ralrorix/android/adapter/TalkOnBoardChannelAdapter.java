/*
 * Lists talk languages as checkbox rows and keeps the chosen language codes, starting from a
 * comma-separated preference. Bind ticks each row from the code list. A tap on the box adds or
 * removes its code, refuses to remove the last one, and then tells the listener the position. A
 * tap anywhere on the row is forwarded to the box, so both paths share one handler, and
 * getSelectedIds hands out the same list the adapter edits.
 */
package com.ralrorix.android.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrorix.android.R;
import com.ralrorix.android.data.TalkOnBoard;
import com.ralrorix.android.utils.PreferenceManager;
import com.ralrorix.android.utils.ToastHelper;

import java.util.ArrayList;
import java.util.Arrays;

public class TalkOnBoardChannelAdapter extends RecyclerView.Adapter<TalkOnBoardChannelAdapter.ViewHolder> {

    private static final String TAG = TalkOnBoardChannelAdapter.class.getSimpleName();
    private ArrayList<TalkOnBoard> mTalkOnBoard;
    /**
     * Chosen language codes. Because the list is filled from the preference, it may hold codes
     * that are not shown in this adapter.
     */
    private ArrayList<String> selectedLanguages = new ArrayList<>();
    private OnItemChangedListener mOnItemChangedListener;
    private Context context;

    //Constructor for this Adapter
    public TalkOnBoardChannelAdapter(Context context, ArrayList<TalkOnBoard> mTalkOnBoard,
            OnItemChangedListener mOnItemChangedListener) {
        this.context = context;
        this.mTalkOnBoard = mTalkOnBoard;
        this.mOnItemChangedListener = mOnItemChangedListener;
        selectedLanguages.addAll(Arrays.asList(PreferenceManager.getTalkSelectedLanguagesCodes().split(",")));
        // Removes one blank entry, so an empty preference gives an empty selection.
        selectedLanguages.remove("");
    }

    // Inflates the row layout for each language
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_row_select_language_talk, parent, false));
    }

    // Binding items and making onclick listeners as our requirement
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        if (position != RecyclerView.NO_POSITION) {
            Log.i("talk 0", PreferenceManager.getTalkSelectedLanguagesCodes());
            TalkOnBoard talkOnBoard = mTalkOnBoard.get(position);
            holder.tvLanguage.setText(talkOnBoard.getLangName());
            //make sure language selected shows check
            if (selectedLanguages.contains(talkOnBoard.getLang())) {
                holder.cbLanguage.setChecked(true);
            } else {
                holder.cbLanguage.setChecked(false);
            }

            // CheckBox flips its own checked state before this listener runs. The handler only
            // brings the code list in line and, when a removal is refused, ticks the box back.
            holder.cbLanguage.setOnClickListener(view -> {
                //if user clicked already selected language, remove the language from the selection
                if (selectedLanguages.contains(mTalkOnBoard.get(position).getLang())) {
                    //user must have atleast one language
                    if (getSelectedItemCount() != 1) {
                        selectedLanguages.remove(mTalkOnBoard.get(position).getLang());
                    } else {
                        holder.cbLanguage.setChecked(true);
                        ToastHelper.showShort(context, "Select atleast one language ");
                    }
                }
                //add language to selection array
                else {
                    selectedLanguages.add(mTalkOnBoard.get(position).getLang());
                }
                // Called on every tap, including one refused by the one-language rule.
                mOnItemChangedListener.OnLanguageChanged(position);
            });
            holder.itemView.setOnClickListener(view -> {
                // performClick toggles the box and runs its listener, so a row tap behaves exactly
                // like a box tap.
                holder.cbLanguage.performClick();
            });
        }
    }

    public int getSelectedItemCount() {
        return selectedLanguages.size();
    }


    @Override
    public int getItemCount() {
        return mTalkOnBoard.size();
    }

    public ArrayList<String> getSelectedIds() {
        // Returns the live list, not a copy, so a caller that changes it also changes which rows
        // bind as ticked.
        return selectedLanguages;
    }

    //View Holder
    class ViewHolder extends RecyclerView.ViewHolder {
        private TextView tvLanguage;
        private CheckBox cbLanguage;

        ViewHolder(View view) {
            super(view);
            tvLanguage = view.findViewById(R.id.tv_talk_lang);
            cbLanguage = view.findViewById(R.id.cb_language);
        }
    }

    // Will fetch the clicked position
    public interface OnItemChangedListener {
        /**
         * Receives the adapter position of the tapped row after the selection list has been
         * updated.
         */
        void OnLanguageChanged(int position);
    }
}
