// Stand-in for the platform's user reference: a user's id and name.
package com.torneno.type.refs;

public class UserRef {
  private final Long id;
  private final String username;

  public UserRef(Long id, String username) {
    this.id = id;
    this.username = username;
  }

  public Object getId() {
    return id;
  }

  public String getUsername() {
    return username;
  }
}
