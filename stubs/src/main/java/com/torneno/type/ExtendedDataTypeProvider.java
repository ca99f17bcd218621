// Stand-in for the platform's datatype provider: the ids of the design object datatypes the object
// query service selects, by QName.
package com.torneno.type;

import com.torneno.ix.analysis.index.IaType;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

import javax.xml.namespace.QName;

public class ExtendedDataTypeProvider {
  private static final Map<QName, Long> TYPE_IDS = ImmutableMap.of(
      IaType.DOCUMENT.getQname(), AppianTypeLong.DOCUMENT,
      IaType.DATA_STORE.getQname(), AppianTypeLong.DATA_STORE);

  public Long getTypeIdByQualifiedName(QName qName) {
    Long id = TYPE_IDS.get(qName);
    if (id == null) {
      throw new IllegalArgumentException("No datatype " + qName);
    }
    return id;
  }
}
