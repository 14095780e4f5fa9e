/*
 * Shows a list of Device records as numbered rows for ManageDeviceActivity, one row per list
 * entry. A row with a non-empty token shows the model, the added date and the icon loaded through
 * Glide. If the token differs from Helper.getDeviceMac(), the row is drawn in the primary text
 * colour and its deactivate icon calls back into the activity's deactivateOtherDevice with that
 * token. A row with an empty token becomes a "No device" placeholder that keeps its number.
 */
package com.ralrorix.android.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrorix.android.R;
import com.ralrorix.android.activity.ManageDeviceActivity;
import com.ralrorix.android.data.Device;
import com.ralrorix.android.singleton.GlideApp;
import com.ralrorix.android.utils.Helper;

import java.util.ArrayList;
import java.util.List;

public class ManageDevicesAdapter extends RecyclerView.Adapter<ManageDevicesAdapter.ViewHolder> {
    /**
     * Kept as ManageDeviceActivity rather than a plain Context because it is both the inflation
     * context and the target of the deactivate callback.
     */
    private ManageDeviceActivity mContext;
    /**
     * Holds the caller's list reference as passed; the adapter never modifies it.
     */
    private List<Device> list;


    protected class ViewHolder extends RecyclerView.ViewHolder {

        private TextView tvDevicesNo, tvDevicesName, tvAddedDate;
        private ImageView ivDevicesIcon, ivDeactivateIcon;

        public ViewHolder(View itemView) {
            super(itemView);
            tvDevicesNo = itemView.findViewById(R.id.tv_devices_no);
            tvDevicesName = itemView.findViewById(R.id.tv_devices_name);
            tvAddedDate = itemView.findViewById(R.id.tv_added_date);
            ivDevicesIcon = itemView.findViewById(R.id.iv_devices_icon);
            ivDeactivateIcon = itemView.findViewById(R.id.iv_deactivate_icon);
        }
    }

    public ManageDevicesAdapter(ManageDeviceActivity context, ArrayList<Device> data) {
        this.mContext = context;
        this.list = data;
    }

    @NonNull
    @Override
    public ManageDevicesAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflates with the parent but attachToRoot false, so the row gets the parent's layout
        // params while RecyclerView attaches it itself.
        return new ManageDevicesAdapter.ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_manage_devices, parent, false));
    }


    @Override
    public void onBindViewHolder(@NonNull ManageDevicesAdapter.ViewHolder viewHolder, int position) {
        if (position != -1) {
            final Device device = list.get(position);
            // The token selects the branch: an empty token gives the placeholder row, and a null
            // token would throw a NullPointerException here.
            if (!device.getToken().equalsIgnoreCase("")) {
                // The shown number is one-based, so position 0 shows "1".
                viewHolder.tvDevicesNo.setText(String.valueOf(position + 1));
                viewHolder.tvDevicesName.setText(device.getModel());

                // The current device is highlighted and cannot be deactivated from here
                if (!device.getToken().equalsIgnoreCase(Helper.getDeviceMac())) {
                    // Both branches set all three colours and the icon visibility because holders
                    // are recycled, and a holder last bound to the current device must be reset.
                    viewHolder.tvDevicesNo.setTextColor(mContext.getResources().getColor(R.color.text_primary));
                    viewHolder.tvDevicesName.setTextColor(mContext.getResources().getColor(R.color.text_primary));
                    viewHolder.tvAddedDate.setTextColor(mContext.getResources().getColor(R.color.text_primary));
                    viewHolder.ivDeactivateIcon.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.tvDevicesNo.setTextColor(mContext.getResources().getColor(R.color.colorAccent));
                    viewHolder.tvDevicesName.setTextColor(mContext.getResources().getColor(R.color.colorAccent));
                    viewHolder.tvAddedDate.setTextColor(mContext.getResources().getColor(R.color.colorAccent));
                    viewHolder.ivDeactivateIcon.setVisibility(View.INVISIBLE);
                }
                // The lambda captures this row's device, so each click passes the token of the
                // device bound at that moment.
                viewHolder.ivDeactivateIcon.setOnClickListener(view -> mContext.deactivateOtherDevice(device.getToken()));

                // An empty icon string clears any pending or shown Glide image so a recycled
                // holder does not keep the previous device's icon.
                if (!device.getDevicon().equalsIgnoreCase("")) {
                    GlideApp.with(mContext).load(device.getDevicon()).into(viewHolder.ivDevicesIcon);
                } else {
                    GlideApp.with(mContext).clear(viewHolder.ivDevicesIcon);
                }
                viewHolder.tvAddedDate.setText(String.format("Added on  %s", device.getDate()));
                viewHolder.tvAddedDate.setVisibility(View.VISIBLE);

            } else {
                // Placeholder rows keep their number but hide the date and the deactivate icon.
                viewHolder.tvDevicesNo.setText(String.valueOf(position + 1));
                viewHolder.tvDevicesName.setText("No device");
                viewHolder.ivDeactivateIcon.setVisibility(View.INVISIBLE);
                viewHolder.tvAddedDate.setVisibility(View.INVISIBLE);
            }
        }
    }


    @Override
    public int getItemCount() {
        // Counts placeholder entries too, because each list entry becomes a row.
        return list.size();
    }

}
