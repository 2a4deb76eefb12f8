/*
 * Gates provisioning on there being keys to apply. After the stored key array passes
 * validateKeyStore, execute returns SUCCESS only for a non-empty pending key set.
 */
package com.amazon.katoch.states;

import com.amazon.katoch.KatochLog;
import com.amazon.katoch.helper.SyncResult2;

public class PendingKeysState extends BaseState {
    @Override
    public SyncResult2 execute(final StateHandler.StateRequest request) {
        try {
            // A null set throws here and, like an empty one, ends in FAILURE.
            int pendingKeysCount = request.getPendingKeys().size();
            if (pendingKeysCount > 0) {
                KatochLog.log("40",  "40.1 1", true);
                return SyncResult2.SUCCESS;
            }
        } catch (RuntimeException e) {
            KatochLog.logError("40",  "40.2 " + e.toString(), true);
        }
        return SyncResult2.FAILURE;
    }

    @Override
    public SyncResult2 precheck(StateHandler.StateRequest request) {
        return validateKeyStore();
    }
}
