// Stand-in for the platform's connected system: its id.
package com.torneno.connectedsystems;

public class ConnectedSystem {
  private final Long id;

  ConnectedSystem(Long id) {
    this.id = id;
  }

  public Long getId() {
    return id;
  }
}
