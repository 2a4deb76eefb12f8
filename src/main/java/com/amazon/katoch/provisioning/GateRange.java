/*
 * Gson model of one version range from the gating asset. GatingChecker compares its start and end
 * bounds inclusively, and the flag says whether the range is gated.
 */
package com.amazon.katoch.provisioning;

import com.google.gson.annotations.SerializedName;

public class GateRange {

    @SerializedName("startVersion")
    private int startVersion;

    @SerializedName("endVersion")
    private int endVersion;

    @SerializedName("gate")
    private boolean gate;

    public int getStartVersion() {
        return this.startVersion;
    }

    public int getEndVersion() {
        return this.endVersion;
    }

    public boolean isGate() {
        return this.gate;
    }
}
