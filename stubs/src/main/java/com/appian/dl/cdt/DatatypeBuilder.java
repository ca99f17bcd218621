// Stand-in for the search server's data type builder.
package com.appian.dl.cdt;

import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.NamedTypedValue;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

public final class DatatypeBuilder {
  private final long id;
  private final List<NamedTypedValue> fields = new ArrayList<>();
  private QName qName;

  private DatatypeBuilder(long id) {
    this.id = id;
  }

  public static DatatypeBuilder recordBuilder(long id) {
    return new DatatypeBuilder(id);
  }

  public DatatypeBuilder addFields(List<NamedTypedValue> newFields) {
    fields.addAll(newFields);
    return this;
  }

  public DatatypeBuilder qName(QName name) {
    this.qName = name;
    return this;
  }

  public Datatype build() {
    return new Datatype(id, qName, fields, null);
  }

  /** A record type with the given fields, and the list type of it: [record, list]. */
  public static List<Datatype> newRecordAndList(QName qName, long recordId, long listId, String[] fieldNames,
      Long[] fieldTypes) {
    List<NamedTypedValue> recordFields = new ArrayList<>();
    for (int i = 0; i < fieldNames.length; i++) {
      recordFields.add(new NamedTypedValue(fieldNames[i], fieldTypes[i]));
    }
    Datatype record = new Datatype(recordId, qName, recordFields, null);
    Datatype list = new Datatype(listId, new QName(qName.getNamespaceURI(), qName.getLocalPart() + "List"),
        List.of(), recordId);
    return List.of(record, list);
  }
}
