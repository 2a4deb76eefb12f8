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

/**
 * Contacts the sync manager only when a "drmTypes" preference exists.
 */
public class AuthState extends BaseState {

    private final SyncManager service;
    private final PreferenceStore preferenceStore;
    private final KatochMetrics reporter;

    @Inject
    public AuthState(final SyncManager service, final PreferenceStore preferenceStore, final KatochMetrics reporter, NetworkComponentToggler toggler ) {
        this.service = service;
        this.preferenceStore = preferenceStore;
        this.reporter = reporter;
    }

    @Override
    public SyncResult2 execute(final StateHandler.StateRequest request) {
        SyncResult2 result;

        // With no drmTypes stored, the state succeeds without any network call.
        if (!hasDrmTypes()) {
            KatochLog.log("31",  "31.1" + " ", true);
            reporter.recordConfirmationTaken();
            result = SyncResult2.SUCCESS;
        } else {
            try {
                result = service.fetchAndApply();
            } catch (AuthenticationException e) {
                result = SyncResult2.RETRY;
                reporter.recordRuntimeError("AuthException", e.getMessage());
                KatochLog.logError("31",  "31.2" + " " + e.toString(), true);
            } catch (WrappedException e) {
                result = SyncResult2.RETRY;
            } catch (RuntimeException e) {
                result = SyncResult2.FAILURE;
                reporter.recordRuntimeError("RuntimeException", e.getMessage());
                KatochLog.logError("31",  "31.3" + " " + e.toString(), true);
            }
        }

        return result;
    }

    /**
     * A non-SUCCESS result from loadKeys skips execute.
     */
    @Override
    public SyncResult2 precheck(final StateHandler.StateRequest request) {
        return loadKeys();
    }

    private boolean hasDrmTypes() {
        return preferenceStore.hasKey("drmTypes");
    }
}
