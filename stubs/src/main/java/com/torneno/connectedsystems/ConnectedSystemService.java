// Stand-in for the platform's connected system service: connected systems held in memory by uuid, at
// their current version. Tests and the host put them in through put.
package com.torneno.connectedsystems;

import com.torneno.suiteapi.content.ContentConstants;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class ConnectedSystemService {
  private final Map<String, ConnectedSystem> connectedSystems = new ConcurrentHashMap<>();
  private final AtomicLong nextId = new AtomicLong(1);

  /** Stores a connected system with that uuid and a new id. */
  public ConnectedSystem put(String uuid) {
    return put(uuid, Map.of());
  }

  /** Stores a connected system with that uuid, a new id and its configured values by name. */
  public ConnectedSystem put(String uuid, Map<String, String> configuration) {
    ConnectedSystem connectedSystem = new ConnectedSystem(nextId.getAndIncrement(), configuration);
    connectedSystems.put(uuid, connectedSystem);
    return connectedSystem;
  }

  /** The connected system; an unknown uuid or a version other than the current one fails. */
  public ConnectedSystem getVersion(String uuid, Integer version) {
    ConnectedSystem connectedSystem = connectedSystems.get(uuid);
    if (connectedSystem == null || !ContentConstants.VERSION_CURRENT.equals(version)) {
      throw new IllegalArgumentException("No connected system " + uuid + " at version " + version);
    }
    return connectedSystem;
  }
}
