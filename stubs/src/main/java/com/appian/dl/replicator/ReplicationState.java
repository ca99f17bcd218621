// Stand-in for the replicator's state of one source in a sink: the server replicating it and the
// last transaction replicated (none while a bulk load of the source runs).
package com.appian.dl.replicator;

public class ReplicationState {
  private final String replicatingServer;
  private final Long latestReplicatedTxnId;

  public ReplicationState(String replicatingServer, Long latestReplicatedTxnId) {
    this.replicatingServer = replicatingServer;
    this.latestReplicatedTxnId = latestReplicatedTxnId;
  }

  public String getReplicatingServer() {
    return replicatingServer;
  }

  public Long getLatestReplicatedTxnId() {
    return latestReplicatedTxnId;
  }
}
