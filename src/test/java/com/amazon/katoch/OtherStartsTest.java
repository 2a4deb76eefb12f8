/*
 * Covers three ways, other than the forced broadcast, that KatochStateService gets started:
 * NetworkReceiver, which the toggler enables only while no usable network exists; the screen-off
 * broadcast after ScreenState's service was started twice; and a platform sync reaching the
 * adapter through SyncService's binder. Each test prepares its own host and checks the started
 * service's sourceIntent extra.
 */
package com.amazon.katoch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.ISyncAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;

import com.amazon.katoch.example.StartApp;
import com.amazon.katoch.helper.SyncResult2;
import com.amazon.katoch.receiver.NetworkReceiver;
import com.amazon.katoch.service.KatochStateService;
import com.amazon.katoch.service.SyncService;
import com.amazon.katoch.states.ScreenState;
import com.amazon.katoch.util.NetworkComponentToggler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;

@RunWith(RobolectricTestRunner.class)
public class OtherStartsTest {

    @Test
    public void networkReceiverRunsOnlyWhileOfflineAndRestartsTheService() {
        KatochApplication app = (KatochApplication) StartApp.prepareHost(false);
        ComponentName receiver = new ComponentName(app, NetworkReceiver.class);
        PackageManager packageManager = app.getPackageManager();
        NetworkComponentToggler toggler = app.getInjector().getInstance(NetworkComponentToggler.class);
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);

        // The connected network info is kept so it can be put back after the offline part.
        NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network the toggler reports NETWORK_FAILURE and must leave the receiver
        // enabled.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(SyncResult2.NETWORK_FAILURE, toggler.toggleNetworkReceiver());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, packageManager.getComponentEnabledSetting(receiver));

        // The connectivity broadcast reaches the enabled receiver once the main looper runs, and
        // the service start names that action as its source.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(KatochStateService.class.getName(), started.getComponent().getClassName());
        assertEquals(ConnectivityManager.CONNECTIVITY_ACTION, started.getStringExtra("sourceIntent"));

        shadowOf(cm).setActiveNetworkInfo(online);
        // Back online, the toggler reports SUCCESS and the receiver must be disabled again.
        assertEquals(SyncResult2.SUCCESS, toggler.toggleNetworkReceiver());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, packageManager.getComponentEnabledSetting(receiver));

        // A default network that is gone by the time its capabilities are asked for is no network.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), null);
        // The network info still says connected here, so the failure comes from the missing
        // capabilities alone.
        assertEquals(SyncResult2.NETWORK_FAILURE, toggler.toggleNetworkReceiver());
    }

    @Test
    public void screenOffWaitStartedAgainRestartsTheServiceOnce() {
        // The screen starts on, which is the case in which ScreenState starts its wait again.
        KatochApplication app = (KatochApplication) StartApp.prepareHost(true);
        // ScreenState starts the running wait again each time it finds the screen on.
        Robolectric.buildService(ScreenState.ScreenStateService.class).create().startCommand(0, 1).startCommand(0, 2);

        // Two starts of the waiting service must still give one start of KatochStateService, so
        // the second lookup below finds nothing.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ScreenStateReceiver", shadowOf(app).getNextStartedService().getStringExtra("sourceIntent"));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void platformSyncThroughTheSyncServiceSchedulesTheJobAndStartsTheService() throws Exception {
        KatochApplication app = (KatochApplication) StartApp.prepareHost(false);
        // Binding with the sync adapter action returns the binder the platform's sync manager
        // would call.
        IBinder binder = Robolectric.buildService(SyncService.class).create().get()
                .onBind(new Intent("android.content.SyncAdapter"));

        // The platform's sync manager calls from the system uid; the adapter's sync thread runs
        // onPerformSync only when a provider serves its authority.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        ISyncAdapter.Stub.asInterface(binder).startSync(null, "com.amazon.katoch",
                new Account("user", "com.amazon.account"), new Bundle());
        // The sync runs on the adapter's own thread, so the test polls up to 250 times, 20 ms
        // apart, about five seconds in all; if no start arrives, started stays null and the checks
        // below fail.
        Intent started = null;
        for (int i = 0; i < 250 && started == null; i++) {
            Thread.sleep(20);
            started = shadowOf(app).peekNextStartedService();
        }

        assertEquals(KatochStateService.class.getName(), started.getComponent().getClassName());
        // The source extra tells this start apart from the broadcast and receiver starts in the
        // other tests.
        assertEquals("KatochSyncAdapter", started.getStringExtra("sourceIntent"));
        // The sync schedules job 1 as well, as the forced broadcast does.
        assertNotNull(app.getSystemService(JobScheduler.class).getPendingJob(1));
    }
}
