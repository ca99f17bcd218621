// Stand-in for the platform's function repository: the functions known to the expression engine, each
// with whether only the platform may call it and the environments it supports, held in memory by name
// (names are case-insensitive: stored in lower case, as expression trees hold them). Tests and the
// host put functions in through put.
package com.torneno.core.expr.portable.repository;

import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Evaluable;
import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.Id;

import com.google.common.collect.ImmutableSet;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class FunctionRepository {
  private final Map<Id, Evaluable> functions = new ConcurrentHashMap<>();

  /** Stores the function called as name(...) or fn!name(...). */
  public void put(String name, boolean systemOnly, EvaluationEnvironmentType... environments) {
    Set<EvaluationEnvironmentType> supported = ImmutableSet.copyOf(environments);
    functions.put(new Id(Domain.SYS, name.toLowerCase()), new Evaluable() {
      @Override
      public boolean isSystemOnly() {
        return systemOnly;
      }

      @Override
      public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
        return supported;
      }
    });
  }

  /** The function with that id, or null when this repository has none. */
  public Evaluable getFunction(Id id) {
    return functions.get(id);
  }
}
