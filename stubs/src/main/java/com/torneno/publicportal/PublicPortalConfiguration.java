// Stand-in for the platform's public portal settings: the hostname portals are published to, the
// system property portals.hostnameForPublish (default: this machine), and the largest upload a
// portal accepts in MB, portals.maxUploadSize (default 100).
package com.torneno.publicportal;

public class PublicPortalConfiguration {
  public String getPortalHostnameForPublish() {
    return System.getProperty("portals.hostnameForPublish", "localhost");
  }

  public int getPortalMaxUploadSize() {
    return Integer.getInteger("portals.maxUploadSize", 100);
  }
}
