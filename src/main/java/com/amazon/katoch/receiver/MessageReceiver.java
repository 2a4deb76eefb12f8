package com.amazon.katoch.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.amazon.katoch.helper.KatochJobScheduler;
import com.amazon.katoch.service.KatochStateService;

/**
 * Receiver to enqueue state requesting messages from other apps.
 */
public class MessageReceiver extends BroadcastReceiver {
  /**
   * This Message will always kick start the state machine. Message shall be enqueued to the state
   * machine in the {@link KatochStateService#onStartCommand(Intent, int, int)} method
   *
   * @param context Android context that was processed.
   * @param intent Intent that was processed.
   */

  @Override public void onReceive(final Context context, final Intent intent) {
    // Extras are copied first so that the "sourceIntent" set after them always holds the action.
    // Only the KatochTopic action is marked forced: another action's sender cannot force a run, or
    // its job, through its extras.
    if (!"com.amazon.dcp.messaging.topic.KatochTopic".equals(intent.getAction())) {
      intent.removeExtra("isForced");
    }
    final Intent service = new Intent(context, KatochStateService.class);
    // Pass along the intent extras.
    service.putExtras(intent);
    service.putExtra("sourceIntent", intent.getAction());
    if ("com.amazon.dcp.messaging.topic.KatochTopic".equals(intent.getAction())) {
      service.putExtra("isForced", "TRUE");
    }

    // The job is scheduled from the original broadcast, before the service is started.
    KatochJobScheduler.scheduleFromIntent(context, intent);
    context.startService(service);
  }
}
