/*
 * Holds the golden-signal logging metrics as static Prometheus collectors, registered in the
 * default registry when the class initializes, and records into them through instance methods.
 * None of the collectors has labels, so every call updates one shared series per metric.
 */
package com.torneno.portaldesigner.monitoring;

import com.torneno.monitoring.prometheus.common.OldMetricsHandlerUtil;

import io.prometheus.client.Counter;
import io.prometheus.client.Histogram;

public class PortalsGoldenSignalLoggingPrometheusMetrics {

    private static final String APPIAN_NAMESPACE = "appian";
    private static final String PORTALS_GOLDEN_SIGNAL_LOGGING_SUBSYSTEM = "portals_golden_signal_logging";

    /**
     * Attempt counts of 1, 2 or 3 fall into their own bucket, and any higher count shows up only
     * in the +Inf bucket.
     */
    private static final double[] BUCKETS_FOR_ATTEMPT_HISTOGRAM = {1, 2, 3};
    private static final double[] BUCKETS_FOR_GET_AND_LOG_METRICS_LATENCY = { 5, 10, 20, 50, 100 };

    private static final Histogram NUM_ATTEMPTS_TO_GET_METRICS_HISTOGRAM = Histogram.build()
            .namespace(APPIAN_NAMESPACE)
            .subsystem(PORTALS_GOLDEN_SIGNAL_LOGGING_SUBSYSTEM)
            .name("get_metrics_num_attempts_per_cycle")
            .help("Number of attempts made to get portals golden signal metrics during a logging cycle")
            .buckets(BUCKETS_FOR_ATTEMPT_HISTOGRAM)
            .register();

    private static final Counter NUM_TIMES_MAX_RETRIES_EXCEEDED_COUNTER = Counter.build()
             .namespace(APPIAN_NAMESPACE)
            .subsystem(PORTALS_GOLDEN_SIGNAL_LOGGING_SUBSYSTEM)
            .name("get_metrics_max_retry_attempts_exceeded_total")
            .help("Number of times the site exceeded the max retries to get portals golden signal metrics"
                + OldMetricsHandlerUtil.provideRenameSuffix(APPIAN_NAMESPACE,PORTALS_GOLDEN_SIGNAL_LOGGING_SUBSYSTEM,"get_metrics_max_retry_attempts_exceeded_total"))
            .register();

    private static final Histogram GET_AND_LOG_METRICS_LATENCY_HISTOGRAM = Histogram.build()
            .namespace(APPIAN_NAMESPACE)
            .subsystem(PORTALS_GOLDEN_SIGNAL_LOGGING_SUBSYSTEM)
            .name("get_and_log_metrics_latency_seconds")
            .help("Latency in seconds of getting and logging portals golden signal metrics")
            .buckets(BUCKETS_FOR_GET_AND_LOG_METRICS_LATENCY)
            .register();


    static {
        // Requests the no-label child of each collector once when the class loads. These
        // collectors declare no label names, so an empty labels() call matches and does not throw.
        NUM_ATTEMPTS_TO_GET_METRICS_HISTOGRAM.labels();
        NUM_TIMES_MAX_RETRIES_EXCEEDED_COUNTER.labels();
        GET_AND_LOG_METRICS_LATENCY_HISTOGRAM.labels();
    }

    public void recordNumAttemptsToGetMetrics(int numAttempts){
        NUM_ATTEMPTS_TO_GET_METRICS_HISTOGRAM.observe(numAttempts);
    }

    public void recordMaxRetriesExceeded() {
        NUM_TIMES_MAX_RETRIES_EXCEEDED_COUNTER.inc();
    }

    /**
     * Takes milliseconds but observes seconds, to match the histogram's unit and bucket bounds.
     * For example, 7500 ms is recorded as 7.5 and counts toward the 10 bucket and above.
     */
    public void recordGetAndLogMetricsLatency(double latencyInMs) {
        GET_AND_LOG_METRICS_LATENCY_HISTOGRAM.observe(latencyInMs/1000);
    }
}
