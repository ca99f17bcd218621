// Stand-in for the platform's expression context: the caller's service context and the bindings.
package com.torneno.core.expr;

import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.services.ServiceContext;

import java.util.Locale;

public class AppianScriptContext {
  private final ServiceContext serviceContext;
  private final AppianBindings bindings;

  AppianScriptContext(ServiceContext serviceContext, AppianBindings bindings) {
    this.serviceContext = serviceContext;
    this.bindings = bindings;
  }

  public ServiceContext getServiceContext() {
    return serviceContext;
  }

  public AppianBindings getBindings() {
    return bindings;
  }

  /** The caller's locale: here this machine's default locale. */
  public Locale getLocale() {
    return Locale.getDefault();
  }

  /** The session that casts are made in; here the context itself. */
  public AppianScriptContext getSession() {
    return this;
  }
}
