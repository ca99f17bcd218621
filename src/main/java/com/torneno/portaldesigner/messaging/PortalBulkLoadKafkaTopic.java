/*
 * Binds the Portal bulk load topic name to the message handler used to encode and decode its
 * tokens. Both values are fixed once the object is constructed.
 */
package com.torneno.portaldesigner.messaging;

import com.appian.kafka.KafkaMessageHandler;
import com.appian.kafka.RegisteredKafkaTopic;

public class PortalBulkLoadKafkaTopic implements RegisteredKafkaTopic<PortalBulkLoadMessageToken> {
  public static final String PORTAL_BULK_LOAD_TOPIC_NAME = "PORTAL_BULK_LOAD_TOPIC";

  /**
   * Held as the interface type but always set from the concrete bulk load handler passed to the
   * constructor.
   */
  private final KafkaMessageHandler<PortalBulkLoadMessageToken> messageHandler;

  public PortalBulkLoadKafkaTopic(PortalBulkLoadKafkaMessageHandler portalBulkLoadKafkaMessageHandler) {
    messageHandler = portalBulkLoadKafkaMessageHandler;
  }

  @Override
  public String getTopicName() {
    return PORTAL_BULK_LOAD_TOPIC_NAME;
  }

  @Override
  public KafkaMessageHandler<PortalBulkLoadMessageToken> getMessageHandler() {
    return messageHandler;
  }
}
