/*
 * Loads the record type behind each typed uuid and keeps only entity-backed ones. The result pairs
 * each kept record type's uuid with its identifier field uuid. A lookup that fails on privileges
 * or a missing object is logged at error level and becomes null. The filter then drops that null,
 * so a bad uuid shrinks the result instead of failing the whole call.
 */
package com.torneno.portaldesigner.functions.publish;

import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.ix.analysis.index.TypedUuid;
import com.torneno.record.domain.AbstractRecordType;
import com.torneno.record.domain.RecordTypeType;
import com.torneno.record.service.RecordTypeGetter;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maps the uuids of entity-backed record types to the uuids of their identifier fields.
 */
public class RecordTypePrimaryKeyIdentifierRetriever implements PrimaryKeyIdentifierRetriever {
    private final static Logger LOG = LoggerFactory.getLogger(RecordTypePrimaryKeyIdentifierRetriever.class);

    private final RecordTypeGetter recordTypeGetter;

    public RecordTypePrimaryKeyIdentifierRetriever(RecordTypeGetter recordTypeGetter) {
        this.recordTypeGetter = recordTypeGetter;
    }

    @Override
    public Map<String, String> getPrimaryKeyIdentifiers(List<TypedUuid> typedUuids) {
        // Collectors.toMap throws IllegalStateException if the same record type uuid appears twice
        // in the input. It throws NullPointerException if an entity-backed type has a null
        // identifier field uuid. Only the uuid part of each TypedUuid is read; its type is
        // ignored.
        return typedUuids.stream()
            .map(this::getRecordTypeFromTypedUuid) // Retrieve the record type
            .filter(this::includeRecordTypePrimaryKeyIdentifier) // Keep only entity-backed record types
            .collect(Collectors.toMap(AbstractRecordType::getUuid, AbstractRecordType::getIdentifierFieldUuid));
    }

    /**
     * Returning null rather than rethrowing is what lets the stream continue.
     * includeRecordTypePrimaryKeyIdentifier must keep its null check for this to work.
     */
    private AbstractRecordType getRecordTypeFromTypedUuid(TypedUuid typedUuid) {
        try {
            return recordTypeGetter.getByUuid_readOnly(typedUuid.getUuid());
        } catch (InsufficientPrivilegesException | ObjectNotFoundException e) {
            LOG.error("Could not find recordType with uuid " + typedUuid.getUuid(), e);
            return null;
        }
    }

    private boolean includeRecordTypePrimaryKeyIdentifier(AbstractRecordType recordType) {
        // Skip record types that could not be retrieved and those that are not entity-backed
        return recordType != null && RecordTypeType.EntityBacked.equals(recordType.getType());
    }

}
