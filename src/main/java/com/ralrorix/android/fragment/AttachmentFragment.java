package com.ralrorix.android.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.ralrorix.android.R;
import com.ralrorix.android.activity.AttachmentActivity;
import com.ralrorix.android.activity.ChatActivity;
import com.ralrorix.android.utils.FirebaseHelper;
import com.ralrorix.android.widget.RecyclerView.BottomSheetListView;

/**
 * The chat's attach sheet. "Photo" picks an image from the gallery; every other entry opens
 * AttachmentActivity on that kind of item (the types it knows). Both are started from the chat
 * activity, so their results come back to ChatActivity.onActivityResult and are sent as messages.
 */
public class AttachmentFragment extends BottomSheetDialogFragment {

    private static final String TAG = AttachmentFragment.class.getSimpleName();
    /**
     * ChatActivity's REQUEST_CODE_PICK_IMAGE, which it keeps private.
     */
    private static final int REQUEST_CODE_PICK_IMAGE = 1994;
    private static final String[] ATTACHMENT_TYPES = {"Photo", "My Playlist", "Fav Playlist", "Fav Album", "Fav Artist", "My Cards"};

    public AttachmentFragment() {
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.bottom_sheet_subtheme, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        BottomSheetListView listView = view.findViewById(R.id.category_list);
        listView.setAdapter(new ArrayAdapter<>(requireContext(), R.layout.adapter_bottomsheet, R.id.item_title, ATTACHMENT_TYPES));
        listView.setOnItemClickListener((parent, itemView, position, id) -> {
            if (position == 0) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                requireActivity().startActivityForResult(Intent.createChooser(intent, ATTACHMENT_TYPES[0]), REQUEST_CODE_PICK_IMAGE);
            } else {
                Intent intent = new Intent(requireContext(), AttachmentActivity.class);
                intent.putExtra("type", ATTACHMENT_TYPES[position]);
                requireActivity().startActivityForResult(intent, ChatActivity.REQUEST_CODE_PICK_ATTACHMENT);
            }
            dismiss();
        });
        FirebaseHelper.logEvent("FE_" + TAG, "PAGE_VISIT");
    }
}
