/*
 * Converts portal publishing message tokens to and from Transit messages. On write, it emits a
 * fixed tag and an eight-slot positional list. On read, it parses that list back into a token.
 * Shorter lists from older messages are accepted, with defaults for the missing slots. The slot
 * order in rep and fromRep must stay identical, because values are matched by position only.
 */
package com.torneno.portaldesigner.messaging;

import com.torneno.ix.analysis.index.IaType;
import com.torneno.ix.analysis.index.TypedUuid;
import com.torneno.portal.persistence.PublishReason;
import com.torneno.portaldesigner.searchserver.PortalPublishingMessageToken;
import com.cognitect.transit.ReadHandler;
import com.cognitect.transit.WriteHandler;
import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * One instance acts as both the write handler and the read handler, so the list that rep produces
 * is exactly what fromRep parses.
 */
public class PortalPublishingMessageTransitMarshaller implements WriteHandler<PortalPublishingMessageToken, List>, ReadHandler<PortalPublishingMessageToken, List> {

    /**
     * Transit picks a read handler by tag, so changing this value would stop already written
     * messages from reaching fromRep.
     */
    public static final String PORTAL_PUBLISHING_MESSAGE_TOKEN_TAG = "PORTAL_PUBLISHING_MESSAGE_TOKEN_TAG";
    /**
     * fromRep builds a token only when slot 0 equals this value.
     */
    public static final long PORTAL_PUBLISHING_CURRENT_VERSION = 1L;

    @Override
    public String tag(PortalPublishingMessageToken o) {
        return PORTAL_PUBLISHING_MESSAGE_TOKEN_TAG;
    }

    @Override
    public List rep(PortalPublishingMessageToken o) {
        // A missing typed uuid yields null in both slot 5 and slot 6. fromRep then leaves the
        // typed uuid unset.
        String affectedPrecedentUuid = o.getAffectedPrecedentTypedUuid() == null ? null : o.getAffectedPrecedentTypedUuid().getUuid();
        // QName.toString gives the "{namespace}local" form, which QName.valueOf parses back in
        // fromRep.
        String affectedPrecedentTypeQNameString = o.getAffectedPrecedentTypedUuid() == null ? null : o.getAffectedPrecedentTypedUuid().getType().getQname().toString();
        String publishReasonText = o.getPublishReason() == null ? null : o.getPublishReason().getText();
        // The slots are: 0 version, 1 portal uuid, 2 user uuid, 3 target tag, 4 cache flag
        // (boxed), 5 precedent uuid, 6 precedent type QName, 7 publish reason text.
        return Lists.newArrayList(new Serializable[]{o.getVersion(), o.getPortalUuid(), o.getUserUuid(), o.getTargetTag(), Boolean.valueOf(o.getUseCacheExportData()), affectedPrecedentUuid,
                affectedPrecedentTypeQNameString, publishReasonText});
    }

    @Override
    public String stringRep(PortalPublishingMessageToken o) {
        return o.toString();
    }

    public WriteHandler getVerboseHandler() {
        return this;
    }

    @Override
    public PortalPublishingMessageToken fromRep(List list) {
        // Slots 0 to 2 are read unconditionally, so every message must carry at least three
        // elements.
        Long version = (Long) list.get(0);
        String portalUuid = (String) list.get(1);
        String userUuid = (String) list.get(2);
        // These defaults apply when an older, shorter list lacks a slot. For example, a
        // three-element list gives a null target tag and a cache flag of true.
        Long targetTag = null;
        boolean useCacheExportData = true;
        TypedUuid affectedPrecedentTypedUuid = null;
        PublishReason publishReason = null;
        if (list.size() >= 4) {// Backwards compatibility, older messages do not have this field
            targetTag = (Long) list.get(3);
        }
        if (list.size() >= 5) {// Backwards compatibility, older messages do not have this field
            useCacheExportData = (Boolean) list.get(4);
        }
        // Slots 5 to 7 are read only when all three are present. A list of five to seven elements
        // leaves the precedent and the reason null.
        if (list.size() >= 8) {
            String affectedPrecedentUuid = (String) list.get(5);
            String affectedPrecedentTypeQNameString = (String) list.get(6);
            String publishReasonText = (String) list.get(7);
            // The typed uuid is rebuilt only when both its uuid and its type are present.
            if (affectedPrecedentUuid != null && affectedPrecedentTypeQNameString != null) {
                affectedPrecedentTypedUuid = new TypedUuid(IaType.valueOfQName(QName.valueOf(affectedPrecedentTypeQNameString)), affectedPrecedentUuid);
            }
            if (publishReasonText != null) {
                publishReason = PublishReason.fromText(publishReasonText);
            }
        }
        // The boxed Long is unboxed for a numeric comparison. Version 1 goes to fromV1, and any
        // other value throws IllegalArgumentException.
        if (version == PORTAL_PUBLISHING_CURRENT_VERSION) {
            return PortalPublishingMessageToken.fromV1(portalUuid, userUuid, targetTag, useCacheExportData, affectedPrecedentTypedUuid,
                    publishReason);
        } else {
            throw new IllegalArgumentException("version");
        }
    }
}
