// Stand-in for the platform's impact-analysis object types: each type with its name and type QName.
package com.torneno.ix.analysis.index;

import com.torneno.type.ExtendedDataTypeProvider;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.TypeService;

import javax.xml.namespace.QName;

public enum IaType {
  CONNECTED_SYSTEM("connectedSystem", "ConnectedSystem"),
  CONTROL_PANEL("controlPanel", "ControlPanel"),
  CONTROL_PANEL_TIER_ITEM("controlPanelTierItem", "ControlPanelTierItem"),
  DATA_STORE("dataStore", "DataStore"),
  DOCUMENT("document", "Document"),
  FOLDER("folder", "Folder"),
  FREEFORM_RULE("freeformRule", "FreeformRule"),
  INTERFACE("interface", "Interface"),
  PLUGIN("plugin", "Plugin"),
  PORTAL("portal", "Portal"),
  PROCESS_MODEL("processModel", "ProcessModel"),
  RECORD_TYPE("recordType", "RecordType");

  private static final String TYPES_NAMESPACE = "http://www.appian.com/ae/types/2009";

  private final String name;
  private final QName qname;

  IaType(String name, String localPart) {
    this.name = name;
    this.qname = new QName(TYPES_NAMESPACE, localPart);
  }

  public String getName() {
    return name;
  }

  public QName getQname() {
    return qname;
  }

  /** The id of this type's datatype. */
  public Long getTypeId(ExtendedDataTypeProvider extendedDataTypeProvider) {
    return extendedDataTypeProvider.getTypeIdByQualifiedName(qname);
  }

  /** The id of the data type with this type's QName in the type service. */
  public Long getTypeId(TypeService typeService) {
    Datatype datatype = typeService.getTypeByQualifiedName(qname);
    if (datatype == null) {
      throw new IllegalArgumentException("No data type " + qname);
    }
    return datatype.getId();
  }

  public static IaType valueOfName(String name) {
    for (IaType type : values()) {
      if (type.name.equals(name)) {
        return type;
      }
    }
    throw new IllegalArgumentException("No IaType named " + name);
  }

  public static IaType valueOfQName(QName qname) {
    for (IaType type : values()) {
      if (type.qname.equals(qname)) {
        return type;
      }
    }
    throw new IllegalArgumentException("No IaType with QName " + qname);
  }
}
