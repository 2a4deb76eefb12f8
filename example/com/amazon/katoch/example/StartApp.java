package com.amazon.katoch.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.os.PowerManager;

import com.amazon.fireos.runtimepersistent.RuntimePersistentManager;
import com.amazon.katoch.KatochApplication;
import com.amazon.katoch.KatochLog;
import com.amazon.katoch.helper.KatochScheduleService;
import com.amazon.katoch.helper.PreferenceStore;
import com.amazon.katoch.states.StateTransitions;
import com.amazon.katoch.thread.ConfigThread;

import localserver.ProvisioningServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The app's start in its host: Robolectric creates the application from the manifest, this sends
 * the forced provisioning broadcast to MessageReceiver, runs the KatochStateService it starts until
 * the state machine is idle, and prints what came back. The static methods do the host's part, and
 * the tests start the app through them too.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void forcedProvisioning() throws Exception {
        ProvisioningServer server = startServer("start-account");
        Application app = prepareHost(false);
        try {
            app.sendBroadcast(new Intent("com.amazon.dcp.messaging.topic.KatochTopic"));
            runStartedServices(app);

            StringBuilder states = new StringBuilder("State indexes:");
            for (int i = 0; i < 14; i++) {
                String name = StateTransitions.getStateName(i);
                states.append(' ').append(i).append('=').append(name.substring(name.lastIndexOf('.') + 1));
            }
            System.out.println(states);
            PreferenceStore store = ((KatochApplication) app).getInjector().getInstance(PreferenceStore.class);
            System.out.println("Stored states: " + store.getStateCount() + ", build version " + store.getVersion(0));
            for (JobInfo job : app.getSystemService(JobScheduler.class).getAllPendingJobs()) {
                System.out.println("Scheduled job " + job.getId() + " in " + job.getMinLatencyMillis() + " ms, "
                        + job.getExtras());
            }
            System.out.println("Confirmed on the server: " + server.getConfirmedStatuses());
            System.out.println("Reboots asked for: "
                    + shadowOf(app.getSystemService(PowerManager.class)).getRebootReasons());
            System.out.println("Debug log:");
            System.out.print(debugLog(app));
        } finally {
            server.stop();
        }
    }

    /** Starts the local server and points the configuration at it; a null account is signed out. */
    public static ProvisioningServer startServer(String account) throws Exception {
        ProvisioningServer server = ProvisioningServer.start();
        System.setProperty("katoch.remoteconfig.endpoint", server.configUrl());
        if (account == null) {
            System.clearProperty("katoch.account");
        } else {
            System.setProperty("katoch.account", account);
        }
        return server;
    }

    /**
     * The host's state: a default network with internet that reports itself to network callbacks,
     * and the screen on or off.
     */
    public static Application prepareHost(boolean screenOn) {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), capabilities);
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(screenOn);
        ShadowBuild.setVersionIncremental("katoch_20500");
        // The device's runtime persistent service, which PersistenceManager looks up.
        ((ShadowContextImpl) Shadow.extract(app.getBaseContext()))
                .setSystemService("runtimepersistentservice", new RuntimePersistentManager());
        // Robolectric keeps one process for all tests: the log's sink of an earlier app goes.
        ReflectionHelpers.setStaticField(KatochLog.class, "sink", null);
        return app;
    }

    /**
     * Runs every service start that is waiting, as the host would, with the state machine's and the
     * main looper, until no start is left; a service that stopped itself is destroyed.
     */
    public static void runStartedServices(Application app) {
        Looper configLooper = ((KatochApplication) app).getInjector().getInstance(ConfigThread.class).getLooper();
        List<ServiceController<? extends Service>> running = new ArrayList<>();
        do {
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                running.add(Robolectric.buildService(classOf(started), started).create().startCommand(0, 1));
            }
            shadowOf(configLooper).idle();
            shadowOf(Looper.getMainLooper()).idle();
            for (Iterator<ServiceController<? extends Service>> it = running.iterator(); it.hasNext(); ) {
                ServiceController<? extends Service> controller = it.next();
                if (shadowOf(controller.get()).isStoppedBySelf()) {
                    controller.destroy();
                    it.remove();
                }
            }
        } while (shadowOf(app).peekNextStartedService() != null);
    }

    /** Runs a scheduled job as the job scheduler would, and the service starts that follow. */
    public static KatochScheduleService runJob(Application app, JobInfo job) {
        KatochScheduleService service = Robolectric.buildService(KatochScheduleService.class).create().get();
        service.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0,
                false, false, false, null, null, null));
        runStartedServices(app);
        return service;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> classOf(Intent intent) {
        try {
            return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String debugLog(Context context) throws Exception {
        StringBuilder log = new StringBuilder();
        for (String name : new String[] {"secondary_debug.log", "primary_debug.log"}) {
            File file = context.getFileStreamPath(name);
            if (file.exists()) {
                log.append(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            }
        }
        return log.toString();
    }
}
