/*
 * Stand-in for the remote configuration service client's configuration
 * (com.amazonaws.mobileconnectors.remoteconfiguration).
 */
package com.amazonaws.mobileconnectors.remoteconfiguration;

public class Configuration {
    private final String json;

    Configuration(String json) {
        this.json = json;
    }

    public String getAsJsonString() {
        return json;
    }
}
