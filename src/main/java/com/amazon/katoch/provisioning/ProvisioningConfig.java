/*
 * Gson model of the provisioning configuration: challenge, data and confirm URLs, wait and retry
 * times, SSL and debug settings, and a list of DRM entries. Each DRM entry carries reboot policies
 * for provisioning and reprovisioning. Most fields have setters as well as getters, so the object
 * can be built in code or filled from JSON. The drms list starts empty and addDrm appends to it.
 * DrmEntry and RebootPolicy have package-private constructors; createRebootPolicy exposes the
 * latter.
 */
package com.amazon.katoch.provisioning;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class ProvisioningConfig {

    @SerializedName("challengeUrl")
    private String challengeUrl;

    @SerializedName("dataUrl")
    private String dataUrl;

    @SerializedName("confirmUrl")
    private String confirmUrl;

    /**
     * Like every numeric and boolean field here, this stays 0 or false when the JSON omits it,
     * since no defaults are set.
     */
    @SerializedName("provisioningWaitTime")
    private long provisioningWaitTime;

    @SerializedName("backupRetryWaitTime")
    private long backupRetryWaitTime;

    @SerializedName("customSslContext")
    private boolean customSslContext;

    /**
     * Initialized in place, and Gson uses the implicit no-arg constructor, so a JSON object that
     * omits drms leaves this empty list rather than null.
     */
    @SerializedName("drms")
    private ArrayList<DrmEntry> drms = new ArrayList<>();

    @SerializedName("maxDelayInMinutes")
    private int maxDelayInMinutes;

    @SerializedName("katochAliveCheckPeriodSeconds")
    private long katochAliveCheckPeriodSeconds;

    @SerializedName("debugEnabled")
    private boolean debugEnabled;

    @SerializedName("debugLogSize")
    private long debugLogSize;

    @SerializedName("debugUrl")
    private String debugUrl;

    public String getChallengeUrl() {
        return challengeUrl;
    }

    public void setChallengeUrl(String challengeUrl) {
        this.challengeUrl = challengeUrl;
    }

    public String getDataUrl() {
        return dataUrl;
    }

    public void setDataUrl(String dataUrl) {
        this.dataUrl = dataUrl;
    }

    public String getConfirmUrl() {
        return confirmUrl;
    }

    public void setConfirmUrl(String confirmUrl) {
        this.confirmUrl = confirmUrl;
    }

    public boolean isCustomSslContext() {
        return customSslContext;
    }

    public long getProvisioningWaitTime() {
        return provisioningWaitTime;
    }

    public void setProvisioningWaitTime(long provisioningWaitTime) {
        this.provisioningWaitTime = provisioningWaitTime;
    }

    public long getBackupRetryWaitTime() {
        return backupRetryWaitTime;
    }

    public void setBackupRetryWaitTime(long backupRetryWaitTime) {
        this.backupRetryWaitTime = backupRetryWaitTime;
    }

    /**
     * Returns the live list, so changes the caller makes also change this config.
     */
    public ArrayList<DrmEntry> getDrms() {
        return drms;
    }

    /**
     * Appends in call order and does not check for an existing entry with the same type or scheme.
     */
    public void addDrm(int type, String scheme, RebootPolicy provisioning, RebootPolicy reprovisioning) {
        drms.add(new DrmEntry(type, scheme, provisioning, reprovisioning));
    }

    public void setKatochAliveCheckPeriodSeconds(long katochAliveCheckPeriodSeconds) {
        this.katochAliveCheckPeriodSeconds = katochAliveCheckPeriodSeconds;
    }

    public long getKatochAliveCheckPeriodSeconds() {
        return katochAliveCheckPeriodSeconds;
    }

    public String getDebugUrl() {
        return debugUrl;
    }

    public void setDebugUrl(String debugUrl) {
        this.debugUrl = debugUrl;
    }

    public long getDebugLogSize() {
        return debugLogSize;
    }

    public void setDebugLogSize(long debugLogSize) {
        this.debugLogSize = debugLogSize;
    }

    public boolean isDebugEnabled() {
        return debugEnabled;
    }

    public void setDebugEnabled(boolean debugEnabled) {
        this.debugEnabled = debugEnabled;
    }

    public int getMaxDelayInMinutes() {
        return maxDelayInMinutes;
    }

    public void setMaxDelayInMinutes(int maxDelayInMinutes) {
        this.maxDelayInMinutes = maxDelayInMinutes;
    }

    /**
     * Reads no state of this config; it gives code outside the package a way to build a
     * RebootPolicy, whose constructor is package-private.
     */
    public RebootPolicy createRebootPolicy(boolean deviceReboot, boolean screenOffCheck) {
        return new RebootPolicy(deviceReboot, screenOffCheck);
    }


    /**
     * One DRM entry: a numeric type, a scheme name, and the reboot policies for provisioning and
     * for reprovisioning. Either policy is null when the JSON omits it.
     */
    public static class DrmEntry {
        @SerializedName("type")
        private int type;

        @SerializedName("scheme")
        private String scheme;

        @SerializedName("provisioning")
        private RebootPolicy provisioning;

        @SerializedName("reprovisioning")
        private RebootPolicy reprovisioning;

        DrmEntry(int type, String scheme, RebootPolicy provisioning, RebootPolicy reprovisioning) {
            this.type = type;
            this.scheme = scheme;
            this.provisioning = provisioning;
            this.reprovisioning = reprovisioning;
        }

        public int getType() {
            return type;
        }

        public String getScheme() {
            return scheme;
        }

        public RebootPolicy getProvisioning() {
            return provisioning;
        }

        public RebootPolicy getReprovisioning() {
            return reprovisioning;
        }

    }

    /**
     * Two flags: whether to reboot the device and whether to check that the screen is off. Gson
     * leaves either one false when it is absent.
     */
    public static class RebootPolicy {
        @SerializedName("deviceReboot")
        private boolean deviceReboot;

        @SerializedName("screenOffCheck")
        private boolean screenOffCheck;

        RebootPolicy(boolean deviceReboot, boolean screenOffCheck) {
            this.deviceReboot = deviceReboot;
            this.screenOffCheck = screenOffCheck;
        }

        public boolean isDeviceReboot() {
            return deviceReboot;
        }

        public boolean isScreenOffCheck() {
            return screenOffCheck;
        }
    }


}
