// Stand-in for the platform's Kafka consumer callbacks: a batch to process (returns how many, from the
// start, to commit), a batch given up on, the message class, and a hook on the consumer's properties.
package com.appian.kafka;

import java.util.List;
import java.util.Properties;

public interface KafkaConsumerProcessor<T> {
  int processMessages(List<T> messages);

  void onDeadLetteringDataItems(List<T> dataItems);

  Class<T> getSupportedMessageType();

  /** Lets a consumer change its properties before it starts; by default they stay as they are. */
  default void overrideConsumerProperties(Properties consumerProperties) {
  }
}
