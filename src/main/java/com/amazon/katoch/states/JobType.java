/*
 * Enumerates two job kinds, each tied to a fixed integer job id.
 */
package com.amazon.katoch.states;

public enum JobType {
    PROVISION(1),
    DEBUG(2);

    private final int jobId;

    JobType(int jobId) {
        this.jobId = jobId;
    }

    public int getJobId() {
        return jobId;
    }
}
