// Stand-in for the platform's evaluable (a function as its repository gives it): whether only the
// platform may call it, and the environments it can be evaluated in.
package com.torneno.core.expr;

import java.util.Set;

public interface Evaluable {
  boolean isSystemOnly();

  Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes();
}
