// Stand-in for the platform's record sync causes: the syncs that an import starts.
package com.torneno.record.service;

public enum ReplicaLoadCause {
  IMPORT,
  IMPORT_FORCED_SYNC
}
