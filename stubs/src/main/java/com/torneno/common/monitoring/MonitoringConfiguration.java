// Stand-in for the platform's monitoring settings: log periods from system properties.
package com.torneno.common.monitoring;

public class MonitoringConfiguration {
  public long getPortalsMetricsPeriodMs() {
    return Long.getLong("portals.metrics.periodMs", 3_600_000L);
  }

  public long getPortalsGoldenSignalMetricsPeriodMs() {
    return Long.getLong("portals.goldenSignalMetrics.periodMs", 300_000L);
  }
}
