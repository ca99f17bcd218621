// Stand-in for the platform's PortalPublishingError CDT constants: the type's QName.
package com.torneno.core.expr.portable.cdt;

import javax.xml.namespace.QName;

public final class PortalPublishingErrorDtoConstants {
  public static final QName QNAME = new QName("urn:com:torneno:types:portal", "PortalPublishingError");

  private PortalPublishingErrorDtoConstants() {
  }
}
