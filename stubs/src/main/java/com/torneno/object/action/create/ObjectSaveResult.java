// Stand-in for the platform's result of saving a design object: the saved object as a value (for a
// portal, its id as a Portal value).
package com.torneno.object.action.create;

import com.torneno.core.expr.portable.Value;

public class ObjectSaveResult {
  private final Value value;

  public ObjectSaveResult(Value value) {
    this.value = value;
  }

  public Value getValue() {
    return value;
  }
}
