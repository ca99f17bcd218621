package com.torneno.portaldesigner.functions.publish;

import com.torneno.ix.analysis.index.TypedUuid;

import java.util.List;
import java.util.Map;

/**
 * Results are keyed by the uuid string of each typed uuid.
 */
public interface PrimaryKeyIdentifierRetriever {
    /**
     *
     * @param iaTypedUuids a type uuid to retrieve the primary key for
     * @return a mapping of the input typed uuids uuids to the primary key of that type
     */
    Map<String, String> getPrimaryKeyIdentifiers(List<TypedUuid> iaTypedUuids);
}
