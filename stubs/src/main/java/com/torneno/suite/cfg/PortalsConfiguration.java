// Stand-in for the platform's portals settings: whether portals are published privately (their url
// stubs prefixed with the portal's test uuid), the system property portals.publishPrivate (default
// false).
package com.torneno.suite.cfg;

public class PortalsConfiguration {
  public boolean isPublishPrivate() {
    return Boolean.getBoolean("portals.publishPrivate");
  }
}
