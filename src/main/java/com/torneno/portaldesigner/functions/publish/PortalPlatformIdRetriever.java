package com.torneno.portaldesigner.functions.publish;

import com.torneno.ix.analysis.index.IaType;

import java.util.Map;

/**
 * The manager keys retrievers by iaType(), so at most one implementation may report a given type.
 */
public interface PortalPlatformIdRetriever {

    /**
     * the type of Ia the platform id retriever is responsible for retrieving ids for
     * @return the type to retrieve ids for
     */
    IaType iaType();

    /**
     * returns the mapping of keys to platform ids associated with the given uuid.
     * @param uuid the uuid to retrieve ids for
     * @return the ids associated with the uuid
     */
    Map<String, Long> getAssociatedIds(String uuid) throws Exception;
}
