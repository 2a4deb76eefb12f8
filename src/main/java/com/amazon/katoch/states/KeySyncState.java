/*
 * Performs the key download step. Once the network receiver toggle in precheck succeeds, execute
 * calls SyncManager.sync. On SUCCESS it stores the returned key set on the request as its pending
 * keys, which PendingKeysState and ArcusKeyState read later. Exceptions become RETRY for
 * authentication and wrapped failures and FAILURE otherwise.
 */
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

    private final KatochMetrics metrics;
    private final SyncManager syncManager;
    private final PreferenceStore preferenceStore;
    private final Context context;
    private final DrmStateManager drmStateManager;

    @Inject
    public KeySyncState(final KatochMetrics metrics, final SyncManager syncManager,
                        final PreferenceStore preferenceStore, final Context context,
                        final DrmStateManager drmStateManager) {
        this.metrics = metrics;
        this.syncManager = syncManager;
        this.preferenceStore = preferenceStore;
        this.context = context;
        this.drmStateManager = drmStateManager;
    }

    @Override
    public SyncResult2 execute(final StateHandler.StateRequest request) {
        metrics.recordStoreKey();
        final Pair<SyncResult2, Set<String>> result;

        try {
            result = syncManager.sync();
        } catch (AuthenticationException e) {
            metrics.recordRuntimeError("AuthException", e.getMessage());
            KatochLog.log("30",  "30.1 " + e.toString(), e, true);
            return SyncResult2.RETRY;
        } catch (WrappedException e) {
            return SyncResult2.RETRY;
        } catch (RuntimeException e) {
            metrics.recordRuntimeError("RuntimeException", e.getMessage());
            KatochLog.log("30",  "30.2 " + e.toString(), e, true);
            return SyncResult2.FAILURE;
        }

        // The download time is saved only on success. ScreenState subtracts it from the
        // provisioning wait time to schedule its forced run, so a failed sync leaves the previous
        // timestamp in place.
        if (result.first == SyncResult2.SUCCESS) {
            request.setPendingKeys(result.second);
            preferenceStore.setDataDownloadedTime(System.currentTimeMillis());
        }

        // Non-success results from sync are returned unchanged, including a RETRY that BaseState
        // will reschedule.
        return result.first;
    }

    @Override
    public SyncResult2 precheck(final StateHandler.StateRequest request) {
        return loadKeys();
    }

}
