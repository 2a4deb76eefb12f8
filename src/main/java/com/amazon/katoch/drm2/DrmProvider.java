/*
 * Abstract base for DRM backends: subclasses supply the hardware calls, and this class turns their
 * results into scheme names through DrmStateManager, filtered by an injected list of DRM ids.
 */
package com.amazon.katoch.drm2;

import android.os.Build;

import com.amazon.katoch.helper.DrmStateManager;
import com.amazon.katoch.helper.SystemPropertyReader;
import com.amazon.katoch.thread.DrmResult;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.util.ArrayList;
import java.util.List;

public abstract class DrmProvider {

  private final DrmStateManager drmState;

  /**
   * Set by Guice field injection after the constructor runs, so getSupportedTypesByMask must not
   * be called from a constructor.
   */
  @Inject
  @Named("fortificationSupportedDrms")
  private int[] supportedDrms;
  private final SystemPropertyReader propertyReader;

  @Inject
  public DrmProvider(DrmStateManager drmState, SystemPropertyReader propertyReader) {
    this.drmState = drmState;
    this.propertyReader = propertyReader;
  }

  public abstract byte[] sign(byte[] dataToSign);

  public abstract List<String> getSupportedTypes();

  public abstract DrmResult getFingerprint(String drmName, String challenge);

  public abstract int clearCache(String drmName);

  public abstract int provKey(byte[] keyBlob);

  public abstract int backup();

  protected List<String> getSupportedTypesByMask(long supportedDrmMask) {
    // A mask of -1 gives null, not an empty list.
    if (supportedDrmMask == -1L) {
      return null;
    }
    List<String> drmList = new ArrayList<String>(2);
    for (int drmId : supportedDrms) {
      // Id 32768 is kept whatever the mask; any other id needs a bit in common with it, e.g. mask
      // 6 keeps id 4 (4 & 6 = 4) and drops id 1. Ids the config cannot name are left out.
      if ((drmId == 32768) || ((drmId & supportedDrmMask) > 0L)) {
        String drmName = drmState.getSchemeName(drmId);
        if (null != drmName) {
          drmList.add(drmName);
        }
      }
    }

    return drmList;
  }

  public String getDrmNameFromBytes(byte[] data) {
    // big-endian int from the first four bytes
    int drmValueInt = ((data[0] & 0xFF) << 24 | (data[1] & 0xFF) << 16 | (data[2] & 0xFF) << 8 | data[3] & 0xFF);
    return drmState.getSchemeName(drmValueInt);
  }

  public boolean isSchemeUnavailable(String drmName) {
    boolean invalid = false;
    // Above API level 22 a probe with a fixed challenge decides, and a null result or mixed hash
    // means unavailable; otherwise a property value of new means unavailable.
    if (Build.VERSION.SDK_INT > 22) {
      DrmResult fingerprint = getFingerprint(drmName, "dummychallenge");
      invalid = null == fingerprint || null == fingerprint.getMixedHash();
    } else {
      String pname = "ro.amzn_drm." + drmName;
      invalid = "new".equalsIgnoreCase(propertyReader.getSystemProperty(pname));
    }
    return invalid;
  }
}
