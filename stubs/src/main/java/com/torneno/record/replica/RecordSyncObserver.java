// Stand-in for the platform's record sync callback: called after each sync of a record type's data.
package com.torneno.record.replica;

import com.torneno.record.data.recordloaders.ReplicaLoadContext;
import com.torneno.record.data.recordloaders.ReplicaLoadResult;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;

public interface RecordSyncObserver {
  void onRecordSync(SupportsReadOnlyReplicatedRecordType recordType, ReplicaLoadResult replicaLoadResult,
      ReplicaLoadContext context);
}
