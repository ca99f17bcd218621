// Stand-in for the platform's record sync result (the module reads nothing of it).
package com.torneno.record.data.recordloaders;

public interface ReplicaLoadResult {
}
