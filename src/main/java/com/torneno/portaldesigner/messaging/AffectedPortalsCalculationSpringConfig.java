/*
 * Spring wiring for affected-portals calculation. A single message handler bean is shared by the
 * topic registration and the consumer, so both use the same Transit handler maps. The marshaller
 * and the topic retention configuration are exposed as beans too. The consumer's remaining
 * collaborators arrive as bean parameters from the application context, and the consumer gets
 * System::currentTimeMillis as its time source.
 */
package com.torneno.portaldesigner.messaging;

import com.appian.kafka.KafkaInAeSpringConfig;
import com.appian.kafka.KafkaTopicManager;
import com.torneno.ag.AgSpringConfig;
import com.torneno.features.FeatureToggleClient;
import com.torneno.ix.analysis.index.DesignObjectSearchService;
import com.torneno.object.designguidance.DesignGuidanceDependentCalculationSpringConfig;
import com.torneno.object.designguidance.DesignGuidancePersisterConsumer;
import com.torneno.portal.manager.PortalPublishingMessageSender;
import com.torneno.portaldesigner.manager.PortalPublishingManagerSpringConfig;
import com.torneno.portaldesigner.searchserver.AffectedPortalsSearchService;
import com.torneno.portaldesigner.searchserver.PortalDesignerSearchServerSpringConfig;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import({
    AgSpringConfig.class,
    KafkaInAeSpringConfig.class,
    PortalDesignerSearchServerSpringConfig.class,
    PortalPublishingManagerSpringConfig.class,
    DesignGuidanceDependentCalculationSpringConfig.class})
public class AffectedPortalsCalculationSpringConfig {

  @Bean
  AffectedPortalsCalculationKafkaMessageHandler
  affectedPortalsKafkaMessageHandler() {
    return new AffectedPortalsCalculationKafkaMessageHandler();
  }

  @Bean
  AffectedPortalsCalculationKafkaTopic
  affectedPortalsKafkaTopic(AffectedPortalsCalculationKafkaMessageHandler messageHandler) {
    return new AffectedPortalsCalculationKafkaTopic(messageHandler);
  }

  @Bean
  AffectedPortalsCalculationMessageTransitMarshaller
  affectedPortalsMessageTransitMarshaller() {
    return new AffectedPortalsCalculationMessageTransitMarshaller();
  }

  @Bean
  AffectedPortalsCalculationTopicConfiguration
  affectedPortalsTopicConfiguration() {
    // Supplies the retention setting for the topic named by AffectedPortalsCalculationKafkaTopic.
    return new AffectedPortalsCalculationTopicConfiguration();
  }

  @Bean
  AffectedPortalsCalculationKafkaConsumer affectedPortalsCalculationKafkaConsumer(
      AffectedPortalsCalculationKafkaMessageHandler affectedPortalsCalculationKafkaMessageHandler,
      KafkaTopicManager kafkaTopicManager,
      AffectedPortalsSearchService affectedPortalsSearchService,
      DesignObjectSearchService designObjectSearchService,
      PortalPublishingMessageSender portalPublishingMessageSender,
      DesignGuidancePersisterConsumer designGuidancePersisterConsumer,
      FeatureToggleClient featureToggleClient) {
    return new AffectedPortalsCalculationKafkaConsumer(
        affectedPortalsCalculationKafkaMessageHandler,
        kafkaTopicManager,
        affectedPortalsSearchService,
        designObjectSearchService,
        portalPublishingMessageSender,
        designGuidancePersisterConsumer,
        featureToggleClient,
        System::currentTimeMillis);
  }
}
