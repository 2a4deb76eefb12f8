package com.amazon.katoch.states;

import com.amazon.katoch.KatochLog;
import com.amazon.katoch.drm2.DrmProvider;
import com.amazon.katoch.helper.DrmStateManager;
import com.amazon.katoch.helper.PreferenceStore;
import com.amazon.katoch.helper.SyncResult2;
import com.amazon.katoch.metrics.KatochMetrics;
import com.amazon.katoch.service.SyncManager;
import com.google.inject.Inject;

import java.util.Set;

/**
 * Make ARCUS request with the pending keys form the request
 */
public class ArcusKeyState extends BaseState {

    private final SyncManager syncManager;
    private final PreferenceStore preferenceStore;
    private final KatochMetrics metrics;
    private final DrmProvider drmProvider;
    private final DrmStateManager drmStateManager;

    @Inject
    public ArcusKeyState(final KatochMetrics metrics, final SyncManager syncManager, final PreferenceStore
            preferenceStore, final DrmProvider drmProvider, final DrmStateManager drmStateManager) {
        this.syncManager = syncManager;
        this.preferenceStore = preferenceStore;
        this.metrics = metrics;
        this.drmProvider = drmProvider;
        this.drmStateManager = drmStateManager;
    }

    @Override
    public SyncResult2 execute(final StateHandler.StateRequest request) {
        metrics.recordTriggered();
        // Starts as FAILURE, so any runtime exception below yields FAILURE.
        SyncResult2 result = SyncResult2.FAILURE;
        try {
            // This call only reads the keys and may set the reboot flag; the set passed on is
            // unchanged.
            markRebootIfNeeded(request.getPendingKeys());
            result = syncManager.applyItems(request.getPendingKeys()).first;
            KatochLog.log("22",  "22.2 " + result, true);
        } catch (RuntimeException runtimeException) {
            metrics.recordRuntimeError("RuntimeException", runtimeException.getMessage());
            KatochLog.logError("22",  "22.3 " + runtimeException.toString(), true);
        }
        // Items are cleared only on success; after a failure they remain for the next attempt.
        if (result == SyncResult2.SUCCESS) {
            syncManager.clearItems();
        }
        return result;
    }

    @Override
    public SyncResult2 precheck(StateHandler.StateRequest request) {
        return validateKeyStore();
    }

    /**
     * Skipped once a reboot is already flagged. An unavailable scheme sets the flag if its
     * provisioning policy asks for a reboot, and the loop continues. An available scheme sets it if
     * its reprovisioning policy does, and once the flag is set, the next available scheme ends the
     * loop. A scheme that throws is logged and skipped.
     */
    private void markRebootIfNeeded(final Set<String> pendingKeys) {
        if (preferenceStore.getDeviceRebooted()) return;

        boolean rebootNeeded = false;

        for (String scheme : pendingKeys) {
            try {
                if (drmProvider.isSchemeUnavailable(scheme)) {
                    rebootNeeded = rebootNeeded || drmStateManager.isProvisioningDeviceReboot(scheme);
                    continue;
                }
                rebootNeeded = rebootNeeded || drmStateManager.isReprovisioningDeviceReboot(scheme);
                if (rebootNeeded) break;

            } catch (RuntimeException e) {
                KatochLog.logError("22", "Key " + scheme + " is not supported in Arcus configuration");
            }
        }
        // StateHandler.rebootDevice reads this flag and clears it before rebooting.
        if (rebootNeeded) {
            // mark that a device reboot is needed
            preferenceStore.setDeviceRebooted(true);
        }
    }
}
