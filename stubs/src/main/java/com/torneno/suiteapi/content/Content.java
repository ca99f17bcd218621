// Stand-in for the platform's content item: a named object in the content store; the store gives
// it its id and uuid. Only the current version is held.
package com.torneno.suiteapi.content;

public class Content {
  public static final Integer VERSION_CURRENT = ContentConstants.VERSION_CURRENT;

  private final String name;
  private Long id;
  private String uuid;

  public Content(String name) {
    this.name = name;
  }

  public Long getId() {
    return id;
  }

  void setId(Long id) {
    this.id = id;
  }

  public String getUuid() {
    return uuid;
  }

  void setUuid(String uuid) {
    this.uuid = uuid;
  }

  public String getName() {
    return name;
  }
}
