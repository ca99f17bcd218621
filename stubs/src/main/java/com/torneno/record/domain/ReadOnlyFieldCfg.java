// Stand-in for the platform's record field: its uuid, platform id and facet options in order.
package com.torneno.record.domain;

import com.google.common.collect.ImmutableList;

import java.util.List;

public class ReadOnlyFieldCfg {
  private final String uuid;
  private final Long id;
  private final ImmutableList<ReadOnlyFacetOptionCfg> facetOptions;

  public ReadOnlyFieldCfg(String uuid, Long id, List<ReadOnlyFacetOptionCfg> facetOptions) {
    this.uuid = uuid;
    this.id = id;
    this.facetOptions = ImmutableList.copyOf(facetOptions);
  }

  public String getUuid() {
    return uuid;
  }

  public Long getId() {
    return id;
  }

  public ImmutableList<ReadOnlyFacetOptionCfg> getFacetOptionsReadOnly() {
    return facetOptions;
  }
}
