/*
 * Declares the Spring beans for two Kafka pipelines: portal publishing and portal bulk load. Each
 * pipeline gets a message handler, a topic built around that handler, a Transit marshaller, a
 * topic configuration and a consumer. Spring resolves bean-method parameters by type from the
 * context, which the imported configurations extend. As a result, the topic and the consumer of a
 * pipeline receive the same handler instance. The two pipelines share only the collaborators
 * resolved from the context, such as the portal service and the topic manager.
 */
package com.torneno.portaldesigner.messaging;

import com.appian.kafka.KafkaInAeSpringConfig;
import com.appian.kafka.KafkaTopicManager;
import com.torneno.ag.AgSpringConfig;
import com.torneno.ag.ExtendedUserService;
import com.torneno.ix.analysis.IaReplicator;
import com.torneno.ix.spring.IxSpringConfig;
import com.torneno.portal.manager.PortalPublishingMessageSender;
import com.torneno.portal.persistence.PortalService;
import com.torneno.portal.persistence.PortalServiceSpringConfig;
import com.torneno.portaldesigner.error.PublishingErrorTransformerRegistry;
import com.torneno.portaldesigner.functions.PortalDesignerFunctionsSpringConfig;
import com.torneno.portaldesigner.functions.designer.GetBrandingMap;
import com.torneno.portaldesigner.functions.publish.PortalPublishingManager;
import com.torneno.portaldesigner.functions.publish.PublishTimeoutHelper;
import com.torneno.portaldesigner.manager.AffectedPortalsCalculationMessageSender;
import com.torneno.portaldesigner.searchserver.PortalDesignerSearchServerSpringConfig;
import com.torneno.publicportal.service.PortalAdministrationService;
import com.torneno.security.auth.AdminSecurityEscalator;
import com.torneno.security.auth.SecurityContextHelperSpringConfig;
import com.torneno.security.auth.SpringSecurityContext;
import com.torneno.security.user.service.UserService;
import com.torneno.services.spring.ServiceContextProvider;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * Spring configuration for the kafka message handler code for the portal publish process.
 */
@Configuration
@Import({AgSpringConfig.class, IxSpringConfig.class, KafkaInAeSpringConfig.class,
    PortalDesignerFunctionsSpringConfig.class, PortalDesignerSearchServerSpringConfig.class,
    PortalServiceSpringConfig.class, SecurityContextHelperSpringConfig.class})
public class PortalPublishingMessagingSpringConfig {

    /******************************* Portal Publishing Bean Definitions ***********************************/
    @Bean
    PortalPublishingKafkaMessageHandler portalPublishingKafkaMessageHandler() {
        // @Bean methods default to singleton scope, so this one handler instance is what the topic
        // and the consumer both receive.
        return new PortalPublishingKafkaMessageHandler();
    }

    // The handler parameter is filled with the publishing handler bean, tying the topic to the
    // same instance the consumer uses.
    @Bean
    PortalPublishingKafkaTopic portalPublishingKafkaTopic(PortalPublishingKafkaMessageHandler messageHandler) {
        return new PortalPublishingKafkaTopic(messageHandler);
    }

    @Bean
    PortalPublishingMessageTransitMarshaller portalPublishingMessageTransitMarshaller() {
        // The marshaller keeps no state, so a single shared instance serves every write and read.
        return new PortalPublishingMessageTransitMarshaller();
    }

    @Bean
    PortalPublishingTopicConfiguration portalPublishingTopicConfiguration() {
        // Supplies the publishing topic's name and its seven-day retention setting.
        return new PortalPublishingTopicConfiguration();
    }

    @Bean
    PortalPublishingKafkaConsumer portalPublishingKafkaConsumer(PortalService portalService, UserService userService,
            PortalPublishingManager publishPortalReaction, GetBrandingMap getBrandingMap, KafkaTopicManager kafkaTopicManager,
            PortalPublishingKafkaMessageHandler kafkaMessageHandler, ExtendedUserService extendedUserService,
            SpringSecurityContext springSecurityContext, PortalAdministrationService portalAdministrationService,
            ServiceContextProvider serviceContextProvider, PortalPublishingMessageSender portalPublishingMessageSender,
            PublishingErrorTransformerRegistry publishingErrorTransformerRegistry, PublishTimeoutHelper publishTimeoutHelper) {
        // The arguments are positional and must follow the constructor's parameter order. Swapping
        // two arguments of the same type would compile but wire the wrong collaborators.
        return new PortalPublishingKafkaConsumer(portalService, userService, publishPortalReaction, getBrandingMap, kafkaTopicManager,
                kafkaMessageHandler, extendedUserService, springSecurityContext, portalAdministrationService, serviceContextProvider,
                portalPublishingMessageSender, publishingErrorTransformerRegistry, publishTimeoutHelper);
    }

    /**************** Portal Bulk Load Bean Definitions *********************/

    @Bean
    PortalBulkLoadKafkaMessageHandler portalBulkLoadKafkaMessageHandler() {
        // A separate handler from the publishing one, so bulk load messages are routed
        // independently.
        return new PortalBulkLoadKafkaMessageHandler();
    }

    @Bean
    PortalBulkLoadKafkaTopic portalBulkLoadKafkaTopic(PortalBulkLoadKafkaMessageHandler messageHandler) {
        // Receives the bulk load handler bean, the same instance that the bulk load consumer gets.
        return new PortalBulkLoadKafkaTopic(messageHandler);
    }

    @Bean
    PortalBulkLoadMessageTransitMarshaller portalBulkLoadMessageTransitMarshaller() {
        // Bulk load counterpart of the publishing marshaller bean.
        return new PortalBulkLoadMessageTransitMarshaller();
    }

    @Bean
    PortalBulkLoadTopicConfiguration portalBulkLoadTopicConfiguration() {
        // Supplies the bulk load topic's configuration.
        return new PortalBulkLoadTopicConfiguration();
    }

    @Bean
    PortalBulkLoadKafkaConsumer portalBulkLoadKafkaConsumer(PortalBulkLoadKafkaMessageHandler kafkaMessageHandler,
            KafkaTopicManager kafkaTopicManager, PortalService portalService, AffectedPortalsCalculationMessageSender affectedPortalsCalculationMessageSender, IaReplicator iaReplicator) {
        // The security escalator is created here rather than injected. The clock is passed as a
        // lambda over System.currentTimeMillis, so the consumer reads time only through this
        // supplied source.
        return new PortalBulkLoadKafkaConsumer(kafkaMessageHandler, kafkaTopicManager, portalService, affectedPortalsCalculationMessageSender, iaReplicator,
            new AdminSecurityEscalator(), () -> System.currentTimeMillis());
    }
}
