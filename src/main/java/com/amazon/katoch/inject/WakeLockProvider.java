/*
 * Guice provider that builds a partial wake lock tagged KatochWakeTag from the injected Context.
 * DeviceModule binds it as an eager singleton, so one lock is shared.
 */
package com.amazon.katoch.inject;

import android.content.Context;
import android.os.PowerManager;

import com.google.inject.Inject;
import com.google.inject.Provider;

class WakeLockProvider implements Provider<PowerManager.WakeLock> {

    @Inject
    private Context context;

    @Override
    public PowerManager.WakeLock get() {
        return createWakeLock();
    }

    public PowerManager.WakeLock createWakeLock() {
        return ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "KatochWakeTag");
    }
}
