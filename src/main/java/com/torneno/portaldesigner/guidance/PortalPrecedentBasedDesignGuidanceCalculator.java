/*
 * Contract for portal calculators whose guidance depends on precedents: results come from the
 * portal plus a map of precedent info keyed by typed UUID, alongside the emitted keys and a
 * version.
 */
package com.torneno.portaldesigner.guidance;

import com.torneno.designguidance.evaluation.DesignGuidanceResult;
import com.torneno.ix.analysis.index.TypedUuid;
import com.torneno.portal.persistence.Portal;
import com.torneno.portal.persistence.PrecedentInfo;

import java.util.List;
import java.util.Map;

/**
 * Interface specific to Portal calculators that need to measure precedents
 */
public interface PortalPrecedentBasedDesignGuidanceCalculator {
    List<DesignGuidanceResult> getDesignGuidanceResults(Portal portal, Map<TypedUuid, PrecedentInfo> precedentMap);

    List<String> getKeys();

    Long getVersion();
}
