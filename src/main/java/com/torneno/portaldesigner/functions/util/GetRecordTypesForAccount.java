package com.torneno.portaldesigner.functions.util;

import com.torneno.ag.ExtendedGroupService;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.RecordTypeReference;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.PortableLiteralStorageTypeFactory;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.object.action.security.RoleKeyToRoleConversionMap;
import com.torneno.object.action.security.RoleMapDefinitionFacade;
import com.torneno.record.RecordTypeLinkBuilder;
import com.torneno.record.domain.ReadOnlyRecordTypeDefinition;
import com.torneno.record.domain.RecordTypeUniqueIdentifier;
import com.torneno.record.service.RecordTypeDefinitionService;
import com.torneno.security.acl.ProvidesRoleMapEntries;
import com.torneno.security.acl.RoleMapEntry;
import com.torneno.security.auth.SecurityContext;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.suiteapi.common.exceptions.InvalidGroupException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.personalization.Group;
import com.torneno.type.Name;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

/**
 * Returns a list of record type references and permission information.
 */
@SuppressFBWarnings(value = {"SE_BAD_FIELD", "SE_NO_SERIALVERSIONID"})
public class GetRecordTypesForAccount extends Function {

  // Identifier under which PortalDesignerUtilFunctionsSpringConfig registers this function.
  public static final Id FN_ID = new Id(Domain.SYS, "prtl_util_getRecordTypesForAccount");
  // Group name used for the entry that public record types give to all other users.
  // PermissionInfo.compareTo always sorts an entry with this name first.
  public static final String DEFAULT_ALL_OTHER_USERS_LABEL = "appian_internal_default";
  // Group name shown when the caller lacks privilege to read a group. Entries with this name also
  // have their group uuid withheld.
  public static final String DESIGNER_NO_ACCESS_GROUP_NAME_TEXT = "appian_internal_not_visible";

  private static final String MAP_KEY_RECORD_TYPES = "recordTypes";
  private static final String MAP_KEY_NUMBER_OF_RECORD_TYPES_NOT_VISIBLE = "numberOfRecordTypesNotVisible";
  private static final String RECORD_TYPE_ITEM_KEY_RECORD_TYPE = "recordType";
  private static final String RECORD_TYPE_ITEM_KEY_RECORD_TYPE_LINK = "recordTypeLink";
  private static final String RECORD_TYPE_ITEM_KEY_PERMISSION_INFO = "permissionInfo";
  private static final String PERMISSION_INFO_ITEM_KEY_GROUP_NAME = "groupName";
  private static final String PERMISSION_INFO_ITEM_KEY_ROLE_NAME = "roleName";
  private static final String PERMISSION_INFO_ITEM_KEY_GROUP_UUID = "groupUuid";
  // Role reported for all other users when a record type is public.
  private static final String DEFAULT_ALL_OTHER_USERS_ROLE = "viewer";

  // Inverse of RECORD_TYPE_ROLE_KEY_TO_ROLE: maps a role name back to its RoleKey.
  private final Map<String, RoleMapDefinitionFacade.RoleKey> recordTypeRoleToRole;
  private final transient RecordTypeLinkBuilder recordTypeLinkBuilder;
  private final transient RecordTypeDefinitionService recordTypeDefinitionService;
  private final transient PortableLiteralStorageTypeFactory portableLiteralStorageTypeFactory;
  // Runs the callable as the named user and returns its result. It can be swapped through the
  // package-private constructor.
  private final transient BiFunction<String, Callable<List<ReadOnlyRecordTypeDefinition>>, List<ReadOnlyRecordTypeDefinition>> runAsCallable;
  private final transient ExtendedGroupService extendedGroupService;

  public GetRecordTypesForAccount(
      RecordTypeDefinitionService recordTypeDefinitionService,
      PortableLiteralStorageTypeFactory portableLiteralStorageTypeFactory,
      RecordTypeLinkBuilder recordTypeLinkBuilder,
      ExtendedGroupService extendedGroupService) {
    // Production wiring runs the supplied account's lookup through
    // SpringSecurityContextHelper::runAs.
    this(recordTypeDefinitionService, portableLiteralStorageTypeFactory,
        recordTypeLinkBuilder, extendedGroupService, SpringSecurityContextHelper::runAs);
  }

  GetRecordTypesForAccount(
      RecordTypeDefinitionService recordTypeDefinitionService,
      PortableLiteralStorageTypeFactory portableLiteralStorageTypeFactory,
      RecordTypeLinkBuilder recordTypeLinkBuilder,
      ExtendedGroupService extendedGroupService,
      BiFunction<String, Callable<List<ReadOnlyRecordTypeDefinition>>, List<ReadOnlyRecordTypeDefinition>> runAsCallable) {
    this.recordTypeDefinitionService = recordTypeDefinitionService;
    this.portableLiteralStorageTypeFactory = portableLiteralStorageTypeFactory;
    this.recordTypeLinkBuilder = recordTypeLinkBuilder;
    this.extendedGroupService = extendedGroupService;
    this.runAsCallable = runAsCallable;
    // Collectors.toMap throws IllegalStateException on a duplicate key, so the values of the
    // source map must be distinct or construction fails.
    this.recordTypeRoleToRole = RoleKeyToRoleConversionMap.RECORD_TYPE_ROLE_KEY_TO_ROLE.entrySet().stream().collect(Collectors.toMap(Map.Entry::getValue, Map.Entry::getKey));
  }

  // Result map: "recordTypes" holds the record types visible to both the supplied account and the
  // caller, sorted by name with nulls last. "numberOfRecordTypesNotVisible" counts those visible
  // only to the supplied account. For example, if the account sees 5 types and the caller sees 3
  // of them, the result lists 3 types and a count of 2. Types that only the caller sees are
  // neither listed nor counted.
  @Override
  public Value<ImmutableDictionary> eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    // Exactly one argument: the username of the account to inspect.
    check(value, 1, 1);

    String suppliedAccountUsername = value[0].toString();

    // Set up list of recordType uuids for logged in user.
    // This loggedInUserRecordTypeUuids will be used to filter the supplied account's
    // record types to only the records that are accessible by the end user
    List<String> loggedInUserRecordTypeUuids = recordTypeDefinitionService.getAll_readOnly(false, false).stream()
        .map(RecordTypeUniqueIdentifier::getUuid)
        .collect(Collectors.toList());

    // Declare AtomicReferences so they can be assigned values in the lambda below
    AtomicReference<Object> suppliedAccountId = new AtomicReference<>();
    AtomicReference<Set<String>> suppliedAccountMemberGroupUuids = new AtomicReference<>();

    // Set up list of service account accessible recordTypes for the supplied account.
    List<ReadOnlyRecordTypeDefinition> suppliedAccountRecords =
        runAsCallable.apply(
            suppliedAccountUsername,
            () -> {
                // Inside runAs the current context belongs to the supplied account, so the id and
                // group uuids captured here are that account's, not the caller's.
                SecurityContext serviceAccountContext = SpringSecurityContextHelper.getCurrentSecurityContext();
                suppliedAccountId.set(serviceAccountContext.getUserRef().getId());
                suppliedAccountMemberGroupUuids.set(serviceAccountContext.getMemberGroupUuids());
                // This is the same query as the caller's, but it now returns what the supplied
                // account can see.
                return recordTypeDefinitionService.getAll_readOnly(false, false);
            }
        );

    // Here we want to compare the record types that were returned for the service account,
    // with the list of all the record types for the current user. We will then calculate a count
    // of all of the record types that are exclusive to the service account. (Since we cannot tell
    // the service account what record types actually exist in our system.)
    int countOfInaccessibleRecords = (int) suppliedAccountRecords.stream()
        .filter(suppliedAccountRecordType -> !loggedInUserRecordTypeUuids.contains(suppliedAccountRecordType.getUuid()))
        .count();

    // Calculate the permission info for each of the user's record, before they are filtered for the end user.
    // We do this so that we can provide record admins with information on what is granting access
    // to the supplied service account about any record (including inaccessible records to the end user).
    Map<String, ImmutableDictionary[]> recordTypeUuidToPermissions = getPermissionInfoMap(suppliedAccountRecords, suppliedAccountId.get(), suppliedAccountMemberGroupUuids.get());

    // Return accessible record types sorted.
    ImmutableDictionary[] accessibleRecords = suppliedAccountRecords.stream()
        .sorted(Comparator.comparing(Name::getName, Comparator.nullsLast(Comparator.naturalOrder())))
        .filter(recordTypeDefinition -> loggedInUserRecordTypeUuids.contains(recordTypeDefinition.getUuid()))
        .map(recordTypeDefinition -> getRecordTypeDictionary(
            recordTypeDefinition,
            recordTypeUuidToPermissions.get(recordTypeDefinition.getUuid())))
        .toArray(ImmutableDictionary[]::new);

    // Store the number of inaccessible record types that we were able to determine with the service account
    ImmutableDictionary items = ImmutableDictionary.of(
        MAP_KEY_RECORD_TYPES, Type.LIST_OF_MAP.valueOf(accessibleRecords),
        MAP_KEY_NUMBER_OF_RECORD_TYPES_NOT_VISIBLE, Type.INTEGER.valueOf(countOfInaccessibleRecords));

    return Type.MAP.valueOf(items);
  }

  // Builds a map from record type uuid to that type's permission entries, ordered by
  // PermissionInfo.compareTo. A type with no matching entries maps to an empty array.
  private Map<String, ImmutableDictionary[]> getPermissionInfoMap(List<ReadOnlyRecordTypeDefinition> suppliedAccountRecords, Object suppliedAccountId, Set<String> suppliedAccountMemberGroupUuids) {
    Map<String, ImmutableDictionary[]> recordTypeUuidToPermissions = new HashMap<>();

    suppliedAccountRecords.forEach(recordTypeDefinition -> {
      List<PermissionInfo> permissionInfos = getUserRoleNames(recordTypeDefinition, suppliedAccountId, suppliedAccountMemberGroupUuids);
      List<ImmutableDictionary> permissionInfosAsDictionaries = permissionInfos.stream()
          .sorted()
          .map(this::getPermissionInfoDictionary)
          .collect(Collectors.toList());
      // If two definitions share a uuid, the later one overwrites the earlier.
      recordTypeUuidToPermissions.put(recordTypeDefinition.getUuid(), permissionInfosAsDictionaries.toArray(new ImmutableDictionary[0]));
    });

    return recordTypeUuidToPermissions;
  }

  private ImmutableDictionary getRecordTypeDictionary(ReadOnlyRecordTypeDefinition recordTypeDefinition, ImmutableDictionary[] permissionInfos) {
    String recordTypeUuid = recordTypeDefinition.getUuid();
    RecordTypeReference reference = portableLiteralStorageTypeFactory.createRecordTypeReference(recordTypeUuid);

    return ImmutableDictionary.of(
        RECORD_TYPE_ITEM_KEY_RECORD_TYPE, Type.RECORD_TYPE_REFERENCE.valueOf(reference),
        RECORD_TYPE_ITEM_KEY_RECORD_TYPE_LINK, recordTypeLinkBuilder.buildSafeLink(recordTypeUuid),
        RECORD_TYPE_ITEM_KEY_PERMISSION_INFO, Type.LIST_OF_MAP.valueOf(permissionInfos));
  }

  private ImmutableDictionary getPermissionInfoDictionary(PermissionInfo permissionInfo) {
    return ImmutableDictionary.of(
        PERMISSION_INFO_ITEM_KEY_GROUP_NAME, Type.STRING.valueOf(permissionInfo.getGroupName()),
        PERMISSION_INFO_ITEM_KEY_ROLE_NAME, Type.STRING.valueOf(permissionInfo.getRoleName()),
        PERMISSION_INFO_ITEM_KEY_GROUP_UUID, Type.STRING.valueOf(permissionInfo.getGroupUuid())
    );
  }

  // Lists the roles that reach userId on this record type, in discovery order. It adds one entry
  // for a public type, one per role map entry naming the user directly (group name null), and one
  // per matching member group per entry. Nothing is deduplicated.
  public List<PermissionInfo> getUserRoleNames(ReadOnlyRecordTypeDefinition recordTypeDefinition, Object userId, Set<String> memberGroupUuids) {
    List<PermissionInfo> permissionInfos = new ArrayList<>();
    Map<String, Group> groupUuidToGroup = new HashMap<>();

    if (recordTypeDefinition.isPublic()) {
      // The users in all other groups are set to a default of "Viewer" if the record type is flagged public.
      // Therefore, if the record type is public, we will indicate this in the UI for developers so they know
      // that everyone has read access.
      permissionInfos.add(new PermissionInfo(DEFAULT_ALL_OTHER_USERS_LABEL, DEFAULT_ALL_OTHER_USERS_ROLE));
    }

    ProvidesRoleMapEntries roleMap = recordTypeDefinition.getRoleMapEntryProvider();
    // With no role map, only the public default entry, if any, is returned.
    if (null == roleMap) {
      return permissionInfos;
    }

    for (RoleMapEntry rme : roleMap.getEntries()) {
      Set<Object> userIds = rme.getUserIds();
      if (userIds.contains(userId)) {
        // The entry's role name is translated through the inverted role map to its RoleKey role.
        permissionInfos.add(new PermissionInfo(null, recordTypeRoleToRole.get(rme.getRole().getName()).getRole()));
      }

      // Copy first so retainAll does not modify the role map entry's own set.
      Set<String> groupUuids = new HashSet<>(rme.getGroupUuids());
      groupUuids.retainAll(memberGroupUuids);

      if (!groupUuids.isEmpty()) {
        for (String groupUuid : groupUuids) {
          String groupName;
          try {
            Group group = groupUuidToGroup.get(groupUuid) == null ? extendedGroupService.getGroup(groupUuid) : groupUuidToGroup.get(groupUuid);
            groupName = group.getGroupName();
          } catch (InvalidGroupException e) {
            // An unknown group uuid aborts evaluation with an unchecked exception.
            throw new IllegalStateException(e);
          } catch (PrivilegeException e) {
            // The caller may not read this group, so a placeholder name is shown instead of
            // failing.
            groupName = DESIGNER_NO_ACCESS_GROUP_NAME_TEXT;
          }

          // The uuid is dropped whenever the placeholder name is used, so the group cannot be
          // identified.
          permissionInfos.add(
              new PermissionInfo(groupName,
                  groupName.equals(DESIGNER_NO_ACCESS_GROUP_NAME_TEXT) ? null : groupUuid,
                  recordTypeRoleToRole.get(rme.getRole().getName()).getRole())
          );
        }
      }
    }

    return permissionInfos;
  }
}
