// Stand-in for the platform's helper naming an object type's roles (all, administrator, editor,
// viewer), used by the properties transformer for object queries, which the stand-in does not answer.
package com.torneno.object.transform;

import com.torneno.security.acl.Role;

import java.util.Set;

public class EntityRoleHelper {
  public EntityRoleHelper(Set<Role> allRoles, Role administrator, Role editor, Role viewer) {
  }
}
