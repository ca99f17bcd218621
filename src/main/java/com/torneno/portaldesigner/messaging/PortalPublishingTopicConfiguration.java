/*
 * Names the publishing topic and sets its Kafka retention, so messages are kept for seven days.
 */
package com.torneno.portaldesigner.messaging;

import com.appian.kafka.TopicConfiguration;
import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.concurrent.TimeUnit;

public class PortalPublishingTopicConfiguration implements TopicConfiguration {
    public Map<String, String> getTopicConfigurationMap() {
        // TimeUnit.DAYS.toMillis(7) is 604800000, which is passed as the string "604800000" under
        // Kafka's retention.ms key.
        return ImmutableMap.of("retention.ms", String.valueOf(TimeUnit.DAYS.toMillis(7)));
    }

    public String getTopicName() {
        return PortalPublishingKafkaTopic.PORTAL_PUBLISHING_TOPIC_NAME;
    }
}
