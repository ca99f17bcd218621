// Stand-in for the platform's record type definition: uuid, name, whether it is public (everyone
// may view it) and its role map (null when it has none).
package com.torneno.record.domain;

import com.torneno.security.acl.ProvidesRoleMapEntries;
import com.torneno.security.acl.RoleMapEntry;
import com.torneno.type.Name;

import com.google.common.collect.ImmutableSet;

import java.util.List;

public class ReadOnlyRecordTypeDefinition implements RecordTypeUniqueIdentifier, Name {
  private final String uuid;
  private final String name;
  private final boolean isPublic;
  private final List<RoleMapEntry> roleMap;

  public ReadOnlyRecordTypeDefinition(String uuid, String name, boolean isPublic, List<RoleMapEntry> roleMap) {
    this.uuid = uuid;
    this.name = name;
    this.isPublic = isPublic;
    this.roleMap = roleMap == null ? null : List.copyOf(roleMap);
  }

  @Override
  public String getUuid() {
    return uuid;
  }

  @Override
  public String getName() {
    return name;
  }

  public boolean isPublic() {
    return isPublic;
  }

  public ProvidesRoleMapEntries getRoleMapEntryProvider() {
    return roleMap == null ? null : () -> roleMap;
  }

  // Platform id, kind, identifier field and fields: given by the second constructor (else null,
  // null, null and none).
  private Long id;
  private RecordTypeType type;
  private String identifierFieldUuid;
  private ImmutableSet<ReadOnlyFieldCfg> fieldCfgs = ImmutableSet.of();

  public ReadOnlyRecordTypeDefinition(String uuid, String name, boolean isPublic, List<RoleMapEntry> roleMap,
      Long id, RecordTypeType type, String identifierFieldUuid, List<ReadOnlyFieldCfg> fieldCfgs) {
    this(uuid, name, isPublic, roleMap);
    this.id = id;
    this.type = type;
    this.identifierFieldUuid = identifierFieldUuid;
    this.fieldCfgs = ImmutableSet.copyOf(fieldCfgs);
  }

  public Long getId() {
    return id;
  }

  public RecordTypeType getType() {
    return type;
  }

  public String getIdentifierFieldUuid() {
    return identifierFieldUuid;
  }

  public ImmutableSet<ReadOnlyFieldCfg> getFieldCfgsReadOnly() {
    return fieldCfgs;
  }
}
