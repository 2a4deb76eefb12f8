/*
 * Sync outcomes, each carrying a delay in milliseconds; RETRY starts at 1 and all others at 0.
 */
package com.amazon.katoch.helper;

public enum SyncResult2 {
    SUCCESS(0), RETRY(1), RETRY_EXHAUSTED(0), FAILURE(0), NETWORK_FAILURE(0), CORRUPT_KEY_DETECTED(0);

    private long delayMillis;
    SyncResult2(int delayMillis) {
        this.delayMillis = delayMillis;
    }

    /**
     * Overwrites the delay on the shared constant, which affects every later use of it.
     */
    public SyncResult2 withDelay(long delayMillis) {
        this.delayMillis = delayMillis;
        return this;
    }

    public long getDelay() {
        return delayMillis;
    }
}
