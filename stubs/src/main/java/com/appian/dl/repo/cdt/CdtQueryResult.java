// Stand-in for the search server's read result: the matching rows.
package com.appian.dl.repo.cdt;

import com.google.common.collect.ImmutableList;
import com.torneno.suiteapi.type.TypedValue;

public final class CdtQueryResult {
  private final ImmutableList<TypedValue> results;

  public CdtQueryResult(ImmutableList<TypedValue> results) {
    this.results = results;
  }

  public ImmutableList<TypedValue> getResults() {
    return results;
  }
}
