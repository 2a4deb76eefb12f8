/*
 * Persists this component's settings and job state in the app's default SharedPreferences. Every
 * write uses commit(), so it is on disk before the method returns. A failed commit records a
 * runtime-error metric and throws RuntimeException. Most numbers, including those set through
 * putInt, are stored as longs and cast back on read. Pending job states share one JSON map under
 * stateContext; each state method reads the whole map, changes it and writes it back.
 */
package com.amazon.katoch.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;

import com.amazon.katoch.metrics.KatochMetrics;
import com.amazon.katoch.states.JobType;
import com.amazon.katoch.states.StateHandler.StateRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

@Singleton
public class PreferenceStore {
    /**
     * Gson type for the string-to-string map stored as JSON under stateContext.
     */
    private static final Type mapType = new TypeToken<Map<String, String>>() {}.getType();
    private SharedPreferences prefs;
    private final KatochMetrics metrics;
    private final Gson gson;

    @Inject
    public PreferenceStore(final Context context, final KatochMetrics metrics, final Gson gson) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        this.metrics = metrics;
        this.gson = gson;
    }

    /**
     * KatochVersion alone is stored as an int. Reading it with getLong, as getInt here does for
     * other keys, would fail with a ClassCastException.
     */
    public int getVersion(int defaultValue) {
        return prefs.getInt("KatochVersion", defaultValue);
    }

    public void setVersion(int version) {
        Editor edit = prefs.edit();
        edit.putInt("KatochVersion", version);
        if(!edit.commit()) {
            metrics.recordRuntimeError("RuntimeException", "Unable to store version in shared preferences");
            throw new RuntimeException("Unable to store version number");
        }
    }

    public long getLastUpdated(long defaultValue) {
        return prefs.getLong("KatochLastUpdated", defaultValue);
    }

    public void setLastUpdated(long updated) {
        putLong("KatochLastUpdated", updated);
    }

    public void setDataDownloadedTime(final long downloadedTime) {
        putLong("KatochDataDownloadedTime", downloadedTime);
    }

    public long getDataDownloadedTime(long defaultValue) {
        return prefs.getLong("KatochDataDownloadedTime", defaultValue);
    }

    public void clearDataDownloadedTime() {
        removeKey("KatochDataDownloadedTime");
    }

    /**
     * Widened to a long on write, and getInt casts it back, so the key must be read through getInt
     * rather than as an int preference.
     */
    public void putInt(String key, int value) {
        putLong(key, value);
    }

    public int getInt(String key, int defaultValue) {
        return (int) prefs.getLong(key, defaultValue);
    }

    public void setDrmBackup(int val) {
        putLong("drmBackup", val);
    }

    public int getDrmBackup() {
        return (int) prefs.getLong("drmBackup", 1000L);
    }

    public void clearDrmBackup() {
        removeKey("drmBackup");
    }

    public boolean hasKey(String key){
        return prefs.contains(key);
    }

    public void setDrmTypes(Set<String> types) {
        Editor edit = prefs.edit();
        edit.putStringSet("drmTypes", types);
        if(!edit.commit()) {
            metrics.recordRuntimeError("RuntimeException", "Unable to write drm types");
            throw new RuntimeException("Unable to write drm types");
        }
    }

    public Set<String> getDrmTypes() {
        // Returns an empty set when none is stored. The returned set belongs to the preferences
        // and must not be modified.
        return prefs.getStringSet("drmTypes", new HashSet<String>());
    }

    /**
     * Each type name is also a key of its own. Keys are removed one commit at a time before the
     * list itself, so a failed commit throws and leaves the remaining keys in place.
     */
    public void clearDrmTypes() {
        Set<String> types = getDrmTypes();
        for (String type : types) {
            removeKey(type);
        }
        removeKey("drmTypes");
    }
    /**
     * Parses the type's JSON entry back into a StateRequest, or returns null when the type has no
     * entry.
     */
    public StateRequest getStateBundle(JobType type) {
        Map<String, String> map = loadStateMap();
        String bundle = map.get(type.toString());
        if (bundle != null) {
            return gson.fromJson(bundle, StateRequest.class);
        } else {
            return null;
        }
    }

    /**
     * An absent type writes nothing. Removing the last entry drops stateContext entirely, so an
     * empty map is never stored. Example: with PROVISION and DEBUG entries, clearing DEBUG
     * rewrites a one-entry map.
     */
    public void clearState(JobType type){
        Map<String, String> map = loadStateMap();
        if(map.containsKey(type.toString())){
            map.remove(type.toString());
            if(map.isEmpty()){
                removeKey("stateContext");
            }else {
                saveStateMap("stateContext", map);
            }
        }
    }

    /**
     * Adds or replaces the type's entry. The string is stored as given, so it must be JSON that
     * getStateBundle can parse as a StateRequest.
     */
    public void putState(String stateJson, JobType jobType) {
        Map<String, String> map = loadStateMap();
        map.put(jobType.toString(), stateJson);
        saveStateMap("stateContext", map);
    }

    private void removeKey(String key){
        Editor edit = prefs.edit();
        edit.remove(key);
        commitOrThrow(edit, "Clear : key : "+key);
    }

    private void putLong(String key, long value) {
        Editor edit = prefs.edit();
        edit.putLong(key, value);
        commitOrThrow(edit, "Long key : "+ key + ", value : " + value );
    }

    /**
     * commit() writes synchronously and returns false on failure, which is what the throw depends
     * on.
     */
    private void commitOrThrow(final Editor edit, final String description) {
        if(!edit.commit()) {
            metrics.recordRuntimeError("RuntimeException", "Unable to commit : " + description);
            throw new RuntimeException("Unable to Commit in shared preferences : " + description);
        }
    }

    private void putString(final String key, final String value) {
        Editor edit = prefs.edit();
        edit.putString(key, value);
        commitOrThrow(edit, "String key : " + key + ", value : " + value);
    }

    public void clearRetryState(String key) {
        final String prefKey = "retryState-" + key;
        removeKey(prefKey);
    }

    /**
     * Removes every key with the retryState- prefix, the form clearRetryState builds, with one
     * commit per key.
     */
    public void clearAllRetryStates() {
        for (String key : prefs.getAll().keySet()) {
            if (key.startsWith("retryState-")) {
                removeKey(key);
            }
        }
    }

    public int getStateCount() {
        return loadStateMap().size();
    }

    private Map<String, String> loadStateMap() {
        String prefsContext = prefs.getString("stateContext", null);
        return (prefsContext == null)
                ? new HashMap<String, String>()
                : gson.fromJson(prefsContext, mapType);
    }

    private void saveStateMap(final String key, final Map<String, String> map) {
       putString(key, gson.toJson(map));
    }

    /**
     * Returns true when no flag was ever stored.
     */
    public boolean getDeviceRebooted(){
        return prefs.getBoolean("deviceRebootedFlag", true);
    }

    /**
     * The Boolean is unboxed when stored, so null throws a NullPointerException.
     */
    public void setDeviceRebooted(Boolean bootFlag){
        Editor edit = prefs.edit();
        edit.putBoolean("deviceRebootedFlag", bootFlag);
        commitOrThrow(edit, "Device reboot flag set to false");
    }
}
