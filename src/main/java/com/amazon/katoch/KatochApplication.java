/*
 * Sets up the app-wide Guice injector when the application starts and exposes it, with the
 * application object, through instance and static getters. onCreate installs the RoboGuice base
 * injector from the default module plus three app modules. It then caches that injector and only
 * afterwards publishes the instance. Code that calls getInstance or getInjector before onCreate
 * finishes gets null.
 */
package com.amazon.katoch;

import android.app.Application;
import android.content.Context;

import com.amazon.katoch.inject.DeviceModule;
import com.amazon.katoch.inject.AppModule;
import com.amazon.katoch.inject.CoreModule;
import com.google.inject.Injector;
import com.google.inject.Module;

import roboguice.RoboGuice;

/**
 * The application class of KatochApplication.
 *
 */
public class KatochApplication extends Application {

    private static KatochApplication instance;

    private Injector injector;

    @Override
    public void onCreate() {
        super.onCreate();
        Context context = getApplicationContext();
        Module appModule = new AppModule(context);
        Module modelModule = DeviceModule.create();
        Module coreModule = new CoreModule();
        RoboGuice.setBaseApplicationInjector(this, RoboGuice.DEFAULT_STAGE,
                RoboGuice.newDefaultRoboModule(this), appModule,
                modelModule, coreModule);

        this.injector = RoboGuice.getInjector(context);

        // Assigned last, so any code that sees a non-null instance also sees the injector field
        // already set.
        instance = this;
    }

    /**
     * @return The Guice Injector for this application.
     */
    public Injector getInjector() {
        return this.injector;
    }

    /**
     * @return A static handle to the KatochApplication for this application.
     */
    public static KatochApplication getInstance() {
        return instance;
    }
}
