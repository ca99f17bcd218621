/*
 * Exercises the portal designer functions and reactions through HostContext.eval against the
 * shared host, then inspects its portal store, portal administration service, API keys and
 * publishing messages. Most tests build a portal with the portal helper, which stores it and links
 * its page in the impact-analysis index. They then call publish, which turns the direct-publish
 * toggle on and runs the publish reaction with the portal bound in DTO form. Results are read back
 * from the returned dictionary, the stored publish info, the deployment found by its webapp uuid,
 * and the API key for the stub. Fixtures carry an "f-" prefix and the stub, which keeps tests
 * apart in the shared host.
 */
package com.torneno.portaldesigner.functions;

import static com.torneno.portaldesigner.HostContext.eval;
import static com.torneno.portaldesigner.searchserver.SharedHost.PUBLISHING;
import static com.torneno.portaldesigner.searchserver.SharedHost.bean;
import static com.torneno.portaldesigner.searchserver.SharedHost.documentBytes;
import static com.torneno.portaldesigner.searchserver.SharedHost.received;
import static com.torneno.portaldesigner.searchserver.SharedHost.toggle;
import static com.torneno.portaldesigner.searchserver.SharedHost.writeLock;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torneno.ag.UserStore;
import com.torneno.apikey.config.ApiKeyService;
import com.torneno.apikey.persistence.ApiKeyEntity;
import com.torneno.apikey.persistence.ApiKeyOwner;
import com.torneno.connectedsystems.ConnectedSystemService;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.Record;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.encryption.InternalEncryptionService;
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
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.security.authz.SystemRole;
import com.torneno.security.user.service.UserService;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.knowledge.Document;
import com.torneno.suiteapi.personalization.UserProfile;
import com.torneno.suiteapi.portal.GlobalizationService;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;

/** The jobs of the functions and reactions that PortalDesignerFunctionsSpringConfig brings, as the host runs them. */
class PortalDesignerFunctionsTest {
  /**
   * Group uuid used for both service accounts and for the inactive accounts made in later tests.
   */
  private static final String SERVICE_ACCOUNTS = SystemRole.SERVICE_ACCOUNT.getGroupUuid();
  private static final UserProfile SA = UserStore.putUser("f-service-account", true, SERVICE_ACCOUNTS);
  /**
   * An active second service account; switching to it makes a new API key in
   * apiKeyReusedUntilStubOrAccountChanges.
   */
  private static final UserProfile OTHER_SA = UserStore.putUser("f-other-service-account", true, SERVICE_ACCOUNTS);
  /**
   * With this toggle on, the reaction deploys through the portal administration service; with it
   * off, the reaction sends a publishing message instead.
   */
  private static final String DIRECT_PUBLISH_TOGGLE = "ae.portals-foundations.custom-serverless-sail-image-enabled";
  /**
   * Looked up once from the shared host; every test reads publish info and deployments through
   * these two services.
   */
  private static final PortalService PORTALS = bean(PortalService.class);
  private static final PortalAdministrationService PAS = bean(PortalAdministrationService.class);

  /**
   * Stores a portal with the service account, the default favicon and one interface page; to impact analysis the
   * interface uses a document and a reCAPTCHA connected system, which the portal also names.
   */
  private static Portal portal(String stub, UserProfile serviceAccount) {
    // Document and connected system names carry the stub, so portals from different tests do not
    // share precedents.
    Document image = new Document("f-image-" + stub, "png", new byte[] {9, 8});
    bean(ContentService.class).put(image);
    String recaptcha = "f-recaptcha-" + stub;
    // The API key is stored encrypted; the deployment's captcha configuration holds it back as
    // "secret".
    bean(ConnectedSystemService.class).put(recaptcha, Map.of("recaptchaSiteKey", "site-" + stub,
        "recaptchaProjectId", "project", "recaptchaAPIKey", bean(InternalEncryptionService.class).encryptToString("secret")));
    PortalPage page = new PortalPage();
    page.setObjectUuid("f-interface-" + stub);
    Portal portal = new Portal();
    portal.setName("Portal " + stub);
    portal.setUrlStub(stub);
    portal.setServiceAccountUuid(serviceAccount.getUuid());
    portal.setRecaptchaConnectedSystemUuid(recaptcha);
    portal.setPages(List.of(page));
    // "test" plus the stub is the prefix that private publishing puts before the URL stub, giving
    // "testf-private-f-private".
    portal.getPublishInfo().setTestUuid("test" + stub);
    portal.getPublishInfo().getAuditInfo().setUpdatedBy(bean(UserService.class).getUserRef(UserStore.ADMINISTRATOR));
    PORTALS.put(portal);
    // Portal to interface, interface to document and connected system: these references make the
    // document's file land in the bundle and the connected system appear under platformIds.
    DesignObjectSearchService ia = bean(DesignObjectSearchService.class);
    TypedUuid ui = new TypedUuid(IaType.INTERFACE, page.getObjectUuid());
    ia.addReference(new TypedUuid(IaType.PORTAL, portal.getUuid()), ui, null);
    ia.addReference(ui, new TypedUuid(IaType.DOCUMENT, image.getUuid()), null);
    ia.addReference(ui, new TypedUuid(IaType.CONNECTED_SYSTEM, recaptcha), null);
    return portal;
  }

  /** The reaction's result, called as the designer calls it: with the portal and its branding. */
  private static ImmutableDictionary publish(Portal portal) throws Exception {
    // Set on every call, because publishDeploysThePortalOrQueuesIt turns it off and the host is
    // shared between tests.
    toggle(DIRECT_PUBLISH_TOGGLE, true);
    // brandingMap derives the branding from the same bound portal, so both reaction inputs come
    // from one binding.
    return react("prtl_publish_publishPortalReaction(a!map(portalObject: ri!portal, "
        + "branding: a!prtl_util_brandingMap(portalObject: ri!portal)))", portal);
  }

  private static ImmutableDictionary react(String expression, Portal portal) throws Exception {
    AppianBindings bindings = new AppianBindings();
    // The portal is converted anew on each call, so changes made to the Portal object after
    // storing it, such as a new hostname or stub, reach the reaction.
    bindings.set(new Id(Domain.RI, "portal"), PortalDtoConverters.toDto(portal, bean(UserService.class), Locale.US,
        bean(PublishingErrorTransformerRegistry.class)).toValue());
    // The reactions called here return dictionaries, so this cast holds for every expression this
    // class passes.
    return (ImmutableDictionary) HostContext.eval(expression, bindings).getValue();
  }

  private static Record publishInfo(ImmutableDictionary result) {
    return (Record) result.get("portalPublishInfo").getValue();
  }

  private static Deployment deployment(Portal portal) {
    // The deployment is found by the serverless webapp uuid the publish stored in the portal's
    // publish info.
    return PAS.getDeployment(PORTALS.getPublishInfoByPortalUuid(portal.getUuid()).getServerlessWebappUuid());
  }

  private static ApiKeyEntity key(String stub) throws Exception {
    return bean(ApiKeyService.class).getToken(ApiKeyOwner.APPIAN_PORTALS, stub);
  }

  private static List<String> entries(byte[] zip) throws IOException {
    List<String> names = new ArrayList<>();
    try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
      // Reads entries until getNextEntry returns null, keeping only their names.
      for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
        names.add(entry.getName());
      }
    }
    return names;
  }

  @Test
  void portalExistsForAStoredUrlStub() throws Exception {
    portal("f-exists", SA);
    assertEquals("true", eval("prtl_db_doesPortalExist(urlStub: \"f-exists\")"));
    // An unknown stub gives false rather than an error.
    assertEquals("false", eval("prtl_db_doesPortalExist(urlStub: \"f-missing\")"));
  }

  @Test
  void brandingDefaults() throws Exception {
    String defaults = eval("prtl_designer_getPortalBrandingDefaults()");
    // The printed dictionary must start with the two colours, so the field order is part of the
    // check.
    assertTrue(defaults.startsWith("{accentColor: \"#2322F0\", headerBarColor: \"#0F203A\""), defaults);
    assertTrue(defaults.contains("faviconUuid: \"SYSTEM_CONTENT_SITES_DEFAULT_FAVICON\""), defaults);
  }

  @Test
  void domainsAndPublishHostFromSettings() throws Exception {
    // The domains are given comma-separated with a space and come back trimmed; both properties
    // are cleared in finally so later tests see the defaults.
    System.setProperty("portals.validDomains", "a.example.com, b.example.com");
    System.setProperty("portals.hostnameForPublish", "p.example.com");
    try {
      assertEquals("{\"a.example.com\", \"b.example.com\"}", eval("prtl_util_getPortalDomainList()"));
      assertEquals("p.example.com", eval("prtl_util_getPortalHostnameForPublish()"));
    } finally {
      System.clearProperty("portals.validDomains");
      System.clearProperty("portals.hostnameForPublish");
    }
  }

  @Test
  void i18nSettingsOfTheAdminConsole() throws Exception {
    GlobalizationService globalization = bean(GlobalizationService.class);
    globalization.putLocale(Locale.US, true);
    globalization.putCalendar("ISO", true);
    globalization.putTimeZone("Asia/Tokyo", true);
    // The Tokyo zone prints with its GMT offset and English display name, the locale as "English
    // (United States)".
    assertEquals("{localeId: \"en_US\", displayableLocale: \"English (United States)\", timeZoneId: \"Asia/Tokyo\", "
        + "displayableTimeZone: \"(GMT+09:00) Japan Standard Time\", calendarId: \"ISO\", displayableCalendar: \"ISO\"}",
        eval("prtl_publish_getI18NSettingsFromAdminConsole()"));
  }

  @Test
  void logsUrlWithAndWithoutMaxEvents() throws Exception {
    // Choice 3 gives 1440 minutes on the shortened endpoint; with maxEvents set, the full logs
    // endpoint is used, and choice 9 gives 15 minutes.
    assertEquals("http://localhost:8080/suite/rest/a/portals/p-1/logs/shortened?intervalDuration=1440",
        eval("prtl_publish_getLogsUrl(portalId: \"p-1\", logRangeChoice: 3)"));
    assertEquals("http://localhost:8080/suite/rest/a/portals/p-1/logs?intervalDuration=15&maxEvents=50",
        eval("prtl_publish_getLogsUrl(portalId: \"p-1\", logRangeChoice: 9, maxEvents: 50)"));
  }

  @Test
  void deployedPortalInfo() throws Exception {
    bean(GlobalizationService.class).putTimeZone("Europe/Paris", false);
    bean(GlobalizationService.class).putLocale(Locale.US, false);
    // One deployment is published now and one ten minutes ago; the function reports the older
    // one's PUBLISHED status as ERROR, and both carry the same i18n info.
    PAS.putPortal("f-fresh", new PortalDetails(PortalStatus.PUBLISHED, OffsetDateTime.now().toString(), "en_US", "ISO",
        "Europe/Paris"));
    PAS.putPortal("f-stale", new PortalDetails(PortalStatus.PUBLISHED, OffsetDateTime.now().minusMinutes(10).toString(),
        "en_US", "ISO", "Europe/Paris"));
    String i18n = "portalI18NInfo: {localeId: \"en_US\", displayableLocale: \"English (United States)\", timeZoneId: "
        + "\"Europe/Paris\", displayableTimeZone: \"(GMT+01:00) Central European Standard Time\", calendarId: \"ISO\", "
        + "displayableCalendar: \"ISO\"}}";
    assertEquals("{portalStatus: \"PUBLISHED\", " + i18n,
        eval("prtl_publish_getPortalInfoFromPortalAdminService(serverlessWebappUuid: \"f-fresh\")"));
    assertEquals("{portalStatus: \"ERROR\", " + i18n,
        eval("prtl_publish_getPortalInfoFromPortalAdminService(serverlessWebappUuid: \"f-stale\")"));
    // An unknown webapp uuid yields null fields rather than an error.
    assertTrue(eval("prtl_publish_getPortalInfoFromPortalAdminService(serverlessWebappUuid: \"f-unknown\")")
        .startsWith("{portalStatus: null, portalI18NInfo: {localeId: null,"));
  }

  @Test
  void publishDeploysThePortalOrQueuesIt() throws Exception {
    // Adding German makes de_DE appear among the deployment's enabled locales.
    bean(GlobalizationService.class).putLocale(Locale.GERMANY, false);
    Portal portal = portal("f-publish", SA);
    ImmutableDictionary result = publish(portal);
    assertTrue(result.get("success").booleanValue());
    Deployment deployment = deployment(portal);
    assertEquals("f-publish", deployment.getUrlStub());
    List<String> entries = entries(deployment.getBundle());
    // The bundle holds the interface as XML and the document's file under a folder named by a
    // 36-character uuid.
    assertTrue(entries.contains("interface/f-interface-f-publish.xml"), entries.toString());
    assertTrue(entries.stream().anyMatch(name -> name.matches("content/[-0-9a-f]{36}/file\\.png")), entries.toString());
    // The favicon is the only asset sent, and its bytes are the default favicon's, since the
    // portal names no other.
    assertEquals(Set.of("favicon_file"), deployment.getAssets().keySet());
    assertTrue(Arrays.equals(documentBytes("SYSTEM_CONTENT_SITES_DEFAULT_FAVICON"), deployment.getAssets().get("favicon_file")));
    Map<String, Object> configuration = deployment.getConfiguration();
    assertEquals(SA.getUuid(), configuration.get("service_account_uuid"));
    assertEquals(SA.getUsername(), configuration.get("service_account_name"));
    assertEquals("localhost", configuration.get("hostname"));
    assertTrue(configuration.get("api_key") instanceof String);
    // platformIds maps each connected system uuid to the id of its current version.
    assertEquals(Map.of("f-recaptcha-f-publish",
            bean(ConnectedSystemService.class).getVersion("f-recaptcha-f-publish", ContentConstants.VERSION_CURRENT).getId()),
        configuration.get("platformIds"));
    assertEquals(Map.of("configurations", Map.of("recaptchaAPIKey", "secret", "recaptchaProjectId", "project",
        "recaptchaSiteKey", "site-f-publish")), configuration.get("captcha"));
    // pwaEnabled is sent as the string "false", nested under branding configurations.
    assertEquals("false", ((Map<?, ?>) ((Map<?, ?>) configuration.get("branding")).get("configurations")).get("pwaEnabled"));
    assertTrue(((Set<?>) configuration.get("enabled_locales")).contains("de_DE"));
    Record info = publishInfo(result);
    assertEquals(deployment.getPortalId(), info.get("serverlessWebappUuid"));
    // The full URL is https, the hostname "localhost" and the stub.
    assertEquals("https://localhost/f-publish", info.get("lastFullUrl"));
    assertEquals("PUBLISH_REQUEST_SENT", info.get("status"));

    // The toggle is now off, so this reaction sends a publishing message; the checks below expect
    // exactly one V1 token with target tag 1 and MANUAL_PUBLISH, and the same tag stored on the
    // publish info.
    toggle(DIRECT_PUBLISH_TOGGLE, false);
    writeLock(0, 0, Set.of());
    received(PUBLISHING);
    Portal queued = portal("f-queued", SA);
    assertTrue(react("prtl_publish_publishPortalReaction(a!map(portalObject: ri!portal, branding: a!map()))", queued)
        .get("success").booleanValue());
    assertEquals(List.of(PortalPublishingMessageToken.fromV1(queued.getUuid(), UserStore.findUser(UserStore.ADMINISTRATOR)
        .getUuid(), 1L, false, null, PublishReason.MANUAL_PUBLISH)), received(PUBLISHING));
    assertEquals(1L, PORTALS.getPublishInfoByPortalUuid(queued.getUuid()).getTargetTag());
  }

  @Test
  void bundleOverTheSizeLimitNamesItsLargestDocumentToThoseWhoMayViewIt() throws Exception {
    // Random bytes from a fixed seed, 26 MB in all, one MB over the 25 MB limit.
    byte[] bytes = new byte[26 * 1048576];
    new Random(1).nextBytes(bytes);
    Document manual = new Document("f-manual", "pdf", bytes);
    // Stored with only the administrator as viewer, so the designer's error names the manual by
    // uuid rather than by name.
    bean(ContentService.class).put(manual, UserStore.ADMINISTRATOR);
    UserStore.putUser("f-designer", true, SystemRole.DESIGNER.getGroupUuid());
    Portal portal = portal("f-large", SA);
    // The designer gets the editor role on the portal, but still cannot view the manual.
    portal.setRoleMap(Map.of("editor", Set.of("f-designer")));
    bean(DesignObjectSearchService.class).addReference(new TypedUuid(IaType.INTERFACE, "f-interface-f-large"),
        new TypedUuid(IaType.DOCUMENT, manual.getUuid()), null);
    String limit = "larger than the limit of 25 MB. Its largest items: ";
    // As administrator the largest item is named "f-manual (26.00 MB)".
    assertTrue(publish(portal).get("errorMessage").toString().contains(limit + "f-manual (26.00 MB)"));
    assertTrue(SpringSecurityContextHelper.runAs("f-designer", () -> publish(portal)).get("errorMessage").toString()
        .contains(limit + manual.getUuid() + " (26.00 MB)"));
  }

  @Test
  void publishingErrors() throws Exception {
    Portal portal = portal("f-errors", SA);
    // An active user in no group, refused permission to publish.
    String outsider = UserStore.putUser("f-outsider", true).getUsername();
    assertEquals("You do not have permission to publish this portal.",
        SpringSecurityContextHelper.runAs(outsider, () -> publish(portal)).get("errorMessage").toString());
    // A hostname outside the valid domains is refused before anything is deployed.
    portal.setHostname("f-elsewhere.example.com");
    assertEquals("The hostname is not a valid portal domain.", publish(portal).get("errorMessage").toString());
    Portal missingIcon = portal("f-missing-icon", SA);
    missingIcon.setPwaEnabled(true);
    // A PWA icon uuid with no document behind it gives the branding-asset error.
    missingIcon.setPwaIconUuid("f-gone-icon");
    assertEquals("A branding asset of the portal was not found.", publish(missingIcon).get("errorMessage").toString());

    // An inactive service account makes publishing fail and stores the error; the next publish
    // returns it as mostRecentError, and since nothing was deployed, no webapp uuid is stored.
    Portal inactive = portal("f-inactive", UserStore.putUser("f-inactive-account", false, SERVICE_ACCOUNTS));
    ImmutableDictionary failed = publish(inactive);
    assertFalse(failed.get("success").booleanValue());
    assertEquals("The service account of the portal is inactive.", failed.get("errorMessage").toString());
    // The error stored by that publish is the portal's most recent one, read back by the next publish.
    Record stored = (Record) publishInfo(publish(inactive)).get("mostRecentError");
    assertEquals("The service account of the portal is inactive.", stored.get("message"));
    assertEquals("PUBLISH", stored.get("type"));
    assertNull(PORTALS.getPublishInfoByPortalUuid(inactive.getUuid()).getServerlessWebappUuid());
  }

  @Test
  void clearMostRecentError() throws Exception {
    Portal portal = portal("f-clear", UserStore.putUser("f-clear-account", false, SERVICE_ACCOUNTS));
    // This publish fails on the inactive account, leaving an error to clear.
    publish(portal);
    assertTrue(PORTALS.getPublishInfoByPortalUuid(portal.getUuid()).getMostRecentErrorJson() != null);
    // The reaction prints as an empty string, and the stored error JSON becomes null.
    assertEquals("", eval("prtl_publish_clearMostRecentErrorReaction(\"" + portal.getUuid() + "\")"));
    assertNull(PORTALS.getPublishInfoByPortalUuid(portal.getUuid()).getMostRecentErrorJson());
  }

  @Test
  void unpublishDeletesTheDeploymentAndRevokesTheKey() throws Exception {
    Portal portal = portal("f-unpublish", SA);
    // Publishes first, so there is a deployment to delete and an active key to revoke.
    String deployed = publishInfo(publish(portal)).get("serverlessWebappUuid").toString();
    ImmutableDictionary result = react("prtl_publish_unpublishPortalReaction(a!map(portalObject: ri!portal))", portal);
    assertTrue(result.get("success").booleanValue());
    assertEquals(PortalStatus.DELETED, PAS.getPortal(deployed).getStatus());
    Record info = publishInfo(result);
    assertEquals("UNPUBLISH_REQUEST_SENT", info.get("status"));
    // The unpublish clears both the full URL and the computed stub.
    assertNull(info.get("lastFullUrl"));
    assertNull(info.get("lastComputedUrlStub"));
    assertFalse(key("f-unpublish").isActive());
  }

  @Test
  void apiKeyReusedUntilStubOrAccountChanges() throws Exception {
    Portal portal = portal("f-keys", SA);
    publish(portal);
    ApiKeyEntity first = key("f-keys");
    // The key is found by owner and URL stub; its alias begins with the stub.
    assertTrue(first.getAlias().startsWith("Portal API Key for f-keys ("), first.getAlias());
    publish(portal);
    // Publishing again with the same stub and account keeps the same key id.
    assertEquals(first.getId(), key("f-keys").getId());
    assertTrue(key("f-keys").isActive());

    // A different service account gives a new active key for the same stub; a new stub then
    // deactivates the old stub's key.
    portal.setServiceAccountUuid(OTHER_SA.getUuid());
    publish(portal);
    ApiKeyEntity second = key("f-keys");
    assertNotEquals(first.getId(), second.getId());
    assertTrue(second.isActive());
    portal.setUrlStub("f-keys-renamed");
    publish(portal);
    assertFalse(key("f-keys").isActive());
    assertTrue(key("f-keys-renamed").isActive());
  }

  // Branches the publish rests on.

  @Test
  void updateOfADeploymentTheServiceNoLongerKnowsCreatesIt() throws Exception {
    Portal portal = portal("f-lost", SA);
    // Deleting the deployment on the service side makes the next publish's update miss it; that
    // publish creates a new deployment with a new webapp uuid and reports
    // REPUBLISH_REQUEST_WITH_SAME_URL_SENT.
    String lost = publishInfo(publish(portal)).get("serverlessWebappUuid").toString();
    PAS.deletePortal(lost);
    Record info = publishInfo(publish(portal));
    assertNotEquals(lost, info.get("serverlessWebappUuid"));
    assertEquals("REPUBLISH_REQUEST_WITH_SAME_URL_SENT", info.get("status"));
    assertEquals(PortalStatus.PUBLISHED, PAS.getPortal(info.get("serverlessWebappUuid").toString()).getStatus());
    assertTrue(deployment(portal).getConfiguration().get("api_key") instanceof String);
  }

  @Test
  void privatePublishingPrefixesTheStub() throws Exception {
    // In private mode the URL stub becomes the test uuid, a hyphen and the stub; the precedent
    // stub map and the API key use that prefixed stub too; the property is cleared in finally.
    System.setProperty("portals.publishPrivate", "true");
    try {
      Portal portal = portal("f-private", SA);
      publish(portal);
      Deployment deployment = deployment(portal);
      assertEquals("testf-private-f-private", deployment.getUrlStub());
      assertEquals(Map.of(portal.getUuid(), "testf-private-f-private"),
          deployment.getConfiguration().get("precedent_portal_url_stub_map"));
      assertTrue(key("testf-private-f-private").isActive());
    } finally {
      System.clearProperty("portals.publishPrivate");
    }
  }
}
