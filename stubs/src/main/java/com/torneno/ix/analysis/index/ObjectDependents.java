// Stand-in for the platform's impact-analysis dependents of one object.
package com.torneno.ix.analysis.index;

import com.google.common.collect.ImmutableSet;

public class ObjectDependents {
  private final ImmutableSet<TypedUuid> typedUuids;

  ObjectDependents(ImmutableSet<TypedUuid> typedUuids) {
    this.typedUuids = typedUuids;
  }

  public ImmutableSet<TypedUuid> getAllTypedUuids() {
    return typedUuids;
  }
}
