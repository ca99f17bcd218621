// Stand-in for the portal administration service's metrics of one deployed portal: the series of
// each requested metric, and the names of requested metrics it does not have.
package com.torneno.publicportal.service.data;

import java.util.List;
import java.util.Map;

public class PortalMetrics {
  public static final String REQUESTS = "portal:appian_portal_evaluation_requests:increase5m";
  public static final String ERRORS = "portal:appian_portal_evaluation_errors:increase5m";
  public static final String LATENCY_50 = "portal:appian_portal_evaluation_latency_seconds_bucket:50quantile";
  public static final String LATENCY_90 = "portal:appian_portal_evaluation_latency_seconds_bucket:90quantile";
  public static final String LATENCY_99 = "portal:appian_portal_evaluation_latency_seconds_bucket:99quantile";

  private final String portalId;
  private final Map<String, List<PortalMetricDataPoint>> series;
  private final List<String> errorMetricNames;

  public PortalMetrics(String portalId, Map<String, List<PortalMetricDataPoint>> series, List<String> errorMetricNames) {
    this.portalId = portalId;
    this.series = series;
    this.errorMetricNames = errorMetricNames;
  }

  public String getPortalId() {
    return portalId;
  }

  public List<String> getErrorMetricNames() {
    return errorMetricNames;
  }

  public List<PortalMetricDataPoint> getPortalEvaluationRequests() {
    return series.get(REQUESTS);
  }

  public List<PortalMetricDataPoint> getPortalEvaluationErrors() {
    return series.get(ERRORS);
  }

  public List<PortalMetricDataPoint> getPortalEvaluationLatency50quantile() {
    return series.get(LATENCY_50);
  }

  public List<PortalMetricDataPoint> getPortalEvaluationLatency90quantile() {
    return series.get(LATENCY_90);
  }

  public List<PortalMetricDataPoint> getPortalEvaluationLatency99quantile() {
    return series.get(LATENCY_99);
  }
}
