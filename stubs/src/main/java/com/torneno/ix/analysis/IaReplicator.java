// Stand-in for the platform's impact-analysis replicator: its sinks (the design objects' index
// "designer-objects-ia") and the sources it replicates, as recorded by tests or the host.
package com.torneno.ix.analysis;

import com.appian.dl.replicator.ReplicationState;
import com.appian.dl.replicator.Sink;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class IaReplicator {
  public static final String DESIGN_OBJECTS_SINK = "designer-objects-ia";

  private final Sink designObjectsSink = new Sink(DESIGN_OBJECTS_SINK);
  private final Set<String> sourceKeys = new CopyOnWriteArraySet<>();

  public List<Sink> getSinks() {
    return List.of(designObjectsSink);
  }

  public Set<String> getSourceKeys() {
    return sourceKeys;
  }

  /** Records a source and its replication state in the design objects' sink. */
  public void putSourceState(String sourceKey, ReplicationState state) {
    sourceKeys.add(sourceKey);
    designObjectsSink.putReplicationState(sourceKey, state);
  }
}
