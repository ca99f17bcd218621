// Stand-in for the platform's expression name domains: system functions and rules, rules (rule!) and
// rule inputs (ri!).
package com.torneno.core.expr;

public enum Domain {
  SYS,
  RULE,
  RI
}
