// Stand-in for the platform's synced record type, as a record sync reports it (the module reads nothing
// of it).
package com.torneno.record.domain;

public interface SupportsReadOnlyReplicatedRecordType {
}
