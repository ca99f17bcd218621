// Stand-in for the platform's interface of the fetcher of a portal's objects from impact analysis:
// the module implements it, and the platform's portal services call it.
package com.torneno.portal.persistence;

import com.torneno.ix.analysis.index.TypedUuid;

import java.util.Map;

public interface PortalInterfaceAndPrecedentsFromIAFetcher {
  Map<TypedUuid, PrecedentInfo> getInterfaceAndPrecedentsFromIAGivenPortalUuid(String portalUuid);
}
