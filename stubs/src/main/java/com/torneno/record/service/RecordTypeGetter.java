// Stand-in for the platform's record type getter: the record types of the record type service, as
// the current user sees them, with their kind and identifier field.
package com.torneno.record.service;

import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.record.domain.AbstractRecordType;
import com.torneno.record.domain.ReadOnlyRecordTypeDefinition;
import com.torneno.record.domain.RecordTypeType;

public class RecordTypeGetter {
  private final RecordTypeDefinitionService recordTypeDefinitionService;

  public RecordTypeGetter(RecordTypeDefinitionService recordTypeDefinitionService) {
    this.recordTypeDefinitionService = recordTypeDefinitionService;
  }

  /** The record type of that uuid; one the current user does not see is not found. */
  public AbstractRecordType getByUuid_readOnly(String uuid) throws InsufficientPrivilegesException, ObjectNotFoundException {
    ReadOnlyRecordTypeDefinition definition = recordTypeDefinitionService.getAll_readOnly(true, true).stream()
        .filter(recordType -> recordType.getUuid().equals(uuid)).findFirst()
        .orElseThrow(() -> new ObjectNotFoundException("No record type with uuid " + uuid));
    return new AbstractRecordType() {
      @Override
      public String getUuid() {
        return definition.getUuid();
      }

      @Override
      public RecordTypeType getType() {
        return definition.getType();
      }

      @Override
      public String getIdentifierFieldUuid() {
        return definition.getIdentifierFieldUuid();
      }
    };
  }
}
