package com.amazon.katoch.states;

import android.content.Context;

import com.amazon.katoch.KatochLog;
import com.amazon.katoch.exception.AuthenticationException;
import com.amazon.katoch.exception.WrappedException;
import com.amazon.katoch.helper.DrmStateManager;
import com.amazon.katoch.helper.PreferenceStore;
import com.amazon.katoch.helper.SyncResult2;
import com.amazon.katoch.metrics.KatochMetrics;
import com.amazon.katoch.service.SyncManager;
import com.amazon.katoch.util.Pair;
import com.google.inject.Inject;

import java.util.Set;

public class KeySyncState extends BaseState {

    private final KatochMetrics store;
    private final SyncManager remoteService;
    private final PreferenceStore clock;
    private final Context context;
    private final DrmStateManager config;

    @Inject
    public KeySyncState(final KatochMetrics store, final SyncManager remoteService,
                        final PreferenceStore clock, final Context context,
                        final DrmStateManager config) {
        this.store = store;
        this.remoteService = remoteService;
        this.clock = clock;
        this.context = context;
        this.config = config;
    }

    @Override
    public SyncResult2 execute(final StateHandler.StateRequest request) {
        // Recorded on every execute, including runs that end in retry or failure.
        store.recordStoreKey();
        final Pair<SyncResult2, Set<String>> result;

        try {
            // Authentication and wrapped exceptions give RETRY. Other runtime errors give FAILURE.
            result = remoteService.sync();
        } catch (AuthenticationException e) {
            store.recordRuntimeError("AuthException", e.getMessage());
            KatochLog.log("30",  "30.1" + " " + e.toString(), e, true);
            return SyncResult2.RETRY;
        } catch (WrappedException e) {
            return SyncResult2.RETRY;
        } catch (RuntimeException e) {
            store.recordRuntimeError("RuntimeException", e.getMessage());
            KatochLog.log("30",  "30.2" + " " + e.toString(), e, true);
            return SyncResult2.FAILURE;
        }

        // Only a successful sync stores the pending keys on the request, and they are persisted
        // with it. It also stamps the download time, which ScreenState uses to compute its delay.
        if (result.first == SyncResult2.SUCCESS) {
            request.setPendingKeys(result.second);
            clock.setDataDownloadedTime(System.currentTimeMillis());
        }

        return result.first;
    }

    /**
     * A non-SUCCESS result from loadKeys skips execute.
     */
    @Override
    public SyncResult2 precheck(final StateHandler.StateRequest request) {
        return loadKeys();
    }

}
