// Stand-in for the platform's Prometheus collector base: builds metrics of one subsystem in the
// default registry.
package com.torneno.monitoring.prometheus.common;

import io.prometheus.client.Counter;
import io.prometheus.client.Gauge;
import io.prometheus.client.Histogram;

public abstract class ServiceMetricsCollector {
  protected static final String NAMESPACE = "appian";

  private final String subsystem;

  protected ServiceMetricsCollector(String subsystem) {
    this.subsystem = subsystem;
  }

  protected Gauge buildGauge(String name, String help, String... labels) {
    return Gauge.build().namespace(NAMESPACE).subsystem(subsystem).name(name).help(help).labelNames(labels).register();
  }

  protected Histogram buildHistogram(String name, String help, double[] buckets, String... labels) {
    return Histogram.build().namespace(NAMESPACE).subsystem(subsystem).name(name).help(help).buckets(buckets)
        .labelNames(labels).register();
  }

  /** A counter under the name as given. */
  protected Counter buildCounterOld(String name, String help) {
    return Counter.build().namespace(NAMESPACE).subsystem(subsystem).name(name).help(help).register();
  }

  /** A counter whose exposed name ends in _total. */
  protected Counter buildCounter(String name, String help) {
    return Counter.build().namespace(NAMESPACE).subsystem(subsystem).name(name + "_total").help(help).register();
  }
}
