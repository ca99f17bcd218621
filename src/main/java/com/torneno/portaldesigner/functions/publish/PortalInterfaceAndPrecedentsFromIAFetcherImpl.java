package com.torneno.portaldesigner.functions.publish;

import com.torneno.ix.analysis.index.DesignObjectSearchService;
import com.torneno.ix.analysis.index.TypedUuid;
import com.torneno.portal.persistence.PortalInterfaceAndPrecedentsFromIAFetcher;
import com.torneno.portal.persistence.PrecedentInfo;

import java.util.Map;

/**
 * Adapts the impact-analysis helpers to the persistence-layer fetcher interface, bound to one
 * search service.
 */
public class PortalInterfaceAndPrecedentsFromIAFetcherImpl implements PortalInterfaceAndPrecedentsFromIAFetcher {
    private final DesignObjectSearchService designObjectSearchService;

    public PortalInterfaceAndPrecedentsFromIAFetcherImpl(DesignObjectSearchService designObjectSearchService) {
        this.designObjectSearchService = designObjectSearchService;
    }

    /**
     * Used to gather the portal's interface and its precedents using impact analysis.
     * @param portalUuid - the UUID of the portal object.
     * @return map of the interface and precedent typed uuids to their precedent info
     */
    @Override
    public Map<TypedUuid, PrecedentInfo> getInterfaceAndPrecedentsFromIAGivenPortalUuid(String portalUuid) {
        // Precedents here come from impact analysis, not from the affected portals cache.
        return PortalReactionHelpers.getInterfaceAndPrecedentsFromIAGivenPortalUuid(portalUuid, designObjectSearchService);
    }

    /**
     * Map of component plugin versions and source UUIDs used in a portal
     *
     * @param portalUuid - the UUID of the portal object.
     * @return map of plugin uuids to version and source uuids
     */
    public Map<TypedUuid, PrecedentInfo> getComponentPluginPrecedentsFromIAGivenPortalUuid(String portalUuid) {
        // Returns only component plugin precedents, which the export adds as artifacts rather than
        // through the driver.
        return PortalReactionHelpers.getComponentPluginPrecedentsFromIAGivenPortalUuid(portalUuid, designObjectSearchService);
    }

}
