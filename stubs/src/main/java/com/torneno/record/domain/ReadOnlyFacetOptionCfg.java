// Stand-in for the platform's record field facet option: its platform id.
package com.torneno.record.domain;

public class ReadOnlyFacetOptionCfg {
  private final Long id;

  public ReadOnlyFacetOptionCfg(Long id) {
    this.id = id;
  }

  public Long getId() {
    return id;
  }
}
