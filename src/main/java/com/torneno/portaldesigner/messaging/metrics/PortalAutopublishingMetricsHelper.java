/*
 * Converts milliseconds to fractional seconds. For example, 1500 becomes 1.5.
 */
package com.torneno.portaldesigner.messaging.metrics;

public final class PortalAutopublishingMetricsHelper {
    private PortalAutopublishingMetricsHelper() {}

    static double millisToSeconds(long millis) {
        return millis / 1000.0;
    }
}
