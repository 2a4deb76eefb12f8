/*
 * Implements the DRM provider operations on top of a FireOsDha instance. Signing and key
 * provisioning pass straight to it, and fingerprints are fetched only for schemes the shared
 * DrmStateManager config lists. Backup is started on the DHA, and its outcome is then read by
 * polling a system property. It returns 0 on success and 1000 on failure or timeout, with a
 * different metric name recorded for each of the two.
 */
package com.amazon.katoch.drm2;

import amazon.security.FireOsDha;
import amazon.security.KeyFingerprint;

import com.amazon.katoch.KatochLog;
import com.amazon.katoch.helper.DrmStateManager;
import com.amazon.katoch.helper.SystemPropertyReader;
import com.amazon.katoch.metrics.KatochMetrics;
import com.amazon.katoch.thread.DrmResult;
import com.google.inject.Inject;

import java.util.List;

public final class DhaDrmProvider extends DrmProvider {

  private FireOsDha dha = FireOsDha.createInstance();
  private final KatochMetrics metrics;
  private final SystemPropertyReader propertyReader;
  /**
   * Kept here as well because the base class keeps its copy private; getFingerprint and backup
   * read scheme ids and the retry wait from it.
   */
  private DrmStateManager drmState;

  @Inject
  public DhaDrmProvider(DrmStateManager drmState, SystemPropertyReader propertyReader, KatochMetrics metrics) {
    super(drmState, propertyReader);
    this.drmState = drmState;
    this.metrics = metrics;
    this.propertyReader = propertyReader;
  }

  @Override
  public byte[] sign(byte[] data) {
    return dha.sign(data);
  }

  @Override
  public List<String> getSupportedTypes() {
    return super.getSupportedTypesByMask(dha.getSupportedKeyTypes());
  }

  @Override
  public DrmResult getFingerprint(String drmName, String challenge) {
    // An unknown name gives -1, and hasScheme then fails unless the config lists type -1, so the
    // DHA is not asked and null is returned.
    int keyType = drmState.getSchemeIdByName(drmName);
    if(drmState.hasScheme(keyType)) {
      KeyFingerprint fingerprint = dha.getKeyFingerprint(keyType, challenge);
      if(null != fingerprint) {
        return new DrmResult(fingerprint.getHwId(), fingerprint.getKeyId(), fingerprint.getMixedHash());
      }
    }
    return null;
  }

  @Override
  public int clearCache(String drmName) {
    return 0;
  }

  @Override
  public int provKey(byte[] keyBlob) {
    return dha.provKey(keyBlob);
  }

  @Override
  public int backup() {

      // making backup call to DRM
      dha.backup();

      // wait on system property to get result on onsuccess
      for (int i = 0; i < 5; i++) {
          // Polls at most five times, sleeping one backup retry wait between reads; "success" is
          // checked first, so a value containing both words counts as success.
          String prop = propertyReader.getSystemProperty("sys.amzn_drm.backup");
          if (prop != null && prop.contains("success") ) {
              return 0;
          }
          if (prop != null && prop.contains("fail")) {
              metrics.recordProvisionError("BackupFailure", 1000);
              return 1000;
          }
          try {
              // An interrupted sleep is only logged, and the loop goes on to the next read.
              Thread.sleep(drmState.getBackupRetryWaitTime());
          } catch( InterruptedException ex) {
              KatochLog.logError("19","19.1 ", true);
          }
      }
      // Reached after five reads that showed neither word, so up to five waits have passed.
      metrics.recordProvisionError("BackupTimeout", 1000);
      return 1000;
  }
}
