/*
 * Base for the autopublishing collectors: it prefixes every subsystem name with
 * "portal_autopublishing_", so "misc" becomes "portal_autopublishing_misc".
 */
package com.torneno.portaldesigner.messaging.metrics;

import com.torneno.monitoring.prometheus.common.ServiceMetricsCollector;

public abstract class PortalAutopublishingAbstractMetricsCollector extends ServiceMetricsCollector {
    private static final String SUBSYSTEM = "portal_autopublishing_";

    public PortalAutopublishingAbstractMetricsCollector(String subsystemName) {
        super(SUBSYSTEM + subsystemName);
    }
}
