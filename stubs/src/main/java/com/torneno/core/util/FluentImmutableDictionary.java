// Stand-in for the platform's dictionary builder: entries put in order, then the dictionary as a Map
// value.
package com.torneno.core.util;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.LinkedHashMap;
import java.util.Map;

public class FluentImmutableDictionary {
  private final Map<String, Value> entries = new LinkedHashMap<>();

  public FluentImmutableDictionary put(String key, Value value) {
    entries.put(key, value);
    return this;
  }

  public Value<ImmutableDictionary> toValue() {
    return Type.MAP.valueOf(new ImmutableDictionary(entries.keySet().toArray(new String[0]),
        entries.values().toArray(new Value[0])));
  }
}
