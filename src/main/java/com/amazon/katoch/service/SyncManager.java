/*
 * Runs the item exchange with a remote service and applies the results on the device. sync fetches
 * a challenge through a response cache, reports it, posts a token, parses the returned parts into
 * encrypted items, checks them and saves them under katochItem. applyItems later loads that file,
 * provisions each requested known key, and stores per-key results and the DRM types. fetchAndApply
 * reports those stored results against a fresh challenge and then posts a confirmation. Each
 * retryable error clears the cached challenge so that the next call fetches a new one.
 */
package com.amazon.katoch.service;

import com.amazon.katoch.KatochLog;
import com.amazon.katoch.helper.DrmStateManager;
import com.amazon.katoch.helper.FileObjectStore;
import com.amazon.katoch.helper.SyncResult2;
import com.amazon.katoch.helper.PreferenceStore;
import com.amazon.katoch.helper.ServiceClientCache;
import com.amazon.katoch.helper.SignedReporter;
import com.amazon.katoch.metrics.KatochMetrics;
import com.amazon.katoch.provisioning.EncryptedPayload;
import com.amazon.katoch.provisioning.PayloadEnvelope;
import com.amazon.katoch.util.Pair;
import com.google.gson.Gson;
import com.google.inject.Inject;

import java.util.HashSet;
import java.util.Set;

public final class SyncManager {
  private final FileObjectStore storage;
  private final DrmStateManager drmStateManager;
  private final SignedReporter reporter;
  private final HttpRequestClient requestClient;
  private final SecureCacheProvisioner provisioner;
  private final Gson gson;
  private final KatochMetrics metrics;
  private final PreferenceStore preferenceStore;
  private final ServiceClientCache challengeCache;

  /**
   * Known decoded keys from the last successful item fetch; a new set replaces it on each such
   * fetch, and it is null until the first one in this instance. sync returns it with every result,
   * failures included.
   */
  private Set<String> pendingKeys;

  @Inject SyncManager(
      final FileObjectStore storage,
      final DrmStateManager drmStateManager,
      final SignedReporter reporter,
      final HttpRequestClient requestClient,
      final SecureCacheProvisioner provisioner,
      final PreferenceStore preferenceStore,
      final Gson gson,
      final KatochMetrics metrics,
      final ServiceClientCache challengeCache) {
    this.storage = storage;
    this.drmStateManager = drmStateManager;
    this.reporter = reporter;
    this.requestClient = requestClient;
    this.provisioner = provisioner;
    this.gson = gson;
    this.metrics = metrics;
    this.preferenceStore = preferenceStore;
    this.challengeCache = challengeCache;
  }

  /**
   * Fetches a challenge, then uses that challenge to fetch the encrypted items, and stores them.
   * <p>
   * The result is {@code SyncResult2.SUCCESS} if the items were valid and stored, the failing result
   * of the challenge or item request, or {@code SyncResult2.FAILURE}.
   *
   * @return the result and the set of known keys of the last fetched items
   */
  public Pair<SyncResult2, Set<String>> sync() {
    // Any non-success from the challenge, including a retry with its delay, is returned as is.
    Pair<SyncResult2, PayloadEnvelope> challenge = this.fetchChallenge();
    if (challenge.first != SyncResult2.SUCCESS) {
      return new Pair<>(challenge.first, pendingKeys);
    }

    // Only an envelope whose isV2 is true is accepted; a missing body or any other envelope fails
    // without fetching items.
    if (challenge.second == null || !challenge.second.isV2()) {
      return new Pair<>(SyncResult2.FAILURE, pendingKeys);
    }

    Pair<SyncResult2, EncryptedPayload[]> variables = fetchItems(challenge.second.getPayload());

    if (variables.first != SyncResult2.SUCCESS) {
      return new Pair<>(variables.first, pendingKeys);
    }

    if (variables.second == null || variables.second.length == 0) {
      return new Pair<>(SyncResult2.FAILURE, pendingKeys);
    }

    // The &= checks every item with no early exit, and one unsupported item fails the whole batch,
    // so nothing is saved.
    boolean isValid = true;
    for (EncryptedPayload einkVariable : variables.second) {
      isValid &= einkVariable.hasSupportedFormat();
    }

    if (!isValid) {
      return new Pair<>(SyncResult2.FAILURE, pendingKeys);
    }

    // Storing the fetched items
    if (!storage.saveObject("katochItem", variables.second)) {
      return new Pair<>(SyncResult2.FAILURE, pendingKeys);
    }

    return new Pair<>(SyncResult2.SUCCESS, pendingKeys);
  }

  /**
   * Loads the saved items and provisions those whose decoded key is known and in requestedKeys.
   * The returned set is the persisted DRM types plus each key provisioned now; it is empty on
   * failure, when deleting the file is also attempted. requestedKeys must be non-null once any
   * item has a known key.
   */
  public Pair<SyncResult2, Set<String>> applyItems(Set<String> requestedKeys) {
    EncryptedPayload[] encryptedItems =
        storage.loadObject("katochItem", EncryptedPayload[].class);
    Set<String> drmTypes = new HashSet<>(2);

    // A missing or empty file also triggers clearItems, which only logs and records a metric if
    // the delete fails.
    if ((encryptedItems == null) || (encryptedItems.length == 0)) {
      clearItems();
      return new Pair<>(SyncResult2.FAILURE, drmTypes);
    }

    // Checking that all items are valid
    boolean isValid = true;
    for (final EncryptedPayload einkContentItem : encryptedItems) {
      isValid &= einkContentItem.hasSupportedFormat();
    }

    if (!isValid) {
      // Removing failed items from file system before moving forward
      clearItems();
      return new Pair<>(SyncResult2.FAILURE, drmTypes);
    }
    // Add persistent drmTypes to the result
    if (!preferenceStore.getDrmTypes().isEmpty()) {
      // Types saved by earlier runs are kept, so setDrmTypes below only grows the set; for
      // example, saved {A} plus provisioned B stores {A, B}.
      drmTypes.addAll(preferenceStore.getDrmTypes());
    }

    for (final EncryptedPayload einkContentItem : encryptedItems) {
      final String key = einkContentItem.getEncryptedKey();
      final String itemValue = einkContentItem.getCiphertext();

      // Unknown or unrequested keys are skipped silently and leave their stored results untouched.
      final String decodedKey = reporter.decode(key);
      // Skip unknown keys and keys that were not requested without errors and keep parsing
      if (reporter.isKnown(decodedKey) && requestedKeys.contains(decodedKey)) {
        drmTypes.add(decodedKey);

        // Store the provisioning result of the key
        int drmResult = provisioner.provision(decodedKey, itemValue, key);
        preferenceStore.putInt(decodedKey, drmResult);
        KatochLog.info("3", "3.9 " + decodedKey + ", " + drmResult);
      }
    }
    // Store the DRM status in the drmBackup register
    preferenceStore.setDrmBackup(provisioner.getStatus());

    // The DRM status above is saved even if no key matched, and this success does not depend on
    // any single provisioning result.
    preferenceStore.setDrmTypes(drmTypes);
    return new Pair<>(SyncResult2.SUCCESS, drmTypes);
  }

  /**
   * Reports the current challenge and the stored per-key results, then confirms. The result is the
   * challenge's own failure or retry if it failed, FAILURE for a missing body or an envelope whose
   * isV2 is false, and otherwise the confirmation result.
   */
  public SyncResult2 fetchAndApply() {
    final Pair<SyncResult2, PayloadEnvelope> challenge = this.fetchChallenge();
    if (challenge.first != SyncResult2.SUCCESS) {
      return challenge.first;
    }

    if (challenge.second == null || !challenge.second.isV2()) {
      return SyncResult2.FAILURE;
    }

    reporter.report(challenge.second.getPayload(), Boolean.FALSE);

    // For a key with stored result 2 and DRM status 5, the code is (2 << 16) | 5 = 131077; a key
    // with no stored int uses 100, giving 6553600 | status.
    for (final String drmKey : preferenceStore.getDrmTypes()) {
      // The key's stored result goes in the high 16 bits, the DRM status in the low ones.
      reporter.reportWithCode(drmKey, preferenceStore.getInt(drmKey, 100) << 16 | preferenceStore.getDrmBackup());
    }

    return confirmItems();
  }

  /**
   * Goes through challengeCache, so a cached response may be returned without a new request; only
   * an error response clears it.
   */
  private Pair<SyncResult2, PayloadEnvelope> fetchChallenge() {
    final Response response = challengeCache.getResponse(drmStateManager.getChallengeUrl(), "GET", null);

    // isError is tested before isSuccessful, so an error gets a retry with the response's
    // retry-after delay and any other non-success response gets a plain FAILURE.
    if (response.isError()) {
      KatochLog.error("3", "3.1 code: " + response.getStatusCode() + ", ErrorString : "
          + response.getErrorBody(), true);

      metrics.recordServiceResponse("ChallengeRetry", response.getStatusCode(),
          response.getErrorBody());

      // Clearing the cached response makes the next getResponse fetch again. The delay comes
      // from the response's retry-after value.
      challengeCache.clearResponse();
      // Return a failing result response with an empty set.
      return new Pair<>(SyncResult2.RETRY.withDelay(response.getRetryAfter()), null);
    } else if (!response.isSuccessful()) {
      metrics.recordServiceResponse("ChallengeNonRetry", response.getStatusCode(),
          response.getErrorBody());
      KatochLog.error("3", "3.2  with response code: " + response.getStatusCode(),
          true);
      return new Pair<>(SyncResult2.FAILURE, null);
    } else {
      // A null or empty body parses to null, which sync and fetchAndApply turn into FAILURE.
      return new Pair<>(SyncResult2.SUCCESS,
          gson.fromJson(response.getBody(), PayloadEnvelope.class));
    }
  }

  private Pair<SyncResult2, EncryptedPayload[]> fetchItems(String drmChallenge) {
    reporter.report(drmChallenge, Boolean.TRUE);

    final Response response =
        requestClient.execute(drmStateManager.getDataUrl(), "POST", reporter.buildToken());

    // A not-modified reply is checked first and is a plain FAILURE, with no retry and no cache
    // clearing.
    if (response.isNotModified()) {
      KatochLog.error("3", "3.3 ", true);
      return new Pair<>(SyncResult2.FAILURE, null);
    } else if (response.isError()) {
      metrics.recordServiceResponse("DataRetry", response.getStatusCode(),
          response.getErrorBody());
      KatochLog.error("3", "3.4 " + response.getStatusCode() + ", ErrorString : "
          + response.getErrorBody(), true);
      challengeCache.clearResponse();
      // Return a failing result response with an empty set.
      return new Pair<>(SyncResult2.RETRY.withDelay(response.getRetryAfter()), null);
    } else if (!response.isSuccessful()) {
      metrics.recordServiceResponse("DataNonRetry", response.getStatusCode(),
          response.getErrorBody());
      KatochLog.error("3", "3.5 ", true);
      return new Pair<>(SyncResult2.FAILURE, null);
    } else {
      // The array has one slot per part, in part order, and pendingKeys is replaced only on this
      // path.
      EncryptedPayload[] einkVariables = new EncryptedPayload[response.partCount()];
      pendingKeys = new HashSet<>();

      // Populate Eink variables from the response.
      for (int i = 0; i < einkVariables.length; i++) {
        einkVariables[i] = gson.fromJson(response.getParts().get(i), EncryptedPayload.class);

        String decodedKey = reporter.decode(einkVariables[i].getEncryptedKey());

        // Items with unknown keys stay in the array and are saved, but their keys are not added to
        // pendingKeys.
        if (reporter.isKnown(decodedKey)) {
          pendingKeys.add(decodedKey);
        }
      }

      return new Pair<>(SyncResult2.SUCCESS, einkVariables);
    }
  }

  private SyncResult2 confirmItems() {
    final Response response =
        requestClient.execute(drmStateManager.getConfirmUrl(), "POST", reporter.buildToken());

    if (response.isError()) {
      metrics.recordServiceResponse("ConfirmRetry", response.getStatusCode(),
          response.getErrorBody());
      KatochLog.error("3", "3.6 code: " + response.getStatusCode() +
          ", ErrorString : "+ response.getErrorBody(),
          true);
      challengeCache.clearResponse();
      // Unlike the other retries, this one carries no retry-after delay.
      return SyncResult2.RETRY;
    } else if (!response.isSuccessful()) {
      metrics.recordServiceResponse("ConfirmNonRetry", response.getStatusCode(),
          response.getErrorBody());
      KatochLog.error("3", "3.7 ", true);
      return SyncResult2.FAILURE;
    } else {
      return SyncResult2.SUCCESS;
    }
  }

  /**
   * A failed delete is recorded and logged, not thrown, so callers go on with their own result.
   */
  public void clearItems() {
    if (!storage.deleteFile("katochItem")) {
      metrics.recordRuntimeError("RuntimeException", "Unable to remove file : katochItem");
      KatochLog.error("3", "3.8 ", true);
    }
  }
}
