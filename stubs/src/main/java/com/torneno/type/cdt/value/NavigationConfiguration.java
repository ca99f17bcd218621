// Stand-in for the platform's NavigationConfiguration CDT value: the render options of the primary
// navigation level.
package com.torneno.type.cdt.value;

import com.torneno.core.data.Record;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.cdt.NavigationConfigurationConstants;

public class NavigationConfiguration extends CdtValue {
  public NavigationConfiguration() {
    super(NavigationConfigurationConstants.QNAME);
  }

  public NavigationConfiguration(Value value) {
    super(NavigationConfigurationConstants.QNAME, value);
  }

  public void setPrimaryNavigationRenderOptions(NavigationLevelRenderOptions options) {
    set("primaryNavigationRenderOptions", options == null ? null : options.toValue().getValue());
  }

  /** Null when the primary level has none. */
  public NavigationLevelRenderOptions getPrimaryNavigationRenderOptions() {
    Record record = (Record) get("primaryNavigationRenderOptions");
    return record == null ? null : new NavigationLevelRenderOptions(record.getType().valueOf(record));
  }
}
