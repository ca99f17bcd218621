/*
 * Holds the Prometheus metrics for the portal bulk load Kafka consumer, as one shared instance
 * under the subsystem "portal_autopublishing_portal_bulk_load". It mirrors the affected portals
 * collector, with coarser latency buckets and its own subsystem. The gauges and the histogram
 * carry a topic label, while the exception counter is a single series. The timing methods record
 * seconds and return them to the caller.
 */
package com.torneno.portaldesigner.messaging.metrics;

import com.appian.kafka.KafkaMetricsCollector;
import com.torneno.common.monitoring.Stopwatch;

import io.prometheus.client.Counter;
import io.prometheus.client.Gauge;
import io.prometheus.client.Histogram;

public final class PortalBulkLoadKafkaMetricsCollector extends PortalAutopublishingAbstractMetricsCollector implements KafkaMetricsCollector {

    private static final String KAFKA_SUBSYSTEM = "portal_bulk_load";
    private static final String TOPIC_NAME_LABEL = "topic";

    /**
     * Latency bounds in seconds. For example, a 30-second load falls in the 40.0 bucket, and
     * anything over 60 seconds falls only in the implicit overflow bucket.
     */
    private static final double[] PORTAL_BULK_LOAD_LATENCY_BUCKETS = {5.0d, 40.0d, 60.0d};

    /**
     * The constructor is private, so this field holds the only instance.
     */
    public static final PortalBulkLoadKafkaMetricsCollector PORTAL_BULK_LOAD_KAFKA_METRICS_COLLECTOR = new PortalBulkLoadKafkaMetricsCollector();
    private final Gauge numberOfKafkaConsumerCreations;
    /**
     * Replaced on each set, so it holds the latest elapsed time, not the largest.
     */
    private final Gauge slowPortalBulkLoadHighWatermark;
    private final Gauge queueSizeHighWatermark;
    private final Histogram portalBulkLoadLatency;
    private final Counter portalBulkLoadExceptionsCount;

    private PortalBulkLoadKafkaMetricsCollector() {
        // The subsystem becomes "portal_autopublishing_portal_bulk_load" through the parent
        // prefix.
        super(KAFKA_SUBSYSTEM);
        final String consumerCreationDescription = "number of recreations of kafka consumers that occur when a consumer dies";
        numberOfKafkaConsumerCreations = buildGauge(
                PortalAutopublishingMetricName.NUMBER_OF_CONSUMER_RECREATIONS.getMetricName(),
                consumerCreationDescription, TOPIC_NAME_LABEL);
        slowPortalBulkLoadHighWatermark = buildGauge(
                PortalAutopublishingMetricName.CURRENT_TIME_PROCESSING.getMetricName(),
                "High watermark to alert devs when we are spending a lot of time processing portal bulk load (seconds)",
                TOPIC_NAME_LABEL);
        queueSizeHighWatermark = buildGauge(
                PortalAutopublishingMetricName.NUMBER_OF_OBJECTS_IN_QUEUE.getMetricName(),
                "High watermark to alert when there are many portal bulk load messages in kafka", TOPIC_NAME_LABEL);
        portalBulkLoadLatency = buildHistogram(
                PortalAutopublishingMetricName.PROCESSING_LATENCY.getMetricName(),
                "Latency of processing a portal bulk load (seconds)", PORTAL_BULK_LOAD_LATENCY_BUCKETS, TOPIC_NAME_LABEL);
        // Has no topic label, so exceptions from all topics add to one count.
        portalBulkLoadExceptionsCount = buildCounterOld(
                "exception_count",
                "Exception count in the portal bulk load queue");
    }

    /**
     * Increments the recreation gauge for the given topic.
     */
    public void incrementConsumerRecreation(String topicName) {
        numberOfKafkaConsumerCreations.labels(topicName).inc();
    }

    /**
     * Converts the stopwatch's millisecond reading to seconds before observing it. For example,
     * 45000 ms becomes 45.0, which lands in the 60.0 bucket.
     */
    public double recordLatency(Stopwatch stopwatch, String topicName) {
        long timeInMilliseconds = stopwatch.measureMillis();
        double timeInSeconds = PortalAutopublishingMetricsHelper.millisToSeconds(timeInMilliseconds);
        portalBulkLoadLatency.labels(topicName).observe(timeInSeconds);
        return timeInSeconds;
    }

    /**
     * Overwrites the topic's gauge with the elapsed seconds so far and returns that value.
     */
    public double recordCurrentTimeSpentProcessing(Stopwatch stopwatch, String topicName) {
        long timeInMilliseconds = stopwatch.measureMillis();
        double timeInSeconds = PortalAutopublishingMetricsHelper.millisToSeconds(timeInMilliseconds);
        slowPortalBulkLoadHighWatermark.labels(topicName).set(timeInSeconds);
        return timeInSeconds;
    }

    /**
     * Replaces the topic's queue gauge with the given count, stored as a double.
     */
    public void recordNumberInQueueMetric(long numberInQueue, String topicName) {
        queueSizeHighWatermark.labels(topicName).set(numberInQueue);
    }

    /**
     * Increments the single unlabelled exception counter.
     */
    public void incrementPortalBulkLoadExceptions() {
        portalBulkLoadExceptionsCount.inc();
    }
}
