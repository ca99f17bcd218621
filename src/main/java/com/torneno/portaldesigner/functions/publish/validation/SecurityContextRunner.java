package com.torneno.portaldesigner.functions.publish.validation;

/**
 * Runs code under the security context of a given user.
 */
public interface SecurityContextRunner {

  /**
   * Runs the specified {@code runnable} with {@code username} as the authentication context.
   */
  void runAs(String username, Runnable runnable);
}
