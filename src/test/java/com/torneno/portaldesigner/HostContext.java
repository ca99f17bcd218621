package com.torneno.portaldesigner;

import com.torneno.host.HostExample;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * One context for all tests, built as the host builds it: the module's Prometheus collectors
 * register once per JVM.
 */
public final class HostContext {
  private static AnnotationConfigApplicationContext context;

  private HostContext() {
  }

  public static synchronized AnnotationConfigApplicationContext get() {
    if (context == null) {
      context = HostExample.start();
    }
    return context;
  }

  public static <T> T bean(Class<T> type) {
    return get().getBean(type);
  }
}
