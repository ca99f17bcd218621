// Stand-in for the search server's record (CDT) schema builder.
package com.appian.dl.repo.cdt;

import com.appian.dl.repo.Entity;
import com.appian.dl.repo.Schema;
import com.torneno.suiteapi.type.Datatype;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class CdtSchema {
  private CdtSchema() {
  }

  public static Builder builder() {
    return new Builder();
  }

  public static final class Builder {
    private final List<Entity<Datatype>> entities = new ArrayList<>();
    private final List<Datatype> types = new ArrayList<>();

    @SafeVarargs
    public final Builder addEntities(Entity<Datatype>... newEntities) {
      entities.addAll(Arrays.asList(newEntities));
      return this;
    }

    public Builder addTypes(Datatype... newTypes) {
      types.addAll(Arrays.asList(newTypes));
      return this;
    }

    public Schema<Datatype> build() {
      return new Schema<>(entities, types);
    }
  }
}
