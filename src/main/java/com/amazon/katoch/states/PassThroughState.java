/*
 * Behaves like a no-op step: precheck and execute both return SUCCESS, leaving the next state to
 * the transition table.
 */
package com.amazon.katoch.states;

import com.amazon.katoch.helper.SyncResult2;

public class PassThroughState extends BaseState {
    @Override
    public SyncResult2 execute(final StateHandler.StateRequest request) {
        return SyncResult2.SUCCESS;
    }

    @Override
    public SyncResult2 precheck(final StateHandler.StateRequest request) {
        return SyncResult2.SUCCESS;
    }
}
