// Stand-in for the search server's read request: a query on the rows of one record type.
package com.appian.dl.repo.cdt;

import com.appian.dl.query.cdt.CdtQuery;
import com.torneno.suiteapi.type.Datatype;

public final class CdtQueryRequest {
  private final Datatype type;
  private final CdtQuery query;

  private CdtQueryRequest(Datatype type, CdtQuery query) {
    this.type = type;
    this.query = query;
  }

  public static Builder request(Datatype type, CdtQuery query) {
    return new Builder(new CdtQueryRequest(type, query));
  }

  public Datatype getType() {
    return type;
  }

  public CdtQuery getQuery() {
    return query;
  }

  public static final class Builder {
    private final CdtQueryRequest request;

    private Builder(CdtQueryRequest request) {
      this.request = request;
    }

    public CdtQueryRequest build() {
      return request;
    }
  }
}
