/*
 * Gson model of the DRM version mapping JSON: device types map to entries, and each entry holds a
 * scheme-to-version map.
 */
package com.amazon.katoch.drm;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

class DrmVersionMapping {
    @SerializedName("supported_devices")
    private Map<String, DeviceEntry> supportedDevices;


    Map<String, String> getVersionMap(String dt) {
        // Returns null both for an unknown device type and for a known one whose entry has no
        // scheme map.
        return supportedDevices.get(dt) == null ? null : supportedDevices.get(dt).getDrmSchemeToVersionMap();

    }


    private static class DeviceEntry {
        @SerializedName("drmSchemeToVersionMap")
        private Map<String, String> drmSchemeToVersionMap;


        Map<String, String> getDrmSchemeToVersionMap() {
            return drmSchemeToVersionMap;
        }
    }


}
