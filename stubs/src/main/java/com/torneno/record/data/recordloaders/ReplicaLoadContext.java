// Stand-in for the platform's record sync context: what caused the sync.
package com.torneno.record.data.recordloaders;

import com.torneno.record.service.ReplicaLoadCause;

public class ReplicaLoadContext {
  private final ReplicaLoadCause replicaLoadCause;

  public ReplicaLoadContext(ReplicaLoadCause replicaLoadCause) {
    this.replicaLoadCause = replicaLoadCause;
  }

  public ReplicaLoadCause getReplicaLoadCause() {
    return replicaLoadCause;
  }
}
