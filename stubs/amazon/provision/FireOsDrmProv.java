/*
 * Stand-in for the device's DRM provisioning (amazon.provision.FireOsDrmProv), which only the
 * device has. Keys are held by the security module stand-in, so a type has a fingerprint only
 * after a blob for it was provisioned through this instance.
 */
package amazon.provision;

import amazon.security.FireOsDha;

public class FireOsDrmProv {
    private final FireOsDha dha = FireOsDha.createInstance();

    public static FireOsDrmProv createInstance() {
        return new FireOsDrmProv();
    }

    public long getSupportedTypes() {
        return dha.getSupportedKeyTypes();
    }

    public KeyFingerprint getFingerprint(int keyType, String challenge) {
        amazon.security.KeyFingerprint fingerprint = dha.getKeyFingerprint(keyType, challenge);
        return fingerprint == null ? null
                : new KeyFingerprint(fingerprint.getHwId(), fingerprint.getKeyId(), fingerprint.getMixedHash());
    }

    /** Provisioned keys are kept in memory only, so there is no cache to clear. */
    public int clearCache(String drmName) {
        return 0;
    }

    public int provKey(byte[] blob) {
        return dha.provKey(blob);
    }

    /** Accepts the request, then reports the outcome from another thread as the device does. */
    public int backup(final BackupCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int status = dha.backup();
                if (status == 0) {
                    callback.onSuccess();
                } else {
                    callback.onFailure(status);
                }
            }
        }).start();
        return 0;
    }
}
