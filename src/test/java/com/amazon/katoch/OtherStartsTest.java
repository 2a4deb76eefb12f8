package com.amazon.katoch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.SyncResult;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import com.amazon.katoch.example.StartApp;
import com.amazon.katoch.helper.SyncResult2;
import com.amazon.katoch.receiver.KatochSyncAdapter;
import com.amazon.katoch.receiver.NetworkReceiver;
import com.amazon.katoch.service.KatochStateService;
import com.amazon.katoch.service.SyncService;
import com.amazon.katoch.util.NetworkComponentToggler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class OtherStartsTest {

    @Test
    public void networkReceiverRunsOnlyWhileOfflineAndRestartsTheService() {
        KatochApplication app = (KatochApplication) StartApp.prepareHost(false);
        ComponentName receiver = new ComponentName(app, NetworkReceiver.class);
        PackageManager packageManager = app.getPackageManager();
        NetworkComponentToggler toggler = app.getInjector().getInstance(NetworkComponentToggler.class);
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);

        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(SyncResult2.NETWORK_FAILURE, toggler.toggleNetworkReceiver());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, packageManager.getComponentEnabledSetting(receiver));

        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(KatochStateService.class.getName(), started.getComponent().getClassName());
        assertEquals(ConnectivityManager.CONNECTIVITY_ACTION, started.getStringExtra("sourceIntent"));

        shadowOf(cm).setActiveNetworkInfo(online);
        assertEquals(SyncResult2.SUCCESS, toggler.toggleNetworkReceiver());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, packageManager.getComponentEnabledSetting(receiver));
    }

    @Test
    public void accountSyncSchedulesTheJobAndStartsTheService() {
        KatochApplication app = (KatochApplication) StartApp.prepareHost(false);
        SyncService service = Robolectric.buildService(SyncService.class).create().get();

        IBinder binder = service.onBind(new Intent("android.content.SyncAdapter"));
        KatochSyncAdapter adapter = ReflectionHelpers.getField(service, "syncAdapter");
        assertSame(adapter.getSyncAdapterBinder(), binder);

        adapter.onPerformSync(new Account("user", "com.amazon.account"), new Bundle(), "com.amazon.katoch",
                null, new SyncResult());

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("KatochSyncAdapter", started.getStringExtra("sourceIntent"));
        assertNotNull(app.getSystemService(JobScheduler.class).getPendingJob(1));
    }
}
