// Stand-in for the platform's record type service: record types held in memory by uuid. The
// current user sees a record type that is public, or whose role map names them or one of their
// groups; a system administrator sees all. Tests and the host put record types in through put.
package com.torneno.record.service;

import com.torneno.ag.UserStore;
import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.record.domain.ReadOnlyRecordTypeDefinition;
import com.torneno.security.acl.ProvidesRoleMapEntries;
import com.torneno.security.auth.SecurityContext;
import com.torneno.security.auth.SpringSecurityContextHelper;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class RecordTypeDefinitionService {
  private final Map<String, ReadOnlyRecordTypeDefinition> recordTypes = new ConcurrentHashMap<>();

  public void put(ReadOnlyRecordTypeDefinition recordType) {
    recordTypes.put(recordType.getUuid(), recordType);
  }

  /** The record types the current user sees; the stand-in holds no kinds the two flags would exclude. */
  public List<ReadOnlyRecordTypeDefinition> getAll_readOnly(boolean includeSystemTypes, boolean includeDeleted) {
    return recordTypes.values().stream().filter(this::isVisible).collect(Collectors.toList());
  }

  /** The record type, if the current user sees it. */
  public ReadOnlyRecordTypeDefinition getByUuid_readOnly(String uuid)
      throws ObjectNotFoundException, InsufficientPrivilegesException {
    ReadOnlyRecordTypeDefinition recordType = recordTypes.get(uuid);
    if (recordType == null) {
      throw new ObjectNotFoundException("No record type with uuid " + uuid);
    }
    if (!isVisible(recordType)) {
      throw new InsufficientPrivilegesException("The current user may not see record type " + uuid);
    }
    return recordType;
  }

  private boolean isVisible(ReadOnlyRecordTypeDefinition recordType) {
    if (recordType.isPublic() || UserStore.isCurrentUserAdministrator()) {
      return true;
    }
    SecurityContext user = SpringSecurityContextHelper.getCurrentSecurityContext();
    ProvidesRoleMapEntries roleMap = recordType.getRoleMapEntryProvider();
    return roleMap != null && roleMap.getEntries().stream().anyMatch(entry ->
        entry.getUserIds().contains(user.getUserRef().getId())
            || !Collections.disjoint(entry.getGroupUuids(), user.getMemberGroupUuids()));
  }
}
