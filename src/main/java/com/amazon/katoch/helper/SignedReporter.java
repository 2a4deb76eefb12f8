/*
 * Fills a provisioning request with per-DRM-scheme fingerprints for a challenge and turns that
 * request into a signed token. report clears old fingerprints, stores the challenge and adds one
 * entry per scheme the signer supports. buildToken base64url-encodes the JSON header and request,
 * joins them with a dot, and appends the signer's signature over their SHA-256 digest. The request
 * is shared state changed by report and reportWithCode, and buildToken serializes whatever it
 * holds at that moment.
 */
package com.amazon.katoch.helper;

import android.util.Base64;

import com.amazon.katoch.KatochLog;
import com.amazon.katoch.drm2.DrmProvider;
import com.amazon.katoch.provisioning.JwkHeader;
import com.amazon.katoch.provisioning.ProvisioningRequest;
import com.amazon.katoch.thread.DrmResult;
import com.google.gson.Gson;
import com.google.inject.Inject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Set;

public class SignedReporter {
    private ProvisioningRequest provisioningRequest;
    private final DrmProvider signer;
    private final Gson gson;
    private final DrmStateManager policy;
    /**
     * Copied once from the signer's supported types on first use and never refreshed.
     */
    private Set<String> knownTypes;
    private JwkHeader jwkHeader;

    @Inject
    public SignedReporter(final JwkHeader jwkHeader, ProvisioningRequest provisioningRequest, final DrmProvider signer,
                            final Gson gson, final DrmStateManager policy) {
        this.jwkHeader = jwkHeader;
        this.provisioningRequest = provisioningRequest;
        this.signer = signer;
        this.gson = gson;
        this.policy = policy;
    }

    private void clearFingerprints() {
        provisioningRequest.getProvisioning().clearFingerprints();
    }

    /**
     * Clears the fingerprints before reporting. followPolicy is unboxed, so it must not be null. True
     * follows the policy per scheme; false adds a fingerprint for every known scheme.
     */
    public void report(final String challenge, final Boolean followPolicy) {
        clearFingerprints();
        setChallenge(challenge);
        if (followPolicy) {
            addFingerprintsByPolicy(challenge);
        } else {
            addAllFingerprints(challenge);
        }
    }

    /**
     * Adds a status code for the scheme directly to the shared request.
     */
    public void reportWithCode(final String scheme, int code) {
        provisioningRequest.getProvisioning().addStatus(scheme, code);
    }

    /**
     * Reverses the unpadded URL-safe base64 that encodeBase64 produces, then asks the signer for
     * the DRM name in those bytes.
     */
    public String decode(final String data) {
        final byte[] decoded = Base64.decode(data, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        return signer.getDrmNameFromBytes(decoded);
    }

    /**
     * Output is header, request and signature, separated by dots, each base64url-encoded without
     * padding or line breaks. A missing digest algorithm or a null signature comes out of this
     * method as a RuntimeException.
     */
    public String buildToken() {
        final String encodedHeader = encodeString(gson.toJson(jwkHeader));
        final String encodedRequest = encodeString(gson.toJson(provisioningRequest));
        final String payload = encodedHeader + "." + encodedRequest;
        final byte[] signature;
        try {
            signature = sha256(payload.getBytes(StandardCharsets.UTF_8));
        } catch (UnsupportedOperationException e) {
            throw new RuntimeException(e);
        }
        return payload + "." + encodeBase64(signature);
    }

    public boolean isKnown(final String type) {
        return getKnownTypes().contains(type);
    }

    private void setChallenge(String challenge) {
        provisioningRequest.setFsh(challenge);
    }

    /**
     * A null signer result is only logged, so that scheme gets no fingerprint entry.
     */
    private void addFingerprint(final String scheme, final String challenge) {
        final DrmResult fingerprint = signer.getFingerprint(scheme, challenge);
        if (fingerprint == null) {
            KatochLog.log("10", "10.1 ", true);
        } else {
            provisioningRequest.getProvisioning().addFingerprint(scheme, encodeBase64(fingerprint.getMixedHash()),
                    encodeBase64(fingerprint.getHwId()), encodeBase64(fingerprint.getKeyId()));
        }
    }

    private String encodeString(String string) {
        return encodeBase64(string.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Null passes through as null, so absent fingerprint parts stay null.
     */
    private String encodeBase64(byte[] data) {
        if (data == null) {
            return null;
        } else {
            return Base64.encodeToString(data,
                    Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        }
    }

    /**
     * Hashes the payload with SHA-256, then returns the signer's signature of that 32-byte digest
     * rather than the digest itself. Either failure throws UnsupportedOperationException.
     */
    private byte[] sha256(byte [] payload) {
        byte[] digest;
        try {
            final MessageDigest digester = MessageDigest.getInstance("SHA-256");
            digest = digester.digest(payload);
        } catch (NoSuchAlgorithmException e) {
            KatochLog.error("10", "10.2 " + e, true);
            throw new UnsupportedOperationException(e);
        }

        byte[] signed = signer.sign(digest);
        if (signed == null) {
            KatochLog.error("10", "10.3 ", true);
            throw new UnsupportedOperationException("10.3");
        }
        return signed;
    }

    /**
     * Synchronized so that concurrent first calls build the set only once; the capacity of 2 only
     * sizes the initial table.
     */
    private synchronized Set<String> getKnownTypes() {
        if (knownTypes == null) {
            knownTypes = new HashSet<>(2);
            knownTypes.addAll(signer.getSupportedTypes());
        }
        return knownTypes;
    }

    /**
     * A scheme the signer reports unavailable but that has a provisioning policy gets an empty
     * report instead of a fingerprint.
     */
    private void addFingerprintsByPolicy(final String challenge) {
        for (final String scheme : getKnownTypes()) {
            if (signer.isSchemeUnavailable(scheme) && policy.hasProvisioningPolicy(scheme)) {
                addEmptyFingerprint(scheme);
            } else {
                addFingerprint(scheme, challenge);
            }
        }
    }

    /**
     * Records the scheme with an empty mixed hash and no hardware or key id.
     */
    private void addEmptyFingerprint(final String scheme) {
        provisioningRequest.getProvisioning().addFingerprint(scheme, "", null, null);
    }

    /**
     * Ignores provisioning policy and the signer's availability check and requests a fingerprint
     * for every known scheme.
     */
    private void addAllFingerprints(final String challenge) {
        for (final String scheme : getKnownTypes()) {
            addFingerprint(scheme, challenge);
        }
    }
}
