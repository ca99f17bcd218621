// Stand-in for the platform's portal constants: the design object types a portal can depend on, the
// types through which a portal depends on an object, and the reference breadcrumbs that count in a
// portal's precedents.
package com.torneno.publicportal.constants;

import com.torneno.ix.analysis.index.IaType;

import java.util.Set;

public final class PortalConstants {
  public static final Set<IaType> SUPPORTED_PRECEDENT_TYPES = Set.of(IaType.CONNECTED_SYSTEM, IaType.CONTROL_PANEL,
      IaType.CONTROL_PANEL_TIER_ITEM, IaType.DATA_STORE, IaType.DOCUMENT, IaType.FOLDER, IaType.FREEFORM_RULE,
      IaType.INTERFACE, IaType.PLUGIN, IaType.PORTAL, IaType.PROCESS_MODEL, IaType.RECORD_TYPE);
  public static final Set<IaType> SUPPORTED_DEPENDENT_TYPES = Set.of(IaType.CONTROL_PANEL,
      IaType.CONTROL_PANEL_TIER_ITEM, IaType.FREEFORM_RULE, IaType.INTERFACE, IaType.PORTAL, IaType.RECORD_TYPE);
  public static final Set<String> INCLUDED_PRECEDENT_BREADCRUMBS = Set.of("recordTypeSourceDataStore");

  private PortalConstants() {
  }
}
