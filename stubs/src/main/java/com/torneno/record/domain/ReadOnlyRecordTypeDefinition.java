// Stand-in for the platform's record type definition: uuid, name, whether it is public (everyone
// may view it) and its role map (null when it has none).
package com.torneno.record.domain;

import com.torneno.security.acl.ProvidesRoleMapEntries;
import com.torneno.security.acl.RoleMapEntry;
import com.torneno.type.Name;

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
}
