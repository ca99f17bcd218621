// Stand-in for the platform's security escalation: runs work as the administrator.
package com.torneno.security.auth;

import java.util.concurrent.Callable;

public interface SecurityEscalator {
  /** Work that gives a result and may throw the checked exceptions of the services it calls. */
  interface Action<T, E extends Exception> {
    T run() throws E;
  }

  <T, E extends Exception> T runAsAdmin(Action<T, E> action) throws E;

  /** Work that gives no result and throws nothing checked. */
  default void runAsAdmin(Runnable action) {
    runAsAdmin(() -> {
      action.run();
      return null;
    });
  }

  <T> T runAsAdminWithException(Callable<T> action) throws Exception;
}
