/*
 * Records Prometheus metrics for the portal-autopublishing Kafka flow through one shared instance,
 * because the constructor is private and the only instance is the public static field. The gauges
 * and the latency histogram carry a single topic label, so each call supplies a topic name and
 * gets a separate series per topic. The three counters take no topic. The inherited build helpers
 * construct every metric, using the subsystem passed to the parent constructor. The
 * Stopwatch-based methods measure elapsed milliseconds, convert them with the shared helper,
 * record the result and return the same seconds value to the caller.
 */
package com.torneno.portaldesigner.messaging.metrics;

import com.appian.kafka.KafkaMetricsCollector;
import com.torneno.common.monitoring.Stopwatch;

import io.prometheus.client.Counter;
import io.prometheus.client.Gauge;
import io.prometheus.client.Histogram;

/**
 * Prometheus metrics collector that specializes on data related to the reactions to arrivals on the portal-autopublishing kafka bus.
 */
public final class PortalPublishingKafkaMetricsCollector
        extends PortalAutopublishingAbstractMetricsCollector
        implements KafkaMetricsCollector {

    private static final String KAFKA_SUBSYSTEM = "portal_publishing";
    private static final String TOPIC_NAME_LABEL = "topic";
    /**
     * Upper bounds in seconds for the latency histogram. Prometheus buckets are cumulative, so an
     * observation of 12 counts toward the 30 and 60 buckets and the implicit +Inf bucket.
     */
    private static final double[] PORTAL_PUBLISHING_LATENCY_BUCKETS = { 3, 10, 30, 60 };

    /**
     * Built during class initialization, and callers must use this field because the constructor
     * is private.
     */
    public static final PortalPublishingKafkaMetricsCollector PORTAL_PUBLISHING_KAFKA_METRICS_COLLECTOR =
            new PortalPublishingKafkaMetricsCollector();

    private final Gauge numberOfKafkaConsumerCreations;
    private final Gauge slowPortalPublishingHighWatermark;
    private final Gauge queueSizeHighWatermark;
    private final Histogram portalPublishingLatency;
    private final Counter portalPublishingExceptionsCount;
    private final Counter portalPublishingSendCount;
    private final Counter portalPublishingConsumeCount;

    private PortalPublishingKafkaMetricsCollector() {
        super(KAFKA_SUBSYSTEM);

        numberOfKafkaConsumerCreations = buildGauge(
                PortalAutopublishingMetricName.NUMBER_OF_CONSUMER_RECREATIONS.getMetricName(),
                "number of recreations of kafka consumers that occur when a consumer dies",
                TOPIC_NAME_LABEL);
        slowPortalPublishingHighWatermark = buildGauge(
                PortalAutopublishingMetricName.CURRENT_TIME_PROCESSING.getMetricName(),
                "High watermark to alert devs when we are spending a lot of time publishing portals (seconds)",
                TOPIC_NAME_LABEL);
        queueSizeHighWatermark = buildGauge(
                PortalAutopublishingMetricName.NUMBER_OF_OBJECTS_IN_QUEUE.getMetricName(),
                "High watermark to alert when there are many portal publishing messages in kafka",
                TOPIC_NAME_LABEL);
        portalPublishingLatency = buildHistogram(
                PortalAutopublishingMetricName.PROCESSING_LATENCY.getMetricName(),
                "Latency of processing portal publishing (seconds)",
                PORTAL_PUBLISHING_LATENCY_BUCKETS,
                TOPIC_NAME_LABEL);
        // Unlike the other metrics, the three counters are declared with no topic label. They are
        // incremented without labels() and aggregate every topic together.
        portalPublishingExceptionsCount = buildCounterOld(
                "exception_count",
                "Exception count in the portal publishing queue");
        portalPublishingSendCount = buildCounter(
                "kafka_sender_count",
                "Message sending count in the portal publishing queue");
        portalPublishingConsumeCount = buildCounter(
                "kafka_consumer_count",
                "Message consumption count in the portal publishing queue");
    }

    // implementations for interface: KafkaMetricsCollector - - - - - - - - - - -

    @Override
    public void incrementConsumerRecreation(String topicName) {
        numberOfKafkaConsumerCreations.labels(topicName).inc();
    }

    @Override
    public double recordLatency(
            final Stopwatch stopwatch,
            final String topicName) {
        final long timeInMilliseconds = stopwatch.measureMillis();
        final double timeInSeconds = PortalAutopublishingMetricsHelper.millisToSeconds(timeInMilliseconds);

        // The value observed here is also returned, so a caller can log or compare the same
        // seconds figure that went into the histogram.
        portalPublishingLatency
                .labels(topicName)
                .observe(timeInSeconds);

        return timeInSeconds;
    }

    @Override
    public double recordCurrentTimeSpentProcessing(
            final Stopwatch stopwatch,
            final String topicName) {
        final long timeInMilliseconds = stopwatch.measureMillis();
        final double timeInSeconds = PortalAutopublishingMetricsHelper.millisToSeconds(timeInMilliseconds);
        // set replaces the previous value, so for this topic the gauge holds the duration of the
        // most recent measurement.
        slowPortalPublishingHighWatermark
                .labels(topicName)
                .set(timeInSeconds);

        return timeInSeconds;
    }

    @Override
    public void recordNumberInQueueMetric(final long numberInQueue, final String topicName) {
        // The long count is stored as the gauge's double value and replaces whatever was set
        // before for this topic.
        queueSizeHighWatermark
                .labels(topicName)
                .set(numberInQueue);
    }

    public void incrementPortalPublishingExceptions() {
        portalPublishingExceptionsCount.inc();
    }

    public void incrementPortalPublishingKafkaSend() {
        portalPublishingSendCount.inc();
    }

    /**
     * Adds count in one step, so a batch of consumed records is counted with one call. A count of
     * zero leaves the counter unchanged, and a negative count makes the Prometheus client throw
     * IllegalArgumentException.
     */
    public void incrementPortalPublishingKafkaConsume(int count) {
        portalPublishingConsumeCount.inc(count);
    }
}
