/*
 * Gson and Serializable model of an encrypted provisioning payload: the ciphertext, a wrapped key,
 * and an unprotected header whose alg and enc values identify the format.
 */
package com.amazon.katoch.provisioning;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.HashMap;

/**
 * This class encapsulates an encrypted provisioning payload
 * together with its unprotected header.
 *
 */
public class EncryptedPayload implements Serializable {

    @SerializedName("ciphertext")
    private String ciphertext;

    @SerializedName("unprotected")
    private HashMap<String, String> unprotectedHeader;

    @SerializedName("encrypted_key")
    private String encryptedKey;

    public String getEncryptedKey() {
        return encryptedKey;
    }

    public String getCiphertext() {
        return ciphertext;
    }

    /**
     * True only when the header exists, alg and enc exactly equal the two expected identifiers,
     * and both the encrypted key and the ciphertext are present. A missing header or any missing
     * field yields false rather than an exception.
     */
    public boolean hasSupportedFormat() {
        if (this.unprotectedHeader == null) {
            return false;
        }

        return (   unprotectedHeader.get("alg") != null
                && "com.amazon.lab126.prov.tpek".equals(unprotectedHeader.get("alg"))
                && unprotectedHeader.get("enc") != null
                && "com.amazon.lab126.prov.v1".equals(unprotectedHeader.get("enc"))
                && encryptedKey != null
                && ciphertext != null
        );
    }
}
