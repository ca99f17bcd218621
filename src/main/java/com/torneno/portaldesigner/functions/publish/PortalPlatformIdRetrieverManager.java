/*
 * Looks up platform ids per IA type. The constructor indexes the given retrievers by the type each
 * reports, and getPlatformIds asks the matching retriever about each typed uuid. All returned
 * key/id pairs are merged into one map.
 */
package com.torneno.portaldesigner.functions.publish;

import com.torneno.ix.analysis.index.IaType;
import com.torneno.ix.analysis.index.TypedUuid;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class PortalPlatformIdRetrieverManager {
    /**
     * Collectors.toMap throws IllegalStateException on duplicate keys, so two retrievers reporting
     * the same IA type make construction fail.
     */
    private final Map<IaType, PortalPlatformIdRetriever> iaTypeToPlatformIdRetriever;

    public PortalPlatformIdRetrieverManager(List<PortalPlatformIdRetriever> platformIdRetrievers) {
        this.iaTypeToPlatformIdRetriever = platformIdRetrievers.stream()
                .collect(Collectors.toMap(PortalPlatformIdRetriever::iaType, r -> r));
    }

    /**
     * Uuids whose type has no retriever are skipped, and an empty set yields an empty map. When
     * retrievers return the same key, the later one wins. Retriever exceptions propagate
     * unchanged.
     */
    public Map<String, Long> getPlatformIds(Set<TypedUuid> typedUuids) throws Exception {
        Map<String, Long> uuidToId = new HashMap<>();
        for (TypedUuid typedUuid : typedUuids) {
            PortalPlatformIdRetriever retriever = iaTypeToPlatformIdRetriever.get(typedUuid.getType());
            if (retriever != null) {
                uuidToId.putAll(retriever.getAssociatedIds(typedUuid.getUuid()));
            }
        }

        return uuidToId;
    }
}
