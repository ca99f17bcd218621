// Stand-in for the platform's system roles, each held by the members of one system group.
package com.torneno.security.authz;

public enum SystemRole {
  SYSTEM_ADMINISTRATOR("SYSTEM_GROUP_ADMINISTRATORS"),
  DESIGNER("SYSTEM_GROUP_DESIGNERS"),
  SERVICE_ACCOUNT("SYSTEM_GROUP_SERVICE_ACCOUNTS");

  private final String groupUuid;

  SystemRole(String groupUuid) {
    this.groupUuid = groupUuid;
  }

  public String getGroupUuid() {
    return groupUuid;
  }
}
