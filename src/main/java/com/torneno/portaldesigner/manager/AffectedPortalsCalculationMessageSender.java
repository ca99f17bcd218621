package com.torneno.portaldesigner.manager;

import com.torneno.ix.analysis.index.TypedUuid;

import java.util.Map;
import java.util.Set;

/**
 * Requests a calculation of the portals affected by a change to the given design objects.
 */
public interface AffectedPortalsCalculationMessageSender {

    void calculateAffectedPortals(AffectedPortalsMessageType messageType, Set<TypedUuid> objectTypedUuids, String userUuid,
        Long timestamp, Map<String, Long> portalUuidToTargetTagMap) throws Exception;
}
