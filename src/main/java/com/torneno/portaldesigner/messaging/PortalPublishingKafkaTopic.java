/*
 * Binds the Portal publishing topic name to the handler that encodes and decodes its tokens. The
 * name is also exposed as a public constant so other code can refer to the topic directly. Both
 * values are fixed at construction.
 */
package com.torneno.portaldesigner.messaging;

import com.appian.kafka.KafkaMessageHandler;
import com.appian.kafka.RegisteredKafkaTopic;
import com.torneno.portaldesigner.searchserver.PortalPublishingMessageToken;

public class PortalPublishingKafkaTopic implements RegisteredKafkaTopic<PortalPublishingMessageToken> {
  public static final String PORTAL_PUBLISHING_TOPIC_NAME = "PORTAL_PUBLISHING_TOPIC";

  /**
   * Always holds the publishing handler given to the constructor.
   */
  private final KafkaMessageHandler<PortalPublishingMessageToken> messageHandler;

  public PortalPublishingKafkaTopic(PortalPublishingKafkaMessageHandler portalPublishingKafkaMessageHandler) {
    messageHandler = portalPublishingKafkaMessageHandler;
  }

  @Override
  public String getTopicName() {
    return PORTAL_PUBLISHING_TOPIC_NAME;
  }

  @Override
  public KafkaMessageHandler<PortalPublishingMessageToken> getMessageHandler() {
    return messageHandler;
  }
}
