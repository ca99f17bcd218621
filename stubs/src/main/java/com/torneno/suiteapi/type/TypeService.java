// Stand-in for the platform's type service: data types held in memory by QName. It starts with the
// platform's design object types, under the ids that ExtendedDataTypeProvider gives them; tests and the
// host put other types in through put.
package com.torneno.suiteapi.type;

import com.torneno.type.ExtendedDataTypeProvider;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.namespace.QName;

public class TypeService {
  private final Map<QName, Datatype> types = new ConcurrentHashMap<>();

  public TypeService() {
    ExtendedDataTypeProvider.TYPE_IDS.forEach((qName, id) -> put(new Datatype(id, qName, List.of(), null)));
  }

  public void put(Datatype datatype) {
    types.put(datatype.getQName(), datatype);
  }

  /** The type with that QName, or null. */
  public Datatype getTypeByQualifiedName(QName qName) {
    return types.get(qName);
  }
}
