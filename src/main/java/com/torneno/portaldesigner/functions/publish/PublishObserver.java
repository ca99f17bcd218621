/*
 * Callback receiving a portal's uuid and the typed uuids of its computed precedents.
 */
package com.torneno.portaldesigner.functions.publish;

import com.torneno.ix.analysis.index.TypedUuid;

import java.util.Set;

public interface PublishObserver {

    void onPrecedentsComputed(String portalUuid, Set<TypedUuid> typedUuids);
}
