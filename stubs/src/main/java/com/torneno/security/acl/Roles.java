// Stand-in for the platform's security roles of design objects: those of portals.
package com.torneno.security.acl;

public final class Roles {
  public static final Role PORTAL_ADMIN = new Role("portal_administrator");
  public static final Role PORTAL_EDITOR = new Role("portal_editor");
  public static final Role PORTAL_VIEWER = new Role("portal_viewer");

  private Roles() {
  }
}
