// Stand-in for the platform's rule types.
package com.torneno.core.expr.rule;

public enum RuleType {
  INTERFACE,
  EXPRESSION,
  OUTBOUND_INTEGRATION,
  DECISION
}
