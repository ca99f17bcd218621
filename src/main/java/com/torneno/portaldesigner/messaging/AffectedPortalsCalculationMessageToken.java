/*
 * Carries a change notice over Kafka: which design objects changed, the message type, the user and
 * the timestamp, plus a per-portal tag map. Tokens are built only through fromV1, which stamps the
 * latest version. The marshaller's fromRep also rebuilds tokens through fromV1. There are two
 * kinds of equality: equals includes the timestamp, while equalsWithoutTimestamp compares every
 * other field.
 */
package com.torneno.portaldesigner.messaging;

import com.torneno.ix.analysis.index.TypedUuid;
import com.torneno.portaldesigner.manager.AffectedPortalsMessageType;
import com.google.common.base.MoreObjects;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class AffectedPortalsCalculationMessageToken {
  public static final String SENTINEL_USER_UUID_TO_INDICATE_LOOKUP_NEEDED = "__AUTOPUBLISH_USER_LOOKUP_NEEDED__";
  private final long version;
  private final AffectedPortalsMessageType messageType;
  /**
   * The set is filled from the constructor argument, so later changes to the caller's set do not
   * reach the token. A null argument throws NullPointerException at addAll.
   */
  private final Set<TypedUuid> objectTypedUuids = new HashSet<>();
  private final String userUuid;
  private final Long timestamp;
  /**
   * This field is never null after construction. A non-null argument is kept by reference, unlike
   * the set, which is copied.
   */
  private final Map<String, Long> portalUuidToTargetTagMap;

  private AffectedPortalsCalculationMessageToken(long version,
                                                 AffectedPortalsMessageType messageType,
                                                 Set<TypedUuid> typedUuids,
                                                 String userUuid,
                                                 Long timestamp,
                                                 Map<String, Long> portalUuidToTargetTagMap) {
    this.version = version;
    this.messageType = messageType;
    this.objectTypedUuids.addAll(typedUuids);
    this.userUuid = userUuid;
    this.timestamp = timestamp;
    // The null default makes a decoded five-element message, which passes null, equal to a token
    // built with an empty map.
    this.portalUuidToTargetTagMap = portalUuidToTargetTagMap == null ? new HashMap<>() : portalUuidToTargetTagMap;
  }

  /**
   * This factory always stores AFFECTED_PORTALS_MESSAGE_TOKEN_LATEST_VERSION, currently 1, which
   * unboxes into the primitive version field.
   */
  public static AffectedPortalsCalculationMessageToken fromV1(AffectedPortalsMessageType messageType,
                                                              Set<TypedUuid> objectTypedUuids,
                                                              String userUuid,
                                                              Long timestamp,
                                                              Map<String, Long> portalUuidToTargetTagMap) {
    return new AffectedPortalsCalculationMessageToken(
        AffectedPortalsCalculationMessageTransitMarshaller.AFFECTED_PORTALS_MESSAGE_TOKEN_LATEST_VERSION,
        messageType,
        objectTypedUuids,
        userUuid,
        timestamp,
        portalUuidToTargetTagMap);
  }

  @Override
  public boolean equals(Object o) {
    // equalsWithoutTimestamp has already rejected null and other classes, so the cast below cannot
    // fail.
    if (!equalsWithoutTimestamp(o)) {
      return false;
    }
    AffectedPortalsCalculationMessageToken that = (AffectedPortalsCalculationMessageToken) o;
    // Example: two tokens that differ only in timestamps 100 and 200 pass equalsWithoutTimestamp
    // but fail equals.
    return Objects.equals(timestamp, that.timestamp);
  }

  public boolean equalsWithoutTimestamp(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    AffectedPortalsCalculationMessageToken that = (AffectedPortalsCalculationMessageToken) o;
    // Set and map comparison ignores iteration order, so tokens with the same UUIDs in a different
    // insertion order are equal.
    return Objects.equals(version, that.version)
        &&
        Objects.equals(messageType, that.messageType)
        &&
        Objects.equals(objectTypedUuids, that.objectTypedUuids)
        &&
        Objects.equals(userUuid, that.userUuid)
        &&
        Objects.equals(portalUuidToTargetTagMap, that.portalUuidToTargetTagMap);
  }

  @Override
  public int hashCode() {
    // The hash includes the timestamp to match equals. Tokens that are equal without the timestamp
    // can still hash differently, so hash-based collections group tokens by full equality only.
    return Objects.hash(version,
        messageType,
        objectTypedUuids,
        userUuid,
        timestamp,
        portalUuidToTargetTagMap);
  }

  public Long getVersion() {
    return version;
  }

  public AffectedPortalsMessageType getMessageType() {
    return messageType;
  }

  public Set<TypedUuid> getObjectTypedUuidSet() {
    return objectTypedUuids;
  }

  public String getUserUuid() {
    return userUuid;
  }

  public Long getTimestamp() {
    return timestamp;
  }

  public Map<String, Long> getPortalUuidToTargetTagMap() {
    return portalUuidToTargetTagMap;
  }

  @Override
  public String toString() {
    // The version is not included in this output.
    return MoreObjects.toStringHelper(AffectedPortalsCalculationMessageToken.class)
        .add("messageType", messageType)
        .add("objectTypedUuid", objectTypedUuids)
        .add("userUuid", userUuid)
        .add("timestamp", timestamp)
        .add("portalUuidToTargetTagMap", portalUuidToTargetTagMap)
        .toString();
  }
}
