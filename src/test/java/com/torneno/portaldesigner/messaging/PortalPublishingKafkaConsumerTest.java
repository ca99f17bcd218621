/*
 * Tests the consumer that turns queued portal-publishing tokens into deployments on the portal
 * administration service. Each test stores a portal with one page and a recorded reference from
 * the portal to that page's interface. It then drives publishing through an expression evaluation
 * or by calling processMessages directly with tokens. The shared lock and the publishing topic are
 * reset before each test, so lock contents and counts of received messages start empty. A portal
 * held back because its deployment is in a transient status is kept in
 * portalsThatWerentPublishedFromPreviousRun, and the tests check that set and clean it up.
 */
package com.torneno.portaldesigner.messaging;

import static com.torneno.portaldesigner.searchserver.SharedHost.PUBLISHING;
import static com.torneno.portaldesigner.searchserver.SharedHost.bean;
import static com.torneno.portaldesigner.searchserver.SharedHost.documentBytes;
import static com.torneno.portaldesigner.searchserver.SharedHost.readLock;
import static com.torneno.portaldesigner.searchserver.SharedHost.received;
import static com.torneno.portaldesigner.searchserver.SharedHost.toggle;
import static com.torneno.portaldesigner.searchserver.SharedHost.writeLock;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torneno.ag.UserStore;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.ix.analysis.index.DesignObjectSearchService;
import com.torneno.ix.analysis.index.IaType;
import com.torneno.ix.analysis.index.TypedUuid;
import com.torneno.portal.persistence.Portal;
import com.torneno.portal.persistence.PortalPage;
import com.torneno.portal.persistence.PortalService;
import com.torneno.portal.persistence.PublishReason;
import com.torneno.portaldesigner.HostContext;
import com.torneno.portaldesigner.error.PublishingErrorTransformerRegistry;
import com.torneno.portaldesigner.object.PortalDtoConverters;
import com.torneno.portaldesigner.searchserver.PortalPublishingMessageToken;
import com.torneno.publicportal.service.PortalAdministrationService;
import com.torneno.publicportal.service.PortalAdministrationService.Deployment;
import com.torneno.publicportal.service.data.PortalDetails;
import com.torneno.publicportal.service.data.PortalStatus;
import com.torneno.security.authz.SystemRole;
import com.torneno.security.user.service.UserService;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.personalization.UserProfile;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.IntSupplier;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class PortalPublishingKafkaConsumerTest {
  /**
   * Service account created in the service-account role's group; every portal built by portal()
   * uses it as its service account.
   */
  private static final UserProfile SA = UserStore.putUser("k1-service-account", true,
      SystemRole.SERVICE_ACCOUNT.getGroupUuid());
  /** The system administrator, as whom auto-publishing after a bulk load or a precedent delete is queued. */
  private static final String ADMIN = "SYSTEM_ADMINISTRATOR_USER0";
  private static final PortalService PORTALS = bean(PortalService.class);
  private static final PortalAdministrationService PAS = bean(PortalAdministrationService.class);
  /**
   * The tests read and clean this consumer's portalsThatWerentPublishedFromPreviousRun set
   * directly.
   */
  private final PortalPublishingKafkaConsumer consumer = bean(PortalPublishingKafkaConsumer.class);

  /**
   * Builds and stores a portal whose single page points at an interface uuid derived from the
   * stub. For example, stub "k1-publish" gives "k1-interface-k1-publish". It also adds a
   * PORTAL-to-INTERFACE reference to the design-object search service. The accent colour set here
   * is the one the first test expects in the deployed branding.
   */
  private static Portal portal(String stub) {
    Portal portal = new Portal();
    portal.setName("Portal " + stub);
    portal.setUrlStub(stub);
    portal.setServiceAccountUuid(SA.getUuid());
    portal.setAccentColor("#123456");
    PortalPage page = new PortalPage();
    page.setObjectUuid("k1-interface-" + stub);
    portal.setPages(List.of(page));
    portal.getPublishInfo().getAuditInfo().setUpdatedBy(bean(UserService.class).getUserRef(UserStore.ADMINISTRATOR));
    PORTALS.put(portal);
    bean(DesignObjectSearchService.class).addReference(new TypedUuid(IaType.PORTAL, portal.getUuid()),
        new TypedUuid(IaType.INTERFACE, page.getObjectUuid()), null);
    return portal;
  }

  /**
   * Reads the webapp id from the portal service's stored publish info, so it reflects whatever id
   * was stored during publishing rather than a value held by the test.
   */
  private static String webappId(Portal portal) {
    return PORTALS.getPublishInfoByPortalUuid(portal.getUuid()).getServerlessWebappUuid();
  }

  /**
   * Registers a deployment with the given status under the webapp id. The tests use PENDING_DELETE
   * to make a deployment look transient and PUBLISHED to make it settled.
   */
  private static void deployedAs(String webappId, PortalStatus status) {
    PAS.putPortal(webappId, new PortalDetails(status, OffsetDateTime.now().toString(), "en_US", "ISO", "UTC"));
  }

  private static PortalPublishingMessageToken token(Portal portal, String user, long tag, boolean useCache,
      TypedUuid precedent, PublishReason reason) {
    return PortalPublishingMessageToken.fromV1(portal.getUuid(), user, tag, useCache, precedent, reason);
  }

  /** Runs the consumer with this thread interrupted: its waits (15 s, 5 s) then end at once, as it allows. */
  private static int withoutWaiting(IntSupplier processing) {
    // Sets the interrupt flag before processing. The finally block clears it with
    // Thread.interrupted() so the next test does not start on an interrupted thread.
    Thread.currentThread().interrupt();
    try {
      return processing.getAsInt();
    } finally {
      Thread.interrupted();
    }
  }

  @BeforeEach
  void freeLockAndEmptyTopic() throws Exception {
    // Resets the shared lock to zero values with no tokens and drains the publishing topic.
    // Afterwards, received(PUBLISHING) counts only the messages the current test causes.
    writeLock(0, 0, Set.of());
    received(PUBLISHING);
  }

  @Test
  void queuedPublishIsDeployedWithItsBrandingAndATransientDeploymentIsHeldBack() throws Exception {
    toggle("ae.portals-foundations.custom-serverless-sail-image-enabled", false);
    Portal portal = portal("k1-publish");
    portal.setShowNavigation(true);
    portal.setPwaEnabled(true);
    // Binds the portal's DTO value as ri!portal so the publish reaction below receives the same
    // portal that was stored.
    AppianBindings bindings = new AppianBindings();
    bindings.set(new Id(Domain.RI, "portal"), PortalDtoConverters.toDto(portal, bean(UserService.class), Locale.US,
        bean(PublishingErrorTransformerRegistry.class)).toValue());
    // Publishes with an empty branding map. The reaction must report success and put exactly one
    // message on the publishing topic.
    ImmutableDictionary result = (ImmutableDictionary) HostContext.eval(
        "prtl_publish_publishPortalReaction(a!map(portalObject: ri!portal, branding: a!map()))", bindings).getValue();
    assertTrue(result.get("success").booleanValue());
    assertEquals(1, received(PUBLISHING).size());

    Deployment deployment = PAS.getDeployment(webappId(portal));
    // Branding sits under configuration.branding.configurations. The accent colour comes from the
    // portal, and the favicon is the default favicon's content id as a string.
    Map<?, ?> configurations = (Map<?, ?>) ((Map<?, ?>) deployment.getConfiguration().get("branding")).get("configurations");
    assertEquals("#123456", configurations.get("accentColor"));
    assertEquals(String.valueOf(bean(ContentService.class).getIdByUuid("SYSTEM_CONTENT_SITES_DEFAULT_FAVICON")),
        configurations.get("favicon"));
    // With no branding given, the favicon, logo and PWA icon assets are the bytes of the system
    // default documents.
    assertArrayEquals(documentBytes("SYSTEM_CONTENT_SITES_DEFAULT_FAVICON"), deployment.getAssets().get("favicon_file"));
    assertArrayEquals(documentBytes("SYSTEM_CONTENT_SITES_DEFAULT_LOGO"), deployment.getAssets().get("logo_image"));
    assertArrayEquals(documentBytes("SYSTEM_CONTENT_DEFAULT_PWA_ICON"), deployment.getAssets().get("app_icon"));

    // While the deployment is PENDING_DELETE, processing the token publishes nothing (returns 0)
    // and records the portal as not published. Once the status is PUBLISHED, the same token
    // publishes (returns 1), a bundle exists and the portal leaves that set.
    deployedAs(webappId(portal), PortalStatus.PENDING_DELETE);
    PortalPublishingMessageToken again = token(portal, ADMIN, 2L, false, null, PublishReason.MANUAL_PUBLISH);
    assertEquals(0, withoutWaiting(() -> consumer.processMessages(List.of(again))));
    assertTrue(consumer.portalsThatWerentPublishedFromPreviousRun.contains(portal.getUuid()));
    deployedAs(webappId(portal), PortalStatus.PUBLISHED);
    assertEquals(1, withoutWaiting(() -> consumer.processMessages(List.of(again))));
    assertNotNull(PAS.getDeployment(webappId(portal)).getBundle());
    assertFalse(consumer.portalsThatWerentPublishedFromPreviousRun.contains(portal.getUuid()));
  }

  /** A stored portal that the service deployed under the given id, as publishing it records. */
  private static Portal published(String stub, String webappId) {
    Portal portal = portal(stub);
    portal.getPublishInfo().setServerlessWebappUuid(webappId);
    portal.getPublishInfo().setStatus(com.torneno.portal.persistence.PortalStatus.PUBLISH_REQUEST_SENT);
    return portal;
  }

  @Test
  void transientPortalFollowedByAnotherIsResentWithItsLastMessageAndHighestTag() throws Exception {
    // Starts from a portal already marked sent under "k1-transient-webapp", whose deployment is
    // transient.
    Portal portal = published("k1-transient", "k1-transient-webapp");
    deployedAs("k1-transient-webapp", PortalStatus.PENDING_DELETE);
    writeLock(1, 0, Set.of());
    try {
      // Three tokens are processed and counted: two for the stored portal (tags 9 and 4) and one
      // for a portal id that was never stored.
      assertEquals(3, withoutWaiting(() -> consumer.processMessages(List.of(
          token(portal, "user-1", 9L, true, new TypedUuid(IaType.INTERFACE, "if-1"), PublishReason.PRECEDENT_UPSERT),
          token(portal, ADMIN, 4L, false, null, PublishReason.MANUAL_PUBLISH),
          PortalPublishingMessageToken.fromV1("k1-not-stored", ADMIN, 1L, false, null, PublishReason.MANUAL_PUBLISH)))));
      // The lock keeps a single token for the held-back portal. It takes the fields of its last
      // message (ADMIN, no cache, no precedent, MANUAL_PUBLISH) but the highest tag seen. With
      // tags 9 and 4, that gives 9 instead of the last message's 4.
      assertEquals(Set.of(token(portal, ADMIN, 9L, false, null, PublishReason.MANUAL_PUBLISH)),
          readLock().getPublishMessageTokens());
      assertTrue(consumer.portalsThatWerentPublishedFromPreviousRun.contains(portal.getUuid()));
    } finally {
      writeLock(0, 0, Set.of());
      consumer.portalsThatWerentPublishedFromPreviousRun.remove(portal.getUuid());
      PORTALS.delete(portal.getId());
    }
  }

  @Test
  void portalWhoseDeploymentTheServiceDoesNotKnowIsPublishedAtOnce() {
    // No deployment is registered for "k1-gone-webapp", so nothing makes the portal wait.
    Portal portal = published("k1-gone", "k1-gone-webapp");
    // Processes one token without interrupting the thread. The portal is published at once under a
    // new webapp id, with no stored error, and the new deployment carries the portal's url stub.
    assertEquals(1, consumer.processMessages(List.of(token(portal, ADMIN, 1L, false, null, PublishReason.MANUAL_PUBLISH))));
    assertNotEquals("k1-gone-webapp", webappId(portal));
    assertNull(PORTALS.getPublishInfoByPortalUuid(portal.getUuid()).getMostRecentErrorJson());
    assertEquals("k1-gone", PAS.getDeployment(webappId(portal)).getUrlStub());
  }
}
