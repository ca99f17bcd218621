// Stand-in for the platform's user object: the user's name.
package com.torneno.suiteapi.personalization;

public class User {
  private final String username;

  public User(String username) {
    this.username = username;
  }

  public String getUsername() {
    return username;
  }
}
