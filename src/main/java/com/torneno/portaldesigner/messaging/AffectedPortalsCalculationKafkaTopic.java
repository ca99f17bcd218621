/*
 * Registers the affected-portals calculation topic under a fixed name and exposes the handler that
 * encodes and decodes its tokens.
 */
package com.torneno.portaldesigner.messaging;

import com.appian.kafka.KafkaMessageHandler;
import com.appian.kafka.RegisteredKafkaTopic;

public class AffectedPortalsCalculationKafkaTopic implements RegisteredKafkaTopic<AffectedPortalsCalculationMessageToken> {
  /**
   * AffectedPortalsCalculationTopicConfiguration also returns this constant, which ties its
   * retention settings to this topic.
   */
  public static final String AFFECTED_PORTALS_CALCULATION_TOPIC_NAME = "AFFECTED_PORTALS_CALCULATION_TOPIC";
  private final KafkaMessageHandler<AffectedPortalsCalculationMessageToken> messageHandler;

  /**
   * The parameter type is the concrete handler class, not the interface.
   */
  public AffectedPortalsCalculationKafkaTopic(AffectedPortalsCalculationKafkaMessageHandler affectedPortalsCalculationKafkaMessageHandler) {
    this.messageHandler = affectedPortalsCalculationKafkaMessageHandler;
  }

  public String getTopicName() {
    return AFFECTED_PORTALS_CALCULATION_TOPIC_NAME;
  }

  public KafkaMessageHandler<AffectedPortalsCalculationMessageToken> getMessageHandler() {
    return messageHandler;
  }
}
