/*
 * Provisions a DRM cache in three ordered DrmProvider steps: load the decoded tpek, load the
 * decoded ciphertext, then clear the cache for the named DRM. Each step runs only if the previous
 * one returned 0. A non-zero status is recorded to metrics under that step's failure name and
 * logged.
 */
package com.amazon.katoch.service;

import android.util.Base64;

import com.amazon.katoch.KatochLog;
import com.amazon.katoch.drm2.DrmProvider;
import com.amazon.katoch.metrics.KatochMetrics;
import com.amazon.katoch.helper.SystemPropertyReader;
import com.google.inject.Inject;

class SecureCacheProvisioner {
    private DrmProvider provisioner;
    private final KatochMetrics failureReporter;

    @Inject
    SecureCacheProvisioner(DrmProvider provisioner, SystemPropertyReader systemPropertyReader, KatochMetrics failureReporter) {
        this.provisioner = provisioner;
        this.failureReporter = failureReporter;
    }

    /**
     * Returns the first non-zero status, or the clearCache status when both loads succeed. For
     * example, a ciphertext load returning 7 records CiphertextProvFailure with 7, skips
     * clearCache, and returns 7.
     */
    int provision(String drmName, String tpek, String ciphertext) {
        byte[] decodedTpek = this.decodeBase64(tpek);
        int provisionStatus = this.provisioner.provKey(decodedTpek);
        if (0 != provisionStatus) {
            this.failureReporter.recordProvisionError("TpekProvFailure", provisionStatus);
            KatochLog.logError("4", "4.1 ", true);
        } else {
            byte[] decodedCiphertext = this.decodeBase64(ciphertext);
            provisionStatus = this.provisioner.provKey(decodedCiphertext);
            if (0 != provisionStatus) {
                this.failureReporter.recordProvisionError("CiphertextProvFailure", provisionStatus);
                KatochLog.logError("4", "4.2 ", true);
            } else {
                provisionStatus = this.provisioner.clearCache(drmName);
                if (0 != provisionStatus) {
                    this.failureReporter.recordProvisionError("ClearCacheProvFailure", provisionStatus);
                    KatochLog.logError("4", "4.4 ", true);
                }
            }
        }

        return provisionStatus;
    }

    int getStatus() {
        return this.provisioner.backup();
    }

    private byte[] decodeBase64(String encoded) {
        // Decodes the URL-safe alphabet, where '-' and '_' replace '+' and '/'; malformed input
        // makes Base64.decode throw IllegalArgumentException, which provision does not catch.
        return Base64.decode(encoded, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING | Base64.NO_CLOSE);
    }
}
