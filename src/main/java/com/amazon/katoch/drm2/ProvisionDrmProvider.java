/*
 * Implements the DRM provider operations over FireOsDrmProv, except signing, which goes to a
 * FireOsDha instance. backup() starts the backup with a callback that records a status and opens a
 * shared ConditionVariable. It then blocks on that variable for a bounded time and maps the
 * recorded status to its return code. The variable and the status field are instance state, so two
 * overlapping backup calls on one instance would share them.
 */
package com.amazon.katoch.drm2;

import amazon.provision.BackupCallback;
import amazon.provision.FireOsDrmProv;
import amazon.provision.KeyFingerprint;
import amazon.security.FireOsDha;

import android.os.ConditionVariable;

import com.amazon.katoch.KatochLog;
import com.amazon.katoch.helper.DrmStateManager;
import com.amazon.katoch.helper.SystemPropertyReader;
import com.amazon.katoch.metrics.KatochMetrics;
import com.amazon.katoch.thread.DrmResult;
import com.google.inject.Inject;

import java.util.List;

public final class ProvisionDrmProvider extends DrmProvider {

  private final FireOsDrmProv drmProv = FireOsDrmProv.createInstance();
  private final KatochMetrics metrics;

  private final FireOsDha dha = FireOsDha.createInstance();
  private DrmStateManager drmState;
  private final ConditionVariable backupSignal;
  /**
   * 500 means no callback yet, 0 means success, and anything else is errorCode + 3 from onFailure.
   */
  private int lastBackupStatus;

  @Inject
  public ProvisionDrmProvider(DrmStateManager drmState, KatochMetrics metrics,
		  						ConditionVariable cv, SystemPropertyReader propertyReader) {
	  super(drmState, propertyReader);
      this.drmState = drmState;
      this.metrics = metrics;
      this.backupSignal = cv;
  }

  @Override
  public byte[] sign(byte[] dataToSign) {
    return dha.sign(dataToSign);
  }

  @Override
  public List<String> getSupportedTypes() {
    return super.getSupportedTypesByMask(drmProv.getSupportedTypes());
  }

  @Override
  public DrmResult getFingerprint(String drmName, String challenge) {
    int keyType = drmState.getSchemeIdByName(drmName);
    if(drmState.hasScheme(keyType)) {
      KeyFingerprint fingerprint = drmProv.getFingerprint(keyType, challenge);
      if(null != fingerprint) {
        return new DrmResult(fingerprint.getHwId(), fingerprint.getKeyId(), fingerprint.getMixedHash());
      }
    }
    return null;
  }

  @Override
  public int clearCache(String drmName) {
    return drmProv.clearCache(drmName);
  }

  @Override
  public int provKey(byte[] keyBlob) {
    return drmProv.provKey(keyBlob);
  }

  @Override
  public int backup() {
    // 500 stays in place when no callback arrives before the wait ends
    lastBackupStatus = 500;
	int retStatus = 500;
    // The callbacks set lastBackupStatus and open the shared signal that the wait below blocks on.
    // It is closed first, so an earlier backup's signal does not end this wait at once.
    backupSignal.close();
    int resp = drmProv.backup(new BackupCallback() {
      public void onSuccess() {
        lastBackupStatus = 0;
        backupSignal.open();
      }

      public void onFailure(int errorCode) {
        // Offset by 3 and later multiplied by 1000, so errorCode 2 becomes status 5 and a return
        // of 5000.
        lastBackupStatus = errorCode + 3;
        backupSignal.open();
      }
    });

    // A non-zero start code means no callback is awaited; it is returned offset by 500, e.g. 2
    // becomes 502.
    if(resp != 0) {
      KatochLog.logError("18", "18.3 " + resp, true);
      metrics.recordProvisionError("BackupFailure", 1000);
      retStatus = resp + 500;
    } else {
      // block returns early once a callback opens the signal; otherwise it waits up to five
      // backup retry waits.
      long waitTime = 5 * drmState.getBackupRetryWaitTime();
	  backupSignal.block(waitTime);

      if (lastBackupStatus == 0) {
        retStatus = 0;
      } else {
        // Still 500 means neither callback ran within the wait, so it counts as a timeout and 500
        // is returned.
        if (lastBackupStatus == 500) {
          metrics.recordProvisionError("BackupTimeout", 1000);
          KatochLog.logError("18", "18.1 ", true);
        } else {
          metrics.recordProvisionError("BackupFailure", 1000);
          KatochLog.logError("18", "18.2 " + lastBackupStatus, true);
          retStatus = lastBackupStatus * 1000;
        }
      }
    }
    return retStatus;
  }
}
