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
    private ProvisioningRequest appInfo;
    private final DrmProvider signer;
    private final Gson gson;
    private final DrmStateManager policy;
    private Set<String> knownTypes;
    private JwkHeader deviceInfo;

    @Inject
    public SignedReporter(final JwkHeader deviceInfo, ProvisioningRequest appInfo, final DrmProvider signer,
                            final Gson gson, final DrmStateManager policy) {
        this.deviceInfo = deviceInfo;
        this.appInfo = appInfo;
        this.signer = signer;
        this.gson = gson;
        this.policy = policy;
    }

    private void resetSession() {
        appInfo.getProvisioning().clearFingerprints();
    }

    /**
     * Resets the tracker before reporting. reboot is unboxed, so it must not be null. True follows
     * the policy per scheme; false sends a fingerprint for every known scheme.
     */
    public void report(final String key, final Boolean reboot) {
        resetSession();
        clearKey(key);
        if (reboot) {
            sendToPolicyTargets(key);
        } else {
            sendToAll(key);
        }
    }

    public void reportWithCode(final String scheme, int code) {
        appInfo.getProvisioning().addStatus(scheme, code);
    }

    /**
     * Expects URL-safe Base64 without padding, the form encodeBase64 produces.
     */
    public String decode(final String data) {
        final byte[] decoded = Base64.decode(data, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        return signer.getDrmNameFromBytes(decoded);
    }

    /**
     * Builds header.request.signature, each part URL-safe Base64. Throws RuntimeException when
     * SHA-256 is missing or the signer returns null.
     */
    public String buildToken() {
        final String encodedHeader = encodeString(gson.toJson(deviceInfo));
        final String encodedRequest = encodeString(gson.toJson(appInfo));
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

    private void clearKey(String key) {
        appInfo.setFsh(key);
    }

    /**
     * A null fingerprint is only logged, and nothing is reported for that scheme.
     */
    private void sendEvent(final String scheme, final String key) {
        final DrmResult data = signer.getFingerprint(scheme, key);
        if (data == null) {
            KatochLog.log("10", "10.1 ", true);
        } else {
            appInfo.getProvisioning().addFingerprint(scheme, encodeBase64(data.getData()), encodeBase64(data.getKey()),
                    encodeBase64(data.getIv()));
        }
    }

    private String encodeString(String string) {
        return encodeBase64(string.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * null stays null. Output is URL-safe, unpadded and on one line: 32 bytes give 43 characters.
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
     * Returns the signer's output over the SHA-256 digest, not the digest itself.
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
     * Filled once from the signer under the lock and never changed afterwards. Later changes to
     * the supported types are not seen, and callers iterate without the lock.
     */
    private synchronized Set<String> getKnownTypes() {
        if (knownTypes == null) {
            knownTypes = new HashSet<>(2);
            knownTypes.addAll(signer.getSupportedTypes());
        }
        return knownTypes;
    }

    /**
     * A scheme the signer reports unavailable but that has a provisioning policy gets an empty report
     * instead of a fingerprint.
     */
    private void sendToPolicyTargets(final String key) {
        for (final String scheme : getKnownTypes()) {
            if (signer.isSchemeUnavailable(scheme) && policy.hasProvisioningPolicy(scheme)) {
                sendEmpty(scheme);
            } else {
                sendEvent(scheme, key);
            }
        }
    }

    private void sendEmpty(final String scheme) {
        appInfo.getProvisioning().addFingerprint(scheme, "", null, null);
    }

    private void sendToAll(final String key) {
        for (final String scheme : getKnownTypes()) {
            sendEvent(scheme, key);
        }
    }
}
