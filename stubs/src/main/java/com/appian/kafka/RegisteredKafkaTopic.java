// Stand-in for the platform's topic registration: a topic name with the codec of its messages.
package com.appian.kafka;

public interface RegisteredKafkaTopic<T> {
  String getTopicName();

  KafkaMessageHandler<T> getMessageHandler();
}
