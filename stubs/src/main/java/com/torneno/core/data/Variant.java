// Stand-in for the platform's variant: a value of any type, as held in a list of mixed types.
package com.torneno.core.data;

import com.torneno.core.expr.portable.Value;

public final class Variant {
  private final Value<?> value;

  public Variant(Value<?> value) {
    this.value = value;
  }

  public Value<?> getValue() {
    return value;
  }
}
