/*
 * Holds the current provisioning config and answers DRM scheme, URL, timing and
 * provisioning-policy questions from it. The config is read at construction and replaced by
 * refreshConfig. That method goes to the network only once the saved last-update time is more than
 * a day old, and stamps the time after a successful sync. Scheme ids map to names by passing each
 * entry's scheme through DrmVersionLookup. The provisioning-policy checks instead compare the
 * caller's name with the raw scheme string.
 */
package com.amazon.katoch.helper;

import android.util.Log;

import com.amazon.katoch.drm.DrmVersionLookup;
import com.amazon.katoch.provisioning.ProvisioningConfig;
import com.amazon.katoch.provisioning.ProvisioningConfig.DrmEntry;
import com.amazon.katoch.util.NetworkComponentToggler;
import com.google.inject.Inject;
import com.google.inject.Singleton;

/**
 * config is volatile and replaced as a whole, so readers see either the old config or the new
 * one.
 */
@Singleton
public class DrmStateManager {

  private final RemoteConfigSyncer configSyncer;
  private final PreferenceStore preferenceStore;
  private final DrmVersionLookup versionLookup;
  private final NetworkComponentToggler networkToggler;
  private volatile ProvisioningConfig config;

  @Inject
  public DrmStateManager(RemoteConfigSyncer configSyncer, PreferenceStore preferenceStore,
                         DrmVersionLookup versionLookup, NetworkComponentToggler networkToggler) {
    this.configSyncer = configSyncer;
    this.preferenceStore = preferenceStore;
    config = configSyncer.fetchConfig();
    this.versionLookup = versionLookup;
    this.networkToggler = networkToggler;
  }

  private synchronized void saveTimestamp(long newTime) {
    preferenceStore.setLastUpdated(newTime);
  }

  public SyncResult2 refreshConfig() {
    SyncResult2 status = SyncResult2.SUCCESS;
    // Within a day of the last successful sync the config is just reloaded through fetchConfig,
    // and SUCCESS is returned without touching the network.
    if(!isStale()) {
      Log.i("17","17.1 ");
      config = configSyncer.fetchConfig();
      return status;
    }
    // Any status other than NETWORK_FAILURE carries on to the sync.
    status = networkToggler.toggleNetworkReceiver();
    if(status == SyncResult2.NETWORK_FAILURE)
      return status;
    status = configSyncer.syncConfig();
    // Only a successful sync replaces the config and moves the timestamp, so after a failure the
    // old config stays and the next call tries the network again.
    if(status == SyncResult2.SUCCESS) {
      config = configSyncer.fetchConfig();
      saveTimestamp(System.currentTimeMillis());
    }
    return status;
  }

  public String getChallengeUrl() {
    return config.getChallengeUrl();
  }

  public String getDataUrl() {
    return config.getDataUrl();
  }

  public String getConfirmUrl() {
    return config.getConfirmUrl();
  }

  public boolean isCustomSslContext() {
    return config.isCustomSslContext();
  }

  public boolean hasScheme(int drm) {
    for(DrmEntry entry : config.getDrms()) {
      if(drm == entry.getType())
        return true;
    }
    return false;
  }

  /**
   * Returns the looked-up name of the first entry with this type, or null when none matches.
   */
  public String getSchemeName(int drm) {
    for(DrmEntry entry : config.getDrms()) {
      if(drm == entry.getType())
        return versionLookup.getVersion(entry.getScheme());
    }
    return null;
  }

  /**
   * Reverse of getSchemeName: the first entry whose looked-up name equals drmName wins, and -1
   * means no match; drmName must not be null. Entries whose lookup gives null are logged and never
   * match.
   */
  public int getSchemeIdByName(String drmName) {
    for(DrmEntry entry : config.getDrms()) {
      String sName = versionLookup.getVersion(entry.getScheme());
      if(sName == null)
        Log.e("17","17.2 "+entry.getScheme());
      if(drmName.equals(sName)) {
        return entry.getType();
      }
    }
    return -1;
  }

  /**
   * Ids come out in config order, one per entry, duplicates included.
   */
  public int[] getSchemeIds() {
    int[] drms = new int[config.getDrms().size()];
    int count = 0;
    for (DrmEntry entry : config.getDrms()) {
      drms[count] = entry.getType();
      count++;
    }
    return drms;
  }

  public long getProvisioningWaitTime() {
    return config.getProvisioningWaitTime();
  }

  public long getBackupRetryWaitTime() {
    return config.getBackupRetryWaitTime();
  }

public long getKatochAliveCheckPeriodSeconds() {
    return config.getKatochAliveCheckPeriodSeconds();
  }

  public String getDebugUrl() {
    return config.getDebugUrl();
  }

  public boolean isDebugEnabled() {
    return config.isDebugEnabled();
  }

  public long getDebugLogSize() {
    return config.getDebugLogSize();
  }

  public int getMaxDelayInMinutes() { return config.getMaxDelayInMinutes(); }

  // stale after one day
  private boolean isStale() {
    // With no saved time the default 0 makes the config stale on first use; 86400000 ms is one
    // day.
    return System.currentTimeMillis() - preferenceStore.getLastUpdated(0L) > 86400000L;
  }

  /**
   * Unknown schemes give false here, while the four policy checks below throw for them.
   */
  public boolean hasProvisioningPolicy(String drmName) {
    for(DrmEntry entry : config.getDrms()) {
      if (entry.getScheme().equals(drmName)){
        return entry.getProvisioning() != null;
      }
    }

    return false;
  }

  public boolean isProvisioningScreenOffCheck(String drmName) {
    for(DrmEntry entry : config.getDrms()) {
      if (entry.getScheme().equals(drmName)){
        // A scheme with no provisioning policy counts as needing the check; a scheme not in the
        // config throws a RuntimeException.
        return ((entry.getProvisioning() == null) ? true : entry.getProvisioning().isScreenOffCheck());
      }
    }

    throw new RuntimeException("17DrmScheme " + drmName + " doesn't match the Scheme currently supported by Fortfication");
  }
  
  public boolean isProvisioningDeviceReboot(String drmName) {
    for(DrmEntry entry : config.getDrms()) {
      if (entry.getScheme().equals(drmName)){
        return ((entry.getProvisioning() == null) ? true : entry.getProvisioning().isDeviceReboot());
      }
    }
    throw new RuntimeException("17DrmScheme " + drmName + " doesn't match the Scheme currently supported by Fortfication");
  }
  
  public boolean isReprovisioningScreenOffCheck(String drmName) {
    for(DrmEntry entry : config.getDrms()) {
      if (entry.getScheme().equals(drmName)){
        // Same rule, but read from the reprovisioning policy.
        return ((entry.getReprovisioning() == null) ? true : entry.getReprovisioning().isScreenOffCheck());
      }
    }
    throw new RuntimeException("17DrmScheme " + drmName + " doesn't match the Scheme currently supported by Fortfication");
  }

  public boolean isReprovisioningDeviceReboot(String drmName) {
    for(DrmEntry entry : config.getDrms()) {
      if (entry.getScheme().equals(drmName)){
        return ((entry.getReprovisioning() == null) ? true : entry.getReprovisioning().isDeviceReboot());
      }
    }

    throw new RuntimeException("17DrmScheme " + drmName + " doesn't match the Scheme currently supported by Fortfication");
  }
  
}
