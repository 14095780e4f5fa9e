/*
 * Binds the user's saved lyric cards into a RecyclerView, using one layout for all rows chosen
 * from templateId and isLyricCard. Each row shows the preview image and song name; a tap opens the
 * preview screen and the share icon forwards the row position to LyricShareListener. Template 3
 * also shows the album and a remove button that confirms in a dialog and calls deleteCard, which
 * posts a removal request and drops the card from the list when it succeeds. When the host is
 * MyRalrorixTabChildFragment, as matched by simpleName, binding also sets the recycler's bottom
 * padding.
 */
package com.ralrorix.android.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrorix.android.R;
import com.ralrorix.android.activity.BaseActivity;
import com.ralrorix.android.activity.DedicationPreviewActivity;
import com.ralrorix.android.constant.ApiHelper;
import com.ralrorix.android.data.MyRalrorixLyricCard;
import com.ralrorix.android.fragment.MyRalrorixTabChildFragment;
import com.ralrorix.android.interfaces.LyricShareListener;
import com.ralrorix.android.network.RequestManager;
import com.ralrorix.android.network.VolleyErrorHandler;
import com.ralrorix.android.network.VolleyRequest;
import com.ralrorix.android.singleton.GlideApp;
import com.ralrorix.android.utils.Logger;

import java.util.ArrayList;

import org.json.JSONObject;

public class DedicationLyricCardAdapter extends RecyclerView.Adapter {
    private final String TAG = DedicationLyricCardAdapter.class.getSimpleName();
    private Context mContext;
    private ArrayList<MyRalrorixLyricCard> dedicationCardList;
    private int templateId;
    private LyricShareListener mLyricShareListener;
    private boolean isLyricCard;
    private RecyclerView recyclerView;
    /**
     * Simple class name of the hosting screen, compared case-insensitively in onBindViewHolder to
     * decide whether the bottom padding is managed.
     */
    private String simpleName;


    public DedicationLyricCardAdapter(Context mContext, String simpleName, RecyclerView mRecyclerView, ArrayList<MyRalrorixLyricCard> dedicationCardList, int templateId, LyricShareListener mListener, boolean isLyricCard) {
        this.mContext = mContext;
        this.simpleName = simpleName;
        this.dedicationCardList = dedicationCardList;
        this.templateId = templateId;
        this.mLyricShareListener = mListener;
        this.isLyricCard = isLyricCard;
        this.recyclerView = mRecyclerView;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Template 2 picks the lyric card or the plain card row from isLyricCard, template 3 uses
        // the large lyric card, and any other value uses the moods row; all are wrapped in
        // ItemViewHolder.
        switch (templateId) {
            case 2: {
                if(!isLyricCard) {
                    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_dedication_card_row, parent, false);
                    return new ItemViewHolder(view);
                } else {
                    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_dedication_lyric_card, parent, false);
                    return new ItemViewHolder(view);
                }

            }
            case 3: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_dedication_lyric_card_large, parent, false);
                return new ItemViewHolder(view);
            }
            default: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_dedication_moods_row, parent, false);
                return new ItemViewHolder(view);
            }
        }


    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Leave room below the last card for the bottom sheet on the My Ralrorix tab
        if (simpleName.equalsIgnoreCase(MyRalrorixTabChildFragment.class.getSimpleName())) {
            // For example, with 5 cards, binding position 4 sets the bottom padding to the peek
            // height of the bottom sheet.
            if (position == dedicationCardList.size() - 1)
                recyclerView.setPadding(
                        0,
                        0,
                        0,
                        mContext.getResources().getDimensionPixelSize(R.dimen.bottom_sheet_ad_with_player_menu_peek_height));
            else if (recyclerView.findViewHolderForAdapterPosition(dedicationCardList.size() - 1) == null) {
                // Any other card clears the padding only while the last card is not shown.
                recyclerView.setPadding(
                        0,
                        0,
                        0,
                        0);

            }
        }
        ItemViewHolder viewHolder = (ItemViewHolder) holder;
        Logger.d(TAG, "BindViewHolder" + position);
        MyRalrorixLyricCard dedicationCard = dedicationCardList.get(position);
        // With no preview image set, the default drawable is shown directly and no request is made.
        if (TextUtils.isEmpty(dedicationCard.getPreviewImg())) {
            viewHolder.img.setImageResource(R.drawable.img_default_square);
        } else {
            GlideApp.with(mContext)
                    .load(dedicationCard.getPreviewImg())
                    .placeholder(R.drawable.img_default_square)
                    .error(R.drawable.img_default_square)
                    .into(viewHolder.img);
        }
        viewHolder.img.setVisibility(View.VISIBLE);
        viewHolder.title.setText(dedicationCard.getSongName());
        // Only template 3 gets the album subtitle and the remove handler; other templates leave
        // those views untouched.
        if (templateId == 3) {
            viewHolder.subtitle.setText(dedicationCard.getAlbum());

            viewHolder.imgRemoveDedication.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Logger.d(TAG, "RemoveDedication  Click" + position);
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    // The dialog can only be closed through its Delete or Cancel buttons.
                    builder.setCancelable(false);
                    builder.setTitle("LYRIC CARD");
                    builder.setMessage("Would you like to delete the card?");
                    // Confirming reads the card at the captured position from the current list, so
                    // the id sent is for whichever card sits there when Delete is pressed.
                    builder.setPositiveButton("Delete", (dialogInterface, i) -> {
                        Logger.d(TAG, "AlertDialog  PositiveButton" + position);
                        deleteCard(mContext, dedicationCardList.get(position).getCardId(), position);
                        dialogInterface.dismiss();
                    });
                    builder.setNegativeButton("Cancel", (dialogInterface, i) -> {
                        Logger.d(TAG, "AlertDialog  NegativeButton" + position);
                        dialogInterface.dismiss();
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            });
        }

        viewHolder.itemView.setOnClickListener(v -> {
            Logger.d(TAG, "ItemView OnClick" + position);
            // The card is read again from the list at click time, and its fields are passed to the
            // preview screen with isSaved set to true; mContext must be a BaseActivity for the
            // cast.
            MyRalrorixLyricCard clickedCard = dedicationCardList.get(position);
            Intent intent = new Intent(mContext, DedicationPreviewActivity.class);
            intent.putExtra("songId", clickedCard.getSongId());
            intent.putExtra("cardId", clickedCard.getCardId());
            intent.putExtra("cardImage", clickedCard.getPreviewImg());
            intent.putExtra("songName", clickedCard.getSongName());
            intent.putExtra("albumName", clickedCard.getAlbum());
            intent.putExtra("chId", clickedCard.getChId());
            intent.putExtra("isSaved", true);
            ((BaseActivity) mContext).startActivity(intent);

        });

        viewHolder.shareCard.setOnClickListener(v -> {
            Logger.d(TAG, "Share OnClick" + position);
            // The clicked view and the position are both handed to the listener, which decides how
            // to share the card.
            mLyricShareListener.OnLyricShareClicked(v, position);
        });
    }

    /**
     * Sends type "user" and the card id to the remove endpoint. The card object is captured before
     * the request is queued, and on success it is removed by object rather than by index, so other
     * changes to the list while the request is in flight do not shift which card is removed.
     * notifyDataSetChanged then rebinds all rows so the positions captured in click handlers match
     * the shorter list. Errors are passed to VolleyErrorHandler together with the request.
     */
    private void deleteCard(Context mContext, String cardId, int position) {
        VolleyRequest<JSONObject> request = new VolleyRequest<>(ApiHelper.removeLyricCard(), JSONObject.class, true);
        request.putParam("type", "user");
        request.putParam("id", cardId);
        final MyRalrorixLyricCard card = dedicationCardList.get(position);
        request.listener(response -> {
            dedicationCardList.remove(card);
            notifyDataSetChanged();
        });
        request.errorListener(error -> VolleyErrorHandler.handle(mContext, request, error, true));
        RequestManager.getInstance().addToRequestQueue(request, "API_MY_DELETE_CARDS");
    }

    @Override
    public int getItemCount() {
        return dedicationCardList.size();
    }


    /**
     * Looks up every id any of the lyric card layouts may contain; ids missing from the inflated
     * layout leave their field null.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder {
        ImageView img;
        ImageView previewCard, shareCard,imgRemoveDedication;
        TextView title, subtitle, suggestedName, dedicationFontType;

        public ItemViewHolder(View view) {
            super(view);
            img = view.findViewById(R.id.dedication_card_img);
            title = view.findViewById(R.id.dedication_card_title);
            subtitle = view.findViewById(R.id.dedication_card_sub_title);
            suggestedName = view.findViewById(R.id.suggested_name);
            dedicationFontType = view.findViewById(R.id.dedication_font_type);
            shareCard = view.findViewById(R.id.share_card);
            imgRemoveDedication = view.findViewById(R.id.img_remove_dedication);

        }
    }
}
