// Stand-in for the platform's portal constants: the design object types a portal can depend on.
package com.torneno.publicportal.constants;

import com.torneno.ix.analysis.index.IaType;

import java.util.Set;

public final class PortalConstants {
  public static final Set<IaType> SUPPORTED_PRECEDENT_TYPES = Set.of(IaType.CONNECTED_SYSTEM, IaType.CONTROL_PANEL,
      IaType.CONTROL_PANEL_TIER_ITEM, IaType.DATA_STORE, IaType.DOCUMENT, IaType.FOLDER, IaType.FREEFORM_RULE,
      IaType.INTERFACE, IaType.PLUGIN, IaType.PORTAL, IaType.PROCESS_MODEL, IaType.RECORD_TYPE);

  private PortalConstants() {
  }
}
