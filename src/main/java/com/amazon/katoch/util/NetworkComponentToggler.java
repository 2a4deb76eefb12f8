package com.amazon.katoch.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import com.amazon.katoch.KatochLog;
import com.amazon.katoch.helper.SyncResult2;
import com.amazon.katoch.helper.NetworkWaiter;
import com.amazon.katoch.receiver.NetworkReceiver;
import com.google.inject.Inject;
import com.google.inject.Singleton;

/**
 * Helper class to toggle the status of {@link com.amazon.katoch.receiver.NetworkReceiver}.
 *
 * Calling this method would wait for connectivity to be established based on the timeout mentioned.
 */

@Singleton
public class NetworkComponentToggler {

  private final NetworkWaiter connectivityChecker;
  private final Context context;

  @Inject
  public NetworkComponentToggler(final Context context, final NetworkWaiter connectivityChecker) {
    this.context = context;
    this.connectivityChecker = connectivityChecker;
  }

  /**
   * With no connectivity, the receiver is enabled so a later network broadcast restarts
   * KatochStateService. With connectivity, it is disabled so network changes stop starting the
   * service.
   */
  public SyncResult2 toggleNetworkReceiver() {
    final ComponentName componentName = new ComponentName(context, NetworkReceiver.class);
    final PackageManager packageManager = context.getPackageManager();
    SyncResult2 syncResult;

    // Wait for 5.5 seconds for connectivity before moving ahead.
    if (!connectivityChecker.waitForNetwork(5500L)) {
      KatochLog.warn("35", "35.1 ");
      // No connectivity: turning on the network receiver.
      packageManager.setComponentEnabledSetting(componentName,
          PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
          PackageManager.DONT_KILL_APP);
      syncResult = SyncResult2.NETWORK_FAILURE;
    } else {
      // Connectivity is available: disabling the network receiver.
      packageManager.setComponentEnabledSetting(componentName,
          PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
          PackageManager.DONT_KILL_APP);
      syncResult = SyncResult2.SUCCESS;
    }
    return syncResult;
  }

}
