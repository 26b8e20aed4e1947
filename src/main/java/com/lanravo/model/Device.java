/*
 * Reports whether the device has a connected network, using the ConnectivityManager from the given
 * context.
 */
package com.lanravo.model;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Facts about the device's network.
 */
public class Device {

    /**
     * Returns true when the device has a connected network.
     */
    public static boolean getNetworkConnectionState(Context context) {
        // getSystemService can return null, which is handled below as not connected.
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        // getActiveNetworkInfo returns null when there is no default network.
        NetworkInfo info = manager.getActiveNetworkInfo();
        // isConnected is false while a network is still connecting, so that case counts as
        // offline.
        return info != null && info.isConnected();
    }
}
