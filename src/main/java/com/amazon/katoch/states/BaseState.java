/*
 * Template for every state step. handle runs precheck and calls execute only when precheck returns
 * SUCCESS. A RETRY from execute becomes a rescheduled job with randomized exponential backoff, and
 * attempts are counted on the request. The @Inject fields are filled by Guice field injection, so
 * subclasses with their own constructors still receive them.
 */
package com.amazon.katoch.states;

import com.amazon.katoch.KatochLog;
import com.amazon.katoch.helper.FileObjectStore;
import com.amazon.katoch.helper.KatochJobScheduler;
import com.amazon.katoch.helper.SyncResult2;
import com.amazon.katoch.metrics.KatochMetrics;
import com.amazon.katoch.provisioning.EncryptedPayload;
import com.amazon.katoch.util.NetworkComponentToggler;
import com.google.inject.Inject;

import java.util.Random;

public abstract class BaseState {

    @Inject
    private FileObjectStore fileStore;
    @Inject
    private KatochJobScheduler jobScheduler;
    @Inject
    private NetworkComponentToggler toggler;
    @Inject
    private KatochMetrics metrics;

    public SyncResult2 handle(final StateHandler.StateRequest request) {
        SyncResult2 result = precheck(request);
        if (result == SyncResult2.SUCCESS) {
            result = execute(request);
            KatochLog.log("29", "29.3 " + result + " " + request.getStateCode(), true);
            if (result == SyncResult2.RETRY) {
                result = retryWithBackoff(result.getDelay(), request);
            }
        }

        return result;
    }

    private SyncResult2 retryWithBackoff(final long minimumDelay, final StateHandler.StateRequest request) {
        // The request allows five attempts per state class. Once they are used, the counter is
        // dropped and RETRY_EXHAUSTED is returned, so a later RETRY starts a fresh count.
        if (!request.canRetry()) {
            KatochLog.log("29",  "29.2 " + getClass().getName(), true);
            request.resetRetry();
            return SyncResult2.RETRY_EXHAUSTED;
        }

        request.recordAttempt(getClass().getName());
        // The attempt is counted before this call, so the first retry uses exponent 0.
        final long delay = computeBackoff(request.getRetriesUsed() - 1, minimumDelay);
        KatochLog.log("29",  "29.4 " + delay, true);
        jobScheduler.scheduleAfter(delay, request);
        return SyncResult2.RETRY;
    }

    static long computeBackoff(final int retryCount, final long minimumDelay) {
        int count = retryCount;
        if (count < 0) {
            KatochLog.logError("29",  "29.5 " + count, true);
            count = 0;
        }
        // A random factor from 1 to 100, times 100 * 4^count ms, but never below minimumDelay.
        // Count 0 gives 100 to 10000 ms, and count 2 gives 1600 to 160000 ms.
        return Math.max(minimumDelay, (new Random().nextInt(100) + 1) * ((long) Math.pow(4, count) * 100));
    }

    protected SyncResult2 loadKeys() {
        return toggler.toggleNetworkReceiver();
    }

    SyncResult2 validateKeyStore() {
        if (fileStore.loadObject("katochItem", EncryptedPayload[].class) == null) {
            metrics.recordStoreKeyCorrupt();
            return SyncResult2.CORRUPT_KEY_DETECTED;
        }
        return SyncResult2.SUCCESS;
    }

    public abstract SyncResult2 execute(StateHandler.StateRequest request);

    public abstract SyncResult2 precheck(StateHandler.StateRequest request);
}
