/*
 * Looks up a record type definition by uuid and flattens it into a map from uuid to numeric id.
 * The map covers the record type itself, each of its field configs, and each facet option of those
 * fields. Facet options have no uuid read here, so their key is built from the owning field's uuid
 * and the option's position in its list. If the lookup throws for missing privileges or a missing
 * object, the failure is logged at info level and an empty map comes back instead of an exception.
 */
package com.torneno.portaldesigner.functions.publish;

import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.ix.analysis.index.IaType;
import com.torneno.record.domain.ReadOnlyFacetOptionCfg;
import com.torneno.record.domain.ReadOnlyFieldCfg;
import com.torneno.record.domain.ReadOnlyRecordTypeDefinition;
import com.torneno.record.service.RecordTypeDefinitionService;
import com.torneno.utility.FacetOptionCfgUuidCreator;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecordTypePlatformIdRetriever implements PortalPlatformIdRetriever {
    private final static Logger LOG = LoggerFactory.getLogger(RecordTypePlatformIdRetriever.class);

    private final RecordTypeDefinitionService recordTypeDefinitionService;

    public RecordTypePlatformIdRetriever(RecordTypeDefinitionService recordTypeDefinitionService) {
        this.recordTypeDefinitionService = recordTypeDefinitionService;
    }

    @Override
    public Map<String, Long> getAssociatedIds(String uuid) {
        Map<String, Long> uuidToIdMap = new HashMap<>();
        final ReadOnlyRecordTypeDefinition recordTypeDefinition;
        try {
            recordTypeDefinition = recordTypeDefinitionService.getByUuid_readOnly(uuid);
        } catch (InsufficientPrivilegesException | ObjectNotFoundException e) {
            LOG.info("Unable to retrieve type ids for record type with uuid: " + uuid, e);
            // The failure path returns an immutable empty map, while the success path returns a
            // mutable HashMap, so callers should not write into the result.
            return Collections.emptyMap();
        }
        // The record type's own entry goes in first. Because later puts overwrite earlier ones, a
        // field or facet option key equal to an earlier key replaces that entry's id.
        uuidToIdMap.put(recordTypeDefinition.getUuid(), recordTypeDefinition.getId());

        ImmutableSet<ReadOnlyFieldCfg> fieldCfgs = recordTypeDefinition.getFieldCfgsReadOnly();

        fieldCfgs.forEach(fieldCfg -> {
            String fieldCfgUuid = fieldCfg.getUuid();
            uuidToIdMap.put(fieldCfgUuid, fieldCfg.getId());

            ImmutableList<ReadOnlyFacetOptionCfg> facetOptionCfgs = fieldCfg.getFacetOptionsReadOnly();

            // An indexed loop is used because the position is part of the derived key. For
            // example, the third option of field "f" is stored under facetOptionCfgUuid("f", 2),
            // so reordering options changes which id each derived key maps to.
            for (int facetOptionIndex = 0; facetOptionIndex < facetOptionCfgs.size(); facetOptionIndex++) {
                String facetOptionUuid = FacetOptionCfgUuidCreator.facetOptionCfgUuid(fieldCfgUuid, facetOptionIndex);

                uuidToIdMap.put(facetOptionUuid, facetOptionCfgs.get(facetOptionIndex).getId());
            }
        });
        return uuidToIdMap;
    }

    @Override
    public IaType iaType() {
        // Reports the index type this retriever handles, which is always RECORD_TYPE.
        return IaType.RECORD_TYPE;
    }
}
