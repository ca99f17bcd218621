// Stand-in for the platform's role map entry: a role held by the listed user ids and groups.
package com.torneno.security.acl;

import java.util.Set;

public class RoleMapEntry {
  private final Role role;
  private final Set<Object> userIds;
  private final Set<String> groupUuids;

  public RoleMapEntry(Role role, Set<Object> userIds, Set<String> groupUuids) {
    this.role = role;
    this.userIds = Set.copyOf(userIds);
    this.groupUuids = Set.copyOf(groupUuids);
  }

  public Role getRole() {
    return role;
  }

  public Set<Object> getUserIds() {
    return userIds;
  }

  public Set<String> getGroupUuids() {
    return groupUuids;
  }
}
