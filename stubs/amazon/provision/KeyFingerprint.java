/*
 * Stand-in for the device DRM provisioning's key fingerprint (amazon.provision.KeyFingerprint): the
 * same hardware id, key id and mixed hash as the security module's.
 */
package amazon.provision;

public class KeyFingerprint extends amazon.security.KeyFingerprint {

    public KeyFingerprint(byte[] hwId, byte[] keyId, byte[] mixedHash) {
        super(hwId, keyId, mixedHash);
    }
}
