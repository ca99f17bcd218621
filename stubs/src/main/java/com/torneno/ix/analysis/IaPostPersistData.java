// Stand-in for the platform's impact-analysis change: the objects changed, how, by whom and when.
package com.torneno.ix.analysis;

import com.torneno.ix.analysis.index.TypedUuid;
import com.torneno.ix.changelog.ChangeType;

import java.util.Set;

public class IaPostPersistData {
  private final IaPostPersistDataMode mode;
  private final Set<TypedUuid> objectTypedUuids;
  private final ChangeType changeType;
  private final String userUuid;
  private final Long timestamp;

  public IaPostPersistData(IaPostPersistDataMode mode, Set<TypedUuid> objectTypedUuids, ChangeType changeType,
      String userUuid, Long timestamp) {
    this.mode = mode;
    this.objectTypedUuids = Set.copyOf(objectTypedUuids);
    this.changeType = changeType;
    this.userUuid = userUuid;
    this.timestamp = timestamp;
  }

  public IaPostPersistDataMode getMode() {
    return mode;
  }

  public Set<TypedUuid> getObjectTypedUuids() {
    return objectTypedUuids;
  }

  public ChangeType getChangeType() {
    return changeType;
  }

  public String getUserUuid() {
    return userUuid;
  }

  public Long getTimestamp() {
    return timestamp;
  }
}
