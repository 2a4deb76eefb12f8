package com.amazon.katoch.flow;

import android.content.Intent;

import com.amazon.katoch.KatochLog;
import com.amazon.katoch.helper.PreferenceStore;
import com.amazon.katoch.metrics.KatochMetrics;
import com.amazon.katoch.states.StateHandler.StateRequest;
import com.google.gson.Gson;
import com.google.inject.Inject;

/**
 * Converts the incoming intent to a state snapshot.
 */
public abstract class StateHandler {
  public static String TAG = "34";

  @Inject private Gson gson;
  @Inject private KatochMetrics metrics;
  @Inject private PreferenceStore preferenceStore;

  /**
   * Resolves the intent to a state request and saves it.
   */
  public StateRequest handleIntent(final Intent intent) {
    // A null request means this handler has nothing to run for the intent, so nothing is persisted
    // and null is returned to the caller.
    StateRequest request = resolveState(intent);
    if (request != null) {
      // A true flag here was saved by an earlier call, so it is counted as an unexpected kill
      // before being set again below.
      if (request.isUnexpectedKill()) {
        KatochLog.info(TAG, TAG + ".1 ");
        metrics.recordUnexpectedKill();
      }
      // Before initiating a SM, always set the state to be terminated unexpected.
      request.setUnexpectedKill(true);
      request.setForced(com.amazon.katoch.states.StateHandler.isForced(intent));
      // The request is saved with the kill flag already set, so a run that never resets it is
      // reported on the next intent.
      preferenceStore.putState(gson.toJson(request), request.getScope());
    }

    return request;
  }

  /**
   * True only when the "sourceIntent" extra equals the debug topic action. The receivers always
   * overwrite that extra with the broadcast action, so senders cannot set it through extras.
   */
  public static boolean isDebugIntent(final Intent i) {
    if (i == null) return false;

    String source = i.getStringExtra("sourceIntent");
    return source != null && source.equals("com.amazon.dcp.messaging.topic.KatochDebugTopic");
  }

  protected abstract StateRequest resolveState(Intent intent);
}
