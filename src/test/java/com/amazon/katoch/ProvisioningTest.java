/*
 * Runs provisioning end to end against the local server: each test starts the server with an
 * account or signed out, prepares a host with the screen on or off, starts the state machine
 * through the forced broadcast or a scheduled job, and then checks what the server confirmed, the
 * reboots asked for, the jobs left pending and what PreferenceStore holds. start must be called
 * first in every test, since the @After method stops the server it creates.
 */
package com.amazon.katoch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import com.amazon.katoch.example.StartApp;
import com.amazon.katoch.helper.DrmStateManager;
import com.amazon.katoch.helper.KatochJobScheduler;
import com.amazon.katoch.helper.PreferenceStore;
import com.amazon.katoch.helper.SyncResult2;
import com.amazon.katoch.service.KatochStateService;
import com.amazon.katoch.states.JobType;
import com.amazon.katoch.states.KeySyncState;
import com.amazon.katoch.states.ScreenState;
import com.amazon.katoch.states.StateHandler;
import com.amazon.katoch.states.StateHandler.StateRequest;
import com.amazon.katoch.states.StateTransitions;
import com.google.inject.Injector;

import localserver.ProvisioningServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProvisioningTest {
    private static final String FORCED = "com.amazon.dcp.messaging.topic.KatochTopic";
    private ProvisioningServer server;
    private KatochApplication app;
    private Injector injector;

    /**
     * A null account starts the server signed out; the injector is cached for the checks.
     */
    private void start(String account, boolean screenOn) throws Exception {
        server = StartApp.startServer(account);
        app = (KatochApplication) StartApp.prepareHost(screenOn);
        injector = app.getInjector();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** What the device's runtime persistent service was given last, from its log. */
    private static String lastPublished() {
        List<ShadowLog.LogItem> publishes = ShadowLog.getLogsForTag("RuntimePersistent");
        // The last entry is the one returned, so a later publish replaces an earlier one in the
        // checks.
        return publishes.isEmpty() ? null : publishes.get(publishes.size() - 1).msg;
    }

    /**
     * A sorted copy, so the checks do not depend on the order in which the server received the
     * confirmations.
     */
    private List<String> confirmed() {
        List<String> statuses = new ArrayList<>(server.getConfirmedStatuses());
        Collections.sort(statuses);
        return statuses;
    }

    @Test
    public void forcedBroadcastProvisionsEveryKeyConfirmsRebootsAndStops() throws Exception {
        start("account", false);
        app.sendBroadcast(new Intent(FORCED));
        StartApp.runStartedServices(app);

        // All three key names must be confirmed, each with :0.
        assertEquals(Arrays.asList("fairplay:0", "playready:0", "widevine:0"), confirmed());
        // One reboot is asked for, with the reason katoch.
        assertEquals(Collections.singletonList("katoch"),
                shadowOf(app.getSystemService(PowerManager.class)).getRebootReasons());
        PreferenceStore store = injector.getInstance(PreferenceStore.class);
        // A finished run leaves no stored state, and the stored version is 20500, parsed from the
        // katoch_20500 incremental version that prepareHost sets.
        assertEquals(0, store.getStateCount());
        assertEquals(20500, store.getVersion(0));
        assertFalse(store.hasKey("drmTypes"));
        assertFalse(store.getDeviceRebooted());
        // The refreshed configuration is the one the states used.
        assertTrue(injector.getInstance(DrmStateManager.class).getDebugUrl().startsWith("https://localhost:"));
        // The wake lock must be released by the time the run ends.
        assertFalse(injector.getInstance(PowerManager.WakeLock.class).isHeld());
        // The last publish is the flag set to false.
        assertEquals("com.amazon.katoch=false", lastPublished());
    }

    /** Delivers the broadcasts that wait on the main looper and starts the service they ask for. */
    private void startNextService() {
        // Idling the main looper delivers the broadcast; the service is then started by hand while
        // the state handler's looper stays paused, so its messages remain queued.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        Robolectric.buildService(KatochStateService.class, started).create().startCommand(0, 1);
    }

    @Test
    public void endMessagesWaitForABroadcastQueuedBeforeThem() throws Exception {
        start("account", false);
        StateHandler handler = injector.getInstance(StateHandler.class);
        ShadowLooper config = shadowOf(handler.getLooper());
        // Pausing the handler's looper lets the test run the state machine's messages one at a
        // time.
        config.pause();
        app.sendBroadcast(new Intent(FORCED));
        startNextService();
        // The first run's 1000 ends in PassThroughState, which queues 6 and 3.
        config.runOneTask();
        // The second forced broadcast arrives while the first run's 6 and 3 are still queued.
        app.sendBroadcast(new Intent(FORCED));
        startNextService();

        // These two tasks run the first run's 6 and 3, while the second run's 1000 stays queued
        // behind them.
        config.runOneTask();
        config.runOneTask();
        ShadowPowerManager power = shadowOf(app.getSystemService(PowerManager.class));
        // No reboot may happen yet, because a run is still pending, as hasMessages(1000) shows.
        assertTrue(power.getRebootReasons().isEmpty());
        assertTrue(handler.hasMessages(1000));

        // Draining the queue lets the second run finish, and both runs together ask for only one
        // reboot.
        config.unPause();
        config.idle();
        assertEquals(Collections.singletonList("katoch"), power.getRebootReasons());
    }

    @Test
    public void withTheScreenOnKeysThatNeedItOffWaitForTheScreenOffBroadcast() throws Exception {
        // The screen is on, so keys that need it off cannot be provisioned yet.
        start("account", true);
        app.sendBroadcast(new Intent(FORCED));
        StartApp.runStartedServices(app);

        PreferenceStore store = injector.getInstance(PreferenceStore.class);
        // The provision request waits in ScreenState with only fairplay still pending, and nothing
        // has been confirmed.
        StateRequest waiting = store.getStateBundle(JobType.PROVISION);
        assertEquals(StateTransitions.getStateIndex(ScreenState.class), waiting.getStateCode());
        assertEquals(Collections.singleton("fairplay"), waiting.getPendingKeys());
        assertTrue(server.getConfirmedStatuses().isEmpty());

        // The delayed start after provisioningWaitTime bypasses the screen check.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(601));
        // Polls up to 100 times, 20 ms apart, idling the main looper each time so that a posted
        // start can arrive.
        Intent delayed = null;
        for (int i = 0; i < 100 && delayed == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            delayed = shadowOf(app).peekNextStartedService();
        }
        assertNotNull(delayed);
        assertTrue(delayed.getBooleanExtra("byPassScreen", false));
        // Clears the delayed start so the next check sees only the one the screen-off broadcast
        // causes.
        shadowOf(app).clearStartedServices();

        // The screen must also read as off when the started service runs, not only in the
        // broadcast.
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ScreenStateReceiver", shadowOf(app).peekNextStartedService().getStringExtra("sourceIntent"));
        StartApp.runStartedServices(app);

        // With the screen off, all three keys get confirmed and no state is left.
        assertEquals(Arrays.asList("fairplay:0", "playready:0", "widevine:0"), confirmed());
        assertEquals(0, store.getStateCount());
    }

    @Test
    public void scheduledRunIsGatedThenDelayedAndEachJobIsFinished() throws Exception {
        start("account", false);
        // The check intent schedules job 1, which runJob then runs as the job scheduler would.
        KatochJobScheduler.scheduleFromIntent(app, new Intent("com.amazon.katoch.CHECK"));
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);

        // The first run must finish its job, publish the flag as true, and leave the request in
        // KeySyncState.
        assertTrue(shadowOf(StartApp.runJob(app, scheduler.getPendingJob(1))).getIsJobFinished());
        assertEquals("com.amazon.katoch=true", lastPublished());
        PreferenceStore store = injector.getInstance(PreferenceStore.class);
        assertEquals(StateTransitions.getStateIndex(KeySyncState.class),
                store.getStateBundle(JobType.PROVISION).getStateCode());
        // The same job id 1 is scheduled again, needing any network and delayed less than 3600000
        // ms, one hour.
        JobInfo delayed = scheduler.getPendingJob(1);
        assertEquals(JobInfo.NETWORK_TYPE_ANY, delayed.getNetworkType());
        assertTrue(delayed.getMinLatencyMillis() < 3600000L);
        assertTrue(server.getConfirmedStatuses().isEmpty());

        assertTrue(shadowOf(StartApp.runJob(app, delayed)).getIsJobFinished());
        assertEquals(Arrays.asList("fairplay:0", "playready:0", "widevine:0"), confirmed());
        assertEquals(0, store.getStateCount());
    }

    @Test
    public void buildAlreadySyncedIsNotEligibleAndTheIdleProcessIsKilled() throws Exception {
        start("account", false);
        // Storing the build's own version, 20500, gives the run nothing to provision, so it ends
        // with the process killed and no state stored.
        injector.getInstance(PreferenceStore.class).setVersion(20500);
        KatochJobScheduler.scheduleFromIntent(app, new Intent("com.amazon.katoch.CHECK"));

        StartApp.runJob(app, app.getSystemService(JobScheduler.class).getPendingJob(1));

        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        assertTrue(server.getConfirmedStatuses().isEmpty());
        assertEquals(0, injector.getInstance(PreferenceStore.class).getStateCount());
    }

    @Test
    public void signedOutRequestIsRetriedWithBackoffUntilExhausted() throws Exception {
        // No account is set, so the request cannot be served and is retried.
        start(null, false);
        app.sendBroadcast(new Intent(FORCED));
        StartApp.runStartedServices(app);

        PreferenceStore store = injector.getInstance(PreferenceStore.class);
        StateRequest request = store.getStateBundle(JobType.PROVISION);
        assertEquals(StateTransitions.getStateIndex(KeySyncState.class), request.getStateCode());
        // The first run has used one retry, and the retry job keeps isForced TRUE and needs any
        // network.
        assertEquals(1, request.getRetriesUsed());
        JobInfo retry = app.getSystemService(JobScheduler.class).getPendingJob(1);
        assertEquals("TRUE", retry.getExtras().getString("isForced"));
        assertEquals(JobInfo.NETWORK_TYPE_ANY, retry.getNetworkType());

        KeySyncState keySync = injector.getInstance(KeySyncState.class);
        // Four more calls, numbered 2 to 5 after the first run, each return RETRY; the next one
        // returns RETRY_EXHAUSTED.
        for (int attempt = 2; attempt <= 5; attempt++) {
            assertEquals(SyncResult2.RETRY, keySync.handle(request));
        }
        assertEquals(SyncResult2.RETRY_EXHAUSTED, keySync.handle(request));
        assertTrue(request.canRetry());
    }
}
