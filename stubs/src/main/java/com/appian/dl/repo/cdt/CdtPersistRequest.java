// Stand-in for the search server's write request: the rows to insert or replace.
package com.appian.dl.repo.cdt;

import com.appian.dl.repo.WriteVisibilityLevel;
import com.torneno.suiteapi.type.TypedValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class CdtPersistRequest {
  private final List<TypedValue> upserts;

  private CdtPersistRequest(List<TypedValue> upserts) {
    this.upserts = List.copyOf(upserts);
  }

  public static Builder builder() {
    return new Builder();
  }

  public List<TypedValue> getUpserts() {
    return upserts;
  }

  public static final class Builder {
    private final List<TypedValue> upserts = new ArrayList<>();

    public Builder upsert(TypedValue... values) {
      upserts.addAll(Arrays.asList(values));
      return this;
    }

    /** In memory every write is visible to the next read, which is what STRICT asks for. */
    public Builder writeVisibility(WriteVisibilityLevel level) {
      return this;
    }

    public CdtPersistRequest build() {
      return new CdtPersistRequest(upserts);
    }
  }
}
