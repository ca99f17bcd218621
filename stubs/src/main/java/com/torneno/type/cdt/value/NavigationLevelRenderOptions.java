// Stand-in for the platform's NavigationLevelRenderOptions CDT value: the logo of a navigation level.
package com.torneno.type.cdt.value;

import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.cdt.NavigationLevelRenderOptionsConstants;

public class NavigationLevelRenderOptions extends CdtValue {
  public NavigationLevelRenderOptions(Value value) {
    super(NavigationLevelRenderOptionsConstants.QNAME, value);
  }

  public String getLogoUuid() {
    return (String) get("logoUuid");
  }
}
