/*
 * Decides whether the device may start the flow. Forced requests pass straight through. Others
 * pass only when the gating checker accepts the device type together with the stored and current
 * build versions. Passing turns persistence on, and StateHandler turns it off again on message 3
 * or 8 and on action 8.
 */
package com.amazon.katoch.states;

import android.content.Context;

import com.amazon.katoch.gating.GatingChecker;
import com.amazon.katoch.helper.DeviceRegistry;
import com.amazon.katoch.helper.PreferenceStore;
import com.amazon.katoch.helper.SyncResult2;
import com.amazon.katoch.util.PersistenceManager;
import com.google.inject.Inject;
import com.google.inject.name.Named;

public class RegistrationState extends BaseState {

    private final DeviceRegistry registry;
    private final GatingChecker gatingChecker;
    private final PreferenceStore preferenceStore;
    private final Context context;
    private final String deviceType;
    private final PersistenceManager persistenceManager;

    @Inject
    public RegistrationState(final DeviceRegistry registry, final PreferenceStore preferenceStore,
                             final GatingChecker gatingChecker, final Context context,
                             @Named("dt") final String deviceType,
                             final PersistenceManager persistenceManager) {
        this.registry = registry;
        this.gatingChecker = gatingChecker;
        this.context = context;
        this.preferenceStore = preferenceStore;
        this.deviceType = deviceType;
        this.persistenceManager = persistenceManager;
    }

    @Override
    public SyncResult2 execute(final StateHandler.StateRequest request) {
        // Forced requests skip gating and do not enable persistence.
        if (request.isForced()) {
            return SyncResult2.SUCCESS;
        }
        // StateHandler.initialize (action 5) writes the build version current at that moment into
        // this stored value.
        final int lastSyncedVersion = preferenceStore.getVersion(0);
        final int buildVersion = registry.getBuildVersion();
        // A rejected gate ends the step with FAILURE before persistence is touched.
        if (!gatingChecker.isGated(context, deviceType, lastSyncedVersion, buildVersion)) {
            return SyncResult2.FAILURE;
        }
        persistenceManager.enablePersistence();
        return SyncResult2.SUCCESS;
    }

    @Override
    public SyncResult2 precheck(final StateHandler.StateRequest request) {
        return SyncResult2.SUCCESS;
    }
}
