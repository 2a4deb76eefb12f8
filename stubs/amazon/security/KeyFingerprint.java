/*
 * Stand-in for the device security module's key fingerprint (amazon.security.KeyFingerprint).
 */
package amazon.security;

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
