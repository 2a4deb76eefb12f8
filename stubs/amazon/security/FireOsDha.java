/*
 * Stand-in for the device's security module (amazon.security.FireOsDha), which only the device has.
 * It keeps one RSA key pair for the process, signs with it, and records the DRM key blobs that are
 * provisioned on this instance. Device identity and the supported DRM type mask come from system
 * properties (katoch.device.type, katoch.device.serial, katoch.device.secret, katoch.drm.types).
 */
package amazon.security;

import android.os.SystemProperties;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class FireOsDha {
    private static KeyPair keyPair;

    /** Key id of the last blob provisioned for each DRM type id. */
    private final Map<Integer, byte[]> provisioned = new ConcurrentHashMap<>();

    public static String getDeviceType() {
        return System.getProperty("katoch.device.type", "A1TESTDEVICE");
    }

    public static String getSerialNumber() {
        return System.getProperty("katoch.device.serial", "G000000000000001");
    }

    public static String getSecret() {
        return System.getProperty("katoch.device.secret", "katoch-device-secret");
    }

    public static FireOsDha createInstance() {
        return new FireOsDha();
    }

    private static synchronized KeyPair keyPair() {
        if (keyPair == null) {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(2048);
                keyPair = generator.generateKeyPair();
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
        return keyPair;
    }

    /** X.509 encoding of the device's public key. */
    public byte[] getPubKey() {
        return keyPair().getPublic().getEncoded();
    }

    /** HMAC-SHA256 of the public key under the device secret. */
    public byte[] getHmac() {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(getSecret().getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return mac.doFinal(getPubKey());
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    /** RSASSA-PSS (SHA-256, MGF1 SHA-256, 32-byte salt) with the device's private key. */
    public byte[] sign(byte[] data) {
        try {
            Signature signature = Signature.getInstance("RSASSA-PSS");
            signature.setParameter(new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1));
            signature.initSign(keyPair().getPrivate());
            signature.update(data);
            return signature.sign();
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    /** Bit mask of the DRM type ids the device supports. */
    public long getSupportedKeyTypes() {
        return Long.parseLong(System.getProperty("katoch.drm.types", "1072"));
    }

    /** Null for a type that has no key provisioned. */
    public KeyFingerprint getKeyFingerprint(int keyType, String challenge) {
        byte[] keyId = provisioned.get(keyType);
        if (keyId == null) {
            return null;
        }
        byte[] hwId = Arrays.copyOf(sha256(("hw:" + getSerialNumber()).getBytes(StandardCharsets.UTF_8)), 16);
        byte[] mixedHash = sha256(ByteBuffer.allocate(4).putInt(keyType).array(), hwId, keyId,
                challenge.getBytes(StandardCharsets.UTF_8));
        return new KeyFingerprint(hwId, keyId, mixedHash);
    }

    /**
     * A blob starts with its DRM type id (4 bytes, big-endian) and must carry key data after it.
     * Returns 0 when accepted, 1 for a malformed blob and 2 for an unsupported type.
     */
    public int provKey(byte[] blob) {
        if (blob == null || blob.length <= 4) {
            return 1;
        }
        int type = ByteBuffer.wrap(blob).getInt();
        if ((type & getSupportedKeyTypes()) == 0) {
            return 2;
        }
        provisioned.put(type, Arrays.copyOf(sha256(blob), 16));
        return 0;
    }

    /**
     * Nothing is kept outside this process, so the backup cannot fail: as the device does when its
     * backup ends, the outcome is written to the system property sys.amzn_drm.backup.
     */
    public int backup() {
        SystemProperties.set("sys.amzn_drm.backup", "success");
        return 0;
    }

    private static byte[] sha256(byte[]... parts) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (byte[] part : parts) {
                digest.update(part);
            }
            return digest.digest();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
