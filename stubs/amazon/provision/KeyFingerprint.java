/*
 * Stand-in for the device DRM provisioning's key fingerprint (amazon.provision.KeyFingerprint).
 */
package amazon.provision;

public class KeyFingerprint {
    private final byte[] hwId;
    private final byte[] keyId;
    private final byte[] mixedHash;

    public KeyFingerprint(byte[] hwId, byte[] keyId, byte[] mixedHash) {
        this.hwId = hwId;
        this.keyId = keyId;
        this.mixedHash = mixedHash;
    }

    public byte[] getHwId() {
        return hwId;
    }

    public byte[] getKeyId() {
        return keyId;
    }

    public byte[] getMixedHash() {
        return mixedHash;
    }
}
