// Stand-in for the platform's Kafka message codec: turns a topic's messages into bytes and back.
package com.appian.kafka;

public interface KafkaMessageHandler<T> {
  byte[] toKafkaMessageValue(T obj) throws Exception;

  T fromKafkaMessageValue(byte[] value) throws Exception;

  Class<?> getSupportedMessageType();
}
