// Stand-in for the platform's record type base: its uuid, kind and identifier (primary key) field.
package com.torneno.record.domain;

public abstract class AbstractRecordType {
  public abstract String getUuid();

  public abstract RecordTypeType getType();

  /** The uuid of the identifier field, or null when the record type has none. */
  public abstract String getIdentifierFieldUuid();
}
