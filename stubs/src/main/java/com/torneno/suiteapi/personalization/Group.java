// Stand-in for the platform's group: id, uuid and name; a restricted group is visible only to its
// members and system administrators.
package com.torneno.suiteapi.personalization;

public class Group {
  private final Long id;
  private final String uuid;
  private final String groupName;
  private final boolean restricted;

  public Group(Long id, String uuid, String groupName, boolean restricted) {
    this.id = id;
    this.uuid = uuid;
    this.groupName = groupName;
    this.restricted = restricted;
  }

  public Long getId() {
    return id;
  }

  public String getUuid() {
    return uuid;
  }

  public String getGroupName() {
    return groupName;
  }

  public boolean isRestricted() {
    return restricted;
  }
}
