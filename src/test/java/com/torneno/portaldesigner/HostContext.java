package com.torneno.portaldesigner;

import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Value;
import com.torneno.host.HostExample;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * One context for all tests, built as the host builds it (the module's metrics register once per
 * JVM).
 */
public final class HostContext {
  public static final AnnotationConfigApplicationContext CONTEXT = HostExample.start();

  private HostContext() {
  }

  public static <T> T bean(Class<T> type) {
    return CONTEXT.getBean(type);
  }

  /** Evaluates as the host does, as the current user. */
  public static Value eval(String expression, AppianBindings bindings) throws ScriptException {
    return HostExample.evaluate(expression, bindings);
  }

  /** The result as the host prints it. */
  public static String eval(String expression) throws ScriptException {
    return eval(expression, new AppianBindings()).toString();
  }
}
