/*
 * Checks that bulk-load tokens make the consumer send one upsert of every stored portal to the
 * AFFECTED topic. No upsert is sent while a replication source is still loading, within the
 * throttle window after the last bulk load, or when there are no portals. Each test builds its own
 * consumer on the clock now, which only the test advances, and compares the sent message with
 * allPortals at that time. The topic is drained before each test.
 */
package com.torneno.portaldesigner.messaging;

import static com.torneno.portaldesigner.searchserver.SharedHost.AFFECTED;
import static com.torneno.portaldesigner.searchserver.SharedHost.bean;
import static com.torneno.portaldesigner.searchserver.SharedHost.received;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.appian.dl.replicator.ReplicationState;
import com.appian.kafka.KafkaTopicManager;
import com.torneno.ix.analysis.IaReplicator;
import com.torneno.ix.analysis.index.IaType;
import com.torneno.ix.analysis.index.TypedUuid;
import com.torneno.portal.persistence.Portal;
import com.torneno.portal.persistence.PortalService;
import com.torneno.portaldesigner.manager.AffectedPortalsCalculationMessageSender;
import com.torneno.portaldesigner.manager.AffectedPortalsMessageType;
import com.torneno.security.auth.AdminSecurityEscalator;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The consumer as PortalPublishingMessagingSpringConfig builds it from the host's beans, but with a clock of
 * its own: the host's consumer keeps the time of its last bulk load (two minutes throttle the next) for
 * the whole test run. It sends through the host's Kafka.
 */
class PortalBulkLoadKafkaConsumerTest {
  private static final PortalBulkLoadMessageToken TOKEN = PortalBulkLoadMessageToken.fromV1();
  private static final PortalService PORTALS = bean(PortalService.class);
  private static final IaReplicator REPLICATOR = bean(IaReplicator.class);
  /**
   * A fresh value per test, because JUnit makes a new test instance for each method; it moves only
   * when a test changes it.
   */
  private final AtomicLong now = new AtomicLong(System.currentTimeMillis());

  /**
   * Takes the portal service as a parameter, so a test can hand in an empty one.
   */
  private PortalBulkLoadKafkaConsumer consumer(PortalService portals) {
    return new PortalBulkLoadKafkaConsumer(bean(PortalBulkLoadKafkaMessageHandler.class), new KafkaTopicManager(),
        portals, bean(AffectedPortalsCalculationMessageSender.class), REPLICATOR, new AdminSecurityEscalator(), now::get);
  }

  /** One upsert of every stored portal, with its target tag, as the system administrator at the clock's time. */
  private AffectedPortalsCalculationMessageToken allPortals() {
    List<String> uuids = PORTALS.getAllPortalUuids();
    // Uses now.get() as the timestamp, the same clock the consumer reads, so the expected token
    // equals the sent message exactly.
    return AffectedPortalsCalculationMessageToken.fromV1(AffectedPortalsMessageType.upsert,
        uuids.stream().map(uuid -> new TypedUuid(IaType.PORTAL, uuid)).collect(Collectors.toSet()),
        "SYSTEM_ADMINISTRATOR_USER0", now.get(), uuids.stream().collect(Collectors.toMap(Function.identity(),
            uuid -> PORTALS.getPublishInfoByPortalUuid(uuid).getTargetTag())));
  }

  @BeforeEach
  void emptyTopic() throws Exception {
    received(AFFECTED);
  }

  @Test
  void bulkLoadTokensMakeOneCalculationOfAllPortalsOnceNoSourceIsStillLoading() throws Exception {
    Portal portal = new Portal();
    portal.getPublishInfo().setTargetTag(6L);
    PORTALS.put(portal);
    PortalBulkLoadKafkaConsumer consumer = consumer(PORTALS);
    // A source state with a node but a null second value counts as still loading.
    REPLICATOR.putSourceState("k2-source", new ReplicationState("node-1", null));
    try {
      PortalBulkLoadKafkaConsumer.InProgressBulkLoad loading = consumer.findFirstInProgressBulkLoad();
      assertEquals(List.of("node-1", "k2-source"), List.of(loading.nodeName, loading.sourceKey));
      // The consumer waits 30 s, then returns 0 for the tokens to come again; interrupted, it fails the batch.
      Thread.currentThread().interrupt();
      assertThrows(IllegalStateException.class, () -> consumer.processMessages(List.of(TOKEN)));
      // The failed batch sent nothing.
      assertEquals(List.of(), received(AFFECTED));
    } finally {
      // Clears the interrupt flag in finally, so this thread runs later code uninterrupted even if
      // an assertion failed.
      Thread.interrupted();
      // A non-null value ends the load, as the null from findFirstInProgressBulkLoad then
      // confirms.
      REPLICATOR.putSourceState("k2-source", new ReplicationState("node-1", 42L));
    }
    assertNull(consumer.findFirstInProgressBulkLoad());
    // Both tokens are counted as consumed, yet the next assertion finds only one message.
    assertEquals(2, consumer.processMessages(List.of(TOKEN, TOKEN)));
    assertEquals(List.of(allPortals()), received(AFFECTED));
  }

  @Test
  void tokensWithinTwoMinutesOfABulkLoadOrWithoutPortalsAreConsumedWithoutOne() throws Exception {
    PORTALS.put(new Portal());
    PortalBulkLoadKafkaConsumer consumer = consumer(PORTALS);
    assertEquals(1, consumer.processMessages(List.of(TOKEN)));
    AffectedPortalsCalculationMessageToken first = allPortals();
    // One millisecond short of the minimum, so the token is consumed without a new bulk load.
    now.addAndGet(PortalBulkLoadKafkaConsumer.MINIMUM_MILLIS_BETWEEN_PORTAL_BULK_LOADS - 1);
    assertEquals(1, consumer.processMessages(List.of(TOKEN)));
    // Now exactly MINIMUM_MILLIS_BETWEEN_PORTAL_BULK_LOADS after the first load, which is enough
    // for a new one: the throttle only blocks gaps shorter than the minimum.
    now.incrementAndGet();
    assertEquals(1, consumer.processMessages(List.of(TOKEN)));
    // A new consumer has no earlier bulk load, so only the empty portal service keeps it from
    // sending.
    assertEquals(1, consumer(new PortalService()).processMessages(List.of(TOKEN)));
    // Exactly two messages: the first at the starting time, and the second at the time allPortals
    // now reads.
    assertEquals(List.of(first, allPortals()), received(AFFECTED));
  }
}
