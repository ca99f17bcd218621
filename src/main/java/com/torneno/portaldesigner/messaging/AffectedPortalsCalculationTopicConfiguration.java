/*
 * Supplies Kafka settings for the affected-portals topic and reuses the topic's name constant so
 * both point at the same topic.
 */
package com.torneno.portaldesigner.messaging;

import com.appian.kafka.TopicConfiguration;
import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.concurrent.TimeUnit;

public class AffectedPortalsCalculationTopicConfiguration implements TopicConfiguration {

  public Map<String, String> getTopicConfigurationMap() {
    // Seven days is 7 × 86,400,000 = 604,800,000 ms, the retention.ms after which Kafka may delete
    // messages whether or not they were consumed.
    long sevenDaysInMs = TimeUnit.DAYS.toMillis(7);
    return ImmutableMap.of(
        "retention.ms", String.valueOf(sevenDaysInMs));
  }

  public String getTopicName() {
    return AffectedPortalsCalculationKafkaTopic.AFFECTED_PORTALS_CALCULATION_TOPIC_NAME;
  }
}
