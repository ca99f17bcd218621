// Stand-in for the platform's result of a dependency calculation: the design objects affected by a
// change (a complete result: every affected object is listed).
package com.torneno.fullobjectdependency.calculator;

import com.google.common.collect.ImmutableSet;

public final class AffectedObjectsResult {
  private final ImmutableSet<UuidAndTypeQName> affectedObjects;

  private AffectedObjectsResult(ImmutableSet<UuidAndTypeQName> affectedObjects) {
    this.affectedObjects = affectedObjects;
  }

  public static AffectedObjectsResult completeResult(ImmutableSet<UuidAndTypeQName> affectedObjects) {
    return new AffectedObjectsResult(affectedObjects);
  }

  public ImmutableSet<UuidAndTypeQName> getAffectedObjects() {
    return affectedObjects;
  }
}
