package com.amazon.katoch.thread;

/**
 * A key fingerprint as the DRM providers read it from the device: the hardware id, the key id and
 * the mixed hash of the key with the challenge.
 */
public class DrmResult {
    private final byte[] hwId;
    private final byte[] keyId;
    private final byte[] mixedHash;

    public DrmResult(byte[] hwId, byte[] keyId, byte[] mixedHash) {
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
