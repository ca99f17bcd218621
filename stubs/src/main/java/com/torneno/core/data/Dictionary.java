// Stand-in for the platform's dictionary (the Dictionary type's storage): keys in order, each with a
// value.
package com.torneno.core.data;

import com.torneno.core.expr.portable.Value;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Dictionary {
  private final Map<String, Value> entries = new LinkedHashMap<>();

  public Dictionary(String[] keys, Value[] values) {
    for (int i = 0; i < keys.length; i++) {
      entries.put(keys[i], values[i]);
    }
  }

  /** The value under the key, or null when there is no such key. */
  public Value getValue(String key) {
    return entries.get(key);
  }

  /** As getValue. */
  public Value get(String key) {
    return entries.get(key);
  }

  /** The value under the key, taken out of its variant when it is one. */
  public Value getDevariantValue(String key) {
    Value value = entries.get(key);
    return value != null && value.getValue() instanceof Variant ? ((Variant) value.getValue()).getValue() : value;
  }

  public Object getDevariantObject(String key) {
    Value value = getDevariantValue(key);
    return value == null ? null : value.getValue();
  }
}
