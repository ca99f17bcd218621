// Stand-in for the platform's topic settings: the topic's name and its Kafka configuration.
package com.appian.kafka;

import java.util.Map;

public interface TopicConfiguration {
  Map<String, String> getTopicConfigurationMap();

  String getTopicName();
}
