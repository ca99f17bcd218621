// Stand-in for the search server's record (CDT) entities.
package com.appian.dl.repo.cdt;

import com.appian.dl.repo.Entity;
import com.appian.dl.repo.PersistenceMetadata;
import com.torneno.suiteapi.type.Datatype;

public final class CdtEntity {
  private CdtEntity() {
  }

  public static Entity<Datatype> entity(Datatype type, PersistenceMetadata metadata) {
    return new Entity<>(type, metadata);
  }
}
