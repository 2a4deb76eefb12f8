package com.amazon.katoch.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.amazon.katoch.service.KatochStateService;

/**
 * Receiver for network state changes. Forwards them to the {@link KatochStateService}.
 */
public class NetworkReceiver extends BroadcastReceiver {
    /**
     * This Message will always kick start the state machine. Message shall be piggybacked to the state
     * machine in the {@link KatochStateService#onStartCommand(Intent, int, int)} method.
     *
     * @param context Android context that was processed.
     * @param intent  Intent that was processed.
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {

        // This receiver only gets broadcasts while NetworkComponentToggler has it enabled.
        // "sourceIntent" is set after copying extras, so it always holds the broadcast action.
        final Intent service = new Intent(context, KatochStateService.class);
        // Pass along the intent extras.
        service.putExtras(intent);
        service.putExtra("sourceIntent", intent.getAction());
        context.startService(service);
    }
}
