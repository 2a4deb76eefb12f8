/*
 * Stand-in for the device metrics service's event (com.amazon.client.metrics).
 */
package com.amazon.client.metrics;

import java.util.LinkedHashMap;
import java.util.Map;

public class MetricEvent {
    private final String program;
    private final String source;
    private final Map<String, Object> values = new LinkedHashMap<>();

    MetricEvent(String program, String source) {
        this.program = program;
        this.source = source;
    }

    public void addCounter(String name, double value) {
        Object old = values.get(name);
        values.put(name, old instanceof Double ? (Double) old + value : value);
    }

    public void addString(String name, String value) {
        values.put(name, value);
    }

    @Override
    public String toString() {
        return program + "/" + source + " " + values;
    }
}
