// Stand-in for the platform's record type links: the design path of the record type.
package com.torneno.record;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

public class RecordTypeLinkBuilder {
  public Value<String> buildSafeLink(String recordTypeUuid) {
    return Type.STRING.valueOf("/suite/design/record-type/" + recordTypeUuid);
  }
}
