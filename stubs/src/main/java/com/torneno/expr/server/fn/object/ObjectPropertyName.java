// Stand-in for the platform's object properties: each property with the key it has in a selection's
// result dictionaries.
package com.torneno.expr.server.fn.object;

public enum ObjectPropertyName {
  UUID("uuid"),
  NAME("name"),
  CAN_VIEW("canView"),
  CAN_VIEW_REPORT("canViewReport"),
  MODIFIER("modifier"),
  MODIFIED_AT("modifiedAt");

  private final String parameterName;

  ObjectPropertyName(String parameterName) {
    this.parameterName = parameterName;
  }

  public String getParameterName() {
    return parameterName;
  }
}
