/*
 * Runs the authentication step of the state machine. Precheck toggles the network receiver through
 * BaseState.loadKeys, and execute runs only when that returns SUCCESS. Execute then fetches and
 * applies data through the sync manager, unless no DRM types are stored. BaseState.handle turns a
 * RETRY from here into a scheduled backoff retry.
 */
package com.amazon.katoch.states;

import com.amazon.katoch.KatochLog;
import com.amazon.katoch.exception.AuthenticationException;
import com.amazon.katoch.exception.WrappedException;
import com.amazon.katoch.helper.PreferenceStore;
import com.amazon.katoch.helper.SyncResult2;
import com.amazon.katoch.metrics.KatochMetrics;
import com.amazon.katoch.service.SyncManager;
import com.amazon.katoch.util.NetworkComponentToggler;
import com.google.inject.Inject;

public class AuthState extends BaseState {

    private final SyncManager syncManager;
    private final PreferenceStore preferenceStore;
    private final KatochMetrics metrics;

    @Inject
    public AuthState(final SyncManager syncManager, final PreferenceStore preferenceStore, final KatochMetrics metrics, NetworkComponentToggler toggler ) {
        this.syncManager = syncManager;
        this.preferenceStore = preferenceStore;
        this.metrics = metrics;
    }

    @Override
    public SyncResult2 execute(final StateHandler.StateRequest request) {
        SyncResult2 result;

        // Without a stored "drmTypes" key there is nothing to fetch, so the step counts as done
        // and reports SUCCESS.
        if (!hasDrmTypes()) {
            KatochLog.log("31",  "31.1 ", true);
            metrics.recordConfirmationTaken();
            result = SyncResult2.SUCCESS;
        } else {
            try {
                result = syncManager.fetchAndApply();
            } catch (AuthenticationException e) {
                result = SyncResult2.RETRY;
                metrics.recordRuntimeError("AuthException", e.getMessage());
                KatochLog.logError("31",  "31.2 " + e.toString(), true);
            } catch (WrappedException e) {
                result = SyncResult2.RETRY;
            } catch (RuntimeException e) {
                result = SyncResult2.FAILURE;
                metrics.recordRuntimeError("RuntimeException", e.getMessage());
                KatochLog.logError("31",  "31.3 " + e.toString(), true);
            }
        }

        return result;
    }

    @Override
    public SyncResult2 precheck(final StateHandler.StateRequest request) {
        return loadKeys();
    }

    private boolean hasDrmTypes() {
        return preferenceStore.hasKey("drmTypes");
    }
}
