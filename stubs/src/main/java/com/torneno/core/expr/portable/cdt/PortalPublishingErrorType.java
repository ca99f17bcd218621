// Stand-in for the platform's CDT enumeration of portal publishing error types.
package com.torneno.core.expr.portable.cdt;

public enum PortalPublishingErrorType {
  PUBLISH,
  UNPUBLISH,
  CONFIGURATION
}
