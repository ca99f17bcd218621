// Stand-in for the platform's literal storage factory: makes record type references.
package com.torneno.core.expr.portable;

import com.torneno.core.data.RecordTypeReference;

public class PortableLiteralStorageTypeFactory {
  public RecordTypeReference createRecordTypeReference(String recordTypeUuid) {
    return new RecordTypeReference(recordTypeUuid);
  }
}
