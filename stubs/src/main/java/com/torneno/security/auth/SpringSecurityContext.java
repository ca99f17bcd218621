// Stand-in for the platform's security context bean: runs work as the administrator and returns its
// result.
package com.torneno.security.auth;

import com.torneno.ag.UserStore;

public class SpringSecurityContext {
  public <T, E extends Exception> T runAsAdmin(SecurityEscalator.Action<T, E> action) throws E {
    return SpringSecurityContextHelper.as(UserStore.ADMINISTRATOR, action);
  }
}
