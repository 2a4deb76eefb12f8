/*
 * Keeps DeviceModule's bindings through super.configure, then binds DrmProvider to DhaDrmProvider,
 * which is built eagerly as one shared instance.
 */
package com.amazon.katoch.inject;

import com.amazon.katoch.drm2.DhaDrmProvider;
import com.amazon.katoch.drm2.DrmProvider;

public class PrimaryBindingModule extends DeviceModule {

    @Override
    protected void configure() {
        super.configure();

        bind(DrmProvider.class).to(DhaDrmProvider.class).asEagerSingleton();
    }
}
