/*
 * Stand-in for the platform's network monitor (com.amazon.android.service.networkmonitor): it
 * answers with an INTERNET_UP or INTERNET_DOWN broadcast from the active network's state.
 */
package com.amazon.android.service.networkmonitor;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

public class AmazonNetworkMonitor {

    public static void getCurrentConnectivity(Context context, String requester, Handler handler, long timeoutMs) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo active = cm == null ? null : cm.getActiveNetworkInfo();
        boolean up = active != null && active.isConnected();
        context.sendBroadcast(new Intent(up ? "com.amazon.tv.networkmonitor.INTERNET_UP"
                : "com.amazon.tv.networkmonitor.INTERNET_DOWN"));
    }
}
