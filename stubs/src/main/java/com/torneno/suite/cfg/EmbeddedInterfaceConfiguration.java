// Stand-in for the platform's embedded interface settings: the origins allowed to embed interfaces,
// the system property embedded.allowedOrigins (comma-separated; none by default).
package com.torneno.suite.cfg;

import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

public class EmbeddedInterfaceConfiguration {
  public Set<String> getAllowedOriginList() {
    return ImmutableSet.copyOf(Splitter.on(',').trimResults().omitEmptyStrings()
        .split(System.getProperty("embedded.allowedOrigins", "")));
  }
}
