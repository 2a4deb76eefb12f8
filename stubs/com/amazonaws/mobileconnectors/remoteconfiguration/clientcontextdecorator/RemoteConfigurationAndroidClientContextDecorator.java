/*
 * Stand-in for the remote configuration service client's decorator
 * (com.amazonaws.mobileconnectors.remoteconfiguration.clientcontextdecorator): it tells the
 * manager the app and platform that its fetches come from.
 */
package com.amazonaws.mobileconnectors.remoteconfiguration.clientcontextdecorator;

import android.content.Context;
import android.os.Build;

import com.amazonaws.mobileconnectors.remoteconfiguration.RemoteConfigurationManager;

public class RemoteConfigurationAndroidClientContextDecorator {
    private final Context context;

    public RemoteConfigurationAndroidClientContextDecorator(Context context) {
        this.context = context;
    }

    public RemoteConfigurationManager decorate(RemoteConfigurationManager manager) {
        manager.setClientContext(context.getPackageName() + ";android " + Build.VERSION.SDK_INT);
        return manager;
    }
}
