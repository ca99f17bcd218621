// Stand-in for the platform's security context holder: the current user is thread-local (at first
// the administrator), and runAs and runAsAdmin switch it to another stored user for the call.
package com.torneno.security.auth;

import com.torneno.ag.UserStore;
import com.torneno.suiteapi.personalization.UserProfile;

import com.google.common.base.Throwables;

import java.util.concurrent.Callable;

public final class SpringSecurityContextHelper {
  private static final ThreadLocal<SecurityContext> CURRENT =
      ThreadLocal.withInitial(() -> contextOf(UserStore.ADMINISTRATOR));

  private SpringSecurityContextHelper() {
  }

  public static SecurityContext getCurrentSecurityContext() {
    return CURRENT.get();
  }

  public static void runAs(String username, Runnable action) {
    as(username, () -> {
      action.run();
      return null;
    });
  }

  /** Runs the callable as the user; a checked exception it throws comes back wrapped unchecked. */
  public static <T> T runAs(String username, Callable<T> action) {
    try {
      return as(username, action::call);
    } catch (Exception e) {
      Throwables.throwIfUnchecked(e);
      throw new IllegalStateException(e);
    }
  }

  /** Runs the callable as the administrator, as runAs does. */
  public static <T> T runAsAdmin(Callable<T> action) {
    return runAs(UserStore.ADMINISTRATOR, action);
  }

  static <T, E extends Exception> T as(String username, SecurityEscalator.Action<T, E> action) throws E {
    SecurityContext previous = CURRENT.get();
    CURRENT.set(contextOf(username));
    try {
      return action.run();
    } finally {
      CURRENT.set(previous);
    }
  }

  private static SecurityContext contextOf(String username) {
    UserProfile user = UserStore.findUser(username);
    if (user == null) {
      throw new IllegalArgumentException("No user named " + username);
    }
    return new SecurityContext(user);
  }
}
