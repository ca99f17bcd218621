// Stand-in for the platform's expression context builder.
package com.torneno.core.expr;

import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.services.ServiceContext;

public final class AppianScriptContextBuilder {
  private ServiceContext serviceContext;
  private AppianBindings bindings = new AppianBindings();

  private AppianScriptContextBuilder() {
  }

  public static AppianScriptContextBuilder init() {
    return new AppianScriptContextBuilder();
  }

  public AppianScriptContextBuilder serviceContext(ServiceContext context) {
    this.serviceContext = context;
    return this;
  }

  public AppianScriptContextBuilder bindings(AppianBindings newBindings) {
    this.bindings = newBindings;
    return this;
  }

  public AppianScriptContext build() {
    return new AppianScriptContext(serviceContext, bindings);
  }
}
