/*
 * Converts a TypedUuid to and from a two-element Transit list under a fixed tag. The type is
 * carried by its name, unlike the QName form used inside publishing tokens.
 */
package com.torneno.portaldesigner.messaging;

import com.torneno.ix.analysis.index.IaType;
import com.torneno.ix.analysis.index.TypedUuid;
import com.cognitect.transit.ReadHandler;
import com.cognitect.transit.WriteHandler;
import com.google.common.collect.ImmutableList;

import java.util.List;

public class TypedUuidTransitMarshaller implements WriteHandler<TypedUuid, List>, ReadHandler<TypedUuid, List> {

    public static final String TYPED_UUID_MESSAGE_TOKEN_TAG = "TYPED_UUID_TOKEN_TAG";

    @Override
    public String tag(TypedUuid o) {
        return TYPED_UUID_MESSAGE_TOKEN_TAG;
    }

    @Override
    public List rep(TypedUuid o) {
        // Slot 0 holds the uuid and slot 1 holds the type name. fromRep reads the same slots back,
        // so the order must not change.
        return ImmutableList.of(o.getUuid(), o.getType().getName());
    }

    @Override
    public String stringRep(TypedUuid o) {
        return o.toString();
    }

    public WriteHandler getVerboseHandler() {
        return this;
    }

    @Override
    public TypedUuid fromRep(List list) {
        String objectUuid = (String) list.get(0);
        // The type is resolved by the name that rep wrote, so the name must match an existing
        // IaType.
        IaType objectType = IaType.valueOfName((String)list.get(1));
        return new TypedUuid(objectType, objectUuid);
    }
}
