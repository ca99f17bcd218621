package com.torneno.portaldesigner.searchserver;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.appian.kafka.KafkaConsumerProcessor;
import com.appian.kafka.KafkaTopicManager;
import com.appian.kafka.RegisteredKafkaTopic;
import com.torneno.portaldesigner.HostContext;
import com.torneno.portaldesigner.messaging.AffectedPortalsCalculationKafkaTopic;
import com.torneno.portaldesigner.messaging.PortalBulkLoadKafkaTopic;
import com.torneno.portaldesigner.messaging.PortalPublishingKafkaTopic;
import com.torneno.portaldesigner.messaging.metrics.PortalPublishingKafkaMetricsCollector;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentService;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The host's context of {@link HostContext}, with a consumer group of its own that collects what each
 * topic receives, beside the module's consumers.
 */
public final class SharedHost {
  public static final String PUBLISHING = PortalPublishingKafkaTopic.PORTAL_PUBLISHING_TOPIC_NAME;
  public static final String BULK_LOAD = PortalBulkLoadKafkaTopic.PORTAL_BULK_LOAD_TOPIC_NAME;
  public static final String AFFECTED = AffectedPortalsCalculationKafkaTopic.AFFECTED_PORTALS_CALCULATION_TOPIC_NAME;
  public static final long TIMED_OUT_MS = PublishPortalLock.HEARTBEAT_TIMEOUT_IMPORT_IN_SECONDS * 1000 + 1000;

  private static final Map<String, List<Object>> RECEIVED = new ConcurrentHashMap<>();
  public static final AnnotationConfigApplicationContext CONTEXT = start();

  private SharedHost() {
  }

  private static AnnotationConfigApplicationContext start() {
    AnnotationConfigApplicationContext context = HostContext.CONTEXT;
    for (RegisteredKafkaTopic<?> topic : context.getBeansOfType(RegisteredKafkaTopic.class).values()) {
      List<Object> received = RECEIVED.computeIfAbsent(topic.getTopicName(), t -> new ArrayList<>());
      context.getBean(KafkaTopicManager.class).registerQueueConsumer("test", topic.getTopicName(), 1, () -> 100L,
          () -> 0d, PortalPublishingKafkaMetricsCollector.PORTAL_PUBLISHING_KAFKA_METRICS_COLLECTOR,
          new KafkaConsumerProcessor<Object>() {
            public int processMessages(List<Object> messages) {
              received.addAll(messages);
              return messages.size();
            }

            public void onDeadLetteringDataItems(List<Object> dataItems) {
            }

            public Class<Object> getSupportedMessageType() {
              return Object.class;
            }
          }, "test");
    }
    return context;
  }

  public static <T> T bean(Class<T> type) {
    return CONTEXT.getBean(type);
  }

  /**
   * What the topic received since the last call, once every consumer has drained its queue (the module's
   * consumers wait up to 3 s for a batch to fill, and one may queue messages for the next).
   */
  public static List<Object> received(String topic) throws InterruptedException {
    assertTrue(bean(KafkaTopicManager.class).awaitDrained(20_000));
    List<Object> received = RECEIVED.get(topic);
    List<Object> copy = new ArrayList<>(received);
    received.clear();
    return copy;
  }

  /** The bytes of the stored document with that uuid. */
  public static byte[] documentBytes(String uuid) throws Exception {
    ContentService content = bean(ContentService.class);
    return content.download(content.getIdByUuid(uuid), ContentConstants.VERSION_CURRENT, false)[0].getInputStream()
        .readAllBytes();
  }

  /** Sets the toggle as the host is started with it: by the system property ae.featureToggles.<name>. */
  public static void toggle(String name, boolean enabled) {
    System.setProperty("ae.featureToggles." + name, String.valueOf(enabled));
  }

  public static PublishPortalLock readLock() {
    return bean(PublishPortalsLockService.class).readExistingOrCreateLock();
  }

  /** Stores the lock as another server would write it: held by the given number of holders. */
  public static void writeLock(long holders, long heartbeatAgeMs, Set<PortalPublishingMessageToken> tokens) {
    bean(PublishPortalsLockService.class).writeLock(new PublishPortalLock(PublishPortalLock.PUBLISH_PORTALS_LOCK_NAME,
        readLock().getVersion() + 1, holders, System.currentTimeMillis() - heartbeatAgeMs, new LinkedHashSet<>(tokens)));
  }

  /** Lets the next heartbeat through, as if a minute had passed since the last one. */
  public static void allowHeartbeat() {
    bean(PublishPortalsLockService.class).setTimeOfLastHeartbeatRefreshMs(0);
  }
}
