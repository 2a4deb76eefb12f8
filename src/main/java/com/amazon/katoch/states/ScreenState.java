package com.amazon.katoch.states;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import com.amazon.katoch.KatochLog;
import com.amazon.katoch.helper.DrmStateManager;
import com.amazon.katoch.helper.PreferenceStore;
import com.amazon.katoch.helper.SyncResult2;
import com.amazon.katoch.inject.AppModule.IntentFactory;
import com.amazon.katoch.metrics.KatochMetrics;
import com.amazon.katoch.service.KatochStateService;
import com.google.inject.Inject;

/**
 * ScreenState class attempts to trigger sync when the device is not interactive.
 */
public class ScreenState extends BaseState {

    private final DrmStateManager config;
    private final Context context;
    private final KatochMetrics metrics;
    private final PreferenceStore preferenceStore;
    private final IntentFactory intentFactory;

    @Inject
    ScreenState(
            final Context context, final DrmStateManager config,
            final KatochMetrics metrics, final PreferenceStore preferenceStore,
            final IntentFactory intentFactory) {
        this.config = config;
        this.context = context;
        this.intentFactory = intentFactory;
        this.metrics = metrics;
        this.preferenceStore = preferenceStore;
    }

    @Override
    public SyncResult2 execute(final StateHandler.StateRequest request) {
        // Runs on every execute, including bypassed ones. Each call starts a new HandlerThread and
        // posts one delayed service start.
        scheduleStateService();
        // A bypassable request skips the screen check entirely, but the delayed start above is
        // still scheduled.
        if (request.isScreenStateByPassable()) {
            return SyncResult2.SUCCESS;
        }
        // getSystemService may return null, so the PowerManager is null-checked before it is used.
        final PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // The screen is treated as interactive when PowerManager is unavailable.
        boolean isScreenInteractive = true;
        if (powerManager != null) {
            isScreenInteractive = powerManager.isInteractive();
        }

        // While the screen is on, this state fails and starts ScreenStateService. That service
        // restarts sync once the screen turns off.
        if (isScreenInteractive) {
                KatochLog.log("23", "23.1 ", true);
                context.startService(intentFactory.newExplicitIntent(context, ScreenStateService.class));
                return SyncResult2.FAILURE;
        }
        return SyncResult2.SUCCESS;
    }

    @Override
    public SyncResult2 precheck(final StateHandler.StateRequest request) {
        return SyncResult2.SUCCESS;
    }

    /**
     * The delay is the config provisioning wait time (in seconds) minus the seconds since the last download,
     * clamped at 0. For example, a wait time of 3600 with a download 1000 s ago gives (3600 - 1000)
     * * 1000 = 2,600,000 ms. If the download is older than the wait time, the start runs at
     * once.
     */
    private void scheduleStateService() {
        final long systemTimeInMillis = System.currentTimeMillis();
        // scheduling for after applying config provisioning wait time
        final long lastSyncTimeInMs = preferenceStore.getDataDownloadedTime(systemTimeInMillis);
        final long elapsedTimeInSeconds = (systemTimeInMillis - lastSyncTimeInMs) / 1000;
        long schedulingTimeInMs = Math.max((config.getProvisioningWaitTime() - elapsedTimeInSeconds) * 1000, 0);
        final HandlerThread thread = new HandlerThread("katochHandler");
        thread.start();

        final Looper looper = thread.getLooper();
        final Handler handler = new Handler(looper);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                KatochLog.log("23",  "23.2 ", true);
                Intent intent = intentFactory.newExplicitIntent(context, KatochStateService.class);
                intent.putExtra("byPassScreen", true);
                metrics.recordForcedProvisioning();
                context.startService(intent);
                // Ends this one-shot thread after its single message. Without it, every scheduling
                // call would leave a thread with a live looper.
                looper.quitSafely();
            }
        }, schedulingTimeInMs);
    }

    /**
     * Service listening for Screen OFF broadcast
     */
    public static class ScreenStateService extends Service {
        /**
         * Stays null until the first onStartCommand, which is why onDestroy checks it.
         */
        ScreenOffReceiver screenOffReceiver = null;
        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            // Only senders holding "KatochScreenPermission" can deliver to this receiver.
            // START_STICKY asks the system to restart the service if it is killed. A start while
            // the receiver is registered keeps that one receiver.
            if (screenOffReceiver != null) {
                return START_STICKY;
            }
            IntentFilter screenIntentFilter = new IntentFilter();
            screenIntentFilter.addAction(Intent.ACTION_SCREEN_OFF);
            screenOffReceiver = new ScreenOffReceiver();
            getApplicationContext().registerReceiver(screenOffReceiver, screenIntentFilter, "KatochScreenPermission", null);
            return START_STICKY;
        }

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }

        /**
         * The receiver is registered on the application context, so it must be unregistered here
         * or it outlives the service.
         */
        @Override
        public void onDestroy() {
            if(screenOffReceiver != null) {
                getApplicationContext().unregisterReceiver(screenOffReceiver);
            }
        }

        private class ScreenOffReceiver extends BroadcastReceiver {
            @Override
            public void onReceive(Context context, Intent intent) {
                // One-shot receiver: it starts KatochStateService tagged with its source, then
                // stops the service, which unregisters it in onDestroy.
                KatochLog.log("23",  "23.3 ", true);
                final Intent screenIntent = new Intent(context, KatochStateService.class);
                screenIntent.putExtra("sourceIntent", "ScreenStateReceiver");
                context.startService(screenIntent);
                stopSelf();
            }
        }
    }

}
