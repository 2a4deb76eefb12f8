/*
 * Records counter metrics for the app through one metrics factory obtained from the Android
 * Context. Each record method creates an event under "KatochApplication" and a group name, adds a
 * counter of 1, and records it at once. Some methods also attach string fields, which first pass
 * through sanitize. Several methods share groups such as "Fortification" and "KatochProvision", so
 * counters within a group are told apart only by their names.
 */
package com.amazon.katoch.metrics;

import android.annotation.SuppressLint;
import android.content.Context;

import com.amazon.client.metrics.AndroidMetricsFactoryImpl;
import com.amazon.client.metrics.MetricEvent;
import com.amazon.client.metrics.MetricsFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
public class KatochMetrics {

    /**
     * Counter names exposed as static fields; no method in this class records them on its own.
     */
    public static String writeErrorMetric = "MetricDebugWriteError";
    public static String readErrorMetric = "MetricDebugReadError";

    /**
     * Set once in the constructor and used by every record method.
     */
    private MetricsFactory factory;

    /**
     * Singleton scope means the factory is fetched once per injector.
     */
    @Inject
    @SuppressLint("WrongConstant")
    public KatochMetrics(Context context) {
        factory = AndroidMetricsFactoryImpl.getInstance(context);
    }

    public void recordStoreKey() {
        final MetricEvent metricEvent = factory.createMetricEvent("KatochApplication", "Fortification");
        metricEvent.addCounter("StoreKey", 1);
        factory.record(metricEvent);
    }

    public void recordTriggered() {
        final MetricEvent metricEvent = factory.createMetricEvent("KatochApplication", "Fortification");
        metricEvent.addCounter("Triggered", 1);
        factory.record(metricEvent);
    }

    /**
     * The caller chooses the counter name within the "Arcus" group.
     */
    public void recordArcus(String metric) {
        final MetricEvent metricEvent = factory.createMetricEvent("KatochApplication", "Arcus");
        metricEvent.addCounter(metric, 1);
        factory.record(metricEvent);
    }

    /**
     * Integer.toString never returns null or empty, so the code passes sanitize unchanged, and 503
     * is stored as "503"; a null exception text is stored as "empty".
     */
    public void recordServiceResponse(String metric, int code, String exception) {
        final MetricEvent metricEvent = factory.createMetricEvent("KatochApplication", "KatochService");
        metricEvent.addCounter(metric, 1);
        metricEvent.addString("ResponseCode", sanitize(Integer.toString(code)));
        metricEvent.addString("Exception", sanitize(exception));
        factory.record(metricEvent);
    }

    public void recordProvisionError(String metric, int code) {
        final MetricEvent metricEvent = factory.createMetricEvent("KatochApplication", "KatochProvision");
        metricEvent.addCounter(metric, 1);
        metricEvent.addString("ErrorCode", sanitize(Integer.toString(code)));
        factory.record(metricEvent);
    }

    public void recordConnectionError(String metric, String message) {
        final MetricEvent metricEvent = factory.createMetricEvent("KatochApplication", "Connection");
        metricEvent.addCounter(metric, 1);
        metricEvent.addString("Exception", sanitize(message));
        factory.record(metricEvent);
    }

    /**
     * Shares the "KatochProvision" group with the provision-error, confirmation,
     * forced-provisioning and kill counters.
     */
    public void recordStoreKeyCorrupt() {
        final MetricEvent metricEvent = factory.createMetricEvent("KatochApplication", "KatochProvision");
        metricEvent.addCounter("StoreKeyCorrupt", 1);
        factory.record(metricEvent);
    }

    /**
     * DeviceInfoProvider and RsaKeyProvider call this with the counter "RuntimeException" and the
     * exception's toString, so that one counter gathers all their failures.
     */
    public void recordRuntimeError(String metric, String message) {
        final MetricEvent metricEvent = factory.createMetricEvent("KatochApplication", "Runtime");
        metricEvent.addCounter(metric, 1);
        metricEvent.addString("Exception", sanitize(message));
        factory.record(metricEvent);
    }

    /**
     * Gives "empty" for null or "" so the string fields always carry a value; any other string,
     * even whitespace, is returned as is.
     */
    public String sanitize(String string) {
        if (string == null || string.isEmpty()) {
            return "empty";
        }

        return string;
    }

    public void recordConfirmationTaken() {
        final MetricEvent metricEvent = factory.createMetricEvent("KatochApplication", "KatochProvision");
        metricEvent.addCounter("ConfirmationAlreadyTakenPlace", 1);
        factory.record(metricEvent);
    }

    public void recordForcedProvisioning() {
        final MetricEvent metricEvent = factory.createMetricEvent("KatochApplication", "KatochProvision");
        metricEvent.addCounter("ScreenForcedProvisioning", 1);
        factory.record(metricEvent);
    }

    public void recordUnexpectedKill() {
        final MetricEvent metricEvent = factory.createMetricEvent("KatochApplication", "KatochProvision");
        metricEvent.addCounter("unexpectedKillKatoch", 1);
        factory.record(metricEvent);
    }

    /**
     * Also filed under "KatochProvision", not "Fortification".
     */
    public void recordLooperUnprepared() {
        final MetricEvent metricEvent = factory.createMetricEvent("KatochApplication", "KatochProvision");
        metricEvent.addCounter("looperUnprepared", 1);
        factory.record(metricEvent);
    }

    public void recordDebugSecondaryLogUsage() {
        final MetricEvent metricEvent = factory.createMetricEvent("KatochApplication", "Fortification");
        metricEvent.addCounter("MetricDebugSecondaryLogUsage", 1);
        factory.record(metricEvent);
    }

    public void recordDebugLogsRead() {
        final MetricEvent metricEvent = factory.createMetricEvent("KatochApplication", "Fortification");
        metricEvent.addCounter("successfulDebugLogsRead", 1);
        factory.record(metricEvent);
    }

    /**
     * Grouped under "Fortification" with the store-key, trigger and debug-log counters.
     */
    public void recordDebugBufferNotArray() {
        final MetricEvent metricEvent = factory.createMetricEvent("KatochApplication", "Fortification");
        metricEvent.addCounter("debugBufferNotBackedByArray", 1);
        factory.record(metricEvent);
    }

    public void recordJobSchedulerNull() {
        final MetricEvent metricEvent = factory.createMetricEvent("KatochApplication", "Fortification");
        metricEvent.addCounter("jobSchedulerNull", 1);
        factory.record(metricEvent);
    }

    /**
     * Records under its own group, KeyBagWriteFailure, with a counter of the same name.
     */
    public void recordKeyBagWriteFailure(String metric){
        final MetricEvent metricEvent = factory.createMetricEvent("KatochApplication", "KeyBagWriteFailure");
        metricEvent.addCounter("KeyBagWriteFailure", 1);
        factory.record(metricEvent);
    }

    /**
     * Records under its own group, KeyBagReadFailure, with a counter of the same name.
     */
    public void recordKeyBagReadFailure(String metric) {
        final MetricEvent metricEvent = factory.createMetricEvent("KatochApplication", "KeyBagReadFailure");
        metricEvent.addCounter("KeyBagReadFailure", 1);
        factory.record(metricEvent);
    }
}
