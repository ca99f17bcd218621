// Stand-in for the platform's security role: its name.
package com.torneno.security.acl;

public class Role {
  private final String name;

  public Role(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }
}
