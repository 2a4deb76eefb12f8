/*
 * Defers a request by handing it to the job scheduler after a random delay below the configured
 * maximum, or returns FAILURE at once when the request is forced or the maximum is zero.
 */
package com.amazon.katoch.states;

import com.amazon.katoch.KatochLog;
import com.amazon.katoch.helper.DrmStateManager;
import com.amazon.katoch.helper.KatochJobScheduler;
import com.amazon.katoch.helper.SyncResult2;
import com.google.inject.Inject;

import java.util.Random;
import java.util.concurrent.TimeUnit;

/*
 * Schedules the request again after a random delay of up to
 * drmStateManager.getMaxDelayInMinutes() minutes, unless the request is forced.
 */
public class RandomDelayState extends BaseState {
    private final KatochJobScheduler scheduler;
    private final DrmStateManager drmStateManager;

    @Inject
    private RandomDelayState(
            DrmStateManager drmStateManager,
            KatochJobScheduler scheduler) {
        this.drmStateManager = drmStateManager;
        this.scheduler = scheduler;
    }

    @Override
    public SyncResult2 execute(StateHandler.StateRequest request) {
        SyncResult2 result;
        // The zero check must come first because Random.nextInt throws on a bound of zero.
        if (request.isForced() || drmStateManager.getMaxDelayInMinutes() == 0) {
            KatochLog.info("38", "38.1");
            result = SyncResult2.FAILURE;
        } else {
            Random rand = new Random();
            // Picks a whole number of seconds in [0, 60 * max); with a maximum of 5 minutes this
            // is 0 to 299, and 120 seconds becomes 120000 ms below.
            int random = rand.nextInt(60 * drmStateManager.getMaxDelayInMinutes());
            long delayMillis = TimeUnit.SECONDS.toMillis(random);
            // SUCCESS here means the request was rescheduled, not that the delayed work has run.
            scheduler.scheduleAfter(delayMillis, request);
            KatochLog.info("38", "38.2 " + delayMillis);
            result = SyncResult2.SUCCESS;
        }
        return result;
    }

    // No checks needed for this state
    @Override
    public SyncResult2 precheck(StateHandler.StateRequest request) {
        return SyncResult2.SUCCESS;
    }
}
