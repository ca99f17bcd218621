/*
 * Registers the portal publishing message sender as a Spring bean, bringing four other
 * configurations into the same context through the import.
 */
package com.torneno.portaldesigner.manager;

import com.appian.kafka.KafkaInAeSpringConfig;
import com.appian.kafka.KafkaTopicManager;
import com.torneno.common.topology.AppianTopologySpringConfig;
import com.torneno.features.EngFeatureTogglesSpringConfig;
import com.torneno.portal.manager.PortalPublishingMessageSender;
import com.torneno.portaldesigner.searchserver.PortalDesignerSearchServerSpringConfig;
import com.torneno.portaldesigner.searchserver.PublishPortalsLockService;

import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import({
    AppianTopologySpringConfig.class,
    EngFeatureTogglesSpringConfig.class,
    KafkaInAeSpringConfig.class,
    PortalDesignerSearchServerSpringConfig.class
})
public class PortalPublishingManagerSpringConfig {

  // Spring fills the topic manager and lock service from the context. The sender gets an slf4j
  // logger named after its own class.
  @Bean
  PortalPublishingMessageSender portalPublishingMessageSender(
      KafkaTopicManager topicManager, PublishPortalsLockService lockService) {
    return new PortalPublishingMessageSenderImpl(
        topicManager,
        lockService,
        LoggerFactory.getLogger(PortalPublishingMessageSenderImpl.class));
  }
}
