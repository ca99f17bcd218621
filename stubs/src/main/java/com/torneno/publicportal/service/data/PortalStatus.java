// Stand-in for the portal administration service's deployment status.
package com.torneno.publicportal.service.data;

public enum PortalStatus {
  PUBLISHED(false),
  ERROR(false),
  DELETED(false),
  PENDING_DELETE(true);

  private final boolean isTransient;

  PortalStatus(boolean isTransient) {
    this.isTransient = isTransient;
  }

  public boolean isTransient() {
    return isTransient;
  }

  public static PortalStatus fromName(String name) {
    return valueOf(name);
  }
}
