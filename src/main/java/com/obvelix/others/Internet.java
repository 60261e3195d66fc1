/*
 * One shared instance answers whether the device has a connected active network, which is checked
 * before requests are made.
 */
package com.obvelix.others;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Internet {

    private static final Internet instance = new Internet();

    public static Internet getInstance() {
        return instance;
    }

    /** True when the active network is connected. */
    public boolean internetConnectivity(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // With no active network, getActiveNetworkInfo gives null and the answer is false.
        return info != null && info.isConnected();
    }
}
