// Stand-in for the platform's configured feature toggles: each system property
// ae.featureToggles.<name> sets toggle <name> (true or false); the system property
// ae.communityEdition (default false) says whether this is a community edition instance.
package com.torneno.suite.cfg;

import java.util.HashMap;
import java.util.Map;

public class FeatureToggleConfiguration {
  private static final String PREFIX = "ae.featureToggles.";

  /** The configured toggles, in a new map the caller may change. */
  public Map<String, Boolean> getAllFeatureToggles() {
    Map<String, Boolean> toggles = new HashMap<>();
    System.getProperties().stringPropertyNames().stream().filter(name -> name.startsWith(PREFIX))
        .forEach(name -> toggles.put(name.substring(PREFIX.length()), Boolean.parseBoolean(System.getProperty(name))));
    return toggles;
  }

  public boolean isCommunityEditionInstanceEnabled() {
    return Boolean.getBoolean("ae.communityEdition");
  }
}
