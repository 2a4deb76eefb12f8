/*
 * Turns the device's RSA public key and HMAC, read once at construction, into a JWK header. The
 * constructor parses the key, pads the modulus to 256 bytes and caches the modulus, HMAC and
 * exponent as strings. After that, get builds a fresh JwkHeader from the cached values on every
 * call. A key that cannot be parsed makes construction, and so injection, fail.
 */
package com.amazon.katoch.inject;

import amazon.security.FireOsDha;

import android.util.Base64;

import com.amazon.katoch.metrics.KatochMetrics;
import com.amazon.katoch.provisioning.JwkHeader;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;

class RsaKeyProvider implements Provider<JwkHeader> {
    private final String hmac;
    private final String modulus;
    private final String exponent;

    @Inject
    public RsaKeyProvider(KatochMetrics metrics) {
        final FireOsDha fireOsDha = FireOsDha.createInstance();
        final byte[] publicKeyAsByte = fireOsDha.getPubKey();

        try {
            X509EncodedKeySpec publicKeySpec  = new X509EncodedKeySpec(publicKeyAsByte);
            // Asks for the "BC" security provider, so if it is not registered, getInstance throws
            // and construction fails.
            KeyFactory keyFactory = KeyFactory.getInstance("RSA","BC");
            RSAPublicKey publicKey = (RSAPublicKey) keyFactory.generatePublic(publicKeySpec);

            byte[] modulusAsBytes = padModulus(publicKey.getModulus());

            // URL_SAFE puts '-' and '_' in place of '+' and '/', and NO_WRAP keeps the output on
            // one line.
            hmac = Base64.encodeToString(fireOsDha.getHmac(), Base64.URL_SAFE | Base64.NO_WRAP);
            modulus = Base64.encodeToString(modulusAsBytes, Base64.URL_SAFE | Base64.NO_WRAP);
            // Stored as decimal text, so 65537 becomes "65537".
            exponent = publicKey.getPublicExponent().toString();

        } catch (Exception exception) {
            metrics.recordRuntimeError("RuntimeException", exception.toString());
            // Any failure here, including the cast or the padding, ends construction, so no
            // instance exists with unset final fields.
            throw new UnsupportedOperationException(exception);
        }
    }

    // Brings the modulus bytes to exactly 256 bytes, right-aligned.
    // BigInteger.toByteArray() may add a leading zero sign byte or return fewer bytes.
    private static byte[] padModulus(BigInteger modulus)
    {
        byte[] modulusAsBytes = modulus.toByteArray();
        if (modulusAsBytes.length != 256)
        {
            byte[] newModulus = new byte[256];

            // if there is a leading zero-byte, make the new key exclude it
            if (modulusAsBytes[0] == 0) {
                // For example, a 2048-bit modulus with its top bit set comes back as 257 bytes
                // starting with a sign zero, and the 256 bytes after it land at offset 0.
                System.arraycopy(modulusAsBytes, 1, newModulus, 256 - (modulusAsBytes.length - 1), modulusAsBytes.length - 1);
            } else {
                // For example, 255 bytes land at offset 1, leaving one leading zero; more than 256
                // bytes with no sign zero give a negative offset and arraycopy throws.
                System.arraycopy(modulusAsBytes, 0, newModulus, 256 - modulusAsBytes.length, modulusAsBytes.length);
            }
            return newModulus;
        }
        return modulusAsBytes;
    }

    @Override
    public JwkHeader get() {
        return buildDeviceKey();
    }

    public JwkHeader buildDeviceKey() {
        final JwkHeader jwkHeader = new JwkHeader();

        jwkHeader.setType("drvV1");
        jwkHeader.setAlgorithm("PS256");

        jwkHeader.getJwk().setKeyType("RSA");
        jwkHeader.getJwk().setModulus(modulus);
        jwkHeader.getJwk().setExponent(exponent);

        jwkHeader.getJwk().setMac(hmac);

        return jwkHeader;
    }
}
