// Stand-in for the platform's user profile: id, uuid, username, whether the account is active, and
// the uuids of the groups the user is a member of.
package com.torneno.suiteapi.personalization;

import java.util.Set;

public class UserProfile {
  private final Long id;
  private final String uuid;
  private final String username;
  private final boolean active;
  private final Set<String> groupUuids;

  public UserProfile(Long id, String uuid, String username, boolean active, Set<String> groupUuids) {
    this.id = id;
    this.uuid = uuid;
    this.username = username;
    this.active = active;
    this.groupUuids = Set.copyOf(groupUuids);
  }

  public Long getId() {
    return id;
  }

  public String getUuid() {
    return uuid;
  }

  public String getUsername() {
    return username;
  }

  public boolean isActive() {
    return active;
  }

  public Set<String> getGroupUuids() {
    return groupUuids;
  }
}
