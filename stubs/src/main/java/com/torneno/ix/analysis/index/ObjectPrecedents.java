// Stand-in for the platform's impact-analysis precedents of one object.
package com.torneno.ix.analysis.index;

import com.google.common.collect.ImmutableSet;

public class ObjectPrecedents {
  private final ImmutableSet<TypedUuid> typedUuids;

  ObjectPrecedents(ImmutableSet<TypedUuid> typedUuids) {
    this.typedUuids = typedUuids;
  }

  public ImmutableSet<TypedUuid> getAllTypedUuids() {
    return typedUuids;
  }
}
