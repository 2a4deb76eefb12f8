package com.amazon.katoch.helper;

import android.util.Log;

import com.amazon.katoch.drm.DrmVersionLookup;
import com.amazon.katoch.provisioning.ProvisioningConfig;
import com.amazon.katoch.provisioning.ProvisioningConfig.DrmEntry;
import com.amazon.katoch.util.NetworkComponentToggler;
import com.google.inject.Inject;
import com.google.inject.Singleton;

/**
 * schemeList is volatile and replaced as a whole, so readers see either the old config or the new
 * one.
 */
@Singleton
public class DrmStateManager {

  private final RemoteConfigSyncer drmSource;
  private final PreferenceStore timeStore;
  private final DrmVersionLookup nameMapper;
  private final NetworkComponentToggler networkMonitor;
  private volatile ProvisioningConfig schemeList;

  @Inject
  public DrmStateManager(RemoteConfigSyncer drmSource, PreferenceStore timestampStore,
                         DrmVersionLookup nameMapper, NetworkComponentToggler networkMonitor) {
    this.drmSource = drmSource;
    timeStore = timestampStore;
    // Loads the stored config at construction so the getters work before any refresh.
    schemeList = drmSource.fetchConfig();
    this.nameMapper = nameMapper;
    this.networkMonitor = networkMonitor;
  }

  private synchronized void saveTimestamp(long newTime) {
    timeStore.setLastUpdated(newTime);
  }

  /**
   * Fresh data only reloads the stored config and reports SUCCESS. Stale data toggles the network
   * receiver and syncs; only a SUCCESS reloads the config and stamps the time, and any other
   * status keeps the old config.
   */
  public SyncResult2 refreshStatus() {
    SyncResult2 status = SyncResult2.SUCCESS;
    if(!isStale()) {
      Log.i("17","17.1 ");
      schemeList = drmSource.fetchConfig();
      return status;
    }
    status = networkMonitor.toggleNetworkReceiver();
    if(status == SyncResult2.NETWORK_FAILURE)
      return status;
    status = drmSource.syncConfig();
    if(status == SyncResult2.SUCCESS) {
      schemeList = drmSource.fetchConfig();
      saveTimestamp(System.currentTimeMillis());
    }
    return status;
  }

  public String getDrmVersion() {
    return schemeList.getChallengeUrl();
  }

  public String getDrmId() {
    return schemeList.getDataUrl();
  }

  public String getDrmKeyId() {
    return schemeList.getConfirmUrl();
  }

  public boolean isDrmEnabled() {
    return schemeList.isCustomSslContext();
  }

  public boolean hasScheme(int drm) {
    for(DrmEntry entry : schemeList.getDrms()) {
      if(drm == entry.getType())
        return true;
    }
    return false;
  }

  public String getSchemeName(int drm) {
    for(DrmEntry entry : schemeList.getDrms()) {
      if(drm == entry.getType())
        return nameMapper.getVersion(entry.getScheme());
    }
    return null;
  }

  public int getSchemeIdByName(String drmName) {
    for(DrmEntry entry : schemeList.getDrms()) {
      String sName = nameMapper.getVersion(entry.getScheme());
      // Entries with no mapped name are logged and skipped; a null drmName throws
      // NullPointerException once any entry exists.
      if(sName == null)
        Log.e("17","17.2 "+entry.getScheme());
      if(drmName.equals(sName)) {
        return entry.getType();
      }
    }
    // -1 means no entry maps to drmName.
    return -1;
  }

  public int[] getSchemeIds() {
    int[] drms = new int[schemeList.getDrms().size()];
    int count = 0;
    // Ids keep the order of the config entries.
    for (DrmEntry entry : schemeList.getDrms()) {
      drms[count] = entry.getType();
      count++;
    }
    return drms;
  }

  public long getLastRefreshTime() {
    return schemeList.getProvisioningWaitTime();
  }

  public long getRefreshInterval() {
    return schemeList.getBackupRetryWaitTime();
  }

public long getDataVersion() {
    return schemeList.getKatochAliveCheckPeriodSeconds();
  }

  public String getKeyName() {
    return schemeList.getDebugUrl();
  }

  public boolean isValidated() {
    return schemeList.isDebugEnabled();
  }

  public long getSequence() {
    return schemeList.getDebugLogSize();
  }

  public int getCacheVersion() { return schemeList.getMaxDelayInMinutes(); }

  // stale after one day
  private boolean isStale() {
    // A missing timestamp reads as 0, so the first check is always stale.
    return System.currentTimeMillis() - timeStore.getLastUpdated(0L) > 86400000L;
  }

  public boolean isSchemeLoaded(String drmName) {
    for(DrmEntry entry : schemeList.getDrms()) {
      // These checks match drmName against the raw scheme, not the mapped name as
      // getSchemeIdByName does.
      if (entry.getScheme().equals(drmName)){
        // Loaded means the entry has a security policy; an unknown scheme gives false.
        return entry.getProvisioning() != null;
      }
    }

    return false;
  }

  /**
   * This and the next three checks return true when the entry has no policy, and throw
   * RuntimeException when no entry has that scheme.
   */
  public boolean isSchemeSecure(String drmName) {
    for(DrmEntry entry : schemeList.getDrms()) {
      if (entry.getScheme().equals(drmName)){
        return ((entry.getProvisioning() == null) ? true : entry.getProvisioning().isScreenOffCheck());
      }
    }

    throw new RuntimeException("17DrmScheme " + drmName + " doesn't match the Scheme currently supported by Fortfication");
  }
  
  public boolean isSchemeTrusted(String drmName) {
    for(DrmEntry entry : schemeList.getDrms()) {
      if (entry.getScheme().equals(drmName)){
        return ((entry.getProvisioning() == null) ? true : entry.getProvisioning().isDeviceReboot());
      }
    }
    throw new RuntimeException("17DrmScheme " + drmName + " doesn't match the Scheme currently supported by Fortfication");
  }
  
  public boolean isSchemeCached(String drmName) {
    for(DrmEntry entry : schemeList.getDrms()) {
      if (entry.getScheme().equals(drmName)){
        return ((entry.getReprovisioning() == null) ? true : entry.getReprovisioning().isScreenOffCheck());
      }
    }
    throw new RuntimeException("17DrmScheme " + drmName + " doesn't match the Scheme currently supported by Fortfication");
  }

  public boolean isSchemeLocked(String drmName) {
    for(DrmEntry entry : schemeList.getDrms()) {
      if (entry.getScheme().equals(drmName)){
        return ((entry.getReprovisioning() == null) ? true : entry.getReprovisioning().isDeviceReboot());
      }
    }

    throw new RuntimeException("17DrmScheme " + drmName + " doesn't match the Scheme currently supported by Fortfication");
  }
  
}
