// Stand-in for the platform's Kafka topic manager: each topic is a log in memory. sendMessage encodes a
// message with the handler of the topic's RegisteredKafkaTopic bean and appends the bytes; each consumer
// group reads a topic from its start. One daemon thread, started once the context has refreshed, hands
// the registered consumers their batches (up to the batch size, or fewer once the oldest has waited the
// consumer's wait time): the first N that processMessages returns are committed, the rest delivered
// again; a batch that throws is retried, then dead-lettered and committed. awaitDrained waits for that.
package com.appian.kafka;

import com.torneno.common.monitoring.Stopwatch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;

public class KafkaTopicManager
    implements ApplicationContextAware, ApplicationListener<ContextRefreshedEvent>, DisposableBean {
  private static final Logger LOG = LoggerFactory.getLogger(KafkaTopicManager.class);
  /** Attempts at a batch that throws before it is dead-lettered. */
  static final int MAX_ATTEMPTS = 3;
  private static final long IDLE_WAIT_MS = 50;

  private final Map<String, List<Message>> topics = new HashMap<>();
  /** Committed offset per consumer group and topic. */
  private final Map<String, Integer> offsets = new HashMap<>();
  private final List<Registration<?>> registrations = new CopyOnWriteArrayList<>();
  private ApplicationContext context;
  private Thread deliveryThread;
  private int batchesInFlight;
  private volatile boolean stopped;

  /** A requirement of sending is missing, e.g. no registered topic of that name. */
  public static class KafkaMissingRequirement extends Exception {
    public KafkaMissingRequirement(String message) {
      super(message);
    }
  }

  private static final class Message {
    final byte[] value;
    final Stopwatch sinceSent = new Stopwatch();

    Message(byte[] value) {
      this.value = value;
    }
  }

  private static final class Registration<T> {
    final String description;
    final String topic;
    final String group;
    final Supplier<Long> maxBatch;
    final Supplier<Double> maxWaitMs;
    final KafkaMetricsCollector metrics;
    final KafkaConsumerProcessor<T> processor;
    boolean started;
    int failedAttempts;

    Registration(String description, String topic, String group, Supplier<Long> maxBatch, Supplier<Double> maxWaitMs,
        KafkaMetricsCollector metrics, KafkaConsumerProcessor<T> processor) {
      this.description = description;
      this.topic = topic;
      this.group = group;
      this.maxBatch = maxBatch;
      this.maxWaitMs = maxWaitMs;
      this.metrics = metrics;
      this.processor = processor;
    }

    String offsetKey() {
      return group + "/" + topic;
    }
  }

  @Override
  public void setApplicationContext(ApplicationContext applicationContext) {
    this.context = applicationContext;
  }

  public void sendMessage(Object message, String topicName) throws KafkaMissingRequirement {
    byte[] value;
    try {
      value = handler(topicName).toKafkaMessageValue(message);
    } catch (KafkaMissingRequirement e) {
      throw e;
    } catch (Exception e) {
      throw new IllegalArgumentException("Cannot encode " + message + " for topic " + topicName, e);
    }
    synchronized (this) {
      // Messages stay in memory for the life of this bean and are never trimmed, unlike a Kafka
      // broker, which keeps a topic on disk and deletes old segments under its retention settings.
      topics.computeIfAbsent(topicName, t -> new ArrayList<>()).add(new Message(value));
      notifyAll();
    }
  }

  /**
   * The partitions count is only logged, because each topic here is one ordered log read by one
   * delivery thread; Kafka instead splits a topic into partitions that the members of a group
   * consume in parallel, and keeps order only within each partition.
   */
  public <T> void registerQueueConsumer(String description, String topicName, int partitions, Supplier<Long> maxBatch,
      Supplier<Double> maxWaitMs, KafkaMetricsCollector metricsCollector, KafkaConsumerProcessor<T> processor,
      String group) {
    registrations.add(new Registration<>(description, topicName, group, maxBatch, maxWaitMs, metricsCollector,
        processor));
    LOG.info("Consumer {} of topic {} ({} partitions) registered in group {}", description, topicName, partitions,
        group);
  }

  /** Waits until every registered consumer has committed all of its topic; false if the time ran out. */
  public synchronized boolean awaitDrained(long timeoutMs) throws InterruptedException {
    long deadline = System.currentTimeMillis() + timeoutMs;
    while (batchesInFlight > 0 || registrations.stream().anyMatch(r -> pending(r) > 0)) {
      long left = deadline - System.currentTimeMillis();
      if (left <= 0) {
        return false;
      }
      wait(left);
    }
    return true;
  }

  @Override
  public synchronized void onApplicationEvent(ContextRefreshedEvent event) {
    if (event.getApplicationContext() == context && deliveryThread == null) {
      deliveryThread = new Thread(this::deliverUntilStopped, "kafka-delivery");
      deliveryThread.setDaemon(true);
      deliveryThread.start();
    }
  }

  @Override
  public void destroy() throws InterruptedException {
    stopped = true;
    Thread thread;
    synchronized (this) {
      thread = deliveryThread;
    }
    if (thread != null) {
      thread.interrupt();
      thread.join(1000);
    }
  }

  @SuppressWarnings("unchecked")
  private <T> KafkaMessageHandler<T> handler(String topicName) throws KafkaMissingRequirement {
    for (RegisteredKafkaTopic<?> topic : context.getBeansOfType(RegisteredKafkaTopic.class).values()) {
      if (topic.getTopicName().equals(topicName)) {
        return (KafkaMessageHandler<T>) topic.getMessageHandler();
      }
    }
    throw new KafkaMissingRequirement("No registered Kafka topic " + topicName);
  }

  private int pending(Registration<?> registration) {
    return topics.getOrDefault(registration.topic, List.of()).size()
        - offsets.getOrDefault(registration.offsetKey(), 0);
  }

  private synchronized void commit(Registration<?> registration, int count) {
    offsets.merge(registration.offsetKey(), count, Integer::sum);
  }

  private void deliverUntilStopped() {
    while (!stopped) {
      boolean progressed = false;
      for (Registration<?> registration : registrations) {
        try {
          progressed |= deliver(registration);
        } catch (RuntimeException e) {
          LOG.error("Delivery to consumer {} failed", registration.description, e);
        }
      }
      if (!progressed) {
        synchronized (this) {
          try {
            wait(IDLE_WAIT_MS);
          } catch (InterruptedException e) {
            return;
          }
        }
      }
    }
  }

  /** Hands the consumer its next batch, if one is due; true if anything was committed. */
  private <T> boolean deliver(Registration<T> registration) {
    if (!registration.started) {
      // These properties reach no Kafka client in this stub. Only the processor's override hook
      // sees them, so a change it makes to group.id or max.poll.records has no effect on delivery,
      // whereas a real Kafka consumer would be built from them.
      Properties properties = new Properties();
      properties.setProperty("group.id", registration.group);
      properties.setProperty("max.poll.records", String.valueOf(registration.maxBatch.get()));
      registration.processor.overrideConsumerProperties(properties);
      registration.metrics.incrementConsumerRecreation(registration.topic);
      LOG.debug("Consumer {} started with {}", registration.description, properties);
      registration.started = true;
    }
    List<Message> batch;
    synchronized (this) {
      int pending = pending(registration);
      long maxBatch = Math.max(1L, registration.maxBatch.get());
      if (pending == 0) {
        return false;
      }
      int offset = offsets.getOrDefault(registration.offsetKey(), 0);
      List<Message> log = topics.get(registration.topic);
      if (pending < maxBatch && log.get(offset).sinceSent.measureMillis() < registration.maxWaitMs.get()) {
        return false;
      }
      registration.metrics.recordNumberInQueueMetric(pending, registration.topic);
      batch = new ArrayList<>(log.subList(offset, offset + (int) Math.min(pending, maxBatch)));
      batchesInFlight++;
    }
    try {
      return process(registration, batch);
    } finally {
      synchronized (this) {
        batchesInFlight--;
        notifyAll();
      }
    }
  }

  private <T> boolean process(Registration<T> registration, List<Message> batch) {
    KafkaMessageHandler<T> handler;
    try {
      handler = handler(registration.topic);
    } catch (KafkaMissingRequirement e) {
      throw new IllegalStateException(e);
    }
    // Decodes the batch up to the first message that cannot be read; one at the head is dropped.
    List<T> messages = new ArrayList<>();
    for (Message message : batch) {
      try {
        messages.add(registration.processor.getSupportedMessageType().cast(handler.fromKafkaMessageValue(message.value)));
      } catch (Exception e) {
        if (messages.isEmpty()) {
          LOG.error("Dropping a message on {} that cannot be decoded", registration.topic, e);
          commit(registration, 1);
          return true;
        }
        break;
      }
    }
    Stopwatch processing = new Stopwatch();
    int committed;
    try {
      committed = Math.max(0, Math.min(messages.size(), registration.processor.processMessages(messages)));
      registration.failedAttempts = 0;
    } catch (RuntimeException e) {
      if (++registration.failedAttempts < MAX_ATTEMPTS) {
        LOG.warn("Batch of {} on {} failed (attempt {}), delivering it again", messages.size(), registration.topic,
            registration.failedAttempts, e);
        return false;
      }
      LOG.error("Batch of {} on {} failed {} times, dead-lettering it", messages.size(), registration.topic,
          MAX_ATTEMPTS, e);
      registration.failedAttempts = 0;
      committed = messages.size();
      try {
        registration.processor.onDeadLetteringDataItems(messages);
      } catch (RuntimeException deadLetterFailure) {
        LOG.error("Dead-lettering on {} failed", registration.topic, deadLetterFailure);
      }
    }
    registration.metrics.recordCurrentTimeSpentProcessing(processing, registration.topic);
    if (committed > 0) {
      registration.metrics.recordLatency(batch.get(committed - 1).sinceSent, registration.topic);
    }
    commit(registration, committed);
    return committed > 0;
  }
}
