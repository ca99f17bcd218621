// Stand-in for the platform's portal page: an interface shown under a name, or a group of pages. Its
// object inputs are the names of the interface's rule inputs that the page gives values, from URL
// parameters that may be encrypted.
package com.torneno.portal.persistence;

import com.torneno.sites.backend.page.InterfacePage;
import com.torneno.core.data.Record;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.cdt.PortalPageDtoConstants;
import com.torneno.type.cdt.value.PortalPageDto;

import java.util.ArrayList;
import java.util.List;

public class PortalPage implements InterfacePage<PortalPage> {
  private String uuid;
  private String name;
  private String objectUuid;
  private boolean areUrlParamsEncrypted;
  private List<String> objectInputs = new ArrayList<>();
  private List<PortalPage> children = new ArrayList<>();

  public PortalPage() {
  }

  /** The page a PortalPage CDT value describes: its interface, object inputs, their encryption and child pages. */
  public PortalPage(PortalPageDto dto) {
    objectUuid = dto.getObjectUuid();
    areUrlParamsEncrypted = dto.isAreUrlParamsEncrypted();
    objectInputs = new ArrayList<>(dto.getObjectInputs());
    dto.getChildren().forEach(child -> children.add(new PortalPage(child)));
  }

  public String getUuid() {
    return uuid;
  }

  public void setUuid(String uuid) {
    this.uuid = uuid;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getObjectUuid() {
    return objectUuid;
  }

  public void setObjectUuid(String objectUuid) {
    this.objectUuid = objectUuid;
  }

  public void setAreUrlParamsEncrypted(boolean areUrlParamsEncrypted) {
    this.areUrlParamsEncrypted = areUrlParamsEncrypted;
  }

  public List<String> getObjectInputs() {
    return objectInputs;
  }

  public void setObjectInputs(List<String> objectInputs) {
    this.objectInputs = objectInputs;
  }

  public List<PortalPage> getChildren() {
    return children;
  }

  public void setChildren(List<PortalPage> children) {
    this.children = children;
  }

  /**
   * The page as a PortalPage CDT value: its interface, whether it is a group, its child pages, whether
   * its URL parameters are encrypted and its object inputs.
   */
  public PortalPageDto toCdt() {
    Type<Record> type = Type.getType(PortalPageDtoConstants.QNAME);
    return new PortalPageDto(type.valueOf(toRecord(type)));
  }

  private Record toRecord(Type<Record> type) {
    return new Record(type, new Object[] {objectUuid, !children.isEmpty(),
        children.stream().map(child -> child.toRecord(type)).toArray(Record[]::new), areUrlParamsEncrypted, objectInputs.toArray(new String[0])});
  }
}
