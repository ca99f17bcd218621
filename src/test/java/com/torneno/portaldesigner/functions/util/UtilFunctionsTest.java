/*
 * Tests the portal utility expression functions by evaluating expression strings through
 * HostContext.eval and comparing the rendered result, or the thrown exception, with expected text.
 * Each test first puts the users, groups, record types or content it needs into the stores reached
 * through bean(...) and UserStore. Where the caller matters, SpringSecurityContextHelper.runAs
 * sets it around the evaluation. Tests give their data distinct prefixes (sg-, rt-, sd-, u-), so
 * that a query or count in one test does not match another test's entries. The second half checks
 * argument counts and failed lookups, one function at a time.
 */
package com.torneno.portaldesigner.functions.util;

import static com.torneno.portaldesigner.HostContext.bean;
import static com.torneno.portaldesigner.HostContext.eval;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.torneno.ag.UserStore;
import com.torneno.core.data.Record;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.exceptions.ParameterCountException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.cdt.PortalPageDtoConstants;
import com.torneno.object.action.security.RoleKeyToRoleConversionMap;
import com.torneno.portaldesigner.HostContext;
import com.torneno.object.action.security.RoleMapDefinitionFacade.RoleKey;
import com.torneno.publicportal.service.PortalAdministrationService;
import com.torneno.record.domain.ReadOnlyRecordTypeDefinition;
import com.torneno.record.service.RecordTypeDefinitionService;
import com.torneno.rules.interfaces.Interface;
import com.torneno.security.acl.Role;
import com.torneno.security.acl.RoleMapEntry;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.security.authz.SystemRole;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.knowledge.Document;
import com.torneno.suiteapi.personalization.UserProfile;
import com.torneno.suiteapi.type.NamedTypedValue;
import com.torneno.type.AppianTypeLong;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

class UtilFunctionsTest {
  /**
   * Group uuids of system roles; passing one to UserStore.putUser makes that user a member of the
   * group.
   */
  private static final String DESIGNERS = SystemRole.DESIGNER.getGroupUuid();
  private static final String SERVICE_ACCOUNTS = SystemRole.SERVICE_ACCOUNT.getGroupUuid();
  /**
   * Portal page record type; page() fills its fields by position, and validatePages() builds a
   * list of it.
   */
  private static final Type<Record> PAGE = Type.getType(PortalPageDtoConstants.QNAME);

  /**
   * Read from the administration service rather than written out, so the expectations follow
   * whatever default host is configured.
   */
  private static String defaultHost() {
    return bean(PortalAdministrationService.class).getDefaultHost();
  }

  @Test
  void urlPrefixOfTheGivenOrDefaultHost() throws Exception {
    assertEquals("https://portal.example.com/", eval("prtl_util_getUrlPrefix(host: \"portal.example.com\")"));
    // With no host, or with the blank host " " below, the default host is used. The plain, a! and
    // fn! forms of the call all reach the same function.
    assertEquals("https://" + defaultHost() + "/", eval("a!prtl_util_getUrlPrefix()"));
    assertEquals("https://" + defaultHost() + "/", eval("fn!prtl_util_getUrlPrefix(host: \" \")"));
  }

  @Test
  void portalDefaultHost() throws Exception {
    assertEquals(defaultHost(), eval("prtl_util_getPortalDefaultHost()"));
  }

  @Test
  void pasStatusTransient() throws Exception {
    assertEquals("true", eval("prtl_util_isPasStatusTransient(statusName: \"PENDING_DELETE\")"));
    assertEquals("false", eval("prtl_util_isPasStatusTransient(statusName: \"PUBLISHED\")"));
    // Called with bindings to get the raw value: an empty status name gives null rather than
    // "true" or "false".
    assertNull(HostContext.eval("prtl_util_isPasStatusTransient(statusName: \"\")", new AppianBindings()).getValue());
  }

  @Test
  void suggestsServiceAccountsToDesigners() throws Exception {
    UserStore.putUser("sg-designer", true, DESIGNERS);
    UserProfile alpha = UserStore.putUser("sg-svc-alpha", true, SERVICE_ACCOUNTS);
    UserStore.putUser("sg-svc-beta", true, SERVICE_ACCOUNTS);
    UserStore.putUser("sg-alpha-person", true);
    // The upper-case "SG-SVC-AL" still matches sg-svc-alpha, so the match ignores case.
    // sg-svc-beta does not contain it, and sg-alpha-person is not a service account.
    String query = "prtl_util_suggestServiceAccountUsers(query: \"SG-SVC-AL\")";

    assertEquals("{{uuid: \"" + alpha.getUuid() + "\", username: \"sg-svc-alpha\"}}",
        SpringSecurityContextHelper.runAs("sg-designer", () -> eval(query)));
    // A caller outside the designers group is refused with this error code instead of getting an
    // empty list.
    AppianRuntimeException e = assertThrows(AppianRuntimeException.class,
        () -> SpringSecurityContextHelper.runAs("sg-alpha-person", () -> eval(query)));
    assertEquals(ErrorCode.PORTALS_SERVICE_ACCOUNT_SUGGEST_FAILED, e.getErrorCode());
  }

  @Test
  void pwaIconMustBeSquareAndLargeEnough() throws Exception {
    // An empty string means valid. 192x100 fails because it is not square, 64x64 fails because it
    // is below minLength 192, and bytes that are not an image get the file message.
    assertEquals("", validatePwaIcon(png(192, 192)));
    assertEquals("size", validatePwaIcon(png(192, 100)));
    assertEquals("size", validatePwaIcon(png(64, 64)));
    assertEquals("file", validatePwaIcon("not an image".getBytes()));
  }

  private static String validatePwaIcon(byte[] bytes) throws Exception {
    // Stores the bytes as a document and validates it by its content id.
    return validatePwaIcon(bean(ContentService.class).put(new Document("icon", "png", bytes)));
  }

  private static String validatePwaIcon(long id) throws Exception {
    // The two messages are passed in and returned as they are, so callers compare against "size"
    // and "file".
    return eval("prtl_util_validatePwaDimensions(iconId: " + id
        + ", invalidDimensionsMessage: \"size\", invalidFileMessage: \"file\", minLength: 192)");
  }

  private static byte[] png(int width, int height) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // A blank RGB image encoded as PNG; only its width and height matter to the check.
    ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
    return out.toByteArray();
  }

  @Test
  void recordTypesSeenByCallerAndAccount() throws Exception {
    // The third argument marks rt-hidden, whose name the designer is not shown in the expected
    // output.
    UserStore.putGroup("rt-sales", "Sales", false);
    UserStore.putGroup("rt-hidden", "Hidden", true);
    // The designer belongs only to rt-sales, while the account belongs to rt-sales and rt-hidden.
    UserProfile designer = UserStore.putUser("rt-designer", true, DESIGNERS, "rt-sales");
    UserProfile account = UserStore.putUser("rt-svc", true, SERVICE_ACCOUNTS, "rt-sales", "rt-hidden");
    RecordTypeDefinitionService recordTypes = bean(RecordTypeDefinitionService.class);
    // rt-b is public and grants viewer to rt-hidden. rt-a grants viewer to rt-sales and editor to
    // the account itself. rt-c grants only rt-hidden, and rt-d grants only the designer.
    recordTypes.put(recordType("rt-b", "Bills", true, role(RoleKey.VIEWER, null, "rt-hidden")));
    recordTypes.put(recordType("rt-a", "Accounts", false,
        role(RoleKey.VIEWER, null, "rt-sales"), role(RoleKey.EDITOR, account.getId(), null)));
    recordTypes.put(recordType("rt-c", "Cases", false, role(RoleKey.VIEWER, null, "rt-hidden")));
    recordTypes.put(recordType("rt-d", "Deals", false, role(RoleKey.VIEWER, designer.getId(), null)));

    // Only rt-a and rt-b are listed, rt-a first although it was put second. In rt-a, the user
    // entry has null group name and uuid and sorts before the Sales viewer. rt-b gets a default
    // entry, and its hidden group appears under a not-visible label with a null uuid. rt-c,
    // reached only through the hidden group and not public, is counted in
    // numberOfRecordTypesNotVisible. rt-d grants the account nothing and is absent.
    assertEquals("{recordTypes: {"
            + "{recordType: recordType!rt-a, recordTypeLink: \"/suite/design/record-type/rt-a\", permissionInfo: {"
            + "{groupName: null, roleName: \"editor\", groupUuid: null}, "
            + "{groupName: \"Sales\", roleName: \"viewer\", groupUuid: \"rt-sales\"}}}, "
            + "{recordType: recordType!rt-b, recordTypeLink: \"/suite/design/record-type/rt-b\", permissionInfo: {"
            + "{groupName: \"appian_internal_default\", roleName: \"viewer\", groupUuid: null}, "
            + "{groupName: \"appian_internal_not_visible\", roleName: \"viewer\", groupUuid: null}}}}, "
            + "numberOfRecordTypesNotVisible: 1}",
        SpringSecurityContextHelper.runAs("rt-designer", () -> eval("prtl_util_getRecordTypesForAccount(\"rt-svc\")")));
  }

  private static ReadOnlyRecordTypeDefinition recordType(String uuid, String name, boolean isPublic, RoleMapEntry... roles) {
    return new ReadOnlyRecordTypeDefinition(uuid, name, isPublic, List.of(roles));
  }

  private static RoleMapEntry role(RoleKey key, Long userId, String groupUuid) {
    // Maps the record type role key to its role. A null user or group becomes an empty set, so
    // each entry here grants either one user or one group.
    return new RoleMapEntry(new Role(RoleKeyToRoleConversionMap.RECORD_TYPE_ROLE_KEY_TO_ROLE.get(key)),
        userId == null ? Set.of() : Set.of(userId), groupUuid == null ? Set.of() : Set.of(groupUuid));
  }

  @Test
  void serviceAccountDetails() throws Exception {
    UserProfile active = UserStore.putUser("sd-active", true, SERVICE_ACCOUNTS);
    UserProfile inactive = UserStore.putUser("sd-inactive", false, SERVICE_ACCOUNTS);
    assertEquals("{username: \"sd-active\", isValid: true}", serviceAccountDetails(active.getUuid()));
    assertEquals("{username: \"sd-inactive\", isValid: false}", serviceAccountDetails(inactive.getUuid()));
    // An empty uuid yields a null username but still counts as valid.
    assertEquals("{username: null, isValid: true}", serviceAccountDetails(""));
  }

  private static String serviceAccountDetails(String uuid) throws Exception {
    return eval("prtl_util_getServiceAccountDetails(serviceAccountUuid: \"" + uuid + "\")");
  }

  @Test
  void portalPagesNeedAnInterface() throws Exception {
    // A group page without an interface plus a page with one is valid. An empty list gives valid
    // false with no invalidUuids field, and two empty groups are still valid.
    assertEquals("{invalidUuids: {}, valid: true}", validatePages(page(null, true), page("ui-1", false)));
    assertEquals("{valid: false}", validatePages());
    assertEquals("{invalidUuids: {}, valid: true}", validatePages(page(null, true), page(null, true)));
  }

  private static Record page(String objectUuid, boolean isGroup, Record... children) {
    // Field order follows the page type: objectUuid, isGroup, children, then two fields left null.
    return new Record(PAGE, new Object[] {objectUuid, isGroup, children, null, null});
  }

  private static String validatePages(Record... pages) throws Exception {
    AppianBindings bindings = new AppianBindings();
    // The pages are bound as rule input ri!pages, because a list of records cannot be written as
    // an expression literal.
    bindings.set(new Id(Domain.RI, "pages"), PAGE.<Record[]>listOf().valueOf(pages));
    return HostContext.eval("prtl_util_getPortalPageValidationMap(portalPages: ri!pages)", bindings).toString();
  }

  @Test
  void interfacesWithoutParametersByName() throws Exception {
    ContentService contents = bean(ContentService.class);
    Interface b = new Interface("B form", new NamedTypedValue[0]);
    Interface a = new Interface("A form", new NamedTypedValue[0]);
    // A and B have no parameters, C has one, D has null parameters and E is a plain document. Ids
    // are kept in put order for the call below.
    long[] ids = {contents.put(b), contents.put(a),
        contents.put(new Interface("C form", new NamedTypedValue[] {new NamedTypedValue("x", AppianTypeLong.STRING)})),
        contents.put(new Interface("D form", null)),
        contents.put(new Document("E doc", "txt", new byte[0]))};
    // Only A and B survive, as uuids ordered A before B by name even though B was stored first.
    assertEquals("{\"" + a.getUuid() + "\", \"" + b.getUuid() + "\"}", eval("prtl_util_filterInvalidInterfaces(interfaceIds: {"
        + ids[0] + ", " + ids[1] + ", " + ids[2] + ", " + ids[3] + ", " + ids[4] + "})"));
  }

  // Branches, by function: argument counts and failed lookups.

  @Test
  void urlPrefixTakesAtMostAHost() {
    // Two positional arguments are one more than the optional host allows.
    assertThrows(ParameterCountException.class, () -> eval("prtl_util_getUrlPrefix(\"a\", \"b\")"));
  }

  @Test
  void pasStatusTransientNeedsAKnownStatus() {
    assertThrows(ParameterCountException.class, () -> eval("prtl_util_isPasStatusTransient()"));
    // An unknown name throws, unlike the empty name above, which gives null.
    assertThrows(IllegalArgumentException.class, () -> eval("prtl_util_isPasStatusTransient(statusName: \"GONE\")"));
  }

  @Test
  void suggestNeedsAQuery() {
    assertThrows(ParameterCountException.class, () -> eval("prtl_util_suggestServiceAccountUsers()"));
  }

  @Test
  void pwaIconNeedsFourArgumentsAndAStoredDocument() throws Exception {
    assertThrows(ParameterCountException.class, () -> eval("prtl_util_validatePwaDimensions(1, \"size\", \"file\")"));
    // An id that was never stored gets the file message rather than an exception.
    assertEquals("file", validatePwaIcon(Integer.MAX_VALUE));
  }

  @Test
  void recordTypesNeedAnAccountAndKnownGroups() {
    assertThrows(ParameterCountException.class, () -> eval("prtl_util_getRecordTypesForAccount()"));
    // The account belongs to rt-missing, which UserStore never created, so resolving that group's
    // name fails.
    UserStore.putUser("rt-lost", true, SERVICE_ACCOUNTS, "rt-missing");
    bean(RecordTypeDefinitionService.class).put(recordType("rt-e", "Estates", false, role(RoleKey.VIEWER, null, "rt-missing")));
    assertThrows(IllegalStateException.class, () -> eval("prtl_util_getRecordTypesForAccount(\"rt-lost\")"));
  }

  @Test
  void permissionEntriesOfTheSameKindAndRoleAreEqualInTheirOrder() {
    // The label used for the all-other-users entry, compared here against a null group.
    String everyone = GetRecordTypesForAccount.DEFAULT_ALL_OTHER_USERS_LABEL;
    assertEquals(0, new PermissionInfo(null, "viewer").compareTo(new PermissionInfo(null, "viewer")));
    assertEquals(0, new PermissionInfo(everyone, "viewer").compareTo(new PermissionInfo(everyone, "viewer")));
    // An everyone entry sorts before a null-group entry (-1) even though "viewer" follows "admin".
    assertEquals(-1, new PermissionInfo(everyone, "viewer").compareTo(new PermissionInfo(null, "admin")));
  }

  @Test
  void unknownServiceAccountCountsAsValid() throws Exception {
    // An unknown uuid is handled like the empty one: null username, valid true.
    assertEquals("{username: null, isValid: true}", serviceAccountDetails("no-such-uuid"));
  }

  @Test
  void nestedPagesCount() throws Exception {
    // Children of a group are checked as well. One child that is not a group and has no interface
    // makes the whole list invalid.
    assertEquals("{invalidUuids: {}, valid: true}", validatePages(page(null, true, page("ui-2", false))));
    assertEquals("{valid: false}", validatePages(page(null, true, page(null, false)), page(null, true)));
  }

  @Test
  void filterNeedsStoredContentTheUserMayView() {
    assertThrows(ParameterCountException.class, () -> eval("prtl_util_filterInvalidInterfaces()"));
    // Stored for u-nobody, so u-designer, created below with no groups, cannot view it.
    Long hidden = bean(ContentService.class).put(new Interface("Hidden form", new NamedTypedValue[0]), "u-nobody");
    String designer = UserStore.putUser("u-designer", true).getUsername();
    // An id that was never stored and an interface the caller may not view fail with the same
    // message.
    for (long id : new long[] {Integer.MAX_VALUE, hidden}) {
      ExpressionRuntimeException e = assertThrows(ExpressionRuntimeException.class, () -> SpringSecurityContextHelper.runAs(
          designer, () -> eval("prtl_util_filterInvalidInterfaces(interfaceIds: {" + id + "})")));
      assertEquals("Could not fetch interfaces for filtering", e.getMessage());
    }
  }
}
