// Stand-in for the platform's role map transformer of design object types. It converts role maps for
// the platform's security checks, which the stand-in does not make: the module only builds it and
// hands it to the security support.
package com.torneno.object.action.security;

import com.torneno.object.action.security.RoleMapDefinitionFacade.RoleKey;

import java.util.Map;

public class SecurityRoleMapTransformer {
  public SecurityRoleMapTransformer(Map<RoleKey, String> roleKeyToRole, Long[] typeIds) {
  }
}
