// Stand-in for the platform's value conversions, both ways: a TypedValue becomes the Value of the type
// with its id, and back; a dictionary (Map of TypedValue keys to TypedValues) becomes an
// ImmutableDictionary and back, a list a list of those; a Portal CDT value keeps its record.
package com.torneno.core;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.cdt.PortalDtoConstants;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.AppianTypeLong;

import com.google.common.collect.ImmutableBiMap;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public final class API {
  private static final ImmutableBiMap<Long, Type<?>> TYPES = ImmutableBiMap.of(
      AppianTypeLong.STRING, Type.STRING,
      AppianTypeLong.MAP, Type.MAP,
      AppianTypeLong.LIST_OF_MAP, Type.LIST_OF_MAP,
      AppianTypeLong.PORTAL_DTO, Type.getType(PortalDtoConstants.QNAME));

  private API() {
  }

  public static Value typedValueToValue(TypedValue typedValue) {
    Type<?> type = TYPES.get(typedValue.getInstanceType());
    if (type == null) {
      throw new IllegalArgumentException("No expression type for type id " + typedValue.getInstanceType());
    }
    return type.valueOfStorage(storage(typedValue.getValue()));
  }

  private static Object storage(Object object) {
    if (object instanceof Object[]) {
      return Arrays.stream((Object[]) object).map(API::storage).toArray();
    }
    if (object instanceof Map) {
      Map<?, ?> map = (Map<?, ?>) object;
      String[] keys = map.keySet().stream().map(key -> String.valueOf(((TypedValue) key).getValue()))
          .toArray(String[]::new);
      Value[] values = map.values().stream().map(value -> typedValueToValue((TypedValue) value))
          .toArray(Value[]::new);
      return new ImmutableDictionary(keys, values);
    }
    return object;
  }

  /** The typed value that typedValueToValue turns back into the value. */
  public static TypedValue valueToTypedValue(Value value) {
    Long typeId = TYPES.inverse().get(value.getType());
    if (typeId == null) {
      throw new IllegalArgumentException("No type id for expression type " + value.getType());
    }
    return new TypedValue(typeId, typedStorage(value.getValue()));
  }

  private static Object typedStorage(Object object) {
    if (object instanceof Object[]) {
      return Arrays.stream((Object[]) object).map(API::typedStorage).toArray();
    }
    if (object instanceof ImmutableDictionary) {
      Map<TypedValue, TypedValue> map = new LinkedHashMap<>();
      ((ImmutableDictionary) object).forEach((key, v) ->
          map.put(new TypedValue(AppianTypeLong.STRING, key), v == null ? null : valueToTypedValue(v)));
      return map;
    }
    return object;
  }
}
