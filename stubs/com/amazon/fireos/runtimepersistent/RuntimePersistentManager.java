/*
 * Stand-in for the device's runtime persistent service (system service "runtimepersistentservice",
 * com.amazon.fireos.runtimepersistent), which only the device has: it keeps the value published for
 * each feature and writes each publish to the Android log under the tag "RuntimePersistent".
 */
package com.amazon.fireos.runtimepersistent;

import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RuntimePersistentManager {
    private final Map<String, Boolean> published = new ConcurrentHashMap<>();

    public void publishFeature(String feature, boolean enable) {
        published.put(feature, enable);
        Log.i("RuntimePersistent", feature + "=" + enable);
    }
}
