// Stand-in for the platform's impact-analysis write modes: a bulk load, a replicated (incremental) change
// or a change written at once with its design object (synchronous).
package com.torneno.ix.analysis;

public enum IaPostPersistDataMode {
  BULK_LOAD,
  INCREMENTAL_UPDATE,
  SYNCHRONOUS_UPDATE
}
