// Stand-in for the platform's administrator escalation: the work runs as the administrator user.
package com.torneno.security.auth;

import com.torneno.ag.UserStore;

import java.util.concurrent.Callable;

public class AdminSecurityEscalator implements SecurityEscalator {
  @Override
  public <T, E extends Exception> T runAsAdmin(Action<T, E> action) throws E {
    return SpringSecurityContextHelper.as(UserStore.ADMINISTRATOR, action);
  }

  @Override
  public <T> T runAsAdminWithException(Callable<T> action) throws Exception {
    return SpringSecurityContextHelper.as(UserStore.ADMINISTRATOR, action::call);
  }
}
