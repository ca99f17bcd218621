// Stand-in for the platform's role map: its entries.
package com.torneno.security.acl;

import java.util.List;

public interface ProvidesRoleMapEntries {
  List<RoleMapEntry> getEntries();
}
