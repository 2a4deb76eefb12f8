/*
 * Resolves the provision job's state request, scoped by JobType.PROVISION, but only for intents
 * that are not from the debug topic. It resumes the request saved for that scope or starts a new
 * one at RegistrationState, then sets the screen-bypass flag from the intent.
 */
package com.amazon.katoch.flow;

import android.content.Intent;

import com.amazon.katoch.helper.PreferenceStore;
import com.amazon.katoch.states.JobType;
import com.amazon.katoch.states.RegistrationState;
import com.amazon.katoch.states.StateHandler.StateRequest;
import com.amazon.katoch.states.StateTransitions;
import com.google.inject.Inject;
import com.google.inject.Singleton;

/**
 * Resolves the state request of the provision job.
 */

@Singleton
public class ProvisionStateHandler extends StateHandler {

    private final PreferenceStore preferenceStore;
    private final JobType scope;

    @Inject
    public ProvisionStateHandler(final PreferenceStore preferenceStore) {
        this.preferenceStore = preferenceStore;
        this.scope = JobType.PROVISION;
    }

    @Override
    protected StateRequest resolveState(Intent intent) {
        StateRequest stateRequest = null;
        // Debug-topic intents get null, so handleIntent saves nothing for this scope.
        if (!StateHandler.isDebugIntent(intent)) {
            stateRequest = preferenceStore.getStateBundle(getScope());
            if (stateRequest == null) {
                stateRequest = new StateRequest(StateTransitions.getStateIndex(RegistrationState.class), getScope());
            }
            // The flag is set on every resolve, so a resumed request takes the current intent's
            // byPassScreen extra rather than its saved value; a null intent or a missing extra
            // gives false.
            stateRequest.setScreenStateByPassable(intent != null && intent.getBooleanExtra("byPassScreen", false));
        }
        return stateRequest;
    }

    public JobType getScope() {
        return scope;
    }
}
