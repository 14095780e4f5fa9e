package com.ralrorix.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralrorix.android.utils.MyMethod;

/**
 * Receives the com.ralrorix.android.CONNECTIVITY_CHANGE broadcast that App sends on every network
 * change and tells the screen registered through App.setConnectivityListener whether the device
 * is online now.
 */
public class ConnectionReceiver extends BroadcastReceiver {

    public static ConnectivityReceiverListener connectivityReceiverListener;

    public ConnectionReceiver() {
        super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (connectivityReceiverListener != null) {
            connectivityReceiverListener.onNetworkConnectionChanged(isConnected());
        }
    }

    /**
     * True while a network is connected or connecting.
     */
    public static boolean isConnected() {
        return MyMethod.isNetworkAvailable();
    }

    public interface ConnectivityReceiverListener {
        void onNetworkConnectionChanged(boolean isConnected);
    }
}
