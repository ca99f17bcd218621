// Stand-in for the platform's kinds of record type by data source: entity-backed (a data store
// entity, with an identifier field) or expression-backed.
package com.torneno.record.domain;

public enum RecordTypeType {
  EntityBacked,
  ExpressionBacked
}
