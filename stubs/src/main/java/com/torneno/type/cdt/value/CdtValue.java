// Stand-in for the platform's generated CDT value classes: the fields of a CDT by name, read from a
// record of the CDT's type and written back to one by toValue().
package com.torneno.type.cdt.value;

import com.torneno.core.data.Record;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

abstract class CdtValue {
  private final Type<Record> type;
  private final Map<String, Object> fields = new HashMap<>();

  CdtValue(QName qName) {
    this.type = Type.getType(qName);
  }

  CdtValue(QName qName, Value value) {
    this(qName);
    Record record = (Record) value.getValue();
    type.getFieldNames().forEach(name -> fields.put(name, record.get(name)));
  }

  Object get(String field) {
    return fields.get(field);
  }

  void set(String field, Object value) {
    fields.put(field, value);
  }

  public Value<Record> toValue() {
    return type.valueOf(new Record(type, type.getFieldNames().stream().map(fields::get).toArray()));
  }
}
