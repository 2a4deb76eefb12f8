/*
 * Blocks the calling thread until the platform reports internet access or a timeout passes, then
 * returns that outcome. It first needs an active connected network. Above API 25 it registers a
 * default-network callback; on older releases it registers a permission-guarded receiver for
 * network-monitor broadcasts. In both paths a waiter object holds the last reported state and a
 * ConditionVariable that its first event opens. The caller waits, unregisters, then reads the
 * state, so a timeout with no event yields false.
 */
package com.amazon.katoch.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.ConditionVariable;

import com.amazon.android.service.networkmonitor.AmazonNetworkMonitor;
import com.amazon.katoch.KatochLog;
import com.google.inject.Inject;

public class NetworkWaiter {
    private final Context context;

    @Inject
    public NetworkWaiter(final Context context) {
        this.context = context;
    }

    /**
     * Returns false without waiting when there is no connectivity service or no active, connected
     * network.
     */
    public boolean waitForNetwork(long timeoutMs) {
        boolean result;
        final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        final NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        final boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
        if (!isConnected) {
            return false;
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            NetworkCallbackWaiter waiter = new NetworkCallbackWaiter(timeoutMs, cm);
            // Registering a default-network callback reports the current default network, if one
            // exists, to onAvailable; the wait below relies on that report.
            cm.registerDefaultNetworkCallback(waiter);
            waiter.awaitResult();
            // Unregistered right after the wait, so later events cannot change what this call
            // returns.
            cm.unregisterNetworkCallback(waiter);
            result = waiter.isAvailable();
        } else {

            final IntentFilter filter = new IntentFilter();
            filter.addAction("com.amazon.tv.networkmonitor.INTERNET_UP");
            filter.addAction("com.amazon.tv.networkmonitor.INTERNET_DOWN");
            BroadcastWaiter waiter = new BroadcastWaiter(timeoutMs);
            // Only senders that hold this permission can deliver to the receiver.
            context.registerReceiver(waiter, filter, "amazon.permission.IS_NETWORK_MONITOR", null);
            AmazonNetworkMonitor.getCurrentConnectivity(context, null, null, -1L);
            waiter.awaitResult();
            context.unregisterReceiver(waiter);
            result = waiter.isReceived();
        }

        return result;
    }

    /**
     * Maps network-monitor broadcasts to a flag: up gives true, and down or any other action gives
     * false. Every broadcast opens the wait.
     */
    private class BroadcastWaiter extends BroadcastReceiver {
        private boolean received = false;
        private ConditionVariable ready = new ConditionVariable(false);
        private final long timeoutMs;

        public BroadcastWaiter(long timeoutMs) {
            this.timeoutMs = timeoutMs;
        }

        public boolean isReceived() {
            return received;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.amazon.tv.networkmonitor.INTERNET_UP".equals(intent.getAction())) {
                KatochLog.log("37", "37.1 ");
                received = true;
            } else if ("com.amazon.tv.networkmonitor.INTERNET_DOWN".equals(intent.getAction())){
                KatochLog.log("37", "37.2 ");
                received = false;
            } else {
                KatochLog.error("37", "37.3 ");
                received = false;
            }
            ready.open();
        }

        /**
         * Returns when a broadcast arrives or timeoutMs passes, whichever comes first; with no
         * broadcast the flag keeps its initial false.
         */
        public void awaitResult() {
            ready.block(timeoutMs);
        }
    }

    /**
     * Tracks whether the default network has internet capability. Losing and lost events clear the
     * flag, and any event ends the wait.
     */
    private class NetworkCallbackWaiter extends ConnectivityManager.NetworkCallback {
        private boolean available = false;
        private ConditionVariable ready = new ConditionVariable(false);
        private final long timeoutMs;
        private final ConnectivityManager connectivityManager;

        public NetworkCallbackWaiter(long timeoutMs, ConnectivityManager connectivityManager) {
            this.timeoutMs = timeoutMs;
            this.connectivityManager = connectivityManager;
        }

        public boolean isAvailable() {
            return available;
        }

        @Override
        public void onAvailable(Network network) {
            KatochLog.log("37", "37.4");
            // The capabilities are null when the network is already gone.
            final NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
            // A network without internet capability leaves the flag false but still ends the wait,
            // so such a network yields false.
            if (capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                available = true;
            }
            ready.open();
        }

        @Override
        public void onLosing(Network network, int maxMsToLive) {
            KatochLog.log("37", "37.5");
            available = false;
            ready.open();
        }

        @Override
        public void onLost(Network network) {
            KatochLog.log("37", "37.6");
            available = false;
            ready.open();
        }

        public void awaitResult() {
            ready.block(timeoutMs);
        }
    }
}
