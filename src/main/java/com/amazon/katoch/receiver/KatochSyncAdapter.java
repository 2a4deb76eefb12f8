/*
 * Turns each sync into a start of the state service. It builds an intent whose sourceIntent is
 * KatochSyncAdapter, hands it to the job scheduler, then starts the service with it; the sync
 * arguments and syncResult are not read.
 */
package com.amazon.katoch.receiver;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;

import com.amazon.katoch.helper.KatochJobScheduler;
import com.amazon.katoch.service.KatochStateService;

/**
 * SyncAdapter that starts the {@link KatochStateService} on every sync.
 */
public class KatochSyncAdapter extends AbstractThreadedSyncAdapter {

    private final Context context;

    public KatochSyncAdapter(final Context context) {
        // The false turns off auto-initialize for this adapter.
        super(context, false);
        this.context = context;
    }

    @Override
    public void onPerformSync(
            Account account,
            Bundle extras,
            String authority,
            ContentProviderClient provider,
            SyncResult syncResult) {
        final Intent service = new Intent(context, KatochStateService.class);
        // This source is not the debug topic, so StateHandler.isDebugIntent treats the run as a
        // normal one.
        service.putExtra("sourceIntent", "KatochSyncAdapter");

        KatochJobScheduler.scheduleFromIntent(context, service);

        context.startService(service);
    }
}
