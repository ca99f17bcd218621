// Stand-in for the platform's impact-analysis replication loop callbacks; a loop reports whether it ran a
// bulk load.
package com.torneno.ix.analysis;

public interface IaReplicatorLoopListener {
  enum BulkLoadStatus {
    YES,
    NO
  }

  void onReplicationLoopStarted();

  void onReplicationLoopFinished(BulkLoadStatus bulkLoadStatus) throws Exception;
}
