/*
 * Abstract Guice module holding device bindings common to both platform variants; create picks the
 * concrete subclass by Android SDK level. configure registers a named "dt" constant and four
 * provider-backed eager singletons, so all four providers run when the injector is built.
 */
package com.amazon.katoch.inject;

import amazon.security.FireOsDha;

import android.os.Build;
import android.os.PowerManager;

import com.amazon.katoch.provisioning.JwkHeader;
import com.amazon.katoch.provisioning.ProvisioningRequest;
import com.google.inject.AbstractModule;
import com.google.inject.name.Names;

public abstract class DeviceModule extends AbstractModule {
    @Override
    protected void configure() {
        bindConstant().annotatedWith(Names.named("dt")).to(FireOsDha.getDeviceType());
        bind(JwkHeader.class).toProvider(RsaKeyProvider.class).asEagerSingleton();
        bind(ProvisioningRequest.class).toProvider(DeviceInfoProvider.class).asEagerSingleton();
        bind(PowerManager.WakeLock.class).toProvider(WakeLockProvider.class).asEagerSingleton();
        bind(int[].class).annotatedWith(Names.named("fortificationSupportedDrms")).toProvider(IntArrayProvider.class).asEagerSingleton();
    }

    public static DeviceModule create() {
        // API 25 (N_MR1) or newer gets SecondaryBindingModule, older releases
        // PrimaryBindingModule.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1 ? new SecondaryBindingModule() : new PrimaryBindingModule();
    }
}
