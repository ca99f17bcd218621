// Stand-in for the platform's evaluation environments that a function or system rule may support.
package com.torneno.core.expr;

public enum EvaluationEnvironmentType {
  PORTALS
}
