/*
 * Sends portal publish requests to the portal publishing Kafka topic in coordination with the
 * publish lock service. sendMessage builds a message token and first offers it to the lock
 * service, together with a consumer that can send it later. The token is sent straight away only
 * when the lock service does not take it. Every actual send goes through
 * sendMessageWithoutCheckingLock, which also counts sends in the shared metrics collector.
 */
package com.torneno.portaldesigner.manager;

import com.appian.kafka.KafkaTopicManager;
import com.torneno.ix.analysis.index.TypedUuid;
import com.torneno.portal.manager.PortalPublishingMessageSender;
import com.torneno.portal.persistence.PublishReason;
import com.torneno.portaldesigner.messaging.PortalPublishingKafkaTopic;
import com.torneno.portaldesigner.messaging.metrics.PortalPublishingKafkaMetricsCollector;
import com.torneno.portaldesigner.searchserver.PortalPublishingMessageToken;
import com.torneno.portaldesigner.searchserver.PublishPortalsLockService;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.function.Consumer;

import org.slf4j.Logger;

public class PortalPublishingMessageSenderImpl implements PortalPublishingMessageSender {

    private final KafkaTopicManager topicManager;

    private final PublishPortalsLockService lockService;

    private final PortalPublishingKafkaMetricsCollector metricsCollector;

    private Logger logger;

    public PortalPublishingMessageSenderImpl(KafkaTopicManager topicManager, PublishPortalsLockService lockService, Logger logger) {
        this.topicManager = topicManager;
        this.lockService = lockService;
        this.logger = logger;
        this.metricsCollector = PortalPublishingKafkaMetricsCollector.PORTAL_PUBLISHING_KAFKA_METRICS_COLLECTOR;
    }

    /**
     * Handed to the lock service for tokens it holds back; a failed later send is logged with the
     * portal uuid instead of thrown. The lambda reads the logger only when it runs, so it sees the
     * value the constructor sets even though this field is initialized before the constructor
     * body.
     */
    private final Consumer<PortalPublishingMessageToken> sendMessageConsumer = (PortalPublishingMessageToken messageToken) -> {
        try {
            sendMessageWithoutCheckingLock(messageToken);
        } catch (Exception e) {
            this.logger.error(
                    (
                            "Failed to send the publish request to the publishing queue while releasing the publish lock"
                                    + " for the following portal with uuid " +
                                    messageToken.getPortalUuid()
                    ));
        }
    };

    @Override
    public void sendMessage(
            String portalUuid, String userUuid, Long targetTag, boolean useCacheExportData,
            TypedUuid affectedPrecedentTypedUuid, PublishReason publishReason
    )
            throws Exception {


        PortalPublishingMessageToken messageToken =
                PortalPublishingMessageToken.fromV1(portalUuid, userUuid, targetTag, useCacheExportData, affectedPrecedentTypedUuid, publishReason);

        // Send directly when the lock service did not take the portal for a later publish
        if (!lockService.addPortalsForPublish(
                new LinkedHashSet<>(Collections.singletonList(messageToken)),
                sendMessageConsumer)) {
            sendMessageWithoutCheckingLock(messageToken);
        }
    }

    public void sendMessageWithoutCheckingLock(PortalPublishingMessageToken messageToken) throws Exception {
        topicManager.sendMessage(messageToken, PortalPublishingKafkaTopic.PORTAL_PUBLISHING_TOPIC_NAME);
        // Counted only after sendMessage returns, so a send that throws is not counted.
        metricsCollector.incrementPortalPublishingKafkaSend();
    }
}
