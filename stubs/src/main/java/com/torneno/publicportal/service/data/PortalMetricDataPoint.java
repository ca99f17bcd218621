// Stand-in for the portal administration service's metric data point: a time and a value.
package com.torneno.publicportal.service.data;

public class PortalMetricDataPoint {
  private final int timestamp;
  private final double value;

  public PortalMetricDataPoint(int timestamp, double value) {
    this.timestamp = timestamp;
    this.value = value;
  }

  public int getTimestamp() {
    return timestamp;
  }

  public double getValue() {
    return value;
  }
}
