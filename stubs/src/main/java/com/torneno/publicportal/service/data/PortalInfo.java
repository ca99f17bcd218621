// Stand-in for the portal administration service's summary of a deployed portal: its id, status and
// when it last changed (ISO-8601 with offset).
package com.torneno.publicportal.service.data;

public class PortalInfo {
  private final String portalId;
  private final PortalStatus status;
  private final String updatedOn;

  public PortalInfo(String portalId, PortalStatus status, String updatedOn) {
    this.portalId = portalId;
    this.status = status;
    this.updatedOn = updatedOn;
  }

  public String getPortalId() {
    return portalId;
  }

  public PortalStatus getStatus() {
    return status;
  }

  public String getUpdatedOn() {
    return updatedOn;
  }
}
