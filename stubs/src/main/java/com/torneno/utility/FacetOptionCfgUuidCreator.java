// Stand-in for the platform's facet option uuids: a facet option has no uuid of its own, so one is
// derived from its field's uuid and its position among the field's options (the same inputs always
// give the same uuid).
package com.torneno.utility;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class FacetOptionCfgUuidCreator {
  private FacetOptionCfgUuidCreator() {
  }

  public static String facetOptionCfgUuid(String fieldCfgUuid, int facetOptionIndex) {
    return UUID.nameUUIDFromBytes((fieldCfgUuid + "/facetOption/" + facetOptionIndex).getBytes(StandardCharsets.UTF_8))
        .toString();
  }
}
