// Stand-in for the platform's role key conversions: the security role name of each record type and
// portal role.
package com.torneno.object.action.security;

import com.torneno.object.action.security.RoleMapDefinitionFacade.RoleKey;
import com.torneno.security.acl.Roles;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

public final class RoleKeyToRoleConversionMap {
  public static final Map<RoleKey, String> RECORD_TYPE_ROLE_KEY_TO_ROLE = ImmutableMap.of(
      RoleKey.ADMINISTRATOR, "record_type_administrator",
      RoleKey.EDITOR, "record_type_editor",
      RoleKey.VIEWER, "record_type_viewer");
  public static final Map<RoleKey, String> PORTAL_ROLE_KEY_TO_ROLE = ImmutableMap.of(
      RoleKey.ADMINISTRATOR, Roles.PORTAL_ADMIN.getName(),
      RoleKey.EDITOR, Roles.PORTAL_EDITOR.getName(),
      RoleKey.VIEWER, Roles.PORTAL_VIEWER.getName());

  private RoleKeyToRoleConversionMap() {
  }
}
