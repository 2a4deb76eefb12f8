/*
 * Gson model of the provisioning request body, serialized with short JSON keys: an fsh string, a
 * device block and a provisioning block. Both blocks are created with the request and reached
 * through their getters to be filled in. The provisioning block holds a fingerprint list that can
 * be cleared and refilled. It also holds a status list that is created on the first addStatus.
 */
package com.amazon.katoch.provisioning;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class ProvisioningRequest {

    @SerializedName("fsh")
    private String fsh;

    /**
     * Created eagerly, so getDevice on a request built in code never returns null.
     */
    @SerializedName("dev")
    private DeviceInfo dev = new DeviceInfo();

    /**
     * Created eagerly for the same reason, so getProvisioning can be filled in directly.
     */
    @SerializedName("prov")
    private ProvisioningDetails prov = new ProvisioningDetails();

    public void setFsh(String fsh) {
        this.fsh = fsh;
    }

    public DeviceInfo getDevice() {
        return this.dev;
    }

    public ProvisioningDetails getProvisioning() {
        return this.prov;
    }

    public static class DeviceInfo {
        @SerializedName("typ")
        private String type;

        @SerializedName("dt")
        private String deviceType;

        @SerializedName("dsn")
        private String deviceSerialNum;

        @SerializedName("ds")
        private String deviceData;

        @SerializedName("cpuid")
        private String cpuId;

        public void setType(String type) {
            this.type = type;
        }

        public void setDeviceType(String deviceType) {
            this.deviceType = deviceType;
        }

        public void setDeviceSerialNumber(String deviceSerialNum) {
            this.deviceSerialNum = deviceSerialNum;
        }

        public void setDeviceData(String deviceData) {
            this.deviceData = deviceData;
        }

        public void setCpuId(String cpuId) {
            this.cpuId = cpuId;
        }
    }

    public static class ProvisioningDetails {
        @SerializedName("typ")
        private String type;

        @SerializedName("os_version")
        private String osVersion;

        /**
         * Starts empty with room for two. addFingerprint appends without checking for duplicates,
         * so call clearFingerprints before rebuilding to avoid keeping earlier entries.
         */
        @SerializedName("fingerprints")
        private List<FingerprintEntry> fingerprints = new ArrayList<>(2);

        /**
         * Left null until the first addStatus, so a request without status entries serializes with
         * no status key, since Gson omits null fields by default.
         */
        @SerializedName("status")
        private List<StatusEntry> status;

        public void setType(String type) {
            this.type = type;
        }

        public void setOsVersion(String osVersion) {
            this.osVersion = osVersion;
        }

        public void clearFingerprints() {
            fingerprints.clear();
        }

        public void addFingerprint(String fingerprintType, String fingerprint, String hwId, String pubId) {
            this.fingerprints.add(new FingerprintEntry(fingerprintType, fingerprint, hwId, pubId));
        }

        /**
         * Creates the list lazily on the first call; later calls append in order.
         */
        public void addStatus(String statusType, int errorCode) {
            if (status == null) {
                status = new ArrayList<>();
            }

            status.add(new StatusEntry(statusType, errorCode));
        }

        public static class FingerprintEntry {
            @SerializedName("type")
            private String type;

            @SerializedName("fingerprint")
            private String fingerprint;

            @SerializedName("hw_id")
            private String hwId;

            @SerializedName("pub_id")
            private String pubId;

            public FingerprintEntry(String type, String fingerprint, String hwId, String pubId) {
                this.type = type;
                this.fingerprint = fingerprint;
                this.hwId = hwId;
                this.pubId = pubId;
            }
        }

        /**
         * A status type paired with an integer error code; entries keep the order in which they
         * were added.
         */
        public static class StatusEntry {
            @SerializedName("type")
            private String type;

            @SerializedName("code")
            private int code;

            public StatusEntry(String type, int code) {
                this.type = type;
                this.code = code;
            }
        }
    }
}
