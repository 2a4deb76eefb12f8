/*
 * Checks the state machine's fixed rules: the StateTransitions table that maps a state and a
 * SyncResult2 to the next state and its params, the randomized backoff of BaseState, the retry
 * budget of StateRequest, and how StateHandler reads the forced flag.
 */
package com.amazon.katoch.states;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;

import com.amazon.katoch.KatochApplication;
import com.amazon.katoch.example.StartApp;
import com.amazon.katoch.helper.SyncResult2;
import com.amazon.katoch.states.debug.DebugUploadState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StateRulesTest {

    @Test
    public void transitionTableLeadsThroughTheStatesAndEndsWithItsActions() {
        StateTransitions transitions = ((KatochApplication) StartApp.prepareHost(false)).getInjector()
                .getInstance(StateTransitions.class);

        // Success of RandomDelayState leads to KeySyncState with params {7}. Its failure also has
        // a transition, but with no params.
        StateTransitions.TransitionConfig delay = transitions.getTransition(RandomDelayState.class, SyncResult2.SUCCESS);
        assertEquals(KeySyncState.class, delay.stateClass);
        assertArrayEquals(new Integer[] {7}, delay.params);
        assertEquals(0, transitions.getTransition(RandomDelayState.class, SyncResult2.FAILURE).params.length);
        // A corrupt key found in ArcusKeyState sends the machine back to KeySyncState.
        assertEquals(KeySyncState.class, transitions.getTransition(ArcusKeyState.class, SyncResult2.CORRUPT_KEY_DETECTED).stateClass);

        // A null stateClass ends the run. Its params are then the actions taken at the end: {6, 5,
        // 3, 8} here and {6, 5, 2, 8} after NoOpState.
        StateTransitions.TransitionConfig end = transitions.getTransition(PassThroughState.class, SyncResult2.SUCCESS);
        assertNull(end.stateClass);
        assertArrayEquals(new Integer[] {6, 5, 3, 8}, end.params);
        assertArrayEquals(new Integer[] {6, 5, 2, 8}, transitions.getTransition(NoOpState.class, SyncResult2.SUCCESS).params);
        assertArrayEquals(new Integer[] {1, 2}, transitions.getTransition(DebugUploadState.class, SyncResult2.RETRY_EXHAUSTED).params);

        // The duplicated NoOpState resolves to its first index; both indexes build a NoOpState.
        assertEquals(8, StateTransitions.getStateIndex(NoOpState.class));
        assertTrue(transitions.getState(10) instanceof NoOpState);
        try {
            // A state and result pair with no entry throws a RuntimeException rather than
            // returning null.
            transitions.getTransition(PendingKeysState.class, SyncResult2.RETRY);
            fail("no transition is defined for that result");
        } catch (RuntimeException expected) {
        }
    }

    @Test
    public void backoffGrowsFourfoldFromAFloorAndNeverUndercutsTheMinimum() {
        // The backoff is random, so every bound is checked over 50 draws. Attempt 0 falls in
        // 100..10000, and attempt 2 falls in 1600..160000, that is 100·4² and 10000·4². A negative
        // attempt is treated like 0. A minimum of 500000, above attempt 1's range, is returned
        // exactly.
        for (int i = 0; i < 50; i++) {
            long first = BaseState.computeBackoff(0, 0);
            assertTrue(first >= 100 && first <= 10000);
            long third = BaseState.computeBackoff(2, 0);
            assertTrue(third >= 1600 && third <= 160000);
            long negative = BaseState.computeBackoff(-3, 0);
            assertTrue(negative >= 100 && negative <= 10000);
            assertTrue(BaseState.computeBackoff(1, 500000) == 500000);
        }
    }

    @Test
    public void retryBudgetIsFivePerStateAndRestartsForAnotherState() {
        StateHandler.StateRequest request = new StateHandler.StateRequest(2, JobType.PROVISION);
        assertTrue(request.canRetry());
        // Five attempts at state "A" use up the budget. An attempt at another state, "B", restarts
        // the count at 1.
        for (int i = 0; i < 5; i++) {
            request.recordAttempt("A");
        }
        assertFalse(request.canRetry());
        request.recordAttempt("B");
        assertEquals(1, request.getRetriesUsed());
        assertTrue(request.canRetry());
    }

    @Test
    public void onlyTheExactForcedFlagCounts() {
        // Only the exact string "TRUE" counts: lowercase "true", a missing extra and a null intent
        // all give false.
        assertTrue(StateHandler.isForced(new Intent().putExtra("isForced", "TRUE")));
        assertFalse(StateHandler.isForced(new Intent().putExtra("isForced", "true")));
        assertFalse(StateHandler.isForced(new Intent()));
        assertFalse(StateHandler.isForced(null));
    }
}
