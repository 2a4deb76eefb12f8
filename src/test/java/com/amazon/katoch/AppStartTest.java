/*
 * Checks the application's startup and the forced broadcast's path in one test: the injector built
 * at startup must bind the log sink, DRM provider, supported DRM list, wake lock and JWK header,
 * and the forced topic broadcast must start KatochStateService with isForced set and schedule job
 * 1. A broadcast on the debug topic then shows that an isForced extra from its sender reaches
 * neither the service start nor the job.
 */
package com.amazon.katoch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import com.amazon.katoch.drm2.DrmProvider;
import com.amazon.katoch.drm2.ProvisionDrmProvider;
import com.amazon.katoch.example.StartApp;
import com.amazon.katoch.flow.LogFileWriter;
import com.amazon.katoch.flow.LogSink;
import com.amazon.katoch.provisioning.JwkHeader;
import com.amazon.katoch.service.KatochStateService;
import com.google.gson.Gson;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.name.Names;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void applicationStartsWithItsModulesAndTheForcedBroadcastReachesTheStateMachine() {
        KatochApplication app = (KatochApplication) StartApp.prepareHost(false);
        Injector injector = app.getInjector();
        assertTrue(injector.getInstance(LogSink.class) instanceof LogFileWriter);
        assertTrue(injector.getInstance(DrmProvider.class) instanceof ProvisionDrmProvider);
        // assertArrayEquals compares element by element, so the order of the three values matters
        // as well as the values.
        assertArrayEquals(new int[] {16, 32, 1024},
                injector.getInstance(Key.get(int[].class, Names.named("fortificationSupportedDrms"))));
        assertNotNull(injector.getInstance(PowerManager.WakeLock.class));
        // Gson turns the header into JSON text so its fields can be checked as strings; the text
        // doubles as the failure message.
        String jwk = new Gson().toJson(injector.getInstance(JwkHeader.class));
        assertTrue(jwk, jwk.contains("\"kty\":\"RSA\"") && jwk.contains("\"e\":\"65537\""));

        app.sendBroadcast(new Intent("com.amazon.dcp.messaging.topic.KatochTopic"));
        // The broadcast reaches its receiver only when the main looper runs, so the service start
        // and job are checked after idling it.
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(KatochStateService.class.getName(), started.getComponent().getClassName());
        assertEquals("TRUE", started.getStringExtra("isForced"));
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        // Job 1 is looked up by id; a null result would mean the broadcast scheduled nothing.
        assertNotNull(scheduler.getPendingJob(1));

        // Another action's sender cannot force the run, or its job, through its extras.
        scheduler.cancelAll();
        // Job 1 was cancelled just before, so the job checked below can only come from this debug
        // broadcast.
        app.sendBroadcast(new Intent("com.amazon.dcp.messaging.topic.KatochDebugTopic").putExtra("isForced", "TRUE"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService().getStringExtra("isForced"));
        assertNull(scheduler.getPendingJob(1).getExtras().getString("isForced"));
    }
}
