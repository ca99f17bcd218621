/*
 * Holds the single collector for the "portal_autopublishing_misc" subsystem. It counts publishing
 * lock timeouts, and reports that count back as a double.
 */
package com.torneno.portaldesigner.messaging.metrics;

import io.prometheus.client.Counter;

public final class PortalAutopublishingPrometheusMetricsCollector extends PortalAutopublishingAbstractMetricsCollector {
    private static final String MISCELLANEOUS_SUBSYSTEM = "misc";

    public static final PortalAutopublishingPrometheusMetricsCollector PORTAL_AUTOPUBLISHING_PROMETHEUS_METRICS_COLLECTOR =
            new PortalAutopublishingPrometheusMetricsCollector();

    private PortalAutopublishingPrometheusMetricsCollector() {
        super(MISCELLANEOUS_SUBSYSTEM);
    }

    /**
     * Field initializers run after the super constructor, so the counter is built once the
     * subsystem name is set.
     */
    private final Counter publishingLockTimeoutsCount = buildCounterOld(
            "publishing_lock_timeout_count",
            "Number of times the publishing lock has timed out");

    public void incrementPublishingLockTimeouts() {
        publishingLockTimeoutsCount.inc();
    }

    /**
     * Returns the running total since the counter was created. For example, it returns 3.0 after
     * three increments.
     */
    public double getPublishingLockTimeoutsCount() {
        return publishingLockTimeoutsCount.get();
    }
}
