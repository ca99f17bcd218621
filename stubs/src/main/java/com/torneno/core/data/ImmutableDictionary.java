// Stand-in for the platform's dictionary value (the Map type's storage): keys in order, each with a
// value (null allowed).
package com.torneno.core.data;

import com.torneno.core.expr.portable.Value;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;

public final class ImmutableDictionary {
  private final Map<String, Value> entries = new LinkedHashMap<>();

  public ImmutableDictionary(String[] keys, Value[] values) {
    for (int i = 0; i < keys.length; i++) {
      entries.put(keys[i], values[i]);
    }
  }

  /** A dictionary of the given key, value, key, value, ... pairs. */
  public static ImmutableDictionary of(Object... keysAndValues) {
    String[] keys = new String[keysAndValues.length / 2];
    Value[] values = new Value[keys.length];
    for (int i = 0; i < keys.length; i++) {
      keys[i] = (String) keysAndValues[2 * i];
      values[i] = (Value) keysAndValues[2 * i + 1];
    }
    return new ImmutableDictionary(keys, values);
  }

  /** The value under the key, or null when there is no such key. */
  public Value get(String key) {
    return entries.get(key);
  }

  public void forEach(BiConsumer<String, Value> action) {
    entries.forEach(action);
  }
}
