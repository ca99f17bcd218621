// Stand-in for the platform's function registration: a module's functions by id. The platform
// collects every FunctionSupplier bean (see ParseFactory).
package com.torneno.core.expr.fn;

import com.torneno.core.expr.Id;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

public class FunctionSupplier {
  private final ImmutableMap<Id, Function> functions;

  public FunctionSupplier(Map<Id, Function> functions) {
    this.functions = ImmutableMap.copyOf(functions);
  }

  /** The function with that id, or null. */
  public Function get(Id id) {
    return functions.get(id);
  }
}
