/*
 * Stand-in for the remote configuration service client's sync callback
 * (com.amazonaws.mobileconnectors.remoteconfiguration).
 */
package com.amazonaws.mobileconnectors.remoteconfiguration;

public interface ConfigurationSyncCallback {
    void onConfigurationModified(Configuration configuration);

    void onConfigurationUnmodified(Configuration configuration);

    void onFailure(Exception exception);

    void onThrottle(long delay);
}
