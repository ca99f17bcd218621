/*
 * Supplies the topic settings for the Portal bulk load topic: messages are retained for 7 days,
 * which is 7 × 86,400,000 = 604,800,000 ms.
 */
package com.torneno.portaldesigner.messaging;

import com.appian.kafka.TopicConfiguration;
import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.concurrent.TimeUnit;

public class PortalBulkLoadTopicConfiguration implements TopicConfiguration {

  @Override
  public Map<String, String> getTopicConfigurationMap() {
    return ImmutableMap.of(
        "retention.ms", String.valueOf(TimeUnit.DAYS.toMillis(7))
    );
  }

  @Override
  public String getTopicName() {
    return PortalBulkLoadKafkaTopic.PORTAL_BULK_LOAD_TOPIC_NAME;
  }
}
