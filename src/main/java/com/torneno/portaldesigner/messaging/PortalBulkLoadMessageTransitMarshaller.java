/*
 * Transit handler that writes a bulk load token as a tagged one-element list holding its version
 * and rebuilds it on read. The tag constant is also the read-handler key in the bulk load message
 * handler, and the version constant is the value fromV1 assigns.
 */
package com.torneno.portaldesigner.messaging;

import com.cognitect.transit.ReadHandler;
import com.cognitect.transit.WriteHandler;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Objects;

public class PortalBulkLoadMessageTransitMarshaller implements WriteHandler<PortalBulkLoadMessageToken, List>, ReadHandler<PortalBulkLoadMessageToken, List> {
  public static final String PORTAL_BULK_LOAD_MESSAGE_TOKEN_TAG = "PORTAL_BULK_LOAD_MESSAGE_TOKEN_TAG";
  public static final Long PORTAL_BULK_LOAD_MESSAGE_TOKEN_LATEST_VERSION = 1L;

  @Override
  public String tag(PortalBulkLoadMessageToken o) {
    return PORTAL_BULK_LOAD_MESSAGE_TOKEN_TAG;
  }

  @Override
  public List rep(PortalBulkLoadMessageToken o) {
    // The list has exactly one element, the version, which fromRep reads at index 0.
    return Lists.newArrayList(o.getVersion());
  }

  @Override
  public String stringRep(PortalBulkLoadMessageToken o) {
    return o.toString();
  }

  @Override
  public WriteHandler getVerboseHandler() {
    return this;
  }

  @Override
  public PortalBulkLoadMessageToken fromRep(List list) {
    // The first element must be a Long or this cast throws ClassCastException.
    Long version = (Long) list.get(0);
    // Only version 1 is accepted; any other value, including null, raises
    // IllegalArgumentException.
    if (Objects.equals(version, PORTAL_BULK_LOAD_MESSAGE_TOKEN_LATEST_VERSION)) {
      return PortalBulkLoadMessageToken.fromV1();
    }
    throw new IllegalArgumentException("version");
  }
}
