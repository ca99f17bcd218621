/*
 * Checks that each topic's message handler encodes a token and decodes it back to an equal token.
 * It also checks that the topic and its configuration report the same topic name. A second test
 * covers a publishing token whose nullable fields are empty, through both the Kafka form and the
 * object-array form.
 */
package com.torneno.portaldesigner.messaging;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.appian.kafka.RegisteredKafkaTopic;
import com.appian.kafka.TopicConfiguration;
import com.torneno.ix.analysis.index.IaType;
import com.torneno.ix.analysis.index.TypedUuid;
import com.torneno.portal.persistence.PublishReason;
import com.torneno.portaldesigner.manager.AffectedPortalsMessageType;
import com.torneno.portaldesigner.searchserver.PortalPublishingMessageToken;

import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class MessageCodecsTest {

  private static <T> void assertRoundTrip(RegisteredKafkaTopic<T> topic, TopicConfiguration configuration,
      String senderTopic, T token) throws Exception {
    // Encodes with toKafkaMessageValue and decodes with fromKafkaMessageValue on the same handler,
    // then compares with equals.
    assertEquals(token, topic.getMessageHandler().fromKafkaMessageValue(topic.getMessageHandler().toKafkaMessageValue(token)));
    assertEquals(senderTopic, topic.getTopicName());
    // The sender-side name, the topic name and the configuration's name must all match, or
    // messages sent under one name would not be read under the other.
    assertEquals(senderTopic, configuration.getTopicName());
  }

  @Test
  void eachTopicEncodesItsTokensAndBack() throws Exception {
    assertRoundTrip(new PortalPublishingKafkaTopic(new PortalPublishingKafkaMessageHandler()),
        new PortalPublishingTopicConfiguration(), "PORTAL_PUBLISHING_TOPIC",
        PortalPublishingMessageToken.fromV1("portal-1", "user-1", 3L, true,
            new TypedUuid(IaType.RECORD_TYPE, "rt-1"), PublishReason.PRECEDENT_UPSERT));
    // fromV1 takes no arguments here, so any two such tokens must compare equal after decoding.
    assertRoundTrip(new PortalBulkLoadKafkaTopic(new PortalBulkLoadKafkaMessageHandler()),
        new PortalBulkLoadTopicConfiguration(), "PORTAL_BULK_LOAD_TOPIC", PortalBulkLoadMessageToken.fromV1());
    // A set with mixed object types and a target-tag map checks that both survive encoding.
    assertRoundTrip(new AffectedPortalsCalculationKafkaTopic(new AffectedPortalsCalculationKafkaMessageHandler()),
        new AffectedPortalsCalculationTopicConfiguration(), "AFFECTED_PORTALS_CALCULATION_TOPIC",
        AffectedPortalsCalculationMessageToken.fromV1(AffectedPortalsMessageType.pluginDeleteOrUpdate,
            Set.of(new TypedUuid(IaType.INTERFACE, "if-1"), new TypedUuid(IaType.PLUGIN, "plugin-1")),
            "user-1", 42L, Map.of("portal-1", 7L)));
  }

  @Test
  void publishingTokenWithoutPrecedentOrReasonRoundTrips() throws Exception {
    // Null precedent and reason, a false flag and tag 0 must all come back unchanged from both
    // encodings.
    PortalPublishingMessageToken token = PortalPublishingMessageToken.fromV1("portal-1", "user-1", 0L, false, null, null);
    PortalPublishingKafkaMessageHandler handler = new PortalPublishingKafkaMessageHandler();
    assertEquals(token, handler.fromKafkaMessageValue(handler.toKafkaMessageValue(token)));
    assertEquals(token, PortalPublishingMessageToken.fromObjectArray(PortalPublishingMessageToken.toObjectArray(token)));
  }
}
