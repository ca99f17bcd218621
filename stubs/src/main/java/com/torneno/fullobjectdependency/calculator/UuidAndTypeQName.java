// Stand-in for the platform's design object key: its type's QName and its uuid; equal when both are.
package com.torneno.fullobjectdependency.calculator;

import java.util.Objects;

import javax.xml.namespace.QName;

public final class UuidAndTypeQName {
  private final QName typeQName;
  private final String uuid;

  public UuidAndTypeQName(QName typeQName, String uuid) {
    this.typeQName = typeQName;
    this.uuid = uuid;
  }

  public QName getTypeQName() {
    return typeQName;
  }

  public String getUuid() {
    return uuid;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof UuidAndTypeQName && ((UuidAndTypeQName) o).typeQName.equals(typeQName)
        && ((UuidAndTypeQName) o).uuid.equals(uuid);
  }

  @Override
  public int hashCode() {
    return Objects.hash(typeQName, uuid);
  }
}
