// Stand-in for the platform's security support base of entity-backed design object types. The platform
// asks it for users' rights on objects; nothing does here, so it keeps neither argument.
package com.torneno.object.action.security;

public abstract class AbstractEntityObjectSecuritySupport {
  protected AbstractEntityObjectSecuritySupport(SecurityRoleMapTransformer roleMapTransformer, Object entityService) {
  }
}
