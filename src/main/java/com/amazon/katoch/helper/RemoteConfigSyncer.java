/*
 * Runs a remote-configuration sync on an executor thread and makes the caller wait up to five
 * seconds for its callback, then turns the outcome into a SyncResult2. The callbacks set the
 * volatile synced flag or retry delay and count down the latch that syncConfig waits on.
 * fetchConfig separately reads the current configuration and parses its JSON into a
 * ProvisioningConfig.
 */
package com.amazon.katoch.helper;

import com.amazon.katoch.KatochLog;
import com.amazon.katoch.metrics.KatochMetrics;
import com.amazon.katoch.provisioning.ProvisioningConfig;
import com.amazonaws.mobileconnectors.remoteconfiguration.Configuration;
import com.amazonaws.mobileconnectors.remoteconfiguration.ConfigurationSyncCallback;
import com.amazonaws.mobileconnectors.remoteconfiguration.RemoteConfigurationManager;
import com.google.gson.Gson;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

@Singleton
public class RemoteConfigSyncer {
    private final RemoteConfigurationManager remoteConfig;
    private final ScheduledExecutorService executor;
    /**
     * Delay returned with RETRY: one day unless a throttle callback supplied another value.
     */
    private volatile long retryDelay;
    private volatile boolean synced;
    private CountDownLatch latch;
    private final KatochMetrics metrics;
    private Gson gson;

    @Inject
    public RemoteConfigSyncer(final RemoteConfigurationManager remoteConfig,
                              final ScheduledExecutorService executor, final KatochMetrics metrics) {
        this.remoteConfig = remoteConfig;
        this.executor = executor;
        this.metrics = metrics;

        // one day
        retryDelay = 86400000L;
        synced = false;
        latch = new CountDownLatch(1);
        gson = new Gson();
    }


    /**
     * Success needs a modified or unmodified callback; failure, throttle or timeout give RETRY
     * with retryDelay. Example: a throttle of 3,600,000 ms gives RETRY with that delay, while a
     * failure with no earlier throttle gives one day.
     */
    public SyncResult2 syncConfig() {
        executor.schedule(syncTask, 0, TimeUnit.MILLISECONDS);
        try{
            KatochLog.log("9", "9.2 ");
            // A timeout is only logged; the result comes from whatever state the callbacks have
            // set so far.
            if (!latch.await(5000, TimeUnit.MILLISECONDS)) {
                KatochLog.error("9", "9.3 ");
            }
        } catch (InterruptedException e) {
            KatochLog.error("9", "9.4 " + e.toString());
        }
        return (synced ? SyncResult2.SUCCESS : SyncResult2.RETRY.withDelay(retryDelay));
    }

    ProvisioningConfig fetchConfig() {
        Configuration config = remoteConfig.openConfiguration();
        return gson.fromJson(config.getAsJsonString(), ProvisioningConfig.class);
    }

    private Runnable syncTask = new Runnable() {
        @Override
        public void run() {
            SyncCallback callback = new SyncCallback();
            KatochLog.log("9","9.1 ");
            remoteConfig.sync(callback);
        }
    };

    /**
     * Each callback counts the latch down once, so any of the four outcomes ends the wait.
     */
    class SyncCallback implements ConfigurationSyncCallback {
        @Override
        public void onConfigurationModified(final Configuration configuration) {
            KatochLog.log("9", "9.5 ");
            synced = true;
            latch.countDown();
        }

        @Override
        public void onConfigurationUnmodified(final Configuration configuration) {
            KatochLog.log("9", "9.6 ");
            synced = true;
            latch.countDown();
        }

        @Override
        public void onFailure(final Exception exception) {
            KatochLog.log("9", "9.7 ", exception);
            metrics.recordArcus("ArcusFailure");
            latch.countDown();
        }

        @Override
        public void onThrottle(final long delay) {
            KatochLog.log("9", "9.8 ");
            retryDelay = delay;
            latch.countDown();
        }
    }


}
