/*
 * Builds the provisioning request that describes this device. Device type, serial number and
 * secret come from FireOsDha, the CPU serial comes from /proc/cpuinfo, and a build number is taken
 * from the OS incremental version. Each get call assembles a new request through buildInfo. Both
 * readers catch their own failures, record a runtime-error metric and leave their field null
 * rather than abort the request.
 */
package com.amazon.katoch.inject;

import amazon.security.FireOsDha;

import android.os.Build;

import com.amazon.katoch.KatochLog;
import com.amazon.katoch.metrics.KatochMetrics;
import com.amazon.katoch.provisioning.ProvisioningRequest;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

class DeviceInfoProvider implements Provider<ProvisioningRequest> {

    /**
     * Field-injected and used on both readers' error paths, so instances must come from the
     * injector before get runs.
     */
    @Inject
    private KatochMetrics metrics;

    @Override
    public ProvisioningRequest get() {
        return buildInfo();
    }

    public ProvisioningRequest buildInfo() {
        ProvisioningRequest provisioningRequest = new ProvisioningRequest();
        provisioningRequest.getDevice().setType("v1");
        provisioningRequest.getDevice().setDeviceType(FireOsDha.getDeviceType());
        provisioningRequest.getDevice().setDeviceSerialNumber(FireOsDha.getSerialNumber());
        provisioningRequest.getDevice().setDeviceData(FireOsDha.getSecret());
        provisioningRequest.getDevice().setCpuId(readCpuSerial());
        provisioningRequest.getProvisioning().setType("v1");
        provisioningRequest.getProvisioning().setOsVersion(readBuildNumber());
        return provisioningRequest;
    }

    // The build number is the last '_'-separated part of the incremental version.
    private String readBuildNumber() {
        String build = null;
        try {
            // read build number by parsing "incremental" configuration
            String[] versionInfo = Build.VERSION.INCREMENTAL.split("_");
            // For example, "abc_1234" gives "1234", and a version with no underscore is kept
            // whole; a null INCREMENTAL throws, is caught, and leaves build null.
            build = versionInfo[versionInfo.length - 1];
        } catch (Exception exception) {
            metrics.recordRuntimeError("RuntimeException", exception.toString());
        }
        return build;
    }

    private String readCpuSerial() {
        BufferedReader reader = null;
        String serial = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream("/proc/cpuinfo"), Charset.defaultCharset()));

            while (true) {
                String line = reader.readLine();
                if (line == null) {
                    break;
                }
                // The first matching line wins, so "Serial  : 00ab12cd" gives "00ab12cd"; text
                // after a second ':' is dropped, and a line with no ':' throws on index 1, is
                // caught, and leaves serial null.
                if (line.startsWith("Serial")) {
                    serial = line.split(":")[1].trim();
                    break;
                }
            }
        } catch (Exception exception) {
            metrics.recordRuntimeError("RuntimeException", exception.toString());
            KatochLog.logError("7", "7.1 ", exception);
        } finally {
            // Closing runs even after a failure, and a close error is only logged, so a serial
            // already read is still returned.
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException ex) {
                KatochLog.logError("7", "7.2 ", ex);
            }
        }
        return serial;
    }
}
