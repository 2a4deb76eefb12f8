package com.amazon.katoch.provisioning;

import com.google.gson.annotations.SerializedName;

/**
 * A provisioning payload returned by the server, tagged with its format version.
 *
 */
public class PayloadEnvelope {
    @SerializedName("payload")
    private String payload;

    @SerializedName("version")
    private String version;

    public String getPayload() {
        return this.payload;
    }

    /**
     * Determines if this is the v2 provisioning flow.
     *
     * @return True if the v2 flow should be used.
     */
    public boolean isV2() {
        // A missing payload rules out v2 even when the version says v2.
        if (this.payload == null || this.version == null) {
            return false;
        }

        // Exact, case-sensitive match: "V2" or "v2.0" does not count as v2.
        return "v2".equals(this.version);
    }
}
