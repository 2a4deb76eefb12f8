/*
 * Runs the service layer against a local ProvisioningServer started for an "account". Before each
 * test a fresh host and injector are built and the DrmStateManager config is refreshed, since the
 * tests take their challenge and data URLs from it. The server is stopped after each test. The
 * tests cover HttpRequestClient responses, the sync, apply and confirm cycle of SyncManager, and
 * KeyValidationState.
 */
package com.amazon.katoch.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.amazon.katoch.KatochApplication;
import com.amazon.katoch.example.StartApp;
import com.amazon.katoch.exception.AuthenticationException;
import com.amazon.katoch.helper.DrmStateManager;
import com.amazon.katoch.helper.FileObjectStore;
import com.amazon.katoch.helper.PreferenceStore;
import com.amazon.katoch.helper.SignedReporter;
import com.amazon.katoch.helper.SyncResult2;
import com.amazon.katoch.provisioning.EncryptedPayload;
import com.amazon.katoch.provisioning.PayloadEnvelope;
import com.amazon.katoch.states.JobType;
import com.amazon.katoch.states.KeyValidationState;
import com.amazon.katoch.states.StateHandler.StateRequest;
import com.amazon.katoch.util.Pair;
import com.google.gson.Gson;
import com.google.inject.Injector;

import localserver.ProvisioningServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    private ProvisioningServer server;
    private Injector injector;
    private DrmStateManager config;

    @Before
    public void start() throws Exception {
        server = StartApp.startServer("account");
        injector = ((KatochApplication) StartApp.prepareHost(false)).getInjector();
        config = injector.getInstance(DrmStateManager.class);
        // Each test depends on this refresh succeeding, because getChallengeUrl and getDataUrl
        // come from the refreshed config.
        assertEquals(SyncResult2.SUCCESS, config.refreshConfig());
    }

    @After
    public void stopServer() {
        // start() makes a new server for every test, so each one is stopped here.
        server.stop();
    }

    /**
     * Builds an unordered set so results are compared regardless of order.
     */
    private static Set<String> set(String... items) {
        return new HashSet<>(Arrays.asList(items));
    }

    @Test
    public void httpClientReadsBodiesMultipartPartsErrorsAndRetryAfter() {
        HttpRequestClient client = injector.getInstance(HttpRequestClient.class);
        SignedReporter reporter = injector.getInstance(SignedReporter.class);

        // A GET with no body: the challenge arrives as a V2 PayloadEnvelope in a plain body with
        // no multipart parts.
        Response challenge = client.execute(config.getChallengeUrl(), "GET", (String) null);
        PayloadEnvelope envelope = new Gson().fromJson(challenge.getBody(), PayloadEnvelope.class);
        assertTrue(envelope.isV2());
        assertEquals(0, challenge.partCount());

        // The server rejects "a.b.c" as malformed. That response counts as neither success nor
        // error, and its text is read through getErrorBody.
        Response malformed = client.execute(config.getDataUrl(), "POST", "a.b.c");
        assertFalse(malformed.isSuccessful() || malformed.isError());
        assertTrue(malformed.getErrorBody().startsWith("malformed request"));

        // Reporting a payload the server never issued gives an error response with a retry-after
        // of 1.
        reporter.report("never-issued", Boolean.TRUE);
        Response unknown = client.execute(config.getDataUrl(), "POST", reporter.buildToken());
        assertTrue(unknown.isError());
        assertEquals(1, unknown.getRetryAfter());

        // Reporting the real challenge payload returns one multipart part per key, three here,
        // each an EncryptedPayload whose key decodes to a DRM scheme name.
        reporter.report(envelope.getPayload(), Boolean.TRUE);
        Response keys = client.execute(config.getDataUrl(), "POST", reporter.buildToken());
        assertEquals(3, keys.partCount());
        Set<String> names = new HashSet<>();
        for (String part : keys.getParts()) {
            EncryptedPayload payload = new Gson().fromJson(part, EncryptedPayload.class);
            assertTrue(payload.hasSupportedFormat());
            names.add(reporter.decode(payload.getEncryptedKey()));
        }
        assertEquals(set("widevine", "playready", "fairplay"), names);

        // With katoch.account cleared, execute throws AuthenticationException instead of returning
        // a response.
        System.clearProperty("katoch.account");
        try {
            client.execute(config.getChallengeUrl(), "GET", (String) null);
            fail("a signed-out device opens no connection");
        } catch (AuthenticationException expected) {
        }
    }

    @Test
    public void syncStoresTheItemsAndApplyProvisionsOnlyRequestedKeysThenConfirms() {
        SyncManager sync = injector.getInstance(SyncManager.class);
        PreferenceStore store = injector.getInstance(PreferenceStore.class);

        // sync returns its result and the names of the items it stored.
        Pair<SyncResult2, Set<String>> synced = sync.sync();
        assertEquals(SyncResult2.SUCCESS, synced.first);
        assertEquals(set("widevine", "playready", "fairplay"), synced.second);

        // applyItems accumulates: after widevine and then playready, the result holds both.
        assertEquals(set("widevine"), sync.applyItems(set("widevine")).second);
        Pair<SyncResult2, Set<String>> applied = sync.applyItems(set("playready"));
        assertEquals(SyncResult2.SUCCESS, applied.first);
        assertEquals(set("widevine", "playready"), applied.second);
        // The default of 100 is not returned, so playready's stored value was set to 0. The DRM
        // backup was also recorded as 0.
        assertEquals(0, store.getInt("playready", 100));
        assertEquals(0, store.getDrmBackup());

        // fetchAndApply confirms each applied key as name:status. FairPlay, never applied, is not
        // among the confirmations.
        assertEquals(SyncResult2.SUCCESS, sync.fetchAndApply());
        assertEquals(set("widevine:0", "playready:0"), new HashSet<>(server.getConfirmedStatuses()));

        // After clearItems, applying fails with an empty set, even for a key that sync had
        // offered.
        sync.clearItems();
        Pair<SyncResult2, Set<String>> empty = sync.applyItems(set("fairplay"));
        assertEquals(SyncResult2.FAILURE, empty.first);
        assertTrue(empty.second.isEmpty());
    }

    @Test
    public void keyValidationProvisionsKeysThatNeedNoScreenAndKeepsTheOthersPending() {
        // Keys must be synced first so KeyValidationState has items to provision from.
        assertEquals(SyncResult2.SUCCESS, injector.getInstance(SyncManager.class).sync().first);
        StateRequest request = new StateRequest(3, JobType.PROVISION);
        request.setPendingKeys(set("widevine", "fairplay", "unknown"));

        assertEquals(SyncResult2.SUCCESS, injector.getInstance(KeyValidationState.class).execute(request));

        // An unknown scheme is skipped, not provisioned; FairPlay waits for the screen.
        assertEquals(set("fairplay", "unknown"), request.getPendingKeys());
        // Only widevine is recorded as a provisioned DRM type. The device is not marked as
        // rebooted, and the item file "katochItem" now exists.
        assertEquals(set("widevine"), injector.getInstance(PreferenceStore.class).getDrmTypes());
        assertFalse(injector.getInstance(PreferenceStore.class).getDeviceRebooted());
        assertTrue(injector.getInstance(FileObjectStore.class).fileExists("katochItem"));
    }
}
