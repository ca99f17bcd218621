// Stand-in for the platform's server-side value conversions.
package com.torneno.expr.server;

import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.type.TypedValue;

public final class ServerAPI {
  private ServerAPI() {
  }

  /** The value's typed value (see Value.toTypedValue). */
  public static TypedValue valueToTypedValue(Value value) {
    return value.toTypedValue();
  }
}
