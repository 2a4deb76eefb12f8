/*
 * Stand-in for the device metrics service (com.amazon.client.metrics): each recorded event is
 * written to the Android log under the tag "Metrics".
 */
package com.amazon.client.metrics;

import android.content.Context;
import android.util.Log;

public class AndroidMetricsFactoryImpl implements MetricsFactory {

    public static MetricsFactory getInstance(Context context) {
        return new AndroidMetricsFactoryImpl();
    }

    @Override
    public MetricEvent createMetricEvent(String program, String source) {
        return new MetricEvent(program, source);
    }

    @Override
    public void record(MetricEvent event) {
        Log.i("Metrics", event.toString());
    }
}
