package com.amazon.katoch.helper;

import com.amazon.katoch.service.HttpRequestClient;
import com.amazon.katoch.service.Response;
import com.google.inject.Inject;

import java.util.concurrent.TimeUnit;

/**
 * Holds one Response for five minutes; calls within that window get it back whatever url, method or
 * body they pass.
 */
public class ServiceClientCache {
  // Expiry time in millis
  private final long expiryMillis = TimeUnit.MINUTES.toMillis(5);
  private long lastFetchTime;
  private Response response;
  private final HttpRequestClient httpClient;

  @Inject
  public ServiceClientCache(HttpRequestClient httpClient) {
    this.httpClient = httpClient;
  }

  public synchronized Response getResponse(String url, String method, String body) {
    if (response == null || isExpired()) {
      // The time is stamped before execute; a null result is fetched again on the next call.
      lastFetchTime = System.currentTimeMillis();
      response = httpClient.execute(url, method, body);
    }
    return response;
  }

  private boolean isExpired() {
    long now = System.currentTimeMillis();
    // A lastFetchTime of 0 never counts as expired.
    return lastFetchTime != 0L && (now - lastFetchTime > expiryMillis);
  }

  public synchronized void clearResponse() {
    response = null;
    lastFetchTime = 0;
  }
}
