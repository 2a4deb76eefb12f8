package com.amazon.katoch.helper;

import android.os.Build;

/**
 * The device's build, as provisioning compares it with the stored version.
 */
public class DeviceRegistry {

    /**
     * The build number is the last '_'-separated part of the incremental version, as
     * DeviceInfoProvider reads it; for example, "abc_123" gives 123.
     */
    public int getBuildVersion() {
        String[] versionInfo = Build.VERSION.INCREMENTAL.split("_");
        return Integer.parseInt(versionInfo[versionInfo.length - 1]);
    }
}
