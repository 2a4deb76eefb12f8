/*
 * Hosts the sync adapter. onCreate builds one KatochSyncAdapter under a static lock if none exists
 * yet, and onBind returns that adapter's binder to the sync framework.
 */
package com.amazon.katoch.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.amazon.katoch.receiver.KatochSyncAdapter;

public class SyncService extends Service {
    private static final Object lock = new Object();
    private KatochSyncAdapter syncAdapter;

    @Override
    public void onCreate() {
        super.onCreate();
        synchronized (lock) {
            if (null == syncAdapter) {
                syncAdapter = new KatochSyncAdapter(this);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return syncAdapter.getSyncAdapterBinder();
    }
}
