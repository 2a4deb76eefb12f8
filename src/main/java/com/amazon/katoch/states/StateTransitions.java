/*
 * Defines the request flow as a fixed state machine. A list of state classes gives each state an
 * integer key, and a static table maps each key and result code to the next state class plus
 * integer params. The static initializer fills the table once when the class loads, getTransition
 * turns a class into its key and returns the matching config, and getState turns a key back into
 * an instance built by the application's injector. A state or result with no row throws a
 * RuntimeException instead of falling back to a default.
 */
package com.amazon.katoch.states;

import android.content.Context;

import com.amazon.katoch.KatochApplication;
import com.amazon.katoch.KatochLog;
import com.amazon.katoch.helper.SyncResult2;
import com.amazon.katoch.states.debug.AlwaysSuccessState;
import com.amazon.katoch.states.debug.DebugUploadState;
import com.amazon.katoch.util.Pair;
import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Singleton;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Singleton
public class StateTransitions {
    /* This matrix represents all the state/result-code combinations and their corresponding transitions.
     * The outer key is the index of a BaseState in stateClasses, and inner key is the result (SUCCESS/FAILURE/etc.).
     * The inner value is what we want to transition to when in the outer state, with the inner result:
     * the state to transition to, and the optional params passed along with it.
     */
    private static Map<Integer, Map<SyncResult2, TransitionConfig>> transitionMatrix = new HashMap<>(7);

    /*
     * The order here is important, as a state's index in this list is its key in the
     * transition matrix and the value passed to getState() and getStateName().
     */
    private static final ClassIndex<Class<? extends BaseState>> stateClasses = new ClassIndex<>(
            Arrays.asList(
            RegistrationState.class,
            RandomDelayState.class,
            KeySyncState.class,
            KeyValidationState.class,
            PendingKeysState.class,
            ScreenState.class,
            ArcusKeyState.class,
            AuthState.class,
            NoOpState.class,
            PassThroughState.class,
            // NoOpState is listed twice; lookups by class resolve to its first index.
            NoOpState.class,
            DebugUploadState.class,

            com.amazon.katoch.states.debug.NoOpState.class,
            com.amazon.katoch.states.debug.AlwaysSuccessState.class
    ));

    static {
        // Rows are keyed through getStateIndex, so a class missing from stateClasses throws here
        // and class loading fails.
        transitionMatrix.put(getStateIndex(RegistrationState.class), createTransitionMap(
                createTransitionEntry(SyncResult2.SUCCESS, RandomDelayState.class),
                createTransitionEntry(SyncResult2.FAILURE, NoOpState.class)
        ));

        // Both results lead to KeySyncState, but only SUCCESS passes a param, so the next state
        // receives [7] after a delay and an empty array otherwise.
        transitionMatrix.put(getStateIndex(RandomDelayState.class), createTransitionMap(
                createTransitionEntry(SyncResult2.SUCCESS, KeySyncState.class, 7),
                createTransitionEntry(SyncResult2.FAILURE, KeySyncState.class)

        ));

        // RETRY and RETRY_EXHAUSTED both loop back with param 1, while NETWORK_FAILURE loops back
        // with 2.
        transitionMatrix.put(getStateIndex(KeySyncState.class), createTransitionMap(
                createTransitionEntry(SyncResult2.SUCCESS, KeyValidationState.class),
                createTransitionEntry(SyncResult2.RETRY, KeySyncState.class, 1),
                createTransitionEntry(SyncResult2.RETRY_EXHAUSTED, KeySyncState.class, 1),
                createTransitionEntry(SyncResult2.FAILURE, NoOpState.class),
                createTransitionEntry(SyncResult2.NETWORK_FAILURE, KeySyncState.class, 2)
        ));

        // CORRUPT_KEY_DETECTED sends the flow back to key sync, as in the ArcusKeyState row; any
        // other result without a row here makes lookupTransition throw.
        transitionMatrix.put(getStateIndex(KeyValidationState.class), createTransitionMap(
                createTransitionEntry(SyncResult2.SUCCESS, PendingKeysState.class),
                createTransitionEntry(SyncResult2.FAILURE, NoOpState.class),
                createTransitionEntry(SyncResult2.CORRUPT_KEY_DETECTED, KeySyncState.class)
        ));

        // FAILURE skips ScreenState and ArcusKeyState and goes straight to AuthState.
        transitionMatrix.put(getStateIndex(PendingKeysState.class), createTransitionMap(
                createTransitionEntry(SyncResult2.SUCCESS, ScreenState.class),
                createTransitionEntry(SyncResult2.FAILURE, AuthState.class)
        ));

        // FAILURE re-enters ScreenState itself with param 1, so the flow stays here while this
        // state keeps failing.
        transitionMatrix.put(getStateIndex(ScreenState.class), createTransitionMap(
                createTransitionEntry(SyncResult2.SUCCESS, ArcusKeyState.class),
                createTransitionEntry(SyncResult2.FAILURE, ScreenState.class, 1)
        ));

        transitionMatrix.put(getStateIndex(ArcusKeyState.class), createTransitionMap(
                createTransitionEntry(SyncResult2.SUCCESS, AuthState.class),
                createTransitionEntry(SyncResult2.FAILURE, NoOpState.class),
                createTransitionEntry(SyncResult2.CORRUPT_KEY_DETECTED, KeySyncState.class)
        ));

        // Every result except SUCCESS carries param 3, including FAILURE on its way to NoOpState.
        transitionMatrix.put(getStateIndex(AuthState.class), createTransitionMap(
                createTransitionEntry(SyncResult2.SUCCESS, PassThroughState.class),
                createTransitionEntry(SyncResult2.RETRY, AuthState.class, 3),
                createTransitionEntry(SyncResult2.RETRY_EXHAUSTED, AuthState.class, 3),
                createTransitionEntry(SyncResult2.FAILURE, NoOpState.class, 3),
                createTransitionEntry(SyncResult2.NETWORK_FAILURE, AuthState.class, 3)
        ));

        // The next state is null, so this row names no state to enter; only the four params travel
        // with it.
        transitionMatrix.put(getStateIndex(PassThroughState.class), createTransitionMap(
                createTransitionEntry(SyncResult2.SUCCESS, null, 6, 5, 3, 8)
        ));

        // Differs from the PassThroughState row only in its third param, 2 instead of 3.
        transitionMatrix.put(getStateIndex(NoOpState.class), createTransitionMap(
                createTransitionEntry(SyncResult2.SUCCESS, null, 6, 5, 2, 8)
        ));

        // Follows the KeySyncState row's params, except that RETRY_EXHAUSTED passes two params, 1
        // and 2.
        transitionMatrix.put(getStateIndex(DebugUploadState.class), createTransitionMap(
                createTransitionEntry(SyncResult2.SUCCESS, com.amazon.katoch.states.debug.AlwaysSuccessState.class),
                createTransitionEntry(SyncResult2.RETRY, DebugUploadState.class, 1),
                createTransitionEntry(SyncResult2.RETRY_EXHAUSTED, DebugUploadState.class, 1, 2),
                createTransitionEntry(SyncResult2.FAILURE, com.amazon.katoch.states.debug.NoOpState.class),
                createTransitionEntry(SyncResult2.NETWORK_FAILURE, DebugUploadState.class, 2)
        ));

        // Both debug closing states share the same row: a null state with params 4 and 2.
        transitionMatrix.put(getStateIndex(AlwaysSuccessState.class), createTransitionMap(
                createTransitionEntry(SyncResult2.SUCCESS, null, 4, 2)
        ));

        transitionMatrix.put(getStateIndex(com.amazon.katoch.states.debug.NoOpState.class), createTransitionMap(
                createTransitionEntry(SyncResult2.SUCCESS, null, 4, 2)
        ));
    }

    /**
     * When no params are given, Java's varargs passes a zero-length array, so the config's params
     * are empty rather than null.
     */
    private static Pair<SyncResult2, TransitionConfig> createTransitionEntry(
            SyncResult2 syncResult, Class<? extends BaseState> nextState, Integer ... params) {
        return new Pair<>(syncResult, new TransitionConfig(nextState, params));
    }

    @SafeVarargs
    private static Map<SyncResult2, TransitionConfig> createTransitionMap(Pair<SyncResult2, TransitionConfig> ... pairs) {
        // If two pairs carry the same result, the later one replaces the earlier one.
        Map<SyncResult2, TransitionConfig> resultMap = new HashMap<>(pairs.length);
        for (Pair<SyncResult2, TransitionConfig> pair : pairs) {
            resultMap.put(pair.first, pair.second);
        }
        return resultMap;
    }

    private Context context;
    private Injector injector;

    @Inject
    public StateTransitions(Context context) {
        this.context = context;
        // The injector comes from the application object rather than from constructor injection,
        // and getState depends on it.
        this.injector = KatochApplication.getInstance().getInjector();
    }

    public TransitionConfig getTransition(Class<? extends BaseState> state, SyncResult2 syncResult) {
        // Throws from getStateIndex if the class is not listed, or from lookupTransition if its
        // row has no entry for this result.
        return lookupTransition(getStateIndex(state), syncResult);
    }

    private TransitionConfig lookupTransition(Integer stateKey, SyncResult2 syncResult) {
        // The state's row and the result's entry must both exist; asking RandomDelayState for
        // RETRY, for example, logs and throws instead of returning null.
        if (!transitionMatrix.containsKey(stateKey) || !transitionMatrix.get(stateKey).containsKey(syncResult)) {
            KatochLog.fatal("21", "21.1 " + stateKey + ", " + syncResult);
            throw new RuntimeException("State/result-code matrix doesn't exist!!");
        }
        return transitionMatrix.get(stateKey).get(syncResult);
    }

    public BaseState getState(int stateKey) {
        // valueAt rejects out-of-range keys; the injector then supplies the state's dependencies,
        // so key 1 yields a RandomDelayState through its private @Inject constructor.
        return injector.getInstance(stateClasses.valueAt(stateKey));
    }

    public static int getStateIndex(Class<? extends BaseState> state) {
        // A linear search by equals, so a class listed twice resolves to its first position:
        // NoOpState gives 8, never 10.
        return stateClasses.indexOf(state);
    }

    public static String getStateName(int stateKey) {
        // Returns the fully qualified class name, which tells the two NoOpState classes apart.
        return stateClasses.valueAt(stateKey).getName();
    }

    // Used to convert to and from integers representing the class key for the transition matrix.
    static class ClassIndex<V> {
        private final List<V> items;
        ClassIndex(List<V> items) {
            this.items = items;
        }

        public int indexOf(V item) {
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).equals(item)) {
                    return i;
                }
            }
            // Throws instead of returning -1, so an unlisted class can never become a key by
            // mistake.
            throw new RuntimeException("Encode for key: " + item + " not possible.");
        }

        public V valueAt(int key) {
            // Bad keys raise this RuntimeException with the key in its message rather than the
            // list's own IndexOutOfBoundsException.
            if (key < 0 || key >= items.size()) {
                throw new RuntimeException("Decode for index: " + key + " not possible.");
            }
            return items.get(key);
        }
    }

    /**
     * Pairs the next state class, which may be null, with the params passed along to it.
     */
    static class TransitionConfig {
        Class<? extends BaseState> stateClass;
        Integer[] params;

        TransitionConfig(Class<? extends BaseState> stateClass, Integer ... params) {
            this.stateClass = stateClass;
            // The varargs array is stored as given, without a copy.
            this.params = params;
        }
    }
}
