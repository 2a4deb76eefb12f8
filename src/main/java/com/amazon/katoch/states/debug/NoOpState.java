/*
 * Does no work and returns SUCCESS from both precheck and execute, so the flow always takes this
 * state's SUCCESS transition.
 */
package com.amazon.katoch.states.debug;

import com.amazon.katoch.helper.SyncResult2;
import com.amazon.katoch.states.BaseState;
import com.amazon.katoch.states.StateHandler;

/*
 * A state that does nothing and always succeeds.
 */
public class NoOpState extends BaseState {

    @Override
    public SyncResult2 execute(StateHandler.StateRequest request) {
        return SyncResult2.SUCCESS;
    }

    @Override
    public SyncResult2 precheck(StateHandler.StateRequest request) {
        return SyncResult2.SUCCESS;
    }
}
