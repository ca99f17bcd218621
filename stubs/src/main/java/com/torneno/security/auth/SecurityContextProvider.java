// Stand-in for the platform's security context provider: the current user's name and uuid, from the
// thread's security context and the user store.
package com.torneno.security.auth;

import com.torneno.ag.UserStore;

public class SecurityContextProvider {
  public CurrentUser get() {
    String username = SpringSecurityContextHelper.getCurrentSecurityContext().getUserRef().getUsername();
    return new CurrentUser(username, UserStore.findUser(username).getUuid());
  }

  /** The current user as the provider gives it. */
  public static final class CurrentUser {
    private final String name;
    private final String userUuid;

    private CurrentUser(String name, String userUuid) {
      this.name = name;
      this.userUuid = userUuid;
    }

    public String getName() {
      return name;
    }

    public String getUserUuid() {
      return userUuid;
    }
  }
}
