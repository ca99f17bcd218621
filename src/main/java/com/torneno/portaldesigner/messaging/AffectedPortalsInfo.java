/*
 * A holder grouping the result of an affected-portals lookup: the affected portal sets, the UUIDs
 * of portals to publish, and a map from portal UUID to a precedent typed UUID. Collections are
 * stored by reference, not copied.
 */
package com.torneno.portaldesigner.messaging;

import com.torneno.ix.analysis.index.TypedUuid;
import com.torneno.portaldesigner.searchserver.AffectedPortals;

import java.util.Map;
import java.util.Set;

public class AffectedPortalsInfo {

  private Set<AffectedPortals> affectedPortals;
  private Set<String> portalsToPublish;
  private Map<String, TypedUuid> portalUuidToPrecedentUuid;

  /**
   * Leaves all three fields null. Only the map can be assigned later, through its setter.
   */
  public AffectedPortalsInfo() {
  }

  public AffectedPortalsInfo(Set<AffectedPortals> affectedPortals,
                             Set<String> portalsToPublish,
                             Map<String, TypedUuid> portalUuidToPrecedentUuid) {
    this.affectedPortals = affectedPortals;
    this.portalsToPublish = portalsToPublish;
    this.portalUuidToPrecedentUuid = portalUuidToPrecedentUuid;
  }

  public Set<AffectedPortals> getAffectedPortals(){
    return affectedPortals;
  }

  public Set<String> getPortalsToPublish(){
    return portalsToPublish;
  }

  public Map<String, TypedUuid> getPortalUuidToPrecedentUuid(){
    return portalUuidToPrecedentUuid;
  }

  /**
   * This setter replaces the whole map reference.
   */
  public void setPortalUuidToPrecedentUuid(Map<String, TypedUuid> portalUuidToPrecedentUuid){
    this.portalUuidToPrecedentUuid = portalUuidToPrecedentUuid;
  }
}
