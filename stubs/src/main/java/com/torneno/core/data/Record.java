// Stand-in for the platform's CDT record: the field values in the order of the type's fields.
package com.torneno.core.data;

import com.torneno.core.expr.portable.Type;

public final class Record {
  private final Type<Record> type;
  private final Object[] values;

  public Record(Type<Record> type, Object[] values) {
    this.type = type;
    this.values = values.clone();
  }

  public Type<Record> getType() {
    return type;
  }

  /** The value of the named field. */
  public Object get(String field) {
    int index = type.getFieldNames().indexOf(field);
    if (index < 0) {
      throw new IllegalArgumentException(type + " has no field " + field);
    }
    return values[index];
  }
}
