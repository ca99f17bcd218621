// Stand-in for the platform's data type: an id, a QName and, for a record type, its fields in order;
// a list type names the type of its items.
package com.torneno.suiteapi.type;

import java.util.List;

import javax.xml.namespace.QName;

public class Datatype {
  private final Long id;
  private final QName qName;
  private final List<NamedTypedValue> fields;
  private final Long typeOf;

  public Datatype(Long id, QName qName, List<NamedTypedValue> fields, Long typeOf) {
    this.id = id;
    this.qName = qName;
    this.fields = List.copyOf(fields);
    this.typeOf = typeOf;
  }

  public Long getId() {
    return id;
  }

  public QName getQName() {
    return qName;
  }

  public List<NamedTypedValue> getFields() {
    return fields;
  }

  /** For a list type, the id of its item type; null otherwise. */
  public Long getTypeOf() {
    return typeOf;
  }
}
