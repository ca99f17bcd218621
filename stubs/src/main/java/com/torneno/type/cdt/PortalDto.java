// Stand-in for the platform's typed portal CDT, as the object framework hands portals around: it holds
// the portal's typed value as given.
package com.torneno.type.cdt;

import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;

public class PortalDto {
  private final TypedValue typedValue;

  public PortalDto(TypedValue typedValue, TypeService typeService) {
    this.typedValue = typedValue;
  }

  public TypedValue toTypedValue() {
    return typedValue;
  }
}
