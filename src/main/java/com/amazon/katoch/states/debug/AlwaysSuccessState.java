package com.amazon.katoch.states.debug;

import com.amazon.katoch.helper.SyncResult2;
import com.amazon.katoch.states.BaseState;
import com.amazon.katoch.states.StateHandler;

/*
 * This will result in a SUCCESS no matter what happens.
 */
public class AlwaysSuccessState extends BaseState {

    /**
     * SUCCESS is the only result mapped for this state, so any other would throw.
     */
    @Override
    public SyncResult2 execute(StateHandler.StateRequest request) {
        return SyncResult2.SUCCESS;
    }

    @Override
    public SyncResult2 precheck(StateHandler.StateRequest request) {
        return SyncResult2.SUCCESS;
    }
}
