// Stand-in for the search server's query: criteria and whether every match or only the first is wanted.
package com.appian.dl.query.cdt;

public final class CdtQuery {
  private final CdtCriteria criteria;
  private final int limit;

  private CdtQuery(CdtCriteria criteria, int limit) {
    this.criteria = criteria;
    this.limit = limit;
  }

  public static Builder builder() {
    return new Builder();
  }

  public CdtCriteria getCriteria() {
    return criteria;
  }

  /** The most rows the query returns. */
  public int getLimit() {
    return limit;
  }

  public static final class Builder {
    private CdtCriteria criteria;
    private int limit = Integer.MAX_VALUE;

    public Builder criteria(CdtCriteria newCriteria) {
      this.criteria = newCriteria;
      return this;
    }

    /** Every matching row, in no particular order. */
    public Builder allUnsorted() {
      this.limit = Integer.MAX_VALUE;
      return this;
    }

    public Builder singleResult() {
      this.limit = 1;
      return this;
    }

    public CdtQuery build() {
      return new CdtQuery(criteria, limit);
    }
  }
}
