// Stand-in for a replicator sink: its key and the replication state of each source, as recorded.
package com.appian.dl.replicator;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Sink {
  private final String key;
  private final Map<String, ReplicationState> states = new ConcurrentHashMap<>();

  public Sink(String key) {
    this.key = key;
  }

  public String getKey() {
    return key;
  }

  public ReplicationState getReplicationState(String sourceKey) {
    return states.get(sourceKey);
  }

  public void putReplicationState(String sourceKey, ReplicationState state) {
    states.put(sourceKey, state);
  }
}
