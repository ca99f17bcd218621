/*
 * A Transit handler pair that turns a token into a six-element list and back. rep writes, in
 * order, the version, the message type name, the typed UUIDs, the user, the timestamp and the
 * target tag map. fromRep reads the same positions, so reordering either side breaks messages
 * already on the topic. Decoding accepts five-element lists that lack the map and rejects any
 * version other than the latest.
 */
package com.torneno.portaldesigner.messaging;

import com.torneno.ix.analysis.index.TypedUuid;
import com.torneno.portaldesigner.manager.AffectedPortalsMessageType;
import com.cognitect.transit.ReadHandler;
import com.cognitect.transit.WriteHandler;
import com.google.common.collect.ImmutableList;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class AffectedPortalsCalculationMessageTransitMarshaller
    implements WriteHandler<AffectedPortalsCalculationMessageToken, List>, ReadHandler<AffectedPortalsCalculationMessageToken, List> {
  /**
   * This tag is written into every encoded token and is the read-handler key, so changing it
   * leaves earlier messages without a matching handler.
   */
  public static final String AFFECTED_PORTALS_MESSAGE_TOKEN_TAG = "AFFECTED_PORTALS_MESSAGE_TOKEN_TAG";
  /**
   * fromRep accepts only this version value.
   */
  public static final Long AFFECTED_PORTALS_MESSAGE_TOKEN_LATEST_VERSION = 1L;

  public AffectedPortalsCalculationMessageTransitMarshaller() {
  }

  @Override
  public String tag(AffectedPortalsCalculationMessageToken o) {
    return AFFECTED_PORTALS_MESSAGE_TOKEN_TAG;
  }

  @Override
  public List rep(AffectedPortalsCalculationMessageToken o) {
    // ImmutableList.of throws NullPointerException on a null element, so userUuid and timestamp
    // must be non-null to encode. A null messageType fails earlier at toString.
    return ImmutableList.of(
        o.getVersion(),
        o.getMessageType().toString(),
        ImmutableList.copyOf(o.getObjectTypedUuidSet()),
        o.getUserUuid(),
        o.getTimestamp(),
        o.getPortalUuidToTargetTagMap()
    );
  }

  @Override
  public String stringRep(AffectedPortalsCalculationMessageToken o) {
    return o.toString();
  }

  /**
   * Returning this makes verbose output use the same rep as normal output.
   */
  public WriteHandler getVerboseHandler() {
    return this;
  }

  @Override
  public AffectedPortalsCalculationMessageToken fromRep(List list) {
    Long version = (Long) list.get(0);
    // valueOf throws IllegalArgumentException when the stored name is not a constant of the enum.
    AffectedPortalsMessageType messageType = AffectedPortalsMessageType.valueOf((String) list.get(1));
    List objectTypedUuidsAsList = (List) list.get(2);
    Set<TypedUuid> objectTypedUuids = new HashSet<>();
    for (Object typedUuid : objectTypedUuidsAsList) {
      objectTypedUuids.add((TypedUuid) typedUuid);
    }
    String userUuid = (String) list.get(3);
    Long timestamp = (Long) list.get(4);
    Map<String, Long> portalUuidToTargetTagMap = null;
    // Older messages may lack the portal target tag map
    if (list.size() >= 6) {
      portalUuidToTargetTagMap = (Map<String, Long>) list.get(5);
    }

    // Every field is cast before the version check, so a malformed list fails with a cast error
    // rather than this version error.
    if (Objects.equals(version, AFFECTED_PORTALS_MESSAGE_TOKEN_LATEST_VERSION)) {
      return AffectedPortalsCalculationMessageToken.fromV1(messageType,
          objectTypedUuids,
          userUuid,
          timestamp,
          portalUuidToTargetTagMap);
    } else {
      throw new IllegalArgumentException("version");
    }
  }

}
