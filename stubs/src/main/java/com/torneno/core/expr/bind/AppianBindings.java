// Stand-in for the platform's expression bindings: values bound to ids such as ri!portalObject.
package com.torneno.core.expr.bind;

import com.torneno.core.expr.Id;
import com.torneno.core.expr.portable.Value;

import java.util.HashMap;
import java.util.Map;

public class AppianBindings {
  private final Map<Id, Value> values = new HashMap<>();

  public void set(Id id, Value value) {
    values.put(id, value);
  }

  /** The value bound to the id, or null when none is. */
  public Value get(Id id) {
    return values.get(id);
  }
}
