/*
 * Holds a single "more" button below a comment list that opens CommentsActivity for one item.
 * create inflates layout_more_comment, and bind attaches the click action.
 */
package com.ralrorix.android.holder;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrorix.android.R;
import com.ralrorix.android.activity.CommentsActivity;

public class ViewMoreCommentsHolder extends RecyclerView.ViewHolder {

    TextView btnMore;

    public ViewMoreCommentsHolder(Context context, View itemView) {
        super(itemView);
        btnMore = itemView.findViewById(R.id.holder_row_more);
    }

    public static RecyclerView.ViewHolder create(Context context, ViewGroup parent) {
        return new ViewMoreCommentsHolder(context, LayoutInflater.from(context).inflate(R.layout.layout_more_comment, parent, false));
    }

    /**
     * Each call replaces the button's click listener, so a recycled holder opens only the id and
     * title from its latest bind; the extras are read from the bundle under the keys "id", "title"
     * and "from".
     */
    public void bind(final Context context, final String id, final String title, final String from) {
        btnMore.setOnClickListener(view -> {
            Bundle bundle = new Bundle();
            bundle.putString("id", id);
            bundle.putString("title", title);
            bundle.putString("from", "morecomment");
            Intent i = new Intent(context, CommentsActivity.class);
            i.putExtras(bundle);
            context.startActivity(i);
        });
    }
}
