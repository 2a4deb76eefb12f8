/*
 * Stand-in for the remote configuration service client
 * (com.amazonaws.mobileconnectors.remoteconfiguration). It serves the default configuration until a
 * sync fetches one over HTTP(S) from the endpoint in the system property
 * katoch.remoteconfig.endpoint, then keeps the fetched one in the app's files.
 */
package com.amazonaws.mobileconnectors.remoteconfiguration;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stores each fetched configuration in a file named from the app id under the app's files
 * directory, and falls back to the builder's defaults, an empty object unless set, when that file
 * is missing or unreadable. A 429 becomes a throttle of Retry-After seconds times 1000, or 60000
 * without the header.
 */
public class RemoteConfigurationManager {
    private final Context context;
    private final String appId;
    private final JSONObject defaults;
    private String clientContext;

    private RemoteConfigurationManager(Context context, String appId, JSONObject defaults) {
        this.context = context;
        this.appId = appId;
        this.defaults = defaults;
    }

    public static Builder forAppId(Context context, String appId) {
        return new Builder(context, appId);
    }

    public void setClientContext(String clientContext) {
        this.clientContext = clientContext;
    }

    /** The last fetched configuration, or the default one before any fetch. */
    public Configuration openConfiguration() {
        File stored = storedFile();
        try {
            return new Configuration(stored.exists()
                    ? new String(Files.readAllBytes(stored.toPath()), StandardCharsets.UTF_8) : defaults.toString());
        } catch (IOException e) {
            return new Configuration(defaults.toString());
        }
    }

    public void sync(ConfigurationSyncCallback callback) {
        // Unlike the AWS client, which syncs with its own service, this stub fetches from the URL
        // in this system property.
        String endpoint = System.getProperty("katoch.remoteconfig.endpoint");
        if (endpoint == null) {
            callback.onFailure(new IllegalStateException("No configuration endpoint is set"));
            return;
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(endpoint).openConnection();
            connection.setRequestProperty("x-app-id", appId);
            if (clientContext != null) {
                connection.setRequestProperty("x-client-context", clientContext);
            }
            int code = connection.getResponseCode();
            if (code == 429) {
                callback.onThrottle(connection.getHeaderFieldInt("Retry-After", 60) * 1000L);
                return;
            }
            if (code != HttpURLConnection.HTTP_OK) {
                callback.onFailure(new IOException("Configuration fetch answered " + code));
                return;
            }
            String fetched;
            try (InputStream in = connection.getInputStream()) {
                fetched = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).toString();
            }
            Configuration current = openConfiguration();
            if (fetched.equals(new JSONObject(current.getAsJsonString()).toString())) {
                callback.onConfigurationUnmodified(current);
            } else {
                Files.write(storedFile().toPath(), fetched.getBytes(StandardCharsets.UTF_8));
                callback.onConfigurationModified(new Configuration(fetched));
            }
        } catch (IOException | JSONException e) {
            callback.onFailure(e);
        }
    }

    private File storedFile() {
        return new File(context.getFilesDir(), "remoteconfig-" + appId.replaceAll("\\W", "_") + ".json");
    }

    public static class Builder {
        private final Context context;
        private final String appId;
        private JSONObject defaults = new JSONObject();

        Builder(Context context, String appId) {
            this.context = context;
            this.appId = appId;
        }

        public Builder withDefaultConfiguration(JSONObject defaults) {
            this.defaults = defaults;
            return this;
        }

        public RemoteConfigurationManager createOrGet() {
            return new RemoteConfigurationManager(context, appId, defaults);
        }
    }
}
