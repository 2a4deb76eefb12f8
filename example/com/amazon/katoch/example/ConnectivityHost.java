package com.amazon.katoch.example;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;

/**
 * The host's part that Robolectric leaves out: as the platform does, a default network callback
 * hears at once of the default network when there is a connected one.
 */
@Implements(ConnectivityManager.class)
public class ConnectivityHost extends ShadowConnectivityManager {

    @Implementation
    @Override
    protected void registerDefaultNetworkCallback(ConnectivityManager.NetworkCallback callback) {
        super.registerDefaultNetworkCallback(callback);
        NetworkInfo info = getActiveNetworkInfo();
        Network network = getActiveNetwork();
        if (info != null && info.isConnected() && network != null) {
            callback.onAvailable(network);
        }
    }
}
