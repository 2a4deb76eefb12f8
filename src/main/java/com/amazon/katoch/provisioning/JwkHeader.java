/*
 * Gson model of a header carrying a type, an algorithm and an embedded JSON Web Key. The key's
 * fields use the JWK names kty, n and e, plus a mac field.
 */
package com.amazon.katoch.provisioning;

import com.google.gson.annotations.SerializedName;

public class JwkHeader {
    @SerializedName("typ")
    private String type;

    @SerializedName("alg")
    private String algorithm;

    @SerializedName("jwk")
    private JsonWebKey jwk;

    public JwkHeader() {
        // The key object is created with the header, so callers fill it through getJwk and its
        // setters rather than assigning a new one.
        this.jwk = new JsonWebKey();
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
    }

    public JsonWebKey getJwk() {
        return this.jwk;
    }

    public static class JsonWebKey {
        @SerializedName("kty")
        private String keyType;

        @SerializedName("n")
        private String modulus;

        @SerializedName("e")
        private String exponent;

        @SerializedName("mac")
        private String mac;

        public void setKeyType(String keyType) {
            this.keyType = keyType;
        }

        public void setModulus(String modulus) {
            this.modulus = modulus;
        }

        public void setExponent(String exponent) {
            this.exponent = exponent;
        }

        public void setMac(String mac) {
            this.mac = mac;
        }
    }
}
