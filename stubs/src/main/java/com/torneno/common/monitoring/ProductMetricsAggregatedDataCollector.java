// Stand-in for the platform's product metrics collector: counts the data points recorded under each
// metric name (a value given with a point is logged at debug level).
package com.torneno.common.monitoring;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ProductMetricsAggregatedDataCollector {
  private static final Logger LOG = LoggerFactory.getLogger(ProductMetricsAggregatedDataCollector.class);
  private static final Map<String, LongAdder> COUNTS = new ConcurrentHashMap<>();

  private ProductMetricsAggregatedDataCollector() {
  }

  public static void recordData(String metricName) {
    COUNTS.computeIfAbsent(metricName, name -> new LongAdder()).increment();
  }

  public static void recordData(String metricName, long value) {
    recordData(metricName);
    LOG.debug("Product metric {}: {}", metricName, value);
  }

  /** How many data points were recorded under the name. */
  public static long getCount(String metricName) {
    LongAdder count = COUNTS.get(metricName);
    return count == null ? 0 : count.sum();
  }
}
