// Stand-in for the platform's deployment settings: the site's purpose, from the system property
// site.purpose (read at each call; default DEVELOPMENT, as for this machine).
package com.torneno.suite;

public class DeploymentEnvironmentConfiguration {
  public enum SitePurpose {
    DEVELOPMENT,
    TEST,
    PROD,
    CUSTOMER_PROD
  }

  public SitePurpose getSitePurpose() {
    return SitePurpose.valueOf(System.getProperty("site.purpose", SitePurpose.DEVELOPMENT.name()));
  }
}
