// Stand-in for the platform's type service: data types held in memory by QName. Tests and the host put
// types in (e.g. the design object types that impact analysis names) through put.
package com.torneno.suiteapi.type;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.namespace.QName;

public class TypeService {
  private final Map<QName, Datatype> types = new ConcurrentHashMap<>();

  public void put(Datatype datatype) {
    types.put(datatype.getQName(), datatype);
  }

  /** The type with that QName, or null. */
  public Datatype getTypeByQualifiedName(QName qName) {
    return types.get(qName);
  }
}
