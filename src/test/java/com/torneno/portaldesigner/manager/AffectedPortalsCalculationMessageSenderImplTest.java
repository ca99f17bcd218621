/*
 * Drives the affected-portals sender through the post-persist handlers and replicator loop
 * listeners in the shared context, then reads what reached the AFFECTED topic. Synchronous updates
 * are sent at once. Incremental updates are buffered and sent only when a loop finishes without a
 * bulk load. Bulk-load updates and plugin-only changes are not sent. The buffer and the topic
 * outlive each test, so emptyTopicAndBuffer flushes and drains them first.
 */
package com.torneno.portaldesigner.manager;

import static com.torneno.portaldesigner.searchserver.SharedHost.AFFECTED;
import static com.torneno.portaldesigner.searchserver.SharedHost.CONTEXT;
import static com.torneno.portaldesigner.searchserver.SharedHost.bean;
import static com.torneno.portaldesigner.searchserver.SharedHost.received;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.appian.kafka.KafkaInAeSpringConfig;
import com.appian.kafka.KafkaTopicManager;
import com.torneno.ix.analysis.IaPostPersistActionHandler;
import com.torneno.ix.analysis.IaPostPersistData;
import com.torneno.ix.analysis.IaPostPersistDataMode;
import com.torneno.ix.analysis.IaReplicatorLoopListener;
import com.torneno.ix.analysis.IaReplicatorLoopListener.BulkLoadStatus;
import com.torneno.ix.analysis.index.IaType;
import com.torneno.ix.analysis.index.TypedUuid;
import com.torneno.ix.changelog.ChangeType;
import com.torneno.portal.persistence.Portal;
import com.torneno.portal.persistence.PortalService;
import com.torneno.portaldesigner.messaging.AffectedPortalsCalculationMessageToken;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class AffectedPortalsCalculationMessageSenderImplTest {
  private static final TypedUuid IF_1 = new TypedUuid(IaType.INTERFACE, "if-1");
  private static final TypedUuid IF_2 = new TypedUuid(IaType.INTERFACE, "if-2");
  private static final TypedUuid PLUGIN = new TypedUuid(IaType.PLUGIN, "plugin-1");

  /** The IA index reports a persisted change to every handler, as the platform does. */
  private static void persisted(IaPostPersistDataMode mode, ChangeType change, TypedUuid... objects) {
    // The same data object goes to every handler, with user "user-1".
    IaPostPersistData data = new IaPostPersistData(mode, Set.of(objects), change, "user-1", 5L);
    CONTEXT.getBeansOfType(IaPostPersistActionHandler.class).values()
        .forEach(handler -> handler.performPostPersistAction(data));
  }

  private static void loopFinished(BulkLoadStatus status) throws Exception {
    for (IaReplicatorLoopListener listener : CONTEXT.getBeansOfType(IaReplicatorLoopListener.class).values()) {
      listener.onReplicationLoopFinished(status);
    }
  }

  private static AffectedPortalsCalculationMessageToken token(AffectedPortalsMessageType type, String user,
      Map<String, Long> targetTags, TypedUuid... objects) {
    // Timestamp 0 is a placeholder, because assertReceived compares tokens without their
    // timestamps.
    return AffectedPortalsCalculationMessageToken.fromV1(type, Set.of(objects), user, 0L, targetTags);
  }

  private static void assertReceived(AffectedPortalsCalculationMessageToken... expected) throws Exception {
    // Reads the messages on the topic; emptyTopicAndBuffer calls it only to discard them.
    List<Object> got = received(AFFECTED);
    assertEquals(expected.length, got.size(), got::toString);
    for (int i = 0; i < expected.length; i++) {
      // The position in the expected list matters: the i-th expected token is matched against the
      // i-th received message.
      assertEquals(true, expected[i].equalsWithoutTimestamp(got.get(i)), got::toString);
    }
  }

  @BeforeEach
  void emptyTopicAndBuffer() throws Exception {
    // Finishing a loop with no bulk load flushes anything an earlier test left in the buffer, so
    // the drain that follows really empties the topic.
    loopFinished(BulkLoadStatus.NO);
    received(AFFECTED);
  }

  @Test
  void sendsSynchronousChangesAtOnceAndIncrementalOnesWhenTheLoopEnds() throws Exception {
    Portal portal = new Portal();
    portal.getPublishInfo().setTargetTag(7L);
    bean(PortalService.class).put(portal);
    TypedUuid portalUuid = new TypedUuid(IaType.PORTAL, portal.getUuid());

    // A synchronous upsert of the portal, IF_1 and PLUGIN should arrive at once as one token. That
    // token drops PLUGIN, keeps user-1, and maps the portal to target tag 7, read from
    // PortalService.
    persisted(IaPostPersistDataMode.SYNCHRONOUS_UPDATE, ChangeType.upsert, portalUuid, IF_1, PLUGIN);
    assertReceived(token(AffectedPortalsMessageType.upsert, "user-1", Map.of(portal.getUuid(), 7L), portalUuid, IF_1));

    persisted(IaPostPersistDataMode.INCREMENTAL_UPDATE, ChangeType.upsert, IF_1, IF_2);
    persisted(IaPostPersistDataMode.INCREMENTAL_UPDATE, ChangeType.delete, IF_2);
    persisted(IaPostPersistDataMode.BULK_LOAD, ChangeType.upsert, portalUuid);
    // The incremental and bulk-load changes are buffered, so nothing has been sent yet.
    assertReceived();
    loopFinished(BulkLoadStatus.NO);
    // The loop end produces two tokens. IF_1 is an upsert with the lookup sentinel user and no
    // tags. IF_2's upsert followed by its delete collapses to one delete, as
    // SYSTEM_ADMINISTRATOR_USER0 with null tags. The bulk-load portal change is absent.
    assertReceived(
        token(AffectedPortalsMessageType.upsert, AffectedPortalsCalculationMessageToken.SENTINEL_USER_UUID_TO_INDICATE_LOOKUP_NEEDED, Map.of(), IF_1),
        token(AffectedPortalsMessageType.delete, "SYSTEM_ADMINISTRATOR_USER0", null, IF_2));
  }

  @Test
  void bufferWaitsOutABulkLoadAndPluginOnlyChangesSendNothing() throws Exception {
    persisted(IaPostPersistDataMode.INCREMENTAL_UPDATE, ChangeType.delete, IF_1);
    // A loop that ends with a bulk load keeps the buffered delete.
    loopFinished(BulkLoadStatus.YES);
    // PLUGIN is the only object in this change, so the synchronous path sends nothing at all.
    persisted(IaPostPersistDataMode.SYNCHRONOUS_UPDATE, ChangeType.upsert, PLUGIN);
    assertReceived();
    loopFinished(BulkLoadStatus.NO);
    assertReceived(token(AffectedPortalsMessageType.delete, "SYSTEM_ADMINISTRATOR_USER0", null, IF_1));
  }

  @Test
  void missingTopicIsIgnoredInTestCode() {
    // The topic manager comes from a context with only the Kafka configuration, so, as the test
    // name says, the topic is missing. The send must still complete without throwing.
    try (AnnotationConfigApplicationContext kafkaOnly = new AnnotationConfigApplicationContext(KafkaInAeSpringConfig.class)) {
      AffectedPortalsCalculationMessageSender sender = new AffectedPortalsCalculationMessageSenderImpl(
          kafkaOnly.getBean(KafkaTopicManager.class), System::currentTimeMillis, new PortalService());
      assertDoesNotThrow(() -> sender.calculateAffectedPortals(AffectedPortalsMessageType.upsert, Set.of(IF_1),
          "user-1", 1L, Map.of()));
    }
  }
}
