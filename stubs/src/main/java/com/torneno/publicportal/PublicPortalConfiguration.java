// Stand-in for the platform's public portal settings: the hostname portals are published to, the
// system property portals.hostnameForPublish (default: this machine).
package com.torneno.publicportal;

public class PublicPortalConfiguration {
  public String getPortalHostnameForPublish() {
    return System.getProperty("portals.hostnameForPublish", "localhost");
  }
}
