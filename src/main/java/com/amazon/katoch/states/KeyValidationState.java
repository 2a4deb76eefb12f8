package com.amazon.katoch.states;

import com.amazon.katoch.KatochLog;
import com.amazon.katoch.drm2.DrmProvider;
import com.amazon.katoch.metrics.KatochMetrics;
import com.amazon.katoch.helper.DrmStateManager;
import com.amazon.katoch.helper.PreferenceStore;
import com.amazon.katoch.helper.SyncResult2;
import com.amazon.katoch.service.SyncManager;
import com.amazon.katoch.util.Pair;
import com.google.inject.Inject;

import java.util.HashSet;
import java.util.Set;

public class KeyValidationState extends BaseState {
    private final PreferenceStore preferenceStore;
    private final KatochMetrics metrics;
    private final DrmStateManager drmStateManager;
    private final DrmProvider drmProvider;
    private final SyncManager syncManager;

    @Inject
    public KeyValidationState(
            KatochMetrics metrics,
            SyncManager syncManager,
            DrmProvider drmProvider,
            PreferenceStore preferenceStore,
            DrmStateManager drmStateManager) {
        this.metrics = metrics;
        this.syncManager = syncManager;
        this.drmProvider = drmProvider;
        this.preferenceStore = preferenceStore;
        this.drmStateManager = drmStateManager;
    }

    @Override
    public SyncResult2 execute(StateHandler.StateRequest request) {
        metrics.recordTriggered();

        // Starts as FAILURE so that a RuntimeException below yields FAILURE, which the matrix
        // routes to NoOpState.
        SyncResult2 result = SyncResult2.FAILURE;
        try {
            // The request's pending key set is changed in place by removeKeys, so it must be
            // mutable.
            Set<String> unknownKeys = filterSupportedKeys(request.getPendingKeys());

            // The keys returned by the validation are removed from the pending keys.
            if (!unknownKeys.isEmpty()) {
                // Keys in the returned set are dropped from the request, and the result comes from
                // applyItems.
                Pair<SyncResult2, Set<String>> syncResultSetPair = syncManager.applyItems(unknownKeys);
                removeKeys(request, syncResultSetPair.second);
                result = syncResultSetPair.first;
            } else {
                // There's no keys, nothing to validate.
                KatochLog.info("39", "39.1", true);
                result = SyncResult2.SUCCESS;
            }
        } catch (RuntimeException e) {
            metrics.recordRuntimeError("RuntimeException", e.getMessage());
            KatochLog.error("39", "39.2 " + e.toString(), true);
        }

        return result;
    }

    @Override
    public SyncResult2 precheck(StateHandler.StateRequest request) {
        return validateKeyStore();  //super call
    }

    private void removeKeys(StateHandler.StateRequest request, Set<String> failedKeys) {
        request.getPendingKeys().removeAll(failedKeys);
    }

    /**
     * A scheme is tracked if it is unavailable and its provisioning policy has no screen-off check,
     * or otherwise if its reprovisioning policy has none. A scheme whose checks throw is skipped,
     * not tracked.
     */
    private Set<String> filterSupportedKeys(Set<String> keyNames) {
        Set<String> trackableKeys = new HashSet<>();

        // Stored in the preferences once all keys have been checked.
        boolean rebootNeeded = false;

        for (String scheme : keyNames) {
            try {
                if (drmProvider.isSchemeUnavailable(scheme)
                        && !drmStateManager.isProvisioningScreenOffCheck(scheme)) {
                    trackableKeys.add(scheme);

                    // Short-circuit OR: once true, isProvisioningDeviceReboot is not called for later
                    // schemes.
                    rebootNeeded =
                            rebootNeeded ||  drmStateManager.isProvisioningDeviceReboot(scheme);

                } else {
                     if (!drmStateManager.isReprovisioningScreenOffCheck(scheme)) {
                         trackableKeys.add(scheme);

                         // Short-circuit OR: once true, isReprovisioningDeviceReboot is not called for later
                         // schemes.
                         rebootNeeded =
                                 rebootNeeded ||  drmStateManager.isReprovisioningDeviceReboot(scheme);
                    }
                }

            } catch (RuntimeException e) {
                // A scheme added before a later check threw is not tracked either.
                trackableKeys.remove(scheme);
                KatochLog.info("39", "Key " + scheme + " is not supported in Arcus configuration");


            }

        }

        // Written even for an empty key set, which stores false.
        preferenceStore.setDeviceRebooted(rebootNeeded);
        return trackableKeys;
    }
}
