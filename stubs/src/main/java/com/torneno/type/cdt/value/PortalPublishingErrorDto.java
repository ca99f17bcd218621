// Stand-in for the platform's PortalPublishingError CDT value: a publishing error's message and type.
package com.torneno.type.cdt.value;

import com.torneno.core.expr.portable.cdt.PortalPublishingErrorDtoConstants;
import com.torneno.core.expr.portable.cdt.PortalPublishingErrorType;

public class PortalPublishingErrorDto extends CdtValue {
  public PortalPublishingErrorDto() {
    super(PortalPublishingErrorDtoConstants.QNAME);
  }

  public void setMessage(String message) {
    set("message", message);
  }

  /** Stored by the type's name. */
  public void setType(PortalPublishingErrorType type) {
    set("type", type.name());
  }
}
