// Stand-in for the platform's role map definitions: the role keys, each with the role name shown.
package com.torneno.object.action.security;

public final class RoleMapDefinitionFacade {
  private RoleMapDefinitionFacade() {
  }

  public enum RoleKey {
    ADMINISTRATOR("administrator"),
    EDITOR("editor"),
    VIEWER("viewer");

    private final String role;

    RoleKey(String role) {
      this.role = role;
    }

    public String getRole() {
      return role;
    }
  }
}
