// Stand-in for the platform's process model: id, uuid, localized name, and who may view and who may
// start it (usernames and group uuids; those who may start it may view it).
package com.torneno.suiteapi.process;

import com.torneno.suiteapi.common.LocaleString;

import java.util.Set;

public class ProcessModel {
  private final Long id;
  private final String uuid;
  private final LocaleString name;
  final Set<String> viewers;
  final Set<String> initiators;

  ProcessModel(Long id, String uuid, LocaleString name, Set<String> viewers, Set<String> initiators) {
    this.id = id;
    this.uuid = uuid;
    this.name = name;
    this.viewers = viewers;
    this.initiators = initiators;
  }

  public Long getId() {
    return id;
  }

  public String getUuid() {
    return uuid;
  }

  public LocaleString getName() {
    return name;
  }
}
