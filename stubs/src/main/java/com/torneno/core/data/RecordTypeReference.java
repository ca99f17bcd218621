// Stand-in for the platform's record type reference: the record type's uuid.
package com.torneno.core.data;

public final class RecordTypeReference {
  private final String uuid;

  public RecordTypeReference(String uuid) {
    this.uuid = uuid;
  }

  @Override
  public String toString() {
    return "recordType!" + uuid;
  }
}
