package com.amazon.katoch.inject;

import com.amazon.katoch.drm2.DrmProvider;
import com.amazon.katoch.drm2.ProvisionDrmProvider;

public class SecondaryBindingModule extends DeviceModule {

    @Override
    protected void configure() {
        // Shares the DeviceModule bindings with the primary module; only the DrmProvider differs.
        super.configure();

        // Binds the secondary DrmProvider.
        bind(DrmProvider.class).to(ProvisionDrmProvider.class).asEagerSingleton();
    }
}
