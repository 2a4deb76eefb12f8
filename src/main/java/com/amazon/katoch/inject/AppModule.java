/*
 * Supplies the app's Guice bindings from an Android Context. The single-threaded scheduler and the
 * remote configuration manager are singletons. The manager is seeded with default provisioning
 * settings. The TLS context, job scheduler, state-handler list and intent factory come from
 * unscoped @Provides methods, though the intent factory always returns one static instance.
 * configure binds nothing, so every binding comes from these methods. The handler list reaches
 * back into the application's own injector, so it can only be built once that injector is set up.
 */
package com.amazon.katoch.inject;

import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;

import com.amazon.katoch.KatochApplication;
import com.amazon.katoch.KatochLog;
import com.amazon.katoch.flow.DebugStateHandler;
import com.amazon.katoch.flow.ProvisionStateHandler;
import com.amazon.katoch.flow.StateHandler;
import com.amazon.katoch.provisioning.ProvisioningConfig;
import com.amazonaws.mobileconnectors.remoteconfiguration.RemoteConfigurationManager;
import com.amazonaws.mobileconnectors.remoteconfiguration.clientcontextdecorator.RemoteConfigurationAndroidClientContextDecorator;
import com.google.gson.Gson;
import com.google.inject.AbstractModule;
import com.google.inject.Injector;
import com.google.inject.Provides;
import com.google.inject.Singleton;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class AppModule extends AbstractModule {

    /**
     * Held for the module's whole life; used to open assets, look up system services and create
     * the remote configuration manager.
     */
    private Context context;

    public AppModule(Context context) {
        this.context = context;
    }

    @Override
    public void configure() {
    }

    @Provides
    @Singleton
    public ScheduledExecutorService scheduledExecutor() {
        // Singleton scope means every injected user shares this one worker thread, so scheduled
        // tasks run one after another, never in parallel.
        return Executors.newSingleThreadScheduledExecutor();
    }

    /**
     * Builds a ProvisioningConfig, turns it into JSON with Gson and hands that JSON to the manager
     * as its default configuration. The manager is then wrapped by the Android client-context
     * decorator. A JSONException surfaces if the Gson output cannot be parsed into a JSONObject.
     */
    @Provides
    @Singleton
    public RemoteConfigurationManager remoteConfigurationManager() throws JSONException {

        Gson gson = new Gson();

        ProvisioningConfig config = new ProvisioningConfig();

        // Two shared policies reused by the DRM entries below: the fairplay entry passes both,
        // while the other two pass null in the first slot.
        ProvisioningConfig.RebootPolicy noReboot = config.createRebootPolicy(false, false);
        ProvisioningConfig.RebootPolicy yesReboot = config.createRebootPolicy(true, true);

        config.setChallengeUrl("https://provisioning.example/challenge");
        config.setDataUrl("https://provisioning.example/data");
        config.setDebugUrl("https://provisioning.example/recordSteps");
        config.setDebugEnabled(true);
        config.setConfirmUrl("https://provisioning.example/confirm");

        // Worked values: 2 days becomes 172800 seconds and 1 hour becomes 3600 seconds.
        config.setProvisioningWaitTime(TimeUnit.DAYS.toSeconds(2));
        config.setKatochAliveCheckPeriodSeconds(TimeUnit.HOURS.toSeconds(1));

        // Units differ between settings: this wait is in milliseconds (1 second gives 1000), while
        // the next value is given directly in minutes.
        config.setBackupRetryWaitTime(TimeUnit.SECONDS.toMillis(1));
        config.setMaxDelayInMinutes(60);


        // Widevine, then PlayReady, then FairPlay
        config.addDrm(16, "widevine", null, yesReboot);
        config.addDrm(32, "playready", null, yesReboot);
        config.addDrm(1024, "fairplay", noReboot, yesReboot);

        config.setDebugEnabled(true);

        // 524288 is 512 × 1024.
        config.setDebugLogSize(524288L);

        // createOrGet returns the manager for this app id, creating it with the default
        // configuration if needed.
        RemoteConfigurationManager remoteConfigurationManager = RemoteConfigurationManager.forAppId(context, "YOUR_REMOTE_CONFIG_APP_ARN")
                .withDefaultConfiguration(new JSONObject(gson.toJson(config)))
                .createOrGet();

        return new RemoteConfigurationAndroidClientContextDecorator(context).decorate(remoteConfigurationManager);

    }

    // Builds a TLS context that trusts only the CA certificates bundled in the assets.
    @Provides
    public SSLContext sslContext() {
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            AssetManager am = context.getAssets();
            // try-with-resources closes all five asset streams, even when a later open or
            // certificate parse throws.
            try (InputStream is1 = am.open("7b848af9.0");
                 InputStream is2 = am.open("67f6dea3.0");
                 InputStream is3 = am.open("4e07ca21.0");
                 InputStream is4 = am.open("amazon_ca_cert_v4");
                 InputStream is5 = am.open("amzn_ca_cert_v4_acm2");
            ) {
                Certificate ca1 = cf.generateCertificate(is1);
                Certificate ca2 = cf.generateCertificate(is2);
                Certificate ca3 = cf.generateCertificate(is3);
                Certificate ca4 = cf.generateCertificate(is4);
                Certificate ca5 = cf.generateCertificate(is5);

                KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                // Loading with null creates an empty in-memory store; setCertificateEntry throws
                // KeyStoreException on a store that was never loaded.
                keyStore.load(null, null);
                keyStore.setCertificateEntry("ca1", ca1);
                keyStore.setCertificateEntry("ca2", ca2);
                keyStore.setCertificateEntry("ca3", ca3);
                keyStore.setCertificateEntry("ca4", ca4);
                keyStore.setCertificateEntry("ca5", ca5);

                // The trust managers see only this key store, so a server chain must lead to one
                // of the five bundled certificates; the system CA store is not consulted.
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(keyStore);

                SSLContext sslContext = SSLContext.getInstance("TLS");
                // Null key managers mean no client certificate is offered, and a null SecureRandom
                // lets the provider pick its default.
                sslContext.init(null, tmf.getTrustManagers(), null);

                return sslContext;
            }
        } catch (CertificateException e) {
            // Each failure logs its own code under tag "6" and then falls through to the final log
            // and a null return, so callers get null instead of an exception.
            KatochLog.error("6", "6.1 " + e.toString());
        } catch (KeyStoreException e) {
            KatochLog.error("6", "6.2 " + e.toString());
        } catch (NoSuchAlgorithmException e) {
            KatochLog.error("6", "6.3 " + e.toString());
        } catch (KeyManagementException e) {
            KatochLog.error("6", "6.4 " + e.toString());
        } catch (FileNotFoundException e) {
            // Must stay ahead of the IOException catch, since FileNotFoundException is its
            // subclass and the code would not compile otherwise.
            KatochLog.error("6", "6.5 " + e.toString());
        } catch (IOException e) {
            KatochLog.error("6", "6.6 " + e.toString());
        }
        KatochLog.error("6", "6.7 ");
        return null;
    }

    @Provides
    public JobScheduler jobScheduler() {
        // Looked up again on each injection because this binding is unscoped.
        return (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }


    @Provides
    public List<StateHandler> interceptors() {
        // A fresh list is built per injection. Its handlers come from the application's injector,
        // so they follow that injector's scoping, with the provision handler first and the debug
        // handler second.
        List<StateHandler> interceptors = new ArrayList<>(2);
        KatochApplication application = KatochApplication.getInstance();
        Injector injector = application.getInjector();
        interceptors.add(injector.getInstance(ProvisionStateHandler.class));
        interceptors.add(injector.getInstance(DebugStateHandler.class));
        return interceptors;
    }

    @Provides
    public IntentFactory intentFactory() {
        return IntentFactory.INSTANCE;
    }

    /**
     * Thin wrapper over Intent constructors, served through injection; it holds no state, so one
     * static instance serves every caller.
     */
    public static class IntentFactory {
        private static final IntentFactory INSTANCE = new IntentFactory();

        /**
         * Explicit intent whose component is targetClass in sourceContext's package.
         */
        public Intent newExplicitIntent(Context sourceContext, Class<?> targetClass) {
            return new Intent(sourceContext, targetClass);
        }

        /**
         * Implicit intent carrying only the action; the system resolves its receiver.
         */
        public Intent newActionIntent(String action) {
            return new Intent(action);
        }

    }

}
