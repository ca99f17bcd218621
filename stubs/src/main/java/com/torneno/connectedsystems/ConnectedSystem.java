// Stand-in for the platform's connected system: its id and its configured values by name.
package com.torneno.connectedsystems;

import java.util.Map;

public class ConnectedSystem {
  private final Long id;
  private final Map<String, String> configuration;

  ConnectedSystem(Long id, Map<String, String> configuration) {
    this.id = id;
    this.configuration = Map.copyOf(configuration);
  }

  public Long getId() {
    return id;
  }

  public Map<String, String> getConfiguration() {
    return configuration;
  }
}
