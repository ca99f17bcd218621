/*
 * Holds one permission entry for a record type: a group name, a role name and an optional group
 * UUID, with value equality and a display order. GetRecordTypesForAccount builds these and sorts
 * them before turning each into a dictionary. compareTo puts the all-other-users default entry
 * first, then sorts by role name, then puts direct-user entries (null group name) before group
 * entries, then sorts by group name ignoring case.
 */
package com.torneno.portaldesigner.functions.util;

import java.util.Objects;

import javax.annotation.Nonnull;

public class PermissionInfo implements Comparable<PermissionInfo> {
  private final String groupName;
  private final String roleName;
  private String groupUuid;

  public PermissionInfo(String groupName, String groupUuid, String roleName) {
    this.roleName = roleName;
    this.groupName = groupName;
    this.groupUuid = groupUuid;
  }

  /**
   * Leaves groupUuid null; GetRecordTypesForAccount uses this for the public default entry and for
   * roles granted to the user directly.
   */
  public PermissionInfo(String groupName, String roleName) {
    this.groupName = groupName;
    this.roleName = roleName;
  }

  public String getRoleName() {
    return roleName;
  }

  public String getGroupName() {
    return groupName;
  }

  public String getGroupUuid() {
    return groupUuid;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    PermissionInfo that = (PermissionInfo) o;
    // roleName is compared with equals, so it must be non-null; the group name and UUID may be
    // null.
    return Objects.equals(groupName, that.groupName) && roleName.equals(that.roleName) && Objects.equals(groupUuid, that.groupUuid);
  }

  @Override
  public int hashCode() {
    return Objects.hash(groupName, roleName, groupUuid);
  }

  @Override
  public int compareTo(@Nonnull PermissionInfo other) {
    final int CURRENT_PERMISSION_PRECEDES_OTHER_PERMISSION = -1;
    final int OTHER_PERMISSION_PRECEDES_CURRENT_PERMISSION = 1;

    // The default permission for all other users is placed at the top.
    // Two such entries compare as any other two entries do.
    final boolean isDefault = GetRecordTypesForAccount.DEFAULT_ALL_OTHER_USERS_LABEL.equals(groupName);
    final boolean isOtherDefault = GetRecordTypesForAccount.DEFAULT_ALL_OTHER_USERS_LABEL.equals(other.getGroupName());
    if (isDefault && !isOtherDefault) {
      return CURRENT_PERMISSION_PRECEDES_OTHER_PERMISSION;
    }
    if (isOtherDefault && !isDefault) {
      return OTHER_PERMISSION_PRECEDES_CURRENT_PERMISSION;
    }

    if (!roleName.equals(other.getRoleName())) {
      // Plain string order on role names, e.g. "editor" comes before "viewer".
      return roleName.compareTo(other.getRoleName());
    }

    // Two direct-user entries of the same role are equal in this order.
    if (groupName == null) {
      return other.getGroupName() == null ? 0 : CURRENT_PERMISSION_PRECEDES_OTHER_PERMISSION;
    }
    if (other.getGroupName() == null) {
      return OTHER_PERMISSION_PRECEDES_CURRENT_PERMISSION;
    }
    // Lowercased before comparing, so "Admins" comes before "sales" even though uppercase letters
    // sort first in plain string order.
    return groupName.toLowerCase().compareTo(other.getGroupName().toLowerCase());
  }
}
