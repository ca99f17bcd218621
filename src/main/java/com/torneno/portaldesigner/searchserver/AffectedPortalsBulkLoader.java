package com.torneno.portaldesigner.searchserver;

import com.appian.kafka.KafkaTopicManager;
import com.torneno.features.FeatureToggleClient;
import com.torneno.ix.analysis.IaReplicatorLoopListener;
import com.torneno.portal.featuretoggle.PortalFeatureTogglesSpringConfig;
import com.torneno.portal.persistence.PortalService;
import com.torneno.portaldesigner.messaging.PortalBulkLoadKafkaTopic;
import com.torneno.portaldesigner.messaging.PortalBulkLoadMessageToken;

import org.slf4j.Logger;

/**
 * Sends a message to request a bulk load of the AffectedPortal index, if we have just completed an IA index bulk load,
 * or if the AffectedPortal index is empty on the first replication loop.
 */
public class AffectedPortalsBulkLoader implements IaReplicatorLoopListener {

  static final String IA_BULK_LOAD_INFO_MESSAGE = "Sending a message to request a bulk load of the AffectedPortal "
      + "index, due to an IA bulk load";

  static final String EMPTY_INDEX_INFO_MESSAGE = "Sending a message to request a bulk load of the AffectedPortal "
      + "index, due to a completely empty index";

  private final AffectedPortalsSearchService affectedPortalsSearchService;
  private final PortalService              portalService;
  private final FeatureToggleClient     featureToggleClient;
  private final KafkaTopicManager  topicManager;
  private final Logger                  logger;

  private boolean isFirstTime;

  public AffectedPortalsBulkLoader(AffectedPortalsSearchService affectedPortalsSearchService,
      PortalService portalService,
      FeatureToggleClient featureToggleClient, KafkaTopicManager topicManager, Logger logger) {
    this.affectedPortalsSearchService = affectedPortalsSearchService;
    this.portalService = portalService;
    this.featureToggleClient = featureToggleClient;
    this.topicManager = topicManager;
    this.logger = logger;

    this.isFirstTime = true;
  }

  public void onReplicationLoopStarted() {
  }

  public void onReplicationLoopFinished(BulkLoadStatus bulkLoadStatus) throws Exception {
    // If the relevant FT is not enabled, don't do anything
    if (PortalFeatureTogglesSpringConfig.isPortalsEnabledForAutoPublish(featureToggleClient)) {
      try {
        onReplicationLoopFinishedInternal(bulkLoadStatus);
      } finally {
        // Cleared in finally, so the empty-index check runs on the first enabled loop only, even
        // if that loop throws. While the toggle is off the flag stays true.
        isFirstTime = false;
      }
    }

  }

  /**
   * An IA bulk load always triggers a request. Otherwise only the first loop checks for an empty
   * index, and a later empty index never triggers one.
   */
  private void onReplicationLoopFinishedInternal(BulkLoadStatus bulkLoadStatus) throws Exception {
    // If the IA index has just been bulk loaded, do a bulk load of the portal index
    if (bulkLoadStatus == BulkLoadStatus.YES) {
      doBulkLoad(IA_BULK_LOAD_INFO_MESSAGE);
    } else if (isFirstTime) {
      // On the first loop, do a bulk load if the portal index is entirely empty
      boolean isAffectedPortalsIndexEmpty = affectedPortalsSearchService.count() == 0L;
      if (isAffectedPortalsIndexEmpty) {
        doBulkLoad(EMPTY_INDEX_INFO_MESSAGE);
      }
    }
  }

  /**
   * Requests are skipped when there are no portals, since a bulk load would have nothing to index.
   */
  private void doBulkLoad(String infoMessage) throws Exception {
    // Only request a bulk load if there is at least one Portal
    if (portalService.count() > 0) {
      // a bulk load of the portal index must be run
      logger.info(infoMessage);
      topicManager.sendMessage(PortalBulkLoadMessageToken.fromV1(), PortalBulkLoadKafkaTopic.PORTAL_BULK_LOAD_TOPIC_NAME);
    }
  }

}
