/*
 * Stand-in for the device metrics service's factory (com.amazon.client.metrics).
 */
package com.amazon.client.metrics;

public interface MetricsFactory {
    MetricEvent createMetricEvent(String program, String source);

    void record(MetricEvent event);
}
