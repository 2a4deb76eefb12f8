/*
 * Reads the bundled DRM version mapping asset once, at construction, and keeps only the
 * scheme-to-version map for the injected device type. It then answers version lookups by DRM
 * scheme.
 */
package com.amazon.katoch.drm;

import android.content.Context;

import com.amazon.katoch.KatochLog;
import com.amazon.katoch.helper.StreamUtils;
import com.google.gson.Gson;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.io.IOException;
import java.util.Map;

public class DrmVersionLookup {


    private final Map<String, String> versions;

    @Inject
    public DrmVersionLookup(final Context context, @Named("dt") String deviceType, Gson gson) throws IOException {
        // An IOException from opening or reading the asset propagates out of the constructor.
        DrmVersionMapping mapping = gson.fromJson(StreamUtils.readStreamToString(context.getAssets().open("drm_version_mapping.json")), DrmVersionMapping.class);
        versions = mapping.getVersionMap(deviceType);
    }

    public String getVersion(String drmScheme) {
        String version = null;
        // Null when the device type has no entry in the mapping; every lookup then logs and
        // returns null.
        if (versions == null) {
            KatochLog.error("36", "36.2 " + drmScheme);
        } else {
            version = versions.get(drmScheme);
            if(version == null) {
                KatochLog.error("36", "36.1 " + drmScheme);
            }
        }
        return version;

    }
}
