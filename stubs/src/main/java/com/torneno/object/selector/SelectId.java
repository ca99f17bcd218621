// Stand-in for the platform's selector of one object by its type id and uuid.
package com.torneno.object.selector;

public final class SelectId implements Select {
  private final Long typeId;
  private final String uuid;

  private SelectId(Long typeId, String uuid) {
    this.typeId = typeId;
    this.uuid = uuid;
  }

  public static SelectId buildUuidReference(Long typeId, String uuid) {
    return new SelectId(typeId, uuid);
  }

  public Long getTypeId() {
    return typeId;
  }

  public String getUuid() {
    return uuid;
  }
}
