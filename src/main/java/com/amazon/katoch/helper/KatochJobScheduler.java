/*
 * Schedules one-time runs of KatochScheduleService with the Android JobScheduler, each under a job
 * id taken from a job type. Instance methods use the injected scheduler and read the delay from
 * DrmStateManager. The static scheduleFromIntent gets the scheduler from a Context itself and
 * always uses one hour. Every job sets minimum latency and override deadline to the same value, so
 * it runs once at about that delay, and every job is persisted across reboots.
 */
package com.amazon.katoch.helper;

import android.app.job.JobInfo;
import android.app.job.JobInfo.Builder;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PersistableBundle;

import com.amazon.katoch.KatochLog;
import com.amazon.katoch.metrics.KatochMetrics;
import com.amazon.katoch.states.JobType;
import com.amazon.katoch.states.StateHandler;
import com.amazon.katoch.states.StateHandler.StateRequest;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.concurrent.TimeUnit;

/**
 * Schedules the Katoch jobs with the system JobScheduler.
 */
@Singleton
public class KatochJobScheduler {
    /**
     * May be null; every instance method checks it first, and the scheduling paths log and record
     * a metric instead of scheduling.
     */
    private final JobScheduler jobScheduler;

    private final ComponentName component;

    private final KatochMetrics metrics;
    private final DrmStateManager drmStateManager;
    private final Context context;


    @Inject
    public KatochJobScheduler(final Context context, final DrmStateManager drmStateManager,
                                final JobScheduler jobScheduler, final KatochMetrics metrics) {
        this.context = context;
        this.jobScheduler = jobScheduler;
        component = new ComponentName(context, KatochScheduleService.class);
        this.drmStateManager = drmStateManager;
        this.metrics = metrics;
    }

    /**
     * Jobs built here are never periodic, so any pending job under the same id counts as one-shot
     * and blocks rescheduling. A new job is built only when nothing is pending, or when a periodic
     * job with another interval is. Example: an alive-check period of 900 s with no pending job
     * schedules a run after 900,000 ms.
     */
    public void scheduleFromState(StateRequest state) {
        if (jobScheduler != null) {
            long millis = getIntervalMillis(drmStateManager);
            final JobInfo same = findPendingJob(jobScheduler, state.getScope().getJobId());
            // Scheduling under an id that is already pending replaces that job, so a periodic job
            // with a changed interval is swapped out.
            if (!isOneShot(same) && (same == null || same.getIntervalMillis() != millis)) {
                Builder builder = createStateJobBuilder(component, state);
                builder.setMinimumLatency(millis);
                builder.setOverrideDeadline(millis);
                // schedule returns RESULT_SUCCESS on success; the outcome is only logged.
                final int result = jobScheduler.schedule(builder.build());
                KatochLog.log("27", "27.1 " + (JobScheduler.RESULT_SUCCESS == result), true);
            }
        } else {
            KatochLog.error("27", "27.4 ", true);
            metrics.recordJobSchedulerNull();
        }
    }
    /**
     * Cancels the job under the PROVISION id; does nothing when the scheduler is null.
     */
    public void cancelPrimaryJob(){
        if (jobScheduler != null) {
            jobScheduler.cancel(JobType.PROVISION.getJobId());
        }
    }

    public void cancelSecondaryJob() {
        if (jobScheduler != null) {
            jobScheduler.cancel(JobType.DEBUG.getJobId());
        }
    }

    /**
     * Null input gives false, so a missing job never blocks scheduling.
     */
    private static boolean isOneShot(JobInfo found){
        return found != null && !found.isPeriodic();
    }

    /**
     * Debug intents use the DEBUG job id and all others use PROVISION. An existing pending job
     * with that id is left alone, so repeated intents do not push its run further out.
     */
    public static void scheduleFromIntent(Context context, Intent intent) {
        final long oneHourMs = TimeUnit.SECONDS.toMillis(3600);
        final JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobType type = (com.amazon.katoch.flow.StateHandler.isDebugIntent(intent) ? JobType.DEBUG : JobType.PROVISION);
        if (scheduler != null) {
            final JobInfo job = findPendingJob(scheduler, type.getJobId());
            if(job == null) {
                Builder builder = createIntentJobBuilder(new ComponentName(context,
                        KatochScheduleService.class), intent, type.getJobId());
                builder.setOverrideDeadline(oneHourMs);
                builder.setMinimumLatency(oneHourMs);
                KatochLog.log("27", "27.3 " + (JobScheduler.RESULT_SUCCESS == scheduler.schedule(builder.build())));
            }
        } else {
            KatochLog.error("27", "27.5 ");
        }
    }

    /**
     * Skips the pending-job check, so it replaces any job under the request's id. It asks for any
     * network, but the override deadline equals the delay, so the job still runs at that time
     * without one.
     */
    public void scheduleAfter(long millis, StateRequest stateRequest) {
        if (jobScheduler == null) {
            KatochLog.error("27", "27.4 ", true);
            metrics.recordJobSchedulerNull();
            return;
        }
        Builder builder = createStateJobBuilder(component, stateRequest);
        builder.setMinimumLatency(millis);
        builder.setOverrideDeadline(millis);
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        KatochLog.log("27", "27.2 " + (JobScheduler.RESULT_SUCCESS == jobScheduler.schedule(builder.build())), true);
    }

    /**
     * Returns the pending job with this id, or null when there is none, on every API level.
     */
    private static JobInfo findPendingJob(final JobScheduler scheduler, final int id) {
        final JobInfo found;

        // getPendingJob is only available from API 24
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            found = scheduler.getPendingJob(id);
        } else {
            found = findJob(scheduler, id);
        }
        return found;
    }

    /**
     * Scans the app's pending jobs in order; the first id match wins.
     */
    private static JobInfo findJob(JobScheduler jobScheduler, int id) {
        for (JobInfo job : jobScheduler.getAllPendingJobs()) {
            if (job.getId() == id) {
                return job;
            }
        }
        return null;
    }

    /**
     * Job id comes from the request's scope. isForced is stored as the string TRUE and is left
     * out, not set false, for unforced requests.
     */
    private static Builder createStateJobBuilder(ComponentName component, StateRequest request) {
        PersistableBundle args = new PersistableBundle();
        Builder builder = new Builder(request.getScope().getJobId(), component);
        if(request.isForced()) {
            args.putString("isForced", "TRUE");
        }
        builder.setExtras(args);
        builder.setPersisted(true);
        return builder;
    }

    /**
     * Like createStateJobBuilder, but the id is passed in, and the intent's action is kept as
     * sourceIntent only when both intent and action are non-null.
     */
    private static Builder createIntentJobBuilder(ComponentName component, Intent intent, int id) {
        PersistableBundle args = new PersistableBundle();
        Builder builder = new Builder(id, component);
        if(StateHandler.isForced(intent)) {
            args.putString("isForced", "TRUE");
        }
        if (intent!= null && intent.getAction() != null) {
            args.putString("sourceIntent", intent.getAction());
        }
        builder.setExtras(args);
        builder.setPersisted(true);
        return builder;
    }

    /**
     * getKatochAliveCheckPeriodSeconds is read as seconds, so 900 gives 900,000 ms. A null source or 0 gives one
     * hour.
     */
    private static long getIntervalMillis(DrmStateManager drmStateManager) {
        if (drmStateManager == null) {
            return TimeUnit.SECONDS.toMillis(3600);
        }
        long aliveCheckPeriodSeconds = drmStateManager.getKatochAliveCheckPeriodSeconds();
        if (aliveCheckPeriodSeconds == 0) {
            return TimeUnit.SECONDS.toMillis(3600);
        }
        return TimeUnit.SECONDS.toMillis(aliveCheckPeriodSeconds);
    }
}
