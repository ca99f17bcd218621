// Stand-in for the platform's process design service: process models held in memory, each with who
// may view and who may start it; lookups answer for the current user (a system administrator may do
// all). Tests and the host put process models in through put.
package com.torneno.suiteapi.process;

import com.torneno.ag.UserStore;
import com.torneno.suiteapi.common.LocaleString;
import com.torneno.suiteapi.common.exceptions.InvalidProcessModelException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class ProcessDesignService {
  private final Map<Long, ProcessModel> processModels = new ConcurrentHashMap<>();
  private final AtomicLong nextId = new AtomicLong(1);

  /** Stores a process model with a new id; viewers and initiators are usernames and group uuids. */
  public ProcessModel put(String uuid, LocaleString name, Collection<String> viewers, Collection<String> initiators) {
    ProcessModel processModel = new ProcessModel(nextId.getAndIncrement(), uuid, name,
        Sets.union(ImmutableSet.copyOf(viewers), ImmutableSet.copyOf(initiators)).immutableCopy(),
        ImmutableSet.copyOf(initiators));
    processModels.put(processModel.getId(), processModel);
    return processModel;
  }

  public Long getProcessModelIdByUuid(String uuid) throws InvalidProcessModelException, PrivilegeException {
    return getProcessModelByUuid(uuid).getId();
  }

  public ProcessModel getProcessModelByUuid(String uuid) throws InvalidProcessModelException, PrivilegeException {
    ProcessModel processModel = processModels.values().stream().filter(pm -> pm.getUuid().equals(uuid)).findFirst()
        .orElseThrow(() -> new InvalidProcessModelException("No process model with uuid " + uuid));
    if (!UserStore.isCurrentUserAmong(processModel.viewers)) {
      throw new PrivilegeException("The current user may not view process model " + uuid);
    }
    return processModel;
  }

  /** What the current user may do with the process model. */
  public ProcessModelPermissions getPermissionsForProcessModel(Long id) throws InvalidProcessModelException {
    ProcessModel processModel = processModels.get(id);
    if (processModel == null) {
      throw new InvalidProcessModelException("No process model with id " + id);
    }
    return new ProcessModelPermissions(UserStore.isCurrentUserAmong(processModel.initiators));
  }
}
