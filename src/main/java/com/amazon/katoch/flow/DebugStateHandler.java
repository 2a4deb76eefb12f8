/*
 * Picks the saved state request for the debug job, scoped by JobType.DEBUG. For a debug-topic
 * intent with nothing saved, it starts a new request at the index of DebugUploadState. Any other
 * intent gets only what was saved, which may be null.
 */
package com.amazon.katoch.flow;

import android.content.Intent;

import com.amazon.katoch.helper.PreferenceStore;
import com.amazon.katoch.states.JobType;
import com.amazon.katoch.states.StateHandler.StateRequest;
import com.amazon.katoch.states.StateTransitions;
import com.amazon.katoch.states.debug.DebugUploadState;
import com.google.gson.Gson;
import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
public class DebugStateHandler extends StateHandler {

  private final PreferenceStore preferenceStore;
  private final Gson gson;

  private final JobType scope;

  @Inject
  DebugStateHandler(final PreferenceStore preferenceStore, final Gson gson) {
    this.preferenceStore = preferenceStore;
    this.gson = gson;
    this.scope = JobType.DEBUG;
  }

  @Override
  protected StateRequest resolveState(final Intent intent) {
    StateRequest stateRequest;
    if (StateHandler.isDebugIntent(intent)) {
      stateRequest = preferenceStore.getStateBundle(getScope());
      if (stateRequest == null) {
        stateRequest =
            new StateRequest(StateTransitions.getStateIndex(DebugUploadState.class), getScope());
      }
    } else {
      // A non-debug intent never creates a request here, so a null from the store passes straight
      // through and handleIntent then saves nothing.
      stateRequest = preferenceStore.getStateBundle(getScope());
    }
    return stateRequest;
  }

  public JobType getScope() {
    return scope;
  }
}
