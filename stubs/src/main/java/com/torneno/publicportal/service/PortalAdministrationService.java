// Stand-in for the portal administration service, the server that deploys portals: deployments and
// their metrics held in memory. The default host and the valid portal domains are settings: the
// system properties portals.defaultHost and portals.validDomains (comma-separated), both naming
// this machine by default.
package com.torneno.publicportal.service;

import com.torneno.publicportal.service.data.PortalMetricDataPoint;
import com.torneno.publicportal.service.data.PortalMetrics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class PortalAdministrationService {
  /** Deployed portal id to metric name to its data points. */
  private final Map<String, Map<String, List<PortalMetricDataPoint>>> metrics = new ConcurrentHashMap<>();

  /** Records a metric data point of a deployed portal. */
  public void addMetricDataPoint(String portalId, String metricName, PortalMetricDataPoint dataPoint) {
    metrics.computeIfAbsent(portalId, id -> new ConcurrentHashMap<>())
        .computeIfAbsent(metricName, name -> new ArrayList<>())
        .add(dataPoint);
  }

  /**
   * The requested metrics of each portal that has any, with the points in [startTime, endTime];
   * a requested metric without points in the window is named among the portal's error metrics.
   */
  public List<PortalMetrics> getMetrics(List<String> metricNames, int startTime, int endTime) {
    List<PortalMetrics> result = new ArrayList<>();
    metrics.forEach((portalId, byName) -> {
      Map<String, List<PortalMetricDataPoint>> series = new ConcurrentHashMap<>();
      List<String> missing = new ArrayList<>();
      for (String name : metricNames) {
        List<PortalMetricDataPoint> points = byName.getOrDefault(name, List.of()).stream()
            .filter(p -> p.getTimestamp() >= startTime && p.getTimestamp() <= endTime)
            .collect(Collectors.toList());
        if (points.isEmpty()) {
          missing.add(name);
        } else {
          series.put(name, points);
        }
      }
      result.add(new PortalMetrics(portalId, series, missing.isEmpty() ? null : missing));
    });
    return result;
  }

  public String getDefaultHost() {
    return System.getProperty("portals.defaultHost", "localhost");
  }

  public Set<String> getValidPortalDomainSet() {
    return Arrays.stream(System.getProperty("portals.validDomains", "localhost").split(","))
        .map(String::trim).filter(s -> !s.isEmpty()).collect(Collectors.toCollection(LinkedHashSet::new));
  }
}
