/*
 * Manages the devices linked to the user's account. getDeviceList fetches them and fills a shared
 * list, padded with blank Device entries up to MAX_DEVICE_LIMIT, which the adapter shows. The
 * deauthorize button deactivates this device if OfflineHelper reports it as active, and otherwise
 * adds it. deactivateOtherDevice removes a device by its token. Each request shows a loading
 * dialog before it is queued. Successful deactivations call getDeviceList again, and its response
 * or any error hides the dialog. The button label is chosen again after each list load.
 */
package com.ralrorix.android.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.ralrorix.android.R;
import com.ralrorix.android.adapter.ManageDevicesAdapter;
import com.ralrorix.android.constant.ApiHelper;
import com.ralrorix.android.constant.VariableHelper;
import com.ralrorix.android.data.Device;
import com.ralrorix.android.network.RequestManager;
import com.ralrorix.android.network.VolleyErrorHandler;
import com.ralrorix.android.network.VolleyRequest;
import com.ralrorix.android.singleton.MyContextWrapper;
import com.ralrorix.android.utils.Helper;
import com.ralrorix.android.utils.Logger;
import com.ralrorix.android.utils.OfflineHelper;
import com.ralrorix.android.utils.PreferenceManager;
import com.ralrorix.android.utils.ToastHelper;

import java.util.ArrayList;

import org.json.JSONObject;

public class ManageDeviceActivity extends BaseActivity implements View.OnClickListener {
    private RecyclerView recycleViewDeviceList;
    /**
     * The same list object is handed to the adapter and is only cleared and refilled, never
     * replaced, so notifyDataSetChanged shows its current contents.
     */
    ArrayList<Device> activeDeviceList = new ArrayList<>();
    ManageDevicesAdapter mManageDevicesAdapter;

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is wrapped with the stored display-language code before the activity's
        // resources are resolved.
        super.attachBaseContext(MyContextWrapper.wrap(newBase, PreferenceManager.getDisplayLanguageCode()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initObjects();
        prepareObjects();

    }

    void initObjects() {
        recycleViewDeviceList = findViewById(R.id.recycle_view_device_list);

        findViewById(R.id.btn_refresh).setOnClickListener(this);
        findViewById(R.id.btn_deauthorize).setOnClickListener(this);

        ((TextView) findViewById(R.id.label_device_limit_message))
                .setText(String.format("Your subscription can be activated on upto %s  devices",
                        String.valueOf(VariableHelper.MAX_DEVICE_LIMIT)));

        setToolbarWithTitle(R.string.manage_devices, R.drawable.ic_close_small, false);
        baseToolbar.setNavigationOnClickListener(view -> onBackPressed());
    }

    /**
     * The adapter and layout manager are attached before the first getDeviceList, so the response
     * has an adapter to notify.
     */
    void prepareObjects() {
        mManageDevicesAdapter = new ManageDevicesAdapter(this, activeDeviceList);
        recycleViewDeviceList.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        recycleViewDeviceList.setAdapter(mManageDevicesAdapter);
        getDeviceList();
    }

    private void deactivateThisDevice() {
        VolleyRequest<JSONObject> mVolleyRequest = new VolleyRequest<>(ApiHelper.deactivateThisDevice(),
                JSONObject.class, true);

        mVolleyRequest.putParam("user_id", PreferenceManager.getRalrorixGuid());
        mVolleyRequest.putParam("dtoken", Helper.getDeviceMac());

        // On success the dialog stays up. getDeviceList shows it again and hides it when its own
        // response or error arrives.
        mVolleyRequest.listener(response -> getDeviceList());

        mVolleyRequest.errorListener(error -> {
            hideLoadingDialog();
            VolleyErrorHandler.handle(mContext, mVolleyRequest, error, false);
        });

        showLoadingDialog(false);
        RequestManager.getInstance().addToRequestQueue(mVolleyRequest, "API_DEACTIVATE_THIS_DEVICE");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_refresh:
                getDeviceList();
                break;
            case R.id.btn_deauthorize:
                // An active device is deactivated on the server. Otherwise OfflineHelper adds it,
                // and the list is fetched at once and again after 1500 ms, which sends two
                // requests.
                if (OfflineHelper.isDeviceActive()) {
                    deactivateThisDevice();
                } else {
                    OfflineHelper.addDevice(ManageDeviceActivity.this, true);
                    new Handler().postDelayed(this::getDeviceList,1500);
                    getDeviceList();
                }
                break;
        }
    }

    private void getDeviceList() {
        VolleyRequest<JSONObject> mVolleyRequest = new VolleyRequest<>(ApiHelper.userDetailsRemoteV2API(),
                JSONObject.class, true);

        mVolleyRequest.putParam("user_id", PreferenceManager.getRalrorixGuid());
        mVolleyRequest.putParam("devicetoken", Helper.getDeviceMac());

        mVolleyRequest.listener(response -> {
            // Runs before the list is rebuilt and before the button label is chosen from
            // OfflineHelper.isDeviceActive() below.
            OfflineHelper.processDeviceState(mContext, "MANAGE", response, false, false);

            activeDeviceList.clear();

            Gson gson = new GsonBuilder().create();
            // The device_detail array is turned back into JSON text and parsed by Gson into Device
            // objects.
            ArrayList<Device> devices = gson.fromJson(response.optJSONArray("device_detail").toString(), new TypeToken<ArrayList<Device>>() {
            }.getType());


            activeDeviceList.addAll(devices);
            int len = activeDeviceList.size();

            // Pad the list with empty slots up to the device limit
            for (int i = len; i < VariableHelper.MAX_DEVICE_LIMIT; i++) {
                activeDeviceList.add(new Device());
            }
            mManageDevicesAdapter.notifyDataSetChanged();
            // The label reads "Deauthorize" when this device is active and add_device otherwise,
            // matching the branch in onClick.
            if (OfflineHelper.isDeviceActive()) {
                ((Button) findViewById(R.id.btn_deauthorize)).setText("Deauthorize");
            } else {
                ((Button) findViewById(R.id.btn_deauthorize)).setText(getResources().getString(R.string.add_device));
            }
            // The dialog is hidden here on success, and by the error listener on errors.
            hideLoadingDialog();
        });

        mVolleyRequest.errorListener(error -> {
            hideLoadingDialog();
            VolleyErrorHandler.handle(mContext, mVolleyRequest, error, false);
        });

        showLoadingDialog(false);
        RequestManager.getInstance().addToRequestQueue(mVolleyRequest, "API_USER_REMOTE_PREFERENCE_V2_DEVICE_LIST");
    }

    /**
     * Removes the device with the given token from the user's account, shows the server's
     * statusmsg, and then reloads the list.
     */
    public void deactivateOtherDevice(String deviceTokan) {
        VolleyRequest<JSONObject> mVolleyRequest = new VolleyRequest<>(ApiHelper.deactivateOtherDevice(),
                JSONObject.class, true);

        mVolleyRequest.putParam("rguid", PreferenceManager.getRalrorixGuid());
        mVolleyRequest.putParam("dtoken", deviceTokan);

        mVolleyRequest.listener(response -> {
            String msg = null;
            // A missing statusmsg throws here. The exception is logged and no toast is shown, but
            // the list is still reloaded.
            try {
                msg = response.getString("statusmsg");
                ToastHelper.showShort(mContext, msg);
            } catch (Exception e) {
                Logger.writeExceptionFile(e);
            }
            getDeviceList();
        });

        mVolleyRequest.errorListener(error -> {
            hideLoadingDialog();
            VolleyErrorHandler.handle(mContext, mVolleyRequest, error, true);
        });

        showLoadingDialog(false);
        RequestManager.getInstance().addToRequestQueue(mVolleyRequest, "API_DEACTIVATE_OTHER_DEVICE");
    }


    @Override
    protected int getContentViewId() {
        return R.layout.activity_manage_device;
    }

    @Override
    protected int getNavigationMenuItemId() {
        return 0;
    }

}
