/*
 * Tests the bulk loader that asks for a portal bulk load by sending a token to the bulk-load topic
 * when the replication loop finishes. A request is expected after a loop that reports a bulk load,
 * but only while the auto-publish toggle is on. It is also expected on a loader's first loop when
 * the affected-portals index is empty, but not when there are no portals. Before each test one
 * portal is stored and the topic is drained; after each test auto-publish is switched off.
 */
package com.torneno.portaldesigner.searchserver;

import static com.torneno.portaldesigner.searchserver.SharedHost.BULK_LOAD;
import static com.torneno.portaldesigner.searchserver.SharedHost.CONTEXT;
import static com.torneno.portaldesigner.searchserver.SharedHost.bean;
import static com.torneno.portaldesigner.searchserver.SharedHost.received;
import static com.torneno.portaldesigner.searchserver.SharedHost.toggle;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.appian.kafka.KafkaTopicManager;
import com.torneno.features.FeatureToggleClient;
import com.torneno.ix.analysis.IaReplicatorLoopListener;
import com.torneno.ix.analysis.IaReplicatorLoopListener.BulkLoadStatus;
import com.torneno.portal.featuretoggle.PortalFeatureTogglesSpringConfig;
import com.torneno.portal.persistence.Portal;
import com.torneno.portal.persistence.PortalService;
import com.torneno.portaldesigner.messaging.PortalBulkLoadMessageToken;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

class AffectedPortalsBulkLoaderTest {
  private static final String AUTO_PUBLISH = PortalFeatureTogglesSpringConfig.AUTO_PUBLISH_TOGGLE;

  /**
   * Notifies every IaReplicatorLoopListener bean in the shared context, so the loader registered
   * there reacts to the loop result.
   */
  private static void loopFinished(BulkLoadStatus status) throws Exception {
    for (IaReplicatorLoopListener listener : CONTEXT.getBeansOfType(IaReplicatorLoopListener.class).values()) {
      listener.onReplicationLoopFinished(status);
    }
  }

  /**
   * Builds a separate loader over the given portal service, so a test can pass an empty one.
   */
  private static AffectedPortalsBulkLoader newLoader(PortalService portals) {
    return new AffectedPortalsBulkLoader(bean(AffectedPortalsSearchService.class), portals,
        bean(FeatureToggleClient.class), bean(KafkaTopicManager.class), LoggerFactory.getLogger("test"));
  }

  @BeforeEach
  void storePortal() throws Exception {
    bean(PortalService.class).put(new Portal());
    received(BULK_LOAD);
  }

  @AfterEach
  void toggleOff() {
    toggle(AUTO_PUBLISH, false);
  }

  @Test
  void requestsABulkLoadAfterAnIaBulkLoadWhileAutoPublishIsOn() throws Exception {
    toggle(AUTO_PUBLISH, true);
    loopFinished(BulkLoadStatus.YES);
    // One finished bulk load with auto-publish on gives exactly one request token; with the toggle
    // off, the same event gives none.
    assertEquals(List.of(PortalBulkLoadMessageToken.fromV1()), received(BULK_LOAD));
    toggle(AUTO_PUBLISH, false);
    loopFinished(BulkLoadStatus.YES);
    assertEquals(List.of(), received(BULK_LOAD));
  }

  @Test
  void onlyTheFirstLoopChecksForAnEmptyIndexAndNoPortalsMeansNoRequest() throws Exception {
    toggle(AUTO_PUBLISH, true);
    // With the index emptied, the first NO loop sends a request, and the loader's second NO loop
    // does not check the index again. A loader over an empty portal service sends nothing even
    // after a bulk load, so exactly one token arrives.
    bean(AffectedPortalsSearchService.class).deleteData();
    AffectedPortalsBulkLoader loader = newLoader(bean(PortalService.class));
    loader.onReplicationLoopFinished(BulkLoadStatus.NO);
    loader.onReplicationLoopFinished(BulkLoadStatus.NO);
    newLoader(new PortalService()).onReplicationLoopFinished(BulkLoadStatus.YES);
    assertEquals(List.of(PortalBulkLoadMessageToken.fromV1()), received(BULK_LOAD));
  }
}
