// Stand-in for the platform's datatype provider: the ids of the design object datatypes, by QName
// (the type service starts with these types).
package com.torneno.type;

import com.torneno.ix.analysis.index.IaType;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

import javax.xml.namespace.QName;

public class ExtendedDataTypeProvider {
  public static final Map<QName, Long> TYPE_IDS = ImmutableMap.<QName, Long>builder()
      .put(IaType.DOCUMENT.getQname(), AppianTypeLong.DOCUMENT)
      .put(IaType.DATA_STORE.getQname(), AppianTypeLong.DATA_STORE)
      .put(IaType.FOLDER.getQname(), 42L)
      .put(IaType.PROCESS_MODEL.getQname(), 43L)
      .put(IaType.FREEFORM_RULE.getQname(), 44L)
      .put(IaType.INTERFACE.getQname(), 45L)
      .put(IaType.CONNECTED_SYSTEM.getQname(), 46L)
      .put(IaType.RECORD_TYPE.getQname(), 47L)
      .put(IaType.PORTAL.getQname(), 48L)
      .put(IaType.PLUGIN.getQname(), 49L)
      .put(IaType.CONTROL_PANEL.getQname(), 50L)
      .put(IaType.CONTROL_PANEL_TIER_ITEM.getQname(), 51L)
      .build();

  public Long getTypeIdByQualifiedName(QName qName) {
    Long id = TYPE_IDS.get(qName);
    if (id == null) {
      throw new IllegalArgumentException("No datatype " + qName);
    }
    return id;
  }
}
