/*
 * Drives the provisioning state machine on the config thread. enqueue records each intent's
 * callback and posts message 1000. Handling 1000 refreshes the DRM config, asks each flow handler
 * for a StateRequest and runs each one through runState. runState executes BaseState steps,
 * follows StateTransitions, persists the request as JSON per scope and turns transition actions
 * into follow-up messages. canProcess holds cleanup messages until earlier work has left the
 * queue, and after each message the queued intent callbacks are handed to the main thread.
 */
package com.amazon.katoch.states;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;

import com.amazon.katoch.KatochLog;
import com.amazon.katoch.helper.DeviceRegistry;
import com.amazon.katoch.helper.DrmStateManager;
import com.amazon.katoch.helper.KatochJobScheduler;
import com.amazon.katoch.helper.NetworkWaiter;
import com.amazon.katoch.helper.PreferenceStore;
import com.amazon.katoch.helper.SyncResult2;
import com.amazon.katoch.metrics.KatochMetrics;
import com.amazon.katoch.service.IntentHandler;
import com.amazon.katoch.thread.ConfigThread;
import com.amazon.katoch.util.PersistenceManager;
import com.amazon.katoch.util.Pair;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;

@Singleton
public class StateHandler extends Handler {

    private final Context context;
    private final ConfigThread configThread;
    private final Gson gson;
    private final StateTransitions transitions;
    private final KatochJobScheduler jobScheduler;
    private final PreferenceStore preferenceStore;
    private final DrmStateManager drmStateManager;
    private final KatochMetrics metrics;
    private final List<com.amazon.katoch.flow.StateHandler> handlers;
    private final NetworkWaiter networkWaiter;
    private final DeviceRegistry deviceRegistry;
    /**
     * Callbacks for enqueued intents, guarded by this object's lock. They run on the main thread
     * once no intent work is queued.
     */
    private final Queue<Pair<IntentHandler, Intent>> pendingIntents;
    private final PersistenceManager persistenceManager;

    @Inject
    public StateHandler(final Context context, final ConfigThread configThread,
                        final Gson gson, final StateTransitions transitions, final KatochJobScheduler jobScheduler, final DeviceRegistry deviceRegistry,
                        final PreferenceStore preferenceStore,
                        final DrmStateManager drmStateManager,
                        final KatochMetrics metrics, final List<com.amazon.katoch.flow.StateHandler> handlers, final NetworkWaiter networkWaiter,
                        final PersistenceManager persistenceManager) {
        super(configThread.getLooper());
        this.drmStateManager = drmStateManager;
        this.context = context;
        this.gson = gson;
        this.configThread = configThread;
        this.transitions = transitions;
        this.jobScheduler = jobScheduler;
        this.metrics = metrics;
        this.preferenceStore = preferenceStore;
        this.networkWaiter = networkWaiter;
        this.handlers = handlers;
        this.deviceRegistry = deviceRegistry;
        this.pendingIntents = new LinkedList<>();
        this.persistenceManager = persistenceManager;
    }

    @Override
    public void handleMessage(final Message message) {
        // Message 1000 carries its intent as obj; the messages this class sends itself for 2, 3, 4
        // and 6 carry none.
        final Intent intent = (Intent) message.obj;
        // A message that must wait is posted again as an empty message at the end of the queue, so
        // it retries after the blocking messages have been handled.
        if (!canProcess(message.what)) {
                sendEmptyMessage(message.what);
                return;
        }
        switch (message.what) {
            case 1000: {
                // process the states requested by the intent
                final SyncResult2 refreshResult = drmStateManager.refreshConfig();
                // On a network failure no states run for this intent, but its callback is still
                // drained below.
                if (refreshResult != SyncResult2.NETWORK_FAILURE) {
                    final List<StateRequest> requests = collectStates(intent);
                    for (StateRequest request : requests) {
                        runState(request);
                    }
                }
                break;
            }
            case 4: {
                dispatchAction(4);
                break;
            }
            case 6: {
                dispatchAction(6);
                break;
            }
            case 2: {
                killIfIdle();
                break;
            }
            // Message 3 either reboots or kills an idle process, then falls through to case 8 to
            // disable persistence.
            case 3: {
                rebootDevice();
                // falls through
            }
            case 8: {
                persistenceManager.disablePersistence();
                break;
            }
            default:
                break;
        }

        // canProcess(3) is false while message 5 or 1000 is queued, so callbacks wait until no
        // intent work remains. The check and the drain hold the lock that enqueue takes, so the
        // queue is not changed from two threads and an intent enqueued meanwhile waits for its 1000.
        synchronized (this) {
            if (hasPendingWork()) {
                drainQueue();
            }
        }
    }

    private void killIfIdle() {
        // The process is killed only when no request state is stored.
        if (preferenceStore.getStateCount() == 0) {
            KatochLog.log("25",  "25.3 ");
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    // a message may run only while no later-stage messages are queued
    private boolean canProcess(int messageId) {
        // The cases fall through. Message 2 waits while 3, 5 or 1000 is queued, 3 waits while 5 or
        // 1000 is queued, and 5 waits while 1000 is queued. Any other message, including 1000,
        // always runs.
        switch (messageId) {
            case 2: {
                if (hasMessages(3)) {
                    return false;
                }
            }
            case 3: {
                if (hasMessages(5)) {
                    return false;
                }
            }
            case 5: {
                if (hasMessages(1000)) {
                    return false;
                }
            }
            default:
                break;
        }
        return true;
    }

    private void drainQueue() {
        // Each callback is posted separately to the main looper, and entries with a null handler
        // are dropped.
        while (!pendingIntents.isEmpty()) {
            final Pair<IntentHandler, Intent> pending = pendingIntents.remove();
            if (pending != null && pending.first != null) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        pending.first.handleIntent(pending.second);
                    }
                });
            }
        }
    }

    private void runState(final StateRequest request) {
        while (true) {
            jobScheduler.scheduleFromState(request);
            final BaseState state = transitions.getState(request.getStateCode());

            final SyncResult2 result = state.handle(request);

            // The transition is chosen by the class of the state just run and its result. A null
            // stateClass ends the flow, and params lists the actions to perform.
            final StateTransitions.TransitionConfig transition = transitions.getTransition(state.getClass(), result);

            final Class nextState = transition.stateClass;
            final Integer[] actions = transition.params;
            if (nextState != null) {
                // The retry state is cleared under the old state's name, so this must come before
                // setStateCode.
                preferenceStore.clearRetryState(request.getStateName());
                request.setStateCode(nextState);
            }
            // Any action, known or not, counts as completion: the request is saved and the loop
            // stops. Otherwise it moves on to the next state at once, so a transition with no
            // actions to another state runs that state in the same call.
            boolean stateCompleted = processActions(actions);

            // Ending the flow removes the stored request for its scope instead of persisting it.
            if (nextState == null) {
                KatochLog.log("25",  "25.2 ", true);
                preferenceStore.clearState(request.getScope());
                break;
            }
            if (stateCompleted) {
                request.clearUnexpectedKill();
            }
            // Persisted after each transition, so the request's new state code and retry counter
            // are saved under its scope.
            persistState(request);

            // stop once the transition produced actions
            if (stateCompleted) {
                break;
            }
        }
    }

    private void rebootDevice() {
        // ArcusKeyState sets this flag when a pending scheme's policy asks for a reboot. Without
        // the flag, this only kills an idle process.
        if (!preferenceStore.getDeviceRebooted()) {
            killIfIdle();
            return;
        }

        // The flag is cleared before rebooting, so a later message 3 does not reboot again.
        preferenceStore.setDeviceRebooted(false);
        KatochLog.log("25",  "25.4 ");
        final PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            pm.reboot("katoch");
        }
    }

    /**
     * Runs inline for action 5. It stores the current build version and clears the download time,
     * the DRM types, the backup and every retry state.
     */
    private void initialize() {
        preferenceStore.setVersion(deviceRegistry.getBuildVersion());
        preferenceStore.clearDataDownloadedTime();
        preferenceStore.clearDrmTypes();
        preferenceStore.clearDrmBackup();
        preferenceStore.clearAllRetryStates();
    }

    private void dispatchAction(int messageType) {
        if(messageType == 6) {
            jobScheduler.cancelSecondaryJob();
        } else if(messageType == 4) {
            jobScheduler.cancelPrimaryJob();
        }
    }

    private boolean hasPendingWork() {
        // True when neither message 5 nor 1000 is queued, reusing the fall-through chain in
        // canProcess.
        return canProcess(3);
    }

    private void persistState(final StateRequest request) {
        // Gson writes each non-transient field, so the retry counter is stored under the field
        // name "retry" next to the annotated fields.
        final String stateJson = gson.toJson(request);
        preferenceStore.putState(stateJson, request.getScope());
    }

    private boolean processActions(final Integer[] actions) {
        for (final Integer action : actions) {
            handleAction(action);
        }
        // Returns true for any non-empty action array, even when no action matched a case.
        return actions.length > 0;
    }

    /**
     * Actions 2, 3, 4 and 6 are posted as messages and run after the current message, subject to
     * canProcess. Actions 1, 5 and 8 take effect at once, and unknown values are ignored.
     */
    private void handleAction(final int action) {
        switch (action) {
            case 1:
                KatochLog.log("25",  "25.5 ", true);
                break;
            case 2: {
                sendEmptyMessage(2);
                break;
            }
            case 3: {
                sendEmptyMessage(3);
                break;
            }
            case 4: {
                sendEmptyMessage(4);
                break;
            }
            case 5: {
                initialize();
                break;
            }
            case 6: {
                sendEmptyMessage(6);
                break;
            }
            case 8: {
                persistenceManager.disablePersistence();
                break;
            }
            default:
                break;
        }
    }

    /**
     * True only when the "isForced" string extra is exactly "TRUE". A missing intent or extra, or
     * any other spelling such as "true", gives false.
     */
    public static boolean isForced(final Intent intent) {
        if (intent != null) {
            final String forced = intent.getStringExtra("isForced");
            if (forced != null) {
                return forced.equals("TRUE");
            }
        }
        return false;
    }

    /**
     * Synchronized with the drain in handleMessage. Without a prepared looper, the callback runs
     * at once on the calling thread. Otherwise it waits in the queue until this 1000 message and
     * any earlier ones have been handled.
     */
    public synchronized void enqueue(final Intent intent, final IntentHandler handler) {
        if (configThread.getLooper() == null) {
            metrics.recordLooperUnprepared();
            handler.handleIntent(intent);
        } else {
            pendingIntents.add(Pair.of(handler, intent));
            sendMessage(obtainMessage(1000, intent));
        }
    }

    /**
     * Null answers are skipped, so the list may be empty, and then no state runs.
     */
    private List<StateRequest> collectStates(final Intent intent) {
        final List<StateRequest> requests = new ArrayList<>();
        for (final com.amazon.katoch.flow.StateHandler handler : handlers) {
            final StateRequest request = handler.handleIntent(intent);
            if (request != null) {
                requests.add(request);
            }
        }
        return requests;
    }

    /**
     * Checks workflow processing complete.
     *
     * @return <code>true</code> if all workflows are completed, <code>false</code> otherwise
     */
    public boolean isIdle() {
        // A 1000 message already being handled is no longer in the queue and does not count here.
        return !hasMessages(1000);
    }

    /**
     * Per-request retry counter for one state class, serialized with the request under the
     * annotated names.
     */
    public static class RetryCounter {
        @SerializedName("className")
        private String className;

        @SerializedName("retryAttemptsUsed")
        private int retriesUsed;

        @SerializedName("retryAttemptsAllotted")
        private int retriesAllotted;

        RetryCounter(final String className) {
            this.className = className;
            this.retriesUsed = 0;
            // Five attempts are allotted: retriesUsed starts at 0, and hasRetriesLeft holds until
            // the fifth attempt is recorded.
            this.retriesAllotted = 5;
        }

        /**
         * Evaluates {@code true} when retry attempts are not exhausted
         * False otherwise
         */
        public boolean hasRetriesLeft() {
            return this.retriesUsed < this.retriesAllotted;
        }
    }

    /**
     * Workflow request passed through every state. The annotated names define the JSON keys that
     * persistState writes for it.
     */
    public static class StateRequest {
        @SerializedName("stateClassCode")
        private int stateCode;

        @SerializedName("isForced")
        private boolean forced;

        @SerializedName("stateScope")
        private final JobType scope;

        @SerializedName("isScreenStateByPassable")
        private boolean screenStateByPassable;

        @SerializedName("keysPendingProvision")
        private Set<String> pendingKeys;

        @SerializedName("unexpectedKillFlag")
        private boolean unexpectedKill;

        /**
         * Throttling knob for an in-flight state request, which needs to be retried
         */
        private RetryCounter retry;

        public Set<String> getPendingKeys() {
            return pendingKeys;
        }

        public void setPendingKeys(Set<String> pendingKeys) {
            this.pendingKeys = pendingKeys;
        }

        public StateRequest(final int stateCode, final JobType scope) {
            this.stateCode = stateCode;
            this.forced = false;
            this.screenStateByPassable = false;
            this.scope = scope;
        }

        public int getStateCode() {
            return this.stateCode;
        }

        public boolean isForced() {
            return this.forced;
        }

        public void setForced(boolean forced) {
            this.forced = forced;
        }

        public boolean isScreenStateByPassable() {
            return screenStateByPassable;
        }

        public void setScreenStateByPassable(boolean screenStateByPassable) {
            this.screenStateByPassable = screenStateByPassable;
        }

        /**
         * A request with no counter may always retry.
         */
        public boolean canRetry() {
            return retry == null || retry.hasRetriesLeft();
        }

        public void resetRetry() {
            this.retry = null;
        }

        public void recordAttempt(final String className) {
            // A counter for a different class is replaced, so each state class gets its own five
            // attempts.
            if (retry == null || !retry.className.equals(className)) {
                retry = new RetryCounter(className);
            }
            retry.retriesUsed++;
        }

        public int getRetriesUsed() {
            // Requires a prior recordAttempt, since the counter is null until then.
            return retry.retriesUsed;
        }

        public boolean isUnexpectedKill() {
            return this.unexpectedKill;
        }

        void clearUnexpectedKill() {
            this.unexpectedKill = false;
        }

        public JobType getScope() {
            return scope;
        }

        public void setUnexpectedKill(boolean unexpectedKill) {
            this.unexpectedKill = unexpectedKill;
        }

        void setStateCode(Class<? extends BaseState> stateCode) {
            this.stateCode = StateTransitions.getStateIndex(stateCode);
        }

        String getStateName() {
            return StateTransitions.getStateName(this.stateCode);
        }
    }
}
