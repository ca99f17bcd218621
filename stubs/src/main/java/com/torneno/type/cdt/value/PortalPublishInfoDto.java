// Stand-in for the platform's PortalPublishInfo CDT value: the publish state of a portal as a value.
package com.torneno.type.cdt.value;

import com.torneno.core.expr.portable.cdt.PortalPublishInfoDtoConstants;

public class PortalPublishInfoDto extends CdtValue {
  public PortalPublishInfoDto() {
    super(PortalPublishInfoDtoConstants.QNAME);
  }
}
