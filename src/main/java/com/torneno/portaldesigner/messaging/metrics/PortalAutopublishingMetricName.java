/*
 * Metric names shared by the Kafka collectors. Each collector registers these same names under its
 * own subsystem, which keeps their series apart.
 */
package com.torneno.portaldesigner.messaging.metrics;

public enum PortalAutopublishingMetricName {
    NUMBER_OF_CONSUMER_RECREATIONS("consumer_recreations_total"),
    CURRENT_TIME_PROCESSING("current_time_processing_seconds"),
    NUMBER_OF_OBJECTS_IN_QUEUE("queued_objects_total"),
    PROCESSING_LATENCY("latency_seconds");

    private final String metricName;

    PortalAutopublishingMetricName(String name) {
        this.metricName = name;
    }

    public String getMetricName() {
        return metricName;
    }
}
