/*
 * Holds the Prometheus metrics for the affected portals calculation Kafka consumer, as one shared
 * instance. The instance registers its metrics under the subsystem
 * "portal_autopublishing_affected_portals_calculation". The gauges and the histogram are split by
 * a topic label, while the exception counter is a single series. Each timing method reads a
 * stopwatch, converts milliseconds to seconds, records the value and returns those seconds to the
 * caller.
 */
package com.torneno.portaldesigner.messaging.metrics;

import com.appian.kafka.KafkaMetricsCollector;
import com.torneno.common.monitoring.Stopwatch;

import io.prometheus.client.Counter;
import io.prometheus.client.Gauge;
import io.prometheus.client.Histogram;

public final class AffectedPortalsCalculationKafkaMetricsCollector extends PortalAutopublishingAbstractMetricsCollector implements
        KafkaMetricsCollector {

    private static final String KAFKA_SUBSYSTEM = "affected_portals_calculation";
    private static final String TOPIC_NAME_LABEL = "topic";

    /**
     * Histogram upper bounds in seconds. A 2.5-second calculation lands in the 5.0 bucket and in
     * every bucket above it.
     */
    private static final double[] AFFECTED_PORTALS_CALCULATION_LATENCY_BUCKETS = {1.0d, 5.0d, 10.0d, 60.0d};

    /**
     * The constructor is private, so this field holds the only instance, and every metric is built
     * once.
     */
    public static final AffectedPortalsCalculationKafkaMetricsCollector AFFECTED_PORTALS_CALCULATION_KAFKA_METRICS_COLLECTOR =
            new AffectedPortalsCalculationKafkaMetricsCollector();
    /**
     * Counted upward with inc, once per consumer recreation for each topic.
     */
    private final Gauge numberOfKafkaConsumerCreations;
    /**
     * The value is replaced on every set, so it holds the latest measured time rather than a
     * running maximum.
     */
    private final Gauge slowAffectedPortalsCalculationHighWatermark;
    private final Gauge queueSizeHighWatermark;
    private final Histogram affectedPortalsCalculationLatency;
    private final Counter affectedPortalsCalculationExceptionsCount;

    private AffectedPortalsCalculationKafkaMetricsCollector() {
        // The parent prefixes this name with "portal_autopublishing_".
        super(KAFKA_SUBSYSTEM);
        final String consumerCreationDescription = "number of recreations of kafka consumers that occur when a consumer dies";
        numberOfKafkaConsumerCreations = buildGauge(
                PortalAutopublishingMetricName.NUMBER_OF_CONSUMER_RECREATIONS.getMetricName(),
                consumerCreationDescription, TOPIC_NAME_LABEL);
        slowAffectedPortalsCalculationHighWatermark = buildGauge(
                PortalAutopublishingMetricName.CURRENT_TIME_PROCESSING.getMetricName(),
                "High watermark to alert devs when we are spending a lot of time calculating affected portals (seconds)", TOPIC_NAME_LABEL);
        queueSizeHighWatermark = buildGauge(
                PortalAutopublishingMetricName.NUMBER_OF_OBJECTS_IN_QUEUE.getMetricName(),
                "High watermark to alert when there are many affected portals calculation messages in kafka", TOPIC_NAME_LABEL);
        affectedPortalsCalculationLatency = buildHistogram(
                PortalAutopublishingMetricName.PROCESSING_LATENCY.getMetricName(),
                "Latency of processing an affected portals calculation (seconds)", AFFECTED_PORTALS_CALCULATION_LATENCY_BUCKETS, TOPIC_NAME_LABEL);
        // Built without a topic label, so exceptions from every topic add to one count.
        affectedPortalsCalculationExceptionsCount = buildCounterOld(
                "exception_count",
                "Exception count in the affected portals calculation queue");
    }

    public void incrementConsumerRecreation(String topicName) {
        numberOfKafkaConsumerCreations.labels(topicName).inc();
    }

    public double recordLatency(Stopwatch stopwatch, String topicName) {
        // Converts the stopwatch's millisecond reading to seconds. For example, 2500 ms becomes
        // 2.5 s.
        long timeInMilliseconds = stopwatch.measureMillis();
        double timeInSeconds = PortalAutopublishingMetricsHelper.millisToSeconds(timeInMilliseconds);
        affectedPortalsCalculationLatency.labels(topicName).observe(timeInSeconds);
        return timeInSeconds;
    }

    /**
     * Overwrites the topic's gauge with the elapsed seconds, which makes a long-running
     * calculation visible before the latency histogram records it.
     */
    public double recordCurrentTimeSpentProcessing(Stopwatch stopwatch, String topicName) {
        long timeInMilliseconds = stopwatch.measureMillis();
        double timeInSeconds = PortalAutopublishingMetricsHelper.millisToSeconds(timeInMilliseconds);
        slowAffectedPortalsCalculationHighWatermark.labels(topicName).set(timeInSeconds);
        return timeInSeconds;
    }

    /**
     * The long count is stored on the gauge as a double, replacing the previous value.
     */
    public void recordNumberInQueueMetric(long numberInQueue, String topicName) {
        queueSizeHighWatermark.labels(topicName).set(numberInQueue);
    }

    /**
     * Increments the single unlabelled exception counter.
     */
    public void incrementAffectedPortalsCalculationExceptions() {
        affectedPortalsCalculationExceptionsCount.inc();
    }
}
