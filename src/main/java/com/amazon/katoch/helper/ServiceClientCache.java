package com.amazon.katoch.helper;

import com.amazon.katoch.service.HttpRequestClient;
import com.amazon.katoch.service.Response;
import com.google.inject.Inject;

import java.util.concurrent.TimeUnit;

/**
 * Holds one Response for five minutes; calls within that window get it back whatever url, path or
 * params they pass.
 */
public class ServiceClientCache {
  // Expiry time in millis
  private final long expiryMillis = TimeUnit.MINUTES.toMillis(5);
  private long lastFetchTime;
  private Response client;
  private final HttpRequestClient factory;

  @Inject
  public ServiceClientCache(HttpRequestClient factory) {
    this.factory = factory;
  }

  public synchronized Response getOrCreateClient(String url, String path, String params) {
    if (client == null || isExpired()) {
      // The time is stamped before execute; a null result is fetched again on the next call.
      lastFetchTime = System.currentTimeMillis();
      client = factory.execute(url, path, params);
    }
    return client;
  }

  private boolean isExpired() {
    long now = System.currentTimeMillis();
    // A lastFetchTime of 0 never counts as expired.
    return lastFetchTime != 0L && (now - lastFetchTime > expiryMillis);
  }

  public synchronized void clearClient() {
    client = null;
    lastFetchTime = 0;
  }
}
