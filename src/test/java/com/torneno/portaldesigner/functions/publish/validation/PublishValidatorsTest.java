/*
 * Runs each PortalValidator bean from the host context on a PortalDto and export data built here,
 * whose precedents each have one dependent. Each test checks the error code, then the message each
 * kind of user reads through text, which translates the error under the registry's sanitizers
 * while running as that user. The same failing result reads differently for the administrator, for
 * a designer and for a user in no group: names the reader may not view are replaced by counts or
 * uuids. Fixtures are stored in the shared host under "v-" names.
 */
package com.torneno.portaldesigner.functions.publish.validation;

import static com.torneno.portaldesigner.HostContext.bean;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.plugin.PluginState;
import com.torneno.ag.UserStore;
import com.torneno.common.monitoring.ProductMetricsAggregatedDataCollector;
import com.torneno.connectedsystems.ConnectedSystemService;
import com.torneno.core.data.Record;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.cdt.PortalDtoConstants;
import com.torneno.core.expr.portable.cdt.PortalPageDtoConstants;
import com.torneno.ix.analysis.index.IaType;
import com.torneno.ix.analysis.index.TypedUuid;
import com.torneno.plugins.ContainerManager;
import com.torneno.portal.persistence.PrecedentInfo;
import com.torneno.portaldesigner.HostContext;
import com.torneno.portaldesigner.error.PublishingError;
import com.torneno.portaldesigner.error.PublishingErrorTransformerRegistry;
import com.torneno.portaldesigner.functions.publish.PortalExportData;
import com.torneno.record.domain.ReadOnlyRecordTypeDefinition;
import com.torneno.record.service.RecordTypeDefinitionService;
import com.torneno.security.acl.Role;
import com.torneno.security.acl.RoleMapEntry;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.security.authz.SystemRole;
import com.torneno.suiteapi.common.LocaleString;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.knowledge.Document;
import com.torneno.suiteapi.personalization.UserProfile;
import com.torneno.suiteapi.process.ProcessDesignService;
import com.torneno.type.cdt.value.PortalDto;
import com.torneno.type.external.config.DataStoreConfigRepository;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each validator bean of the host's context, run as the publishing manager runs it. */
class PublishValidatorsTest {
  private static final String DESIGNERS = SystemRole.DESIGNER.getGroupUuid();
  /**
   * The one active service account the validators accept; it is named by uuid on the portal and by
   * username in access lists.
   */
  private static final UserProfile SA = UserStore.putUser("v-service-account", true, SystemRole.SERVICE_ACCOUNT.getGroupUuid());
  private static final String ADMIN = UserStore.ADMINISTRATOR;
  private static final String DESIGNER = UserStore.putUser("v-designer", true, DESIGNERS).getUsername();
  /**
   * An active user in no group, who is shown only counts.
   */
  private static final String OUTSIDER = UserStore.putUser("v-outsider", true).getUsername();
  private static final int MB = 1048576;

  @TempDir
  static File dir;

  private static PortalValidationResult validate(Class<? extends PortalValidator> validator, PortalDto portal,
      PortalExportData data) {
    // Every validator runs with false and the test uuid "test", so results depend only on the
    // portal and the data.
    return bean(validator).validatePortal(data, portal, false, Optional.of("test"));
  }

  private static String code(PortalValidationResult result) {
    // Null for a valid result, so assertNull reads as "passes".
    return result.isValid() ? null : result.getErrorCode().toString();
  }

  /** The error's text as the manager gives it to the user, through the host's sanitizers. */
  private static String text(PortalValidationResult result, String user) {
    // Carries over the code, parameters and info map into a PUBLISH error, then translates it in
    // US English while running as the user, so the sanitizers see that user's view rights.
    PublishingError error = new PublishingError(result.getErrorCode(), Arrays.asList(result.getErrorMsgParams()),
        PublishingError.ErrorType.PUBLISH, result.getErrorInfoMap());
    return SpringSecurityContextHelper.runAs(user,
        () -> error.getTranslatedText(Locale.US, bean(PublishingErrorTransformerRegistry.class)));
  }

  private static PortalDto portal(String serviceAccountUuid, Record... pages) {
    // Builds the portal record by reading every field name of the CDT in order from the map; only
    // pages and serviceAccountUuid are set, and absent names give null.
    Type<Record> type = Type.getType(PortalDtoConstants.QNAME);
    Map<String, Object> fields = new HashMap<>(Map.of("pages", pages));
    fields.put("serviceAccountUuid", serviceAccountUuid);
    return new PortalDto(type.valueOf(new Record(type, type.getFieldNames().stream().map(fields::get).toArray())));
  }

  private static Record page(String interfaceUuid, boolean encryptedUrlParams, String... inputs) {
    // Positional values of the page CDT: the callers pass the interface uuid first, the
    // encrypted-URL-parameter flag fourth and the input names fifth.
    return new Record(Type.getType(PortalPageDtoConstants.QNAME),
        new Object[] {interfaceUuid, false, null, encryptedUrlParams, inputs});
  }

  /** Export data whose precedents of the type are the uuids, each used by an interface. */
  private static PortalExportData data(IaType type, String... uuids) {
    return data(null, precedents(IaType.INTERFACE, type, uuids));
  }

  private static PortalExportData data(File zip, Map<TypedUuid, PrecedentInfo> precedents) {
    // Only the zip and the precedents are set; the other constructor arguments are null and an
    // empty map.
    return new PortalExportData(zip, null, precedents, Map.of());
  }

  private static Map<TypedUuid, PrecedentInfo> precedents(IaType dependentType, IaType type, String... uuids) {
    // LinkedHashMap keeps the given order, and the maps can be merged with putAll to mix dependent
    // types in one test.
    Map<TypedUuid, PrecedentInfo> precedents = new LinkedHashMap<>();
    for (String uuid : uuids) {
      PrecedentInfo info = new PrecedentInfo();
      // Every precedent has the single dependent "v-dependent" of the given type; for record types
      // and data stores, that type decides whether the precedent is checked.
      info.addDependent(new TypedUuid(dependentType, "v-dependent"));
      precedents.put(new TypedUuid(type, uuid), info);
    }
    return precedents;
  }

  @Test
  void dataStoresTheServiceAccountCannotView() {
    DataStoreConfigRepository dataStores = bean(DataStoreConfigRepository.class);
    // The orders store is viewable by the service account's username, the audit store only by the
    // designers group.
    String visible = dataStores.put("v-orders", "jdbc/orders", SA.getUsername()).getUuid();
    String hidden = dataStores.put("v-audit", "jdbc/audit", DESIGNERS).getUuid();
    String metric = "test.publish.failure.serviceAccount.insufficientPermission";
    // Read first, so the later check counts only the failure of this validation.
    long failures = ProductMetricsAggregatedDataCollector.getCount(metric);

    assertNull(code(validate(ServiceAccountDataStoreAccessValidator.class, portal(SA.getUuid()), data(IaType.DATA_STORE, visible))));
    assertEquals("PRTL_SERVICE_ACCOUNT", code(validate(ServiceAccountDataStoreAccessValidator.class, portal(SA.getUuid()),
        data(IaType.DATA_STORE, visible, hidden))));
    assertEquals(failures + 1, ProductMetricsAggregatedDataCollector.getCount(metric));
    // With no service account, even a visible store fails with the same code.
    assertEquals("PRTL_SERVICE_ACCOUNT", code(validate(ServiceAccountDataStoreAccessValidator.class, portal(null),
        data(IaType.DATA_STORE, visible))));
  }

  @Test
  void processModelsTheServiceAccountCannotStart() {
    ProcessDesignService processes = bean(ProcessDesignService.class);
    // Apply lists the service account in the last set, Review lists only the designers group, and
    // Payroll lists no one.
    processes.put("v-pm-apply", new LocaleString(Map.of(Locale.ENGLISH, "Apply")), Set.of(), Set.of(SA.getUsername()));
    processes.put("v-pm-review", new LocaleString(Map.of(Locale.ENGLISH, "Review")), Set.of(DESIGNERS), Set.of());
    processes.put("v-pm-payroll", new LocaleString(Map.of(Locale.ENGLISH, "Payroll")), Set.of(), Set.of());
    Class<ServiceAccountProcessModelAccessValidator> validator = ServiceAccountProcessModelAccessValidator.class;

    assertNull(code(validate(validator, portal(SA.getUuid()), data(IaType.PROCESS_MODEL, "v-pm-apply"))));
    // An empty uuid counts as no account selected, a different code from an access failure.
    assertEquals("PRTL_NO_USER_SELECTED_PROCESS_MODEL_ERROR_KEY",
        code(validate(validator, portal(""), data(IaType.PROCESS_MODEL, "v-pm-apply"))));
    PortalValidationResult failed = validate(validator, portal(SA.getUuid()),
        data(IaType.PROCESS_MODEL, "v-pm-apply", "v-pm-review", "v-pm-payroll"));
    assertEquals("PRTL_YES_DESIGNER_NO_SERVICE_ACCOUNT_PROCESS_MODEL_PERMISSIONS_PLURAL_ERROR_KEY", code(failed));
    // The administrator reads both hidden names, Payroll then Review; a designer reads only Review
    // and a count; the outsider reads only the count.
    assertEquals("The service account cannot start the process models Payroll, Review.", text(failed, ADMIN));
    assertEquals("The service account cannot start the process models Review and one more.", text(failed, DESIGNER));
    assertEquals("The service account cannot start 2 process models.", text(failed, OUTSIDER));
  }

  @Test
  void recordTypesTheServiceAccountCannotSee() {
    RecordTypeDefinitionService recordTypes = bean(RecordTypeDefinitionService.class);
    // Each entry lists users by id, then groups; the service account views Cases, designers view
    // Claims, and no one views Ledger.
    RoleMapEntry serviceAccountViews = new RoleMapEntry(new Role("record_type_viewer"), Set.of(SA.getId()), Set.of());
    RoleMapEntry designersView = new RoleMapEntry(new Role("record_type_viewer"), Set.of(), Set.of(DESIGNERS));
    recordTypes.put(new ReadOnlyRecordTypeDefinition("v-rt-cases", "Cases", false, List.of(serviceAccountViews)));
    recordTypes.put(new ReadOnlyRecordTypeDefinition("v-rt-claims", "Claims", false, List.of(designersView)));
    recordTypes.put(new ReadOnlyRecordTypeDefinition("v-rt-ledger", "Ledger", false, List.of()));
    Class<ServiceAccountRecordTypeAccessValidator> validator = ServiceAccountRecordTypeAccessValidator.class;

    // A record type used only by record types is not checked; one that is gone is logged and passed.
    Map<TypedUuid, PrecedentInfo> passing = precedents(IaType.INTERFACE, IaType.RECORD_TYPE, "v-rt-cases", "v-rt-gone");
    passing.putAll(precedents(IaType.RECORD_TYPE, IaType.RECORD_TYPE, "v-rt-ledger"));
    assertNull(code(validate(validator, portal(SA.getUuid()), data(null, passing))));
    assertEquals("PRTL_NO_USER_SELECTED_RECORD_TYPE_ERROR_KEY",
        code(validate(validator, portal(null), data(IaType.RECORD_TYPE, "v-rt-cases"))));
    PortalValidationResult failed = validate(validator, portal(SA.getUuid()),
        data(IaType.RECORD_TYPE, "v-rt-cases", "v-rt-claims", "v-rt-ledger"));
    assertEquals("PRTL_YES_DESIGNER_NO_SERVICE_ACCOUNT_RECORD_TYPE_PERMISSIONS_PLURAL_ERROR_KEY", code(failed));
    assertEquals("The service account cannot see the record types Claims, Ledger.", text(failed, ADMIN));
    assertEquals("The service account cannot see the record types Claims and one more.", text(failed, DESIGNER));
    assertEquals("The service account cannot see 2 record types.", text(failed, OUTSIDER));
    // Ledger is hidden from the designer as well, so the single hidden item is only counted, in
    // the singular wording.
    PortalValidationResult one = validate(validator, portal(SA.getUuid()), data(IaType.RECORD_TYPE, "v-rt-ledger"));
    assertEquals("The service account cannot see one record type.", text(one, DESIGNER));
  }

  @Test
  void portalReferencesAndEncryptedParametersNeedAServiceAccount() {
    Class<ServiceAccountPortalReferenceAccessValidator> validator = ServiceAccountPortalReferenceAccessValidator.class;
    // Two referenced portals; with no service account this alone fails even without pages.
    PortalExportData twoPortals = data(IaType.PORTAL, "v-portal-a", "v-portal-b");

    // With a service account, encrypted parameters and portal references both pass.
    assertNull(code(validate(validator, portal(SA.getUuid(), page("v-if", true, "id")), twoPortals)));
    assertNull(code(validate(validator, portal(null, page("v-if", true), page("v-if", false, "id")),
        data(IaType.PORTAL, "v-portal-a"))));
    assertEquals("PRTL_SERVICE_ACCOUNT_PORTAL", code(validate(validator, portal(null, page("v-if", true, "id")),
        data(IaType.PORTAL, "v-portal-a"))));
    assertEquals("PRTL_SERVICE_ACCOUNT_PORTAL", code(validate(validator, portal(""), twoPortals)));
  }

  @Test
  void bundlesOverTwentyFiveMegabytesNameTheirLargestItems() throws IOException {
    // The manual is visible only to designers, so the outsider reads its uuid instead of "Manual".
    String manualUuid = uuid(bean(ContentService.class), new Document("Manual", "pdf", new byte[0]), DESIGNERS);
    // The plug-in's jar name matches the zip entry, so the item is named "Big Plugin (component
    // plug-in)".
    ContainerManager.getInstance().putPlugin("v-big-plugin", "Big Plugin", PluginState.ENABLED, new File("v-big.jar"), true);
    File small = zip("small.zip", Map.of("content/x/file.txt", 10));
    // 10 MB plus 16 MB plus 10 bytes is about 26.00 MB, over the limit; the tiny portal.xml is not
    // among the largest items listed.
    File big = zip("big.zip", Map.of("plugins/v-big.jar", 10 * MB, "content/" + manualUuid + "/file.pdf", 16 * MB,
        "portal.xml", 10));
    File notAZip = new File(dir, "broken.zip");
    // 26 MB of zeros with no zip structure: the size check still fails, but no items can be
    // listed, so the text ends at the limit.
    try (RandomAccessFile file = new RandomAccessFile(notAZip, "rw")) {
      file.setLength(26L * MB);
    }
    // The failure metric is read before validating, so the check counts only this one failure.
    String metric = "portals.publishFailure.largeBundleSize.publish";
    long failures = ProductMetricsAggregatedDataCollector.getCount(metric);

    assertNull(code(validate(AppSizeValidator.class, portal(null), data(small, Map.of()))));
    PortalValidationResult failed = validate(AppSizeValidator.class, portal(null), data(big, Map.of()));
    assertEquals("PAS_RESPONSE_STATUS_413", code(failed));
    assertEquals(failures + 1, ProductMetricsAggregatedDataCollector.getCount(metric));
    assertEquals("The portal bundle is 26.00 MB, larger than the limit of 25 MB. Its largest items: Manual (16.00 MB), "
        + "Big Plugin (component plug-in) (10.00 MB).", text(failed, ADMIN));
    assertEquals("The portal bundle is 26.00 MB, larger than the limit of 25 MB. Its largest items: " + manualUuid
        + " (16.00 MB), Big Plugin (component plug-in) (10.00 MB).", text(failed, OUTSIDER));
    Locale serverLocale = Locale.getDefault();
    // Under a German default locale the sizes still print with a dot, so the formatting does not
    // follow the server locale; the default is restored in finally.
    Locale.setDefault(Locale.GERMANY);
    try {
      assertTrue(text(validate(AppSizeValidator.class, portal(null), data(big, Map.of())), ADMIN)
          .endsWith("Its largest items: Manual (16.00 MB), Big Plugin (component plug-in) (10.00 MB)."));
    } finally {
      Locale.setDefault(serverLocale);
    }
    assertEquals("The portal bundle is 26.00 MB, larger than the limit of 25 MB.",
        text(validate(AppSizeValidator.class, portal(null), data(notAZip, Map.of())), ADMIN));
  }

  private static File zip(String name, Map<String, Integer> entrySizes) throws IOException {
    File file = new File(dir, name);
    byte[] block = new byte[MB];
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
      // No compression, so the file grows by each entry's full stated size.
      out.setLevel(Deflater.NO_COMPRESSION);
      for (Map.Entry<String, Integer> entry : entrySizes.entrySet()) {
        out.putNextEntry(new ZipEntry(entry.getKey()));
        // Writes whole 1 MB blocks and a shorter final one; a 10-byte entry is one write of 10
        // bytes.
        for (int left = entry.getValue(); left > 0; left -= block.length) {
          out.write(block, 0, Math.min(left, block.length));
        }
      }
    }
    return file;
  }

  @Test
  void dataStoresWhoseSourceIsNoConnectedSystem() {
    bean(ConnectedSystemService.class).put("v-cs-crm");
    DataStoreConfigRepository dataStores = bean(DataStoreConfigRepository.class);
    // This store's source is the connected system v-cs-crm; the other two name JDBC sources.
    String crm = dataStores.put("v-crm", "v-cs-crm").getUuid();
    String legacy = dataStores.put("v-legacy", "jdbc/legacy", DESIGNERS).getUuid();
    String other = dataStores.put("v-other", "jdbc/other", "v-nobody").getUuid();
    Class<DataSourcesValidator> validator = DataSourcesValidator.class;

    // The CRM store passes as a connected system; legacy is used only by a record type and is not
    // checked.
    Map<TypedUuid, PrecedentInfo> passing = precedents(IaType.INTERFACE, IaType.DATA_STORE, crm);
    passing.putAll(precedents(IaType.RECORD_TYPE, IaType.DATA_STORE, legacy));
    assertNull(code(validate(validator, portal(null), data(null, passing))));
    // A data store that does not exist fails with PRTL_DATA_STORE.
    assertEquals("PRTL_DATA_STORE", code(validate(validator, portal(null), data(IaType.DATA_STORE, "v-ds-gone"))));
    PortalValidationResult failed = validate(validator, portal(null), data(IaType.DATA_STORE, crm, legacy, other));
    assertEquals("PRTL_DATA_SOURCES_CAN_VIEW_ALL", code(failed));
    // The administrator reads both sources; a designer reads legacy, which designers may view,
    // plus a count for the other; the outsider reads only the count.
    assertEquals("These data sources are not connected systems: jdbc/legacy, jdbc/other.", text(failed, ADMIN));
    assertEquals("Some data sources are not connected systems: jdbc/legacy. Objects you cannot view: 1.",
        text(failed, DESIGNER));
    assertEquals("2 data sources are not connected systems.", text(failed, OUTSIDER));
  }

  @Test
  void documentsTheServiceAccountCannotSee() {
    ContentService content = bean(ContentService.class);
    String handbook = uuid(content, new Document("Handbook", "pdf", new byte[0]), SA.getUsername());
    String brochure = uuid(content, new Document("Brochure", "pdf", new byte[0]), DESIGNERS);
    String contract = uuid(content, new Document("Contract", "pdf", new byte[0]), "v-nobody");
    Class<ServiceAccountDocumentAccessValidator> validator = ServiceAccountDocumentAccessValidator.class;

    assertNull(code(validate(validator, portal(SA.getUuid()), data(IaType.DOCUMENT, handbook))));
    assertEquals("PRTL_SERVICE_ACCOUNT_DOCUMENT", code(validate(validator, portal(null), data(IaType.DOCUMENT, handbook))));
    PortalValidationResult failed = validate(validator, portal(SA.getUuid()),
        data(IaType.DOCUMENT, handbook, brochure, contract));
    assertEquals("PRTL_SERVICE_ACCOUNT_DOCUMENT_USER_CAN_SEE_ALL", code(failed));
    // Either order is accepted, since the order of the names is not fixed.
    assertTrue(Set.of("The service account cannot see these documents: Brochure, Contract.",
        "The service account cannot see these documents: Contract, Brochure.").contains(text(failed, ADMIN)));
    // The designer can view Brochure only, so Contract is counted.
    assertEquals("The service account cannot see these documents: Brochure, and 1 more.", text(failed, DESIGNER));
    assertEquals("The service account cannot see 2 documents.", text(failed, OUTSIDER));
  }

  private static String uuid(ContentService content, Document document, String viewer) {
    content.put(document, viewer);
    return document.getUuid();
  }

  @Test
  void inactiveServiceAccounts() {
    UserProfile inactive = UserStore.putUser("v-inactive-account", false, SystemRole.SERVICE_ACCOUNT.getGroupUuid());

    // No document uuids are given, so only the account is checked: a missing one passes, and only
    // an inactive one fails.
    assertNull(code(validate(ActiveServiceAccountValidator.class, portal(SA.getUuid()), data(IaType.DOCUMENT))));
    assertNull(code(validate(ActiveServiceAccountValidator.class, portal(null), data(IaType.DOCUMENT))));
    assertEquals("PRTL_SERVICE_ACCOUNT_INACTIVE",
        code(validate(ActiveServiceAccountValidator.class, portal(inactive.getUuid()), data(IaType.DOCUMENT))));
  }

  @Test
  void portalsWithoutAConfiguredPage() {
    // Nine validator beans, each run by one test of this class.
    assertEquals(9, HostContext.CONTEXT.getBeansOfType(PortalValidator.class).size());
    assertNull(code(validate(PortalPageValidator.class, portal(null, page("v-if", false)), data(IaType.DOCUMENT))));
    PortalValidationResult failed = validate(PortalPageValidator.class, portal(null, page(null, false)), data(IaType.DOCUMENT));
    assertEquals("PRTL_NO_PAGE_CONFIGURED", code(failed));
    assertEquals("The portal has no page configured.", text(failed, ADMIN));
    assertEquals("PRTL_NO_PAGE_CONFIGURED", code(validate(PortalPageValidator.class, portal(null), data(IaType.DOCUMENT))));
  }
}
