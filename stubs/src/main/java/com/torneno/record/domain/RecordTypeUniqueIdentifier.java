// Stand-in for the platform's record type identifier.
package com.torneno.record.domain;

public interface RecordTypeUniqueIdentifier {
  String getUuid();
}
