package com.torneno.portaldesigner.monitoring;

import com.torneno.common.monitoring.AbstractLogScheduler;
import com.torneno.common.monitoring.MonitoringConfiguration;
import com.torneno.portal.monitoring.PortalsStats;
import com.torneno.portal.persistence.PortalService;

import org.apache.log4j.Logger;

/**
 * Class responsible for scheduling logging of portal usage statistics on
 * a regular cadence.
 */
public class PortalsMetricsLogScheduler extends AbstractLogScheduler {

  public static final Logger PORTALS_METRICS_LOG = Logger.getLogger("com.appian.data-metrics.portals");
  private MonitoringConfiguration config;
  private PortalService portalService;

  public PortalsMetricsLogScheduler(MonitoringConfiguration config,
      PortalService portalService) {
      this.config = config;
      this.portalService = portalService;
  }

  /**
   * Generates a lambda that calculates the current portals stats and logs them.
   */
  @Override
  protected Runnable getLoggingRunnable() {
    // Stats are fetched fresh on every run, so each log line reflects the portals at that moment.
    return () -> {
      PortalsStats portalsStats = portalService.getPortalsStats();
      // The list's values follow the header order defined in PortalsMetrics.Layout.
      PORTALS_METRICS_LOG.info(PortalsMetrics.getStatsAsList(portalsStats));
    };
  }

  @Override
  protected boolean isLoggingEnabled() {
    // Tied to the INFO level used by the runnable, so raising this logger's level above INFO turns
    // the metrics off.
    return PORTALS_METRICS_LOG.isInfoEnabled();
  }

  @Override
  protected long getLogPeriodMs() {
    // Read from the configuration on each call rather than cached.
    return config.getPortalsMetricsPeriodMs();
  }
}
