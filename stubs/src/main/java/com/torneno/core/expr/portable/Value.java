// Stand-in for the platform's expression value: a type and the Java object holding the value.
// toString() gives a text value's plain text and any other value as readable text; toTypedValue() the
// typed value that API.typedValueToValue turns back into it (text, dictionaries, lists of dictionaries,
// Portal CDT records).
package com.torneno.core.expr.portable;

import com.torneno.core.API;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.Record;
import com.torneno.core.data.Variant;
import com.torneno.suiteapi.type.TypedValue;

import java.util.Arrays;
import java.util.StringJoiner;
import java.util.stream.Collectors;

public final class Value<T> {
  public static final Value<Boolean> TRUE = Type.BOOLEAN.valueOf(true);
  public static final Value<Boolean> FALSE = Type.BOOLEAN.valueOf(false);

  private final Type<T> type;
  private final T value;

  Value(Type<T> type, T value) {
    this.type = type;
    this.value = value;
  }

  public static Value<Boolean> valueOf(boolean b) {
    return b ? TRUE : FALSE;
  }

  /** Whether there is no value: none given, or a value holding null. */
  public static boolean isNull(Value<?> value) {
    return value == null || value.getValue() == null;
  }

  public Type<T> getType() {
    return type;
  }

  public T getValue() {
    return value;
  }

  public long longValue() {
    return value == null ? 0L : ((Number) value).longValue();
  }

  public int intValue() {
    return value == null ? 0 : ((Number) value).intValue();
  }

  public boolean booleanValue() {
    return Boolean.TRUE.equals(value);
  }

  public TypedValue toTypedValue() {
    return API.valueToTypedValue(this);
  }

  /** Plain text for text (null: ""); lists as {a, b}, dictionaries as {key: value}, nested text quoted. */
  @Override
  public String toString() {
    return value == null ? "" : value instanceof String ? (String) value : render(value);
  }

  private static String render(Object o) {
    if (o == null) {
      return "null";
    }
    if (o instanceof String) {
      return '"' + ((String) o).replace("\"", "\"\"") + '"';
    }
    if (o instanceof Variant) {
      return render(((Variant) o).getValue());
    }
    if (o instanceof Value) {
      return render(((Value<?>) o).getValue());
    }
    if (o instanceof Object[]) {
      return Arrays.stream((Object[]) o).map(Value::render).collect(Collectors.joining(", ", "{", "}"));
    }
    StringJoiner fields = new StringJoiner(", ", "{", "}");
    if (o instanceof ImmutableDictionary) {
      ((ImmutableDictionary) o).forEach((key, v) -> fields.add(key + ": " + render(v)));
      return fields.toString();
    }
    if (o instanceof Record) {
      Record record = (Record) o;
      record.getType().getFieldNames().forEach(name -> fields.add(name + ": " + render(record.get(name))));
      return fields.toString();
    }
    return o.toString();
  }
}
