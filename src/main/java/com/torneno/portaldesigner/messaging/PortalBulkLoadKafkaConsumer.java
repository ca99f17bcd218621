/*
 * Turns requests arriving on the Portal bulk load topic into at most one Affected Portals upsert
 * for every Portal, run as admin. Each batch first scans the IA sink's replication states: if any
 * source lacks a latest replicated transaction id, the thread sleeps and the batch is returned
 * with a count of zero. Otherwise it reads all Portal UUIDs and, unless a kickoff happened less
 * than two minutes ago, sends one calculation request covering them all. The kickoff timestamp is
 * the only mutable state, and it is written only after a kickoff returns without throwing.
 */
package com.torneno.portaldesigner.messaging;

import com.appian.dl.replicator.ReplicationState;
import com.appian.dl.replicator.Sink;
import com.appian.kafka.KafkaConsumerProcessor;
import com.appian.kafka.KafkaTopicManager;
import com.torneno.ix.analysis.IaReplicator;
import com.torneno.ix.analysis.index.IaType;
import com.torneno.ix.analysis.index.TypedUuid;
import com.torneno.portal.persistence.PortalPublishInfo;
import com.torneno.portal.persistence.PortalService;
import com.torneno.portaldesigner.manager.AffectedPortalsCalculationMessageSender;
import com.torneno.portaldesigner.manager.AffectedPortalsMessageType;
import com.torneno.portaldesigner.messaging.metrics.PortalBulkLoadKafkaMetricsCollector;
import com.torneno.security.auth.SecurityEscalator;

import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

public class PortalBulkLoadKafkaConsumer implements KafkaConsumerProcessor<PortalBulkLoadMessageToken> {

  private final Logger LOGGER = Logger.getLogger(PortalBulkLoadKafkaConsumer.class); 

  public static final String PORTAL_BULK_LOAD_CONSUMER_GROUP = "PORTAL_BULK_LOAD_CONSUMER_GROUP";

  // How long to wait before retrying while an IA bulk load is in progress.
  private static final long MILLIS_TO_SLEEP_WHEN_IA_BULK_LOAD_IS_IN_PROGRESS = TimeUnit.SECONDS.toMillis(30);

  // Do not kick off two Portal bulk loads within two minutes of each other.
  static final long MINIMUM_MILLIS_BETWEEN_PORTAL_BULK_LOADS = TimeUnit.MINUTES.toMillis(2);

  /**
   * Written into the consumer's fetch.max.wait.ms by overrideConsumerProperties.
   */
  static Long MAX_WAIT_TIME_BEFORE_STARTING_TO_PROCESS = 1000L;

  static final String FAILED_TO_FIND_IA_SINK_ERROR = "Failed to find a Sink in the IaReplicator with the expected key";

  private final PortalBulkLoadKafkaMessageHandler messageHandler;
  private final PortalService portalService;
  private final AffectedPortalsCalculationMessageSender affectedPortalsCalculationMessageSender;
  private final IaReplicator iaReplicator;
  private final SecurityEscalator securityEscalator;
  private final Supplier<Long> currentTimeProvider;
  /**
   * Starts at 0, so the first request is not throttled while the clock reads at least two minutes:
   * now = 1,000,000 gives 1,000,000 - 0 = 1,000,000, well above 120,000.
   */
  private long lastPortalBulkLoadKickoffTimestamp;

  /**
   * Names the source key found mid bulk load and the server replicating it, for the sleep log
   * message.
   */
  static class InProgressBulkLoad {
    public final String nodeName;
    public final String sourceKey;

    public InProgressBulkLoad(String nodeName, String sourceKey) {
      this.nodeName = nodeName;
      this.sourceKey = sourceKey;
    }
  }

  public PortalBulkLoadKafkaConsumer(PortalBulkLoadKafkaMessageHandler kafkaMessageHandler,
      KafkaTopicManager kafkaTopicManager, 
      PortalService portalService,
      AffectedPortalsCalculationMessageSender affectedPortalsCalculationMessageSender,
      IaReplicator iaReplicator,
      SecurityEscalator securityEscalator,
      Supplier<Long> currentTimeProvider) {
    // Every field is assigned before registration below hands this instance to the topic manager.
    this.messageHandler = kafkaMessageHandler;
    this.portalService = portalService;
    this.affectedPortalsCalculationMessageSender = affectedPortalsCalculationMessageSender;
    this.iaReplicator = iaReplicator;
    this.securityEscalator = securityEscalator;
    this.currentTimeProvider = currentTimeProvider;
    this.lastPortalBulkLoadKickoffTimestamp = 0L;

    kafkaTopicManager.registerQueueConsumer(
        PortalBulkLoadKafkaTopic.PORTAL_BULK_LOAD_TOPIC_NAME, // Description
        PortalBulkLoadKafkaTopic.PORTAL_BULK_LOAD_TOPIC_NAME, // Topic Name
        10,                                 // Topic Partitions count
        () -> 100L,                         // Number of Messages that notify the KafkaConsumerProcessor
        () -> (double) TimeUnit.SECONDS.toMillis(1), // Number of milliseconds the KafkaConsumerProcessor should wait for more messages before processing
        PortalBulkLoadKafkaMetricsCollector.PORTAL_BULK_LOAD_KAFKA_METRICS_COLLECTOR, this,
        PORTAL_BULK_LOAD_CONSUMER_GROUP
    );
  }

  /**
   * Message contents are ignored and only the batch size is passed on, because every token carries
   * the same version.
   */
  public int processMessages(List<PortalBulkLoadMessageToken> messages) {
    return securityEscalator.runAsAdmin(() -> processMessagesInternal(messages.size()));
  }

  @Override
  public void onDeadLetteringDataItems(List<PortalBulkLoadMessageToken> dataItems) {
    LOGGER.warn("Portal Bulk Load Topic: Failed to process messages and is committing " + dataItems.size() + " messages to unblock the queue");
  }

  @Override
  public Class<PortalBulkLoadMessageToken> getSupportedMessageType() {
    return PortalBulkLoadMessageToken.class;
  }

  @Override
  public void overrideConsumerProperties(Properties consumerProperties) {
    // A version-1 token is serialized just to measure its byte length; a serialization failure
    // stops consumer setup with an IllegalStateException.
    PortalBulkLoadMessageToken portalBulkLoadMessageToken = PortalBulkLoadMessageToken.fromV1();
    int sizeOfTypicalPortalBulkLoadMessage;
    try {
      sizeOfTypicalPortalBulkLoadMessage = messageHandler.toKafkaMessageValue(portalBulkLoadMessageToken).length;
    } catch (Exception e) {
      throw new IllegalStateException("Failed to compute the size of a Portal Bulk Load message", e);
    }

    // Fetch at least one typical Portal Bulk Load message's worth of bytes, waiting up to
    // MAX_WAIT_TIME_BEFORE_STARTING_TO_PROCESS, so that requests arriving close together are batched.
    consumerProperties.setProperty("fetch.min.bytes", String.valueOf(sizeOfTypicalPortalBulkLoadMessage));
    consumerProperties.setProperty("fetch.max.wait.ms", String.valueOf(MAX_WAIT_TIME_BEFORE_STARTING_TO_PROCESS));

    // The interface default runs after both fetch settings have been set.
    KafkaConsumerProcessor.super.overrideConsumerProperties(consumerProperties);
  }

  /**
   * Returns 0 when an IA bulk load is in progress, and numMessages in every other case, including
   * when there are no Portals or the call is throttled. So a whole batch leads to at most one
   * kickoff.
   */
  int processMessagesInternal(int numMessages) {
    LOGGER.info(String.format("Starting to handle %1$d request(s) to bulk load Portal data", numMessages));

    InProgressBulkLoad inProgressBulkLoad = findFirstInProgressBulkLoad();

    if (inProgressBulkLoad != null) {
      sleepDueToInProgressBulkLoad(inProgressBulkLoad);
      // Process nothing; return control to the Kafka Thread loop.
      LOGGER.info("Returning control to Kafka after sleeping so that bulk load requests are retried");
      return 0;
    }

    List<String> allPortalUuids = portalService.getAllPortalUuids();
    if (!allPortalUuids.isEmpty() && !isThrottled()) {
      kickOffPortalBulkLoad(allPortalUuids);
      // Not reached if kickOffPortalBulkLoad throws, so a failed kickoff does not start the
      // two-minute throttle window.
      lastPortalBulkLoadKickoffTimestamp = currentTimeProvider.get();
    }

    LOGGER.info(String.format("Finished handling %1$d request(s) to bulk load Portal data", numMessages));
    return numMessages;
  }


  /**
   * The set deduplicates UUIDs. The map is keyed by the UUID the publish info reports, and
   * Collectors.toMap throws IllegalStateException on a duplicate key and NullPointerException on a
   * null target tag.
   */
  void kickOffPortalBulkLoad(List<String> allPortalUuids) {
    LOGGER.info(String.format("Starting to kick off a Portal bulk load of %1$d Portals", allPortalUuids.size()));
    Set<TypedUuid> portalTypedUuids =
        allPortalUuids.stream()
            .map(portalUuid -> new TypedUuid(IaType.PORTAL, portalUuid))
            .collect(Collectors.toSet());
    Map<String, Long> portalUuidToTargetTagMap =
        allPortalUuids.stream()
            .map(portalService::getPublishInfoByPortalUuid)
            .collect(Collectors.toMap(PortalPublishInfo::getPortalUuid, PortalPublishInfo::getTargetTag));

    try {
      affectedPortalsCalculationMessageSender.calculateAffectedPortals(
          AffectedPortalsMessageType.upsert, portalTypedUuids, "SYSTEM_ADMINISTRATOR_USER0",
          currentTimeProvider.get(), portalUuidToTargetTagMap);
    } catch (Exception e) {
      // The failure is counted in the metrics before being rethrown to the consumer loop.
      PortalBulkLoadKafkaMetricsCollector.PORTAL_BULK_LOAD_KAFKA_METRICS_COLLECTOR.incrementPortalBulkLoadExceptions();
      throw new IllegalStateException("Failed to request Affected Portals recalculation", e);
    }

    LOGGER.info(String.format("Finished kicking off a Portal bulk load of %1$d Portal(s)",  allPortalUuids.size()));
  }

  /**
   * @return an InProgressBulkLoad object if any of the sources are currently undergoing a bulk load.
   * null otherwise.
   */
  InProgressBulkLoad findFirstInProgressBulkLoad() {
    Sink iaSink = getIaSink(iaReplicator);
    // Sources are checked in getSourceKeys order and the first match wins. A null replication
    // state is skipped, so an unknown source never blocks the load.
    for (String sourceKey : iaReplicator.getSourceKeys()) {
      ReplicationState replicationState = iaSink.getReplicationState(sourceKey);
      // A replication state without a latest replicated transaction id means a bulk load is in progress.
      if (replicationState != null && replicationState.getLatestReplicatedTxnId() == null) {
        return new InProgressBulkLoad(replicationState.getReplicatingServer(), sourceKey);
      }
    }
    return null;
  }

  /**
   * Picks the first sink whose key is exactly "designer-objects-ia". If none matches, an
   * IllegalStateException is thrown before any source is checked.
   */
  Sink getIaSink(IaReplicator iaReplicator) {
    return iaReplicator.getSinks().stream()
        .filter(sink -> "designer-objects-ia".equals(sink.getKey()))
        .findFirst()
        .orElseThrow(() -> new IllegalStateException(FAILED_TO_FIND_IA_SINK_ERROR));
  }

  /**
   * Blocks the consumer thread for 30,000 ms. An interrupt is counted as an exception and rethrown
   * as IllegalStateException.
   */
  void sleepDueToInProgressBulkLoad(InProgressBulkLoad bulkLoad) {
    try {
      LOGGER.info(String.format("Sleeping for %1$d msec before triggering Portal bulk load, due to an in-progress IA bulk load from source \"%2$s\" on node \"%3$s\".",
          MILLIS_TO_SLEEP_WHEN_IA_BULK_LOAD_IS_IN_PROGRESS, bulkLoad.sourceKey, bulkLoad.nodeName));
      Thread.sleep(MILLIS_TO_SLEEP_WHEN_IA_BULK_LOAD_IS_IN_PROGRESS);
    } catch (InterruptedException e) {
      PortalBulkLoadKafkaMetricsCollector.PORTAL_BULK_LOAD_KAFKA_METRICS_COLLECTOR.incrementPortalBulkLoadExceptions();
      throw new IllegalStateException("Got interrupted while waiting during a bulk load", e);
    }
  }

  /**
   * The window is half-open: with the last kickoff at 100,000, a call at 190,000 (a gap of 90,000)
   * is throttled, while one at 220,000 (a gap of 120,000) is allowed.
   */
  boolean isThrottled() {
    boolean isThrottled = false;
    long timeNow = currentTimeProvider.get();
    long millisSinceLastBulkLoadKickoff = timeNow - lastPortalBulkLoadKickoffTimestamp;

    if (millisSinceLastBulkLoadKickoff < MINIMUM_MILLIS_BETWEEN_PORTAL_BULK_LOADS) {
      LOGGER.info(String.format(
          "Ignoring/throttling a request to start Portal bulk load because we previously started one less than %1$d msec ago.",
          MINIMUM_MILLIS_BETWEEN_PORTAL_BULK_LOADS));
      isThrottled = true;
    }

    return isThrottled;
  }

  long getLastPortalBulkLoadKickoffTimestamp() {
    return lastPortalBulkLoadKickoffTimestamp;
  }
}
