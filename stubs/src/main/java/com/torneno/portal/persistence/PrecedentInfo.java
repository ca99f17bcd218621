// Stand-in for the platform's precedent info: the objects of a portal that depend on one precedent.
package com.torneno.portal.persistence;

import com.torneno.ix.analysis.index.IaType;
import com.torneno.ix.analysis.index.TypedUuid;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class PrecedentInfo {
  private final Set<TypedUuid> dependents = new HashSet<>();

  public void addDependent(TypedUuid dependent) {
    dependents.add(dependent);
  }

  public Set<TypedUuid> getDependents() {
    return Collections.unmodifiableSet(dependents);
  }

  /** Whether an object other than a record type depends on the precedent. */
  public boolean hasNonRecordsDependents() {
    return dependents.stream().anyMatch(dependent -> dependent.getType() != IaType.RECORD_TYPE);
  }
}
