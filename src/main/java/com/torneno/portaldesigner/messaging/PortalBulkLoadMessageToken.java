/*
 * Immutable message carrying only a format version. The private constructor means fromV1 is the
 * sole way to create one, so every token holds the marshaller's latest version, 1. Equality and
 * hashing depend on that version alone.
 */
package com.torneno.portaldesigner.messaging;

import com.google.common.base.MoreObjects;

import java.util.Objects;

public final class PortalBulkLoadMessageToken {

  private final long version;

  private PortalBulkLoadMessageToken(long version) {
    this.version = version;
  }

  public static PortalBulkLoadMessageToken fromV1() {
    return new PortalBulkLoadMessageToken(PortalBulkLoadMessageTransitMarshaller.PORTAL_BULK_LOAD_MESSAGE_TOKEN_LATEST_VERSION);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) { return true; }
    if (o == null || getClass() != o.getClass()) { return false; }

    PortalBulkLoadMessageToken that = (PortalBulkLoadMessageToken) o;
    return version == that.version;
  }

  @Override
  public int hashCode() {
    return Objects.hash(version);
  }

  /**
   * Boxes the primitive into a Long, which the marshaller writes as the token's single list
   * element.
   */
  public Long getVersion() {
    return version;
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(PortalBulkLoadMessageToken.class)
        .add("version", version)
        .toString();
  }
}
