// Stand-in for the platform's custom branding constants: the default layout of a portal's primary
// navigation, the one a new portal starts with.
package com.torneno.core;

public final class ContentCustomBrandingConstants {
  public static final String DEFAULT_PRIMARY_NAV_LAYOUT_TYPE = "HEADER_BAR";

  private ContentCustomBrandingConstants() {
  }
}
