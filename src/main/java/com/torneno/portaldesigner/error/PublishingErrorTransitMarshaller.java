/*
 * Encodes a PublishingError as a Transit tagged value whose representation is a positional list of
 * version, error code, params, type ordinal and info map, and decodes such lists back. Empty
 * params and an empty info map are written as null. The PublishingError constructor turns those
 * nulls back into empty collections on read. Lists of three to five entries are accepted. A
 * missing type defaults to PUBLISH and a missing map to empty. Any version other than
 * LATEST_VERSION is rejected.
 */
package com.torneno.portaldesigner.error;

import com.cognitect.transit.ReadHandler;
import com.cognitect.transit.WriteHandler;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Loads and dumps to Transit with minimal mapping.
 */
class PublishingErrorTransitMarshaller implements WriteHandler<PublishingError, List>, ReadHandler<PublishingError, List> {

  public static final String TRANSIT_TAG = "PUBLISHING_ERROR_TAG";
  public static final Long LATEST_VERSION = 1L;

  @Override
  public String tag(PublishingError o) {
    return TRANSIT_TAG;
  }

  @Override
  public List rep(PublishingError o) {
    List<String> params = o.getParams();
    Map<String, String> errorInfoMap = o.getErrorInfoMap();
    // The type is stored by ordinal, so reordering or inserting ErrorType constants changes the
    // meaning of errors that have already been serialized.
    return Lists.<Object>newArrayList(
      o.getVersion(),
      o.getErrorCode(),
      params.isEmpty() ? null : Collections.unmodifiableList(o.getParams()),
      o.getType().ordinal(),
      errorInfoMap.isEmpty() ? null : Collections.unmodifiableMap(o.getErrorInfoMap())
    );
  }

  @Override
  public String stringRep(PublishingError o) {
    return o.toString();
  }

  @Override
  public WriteHandler getVerboseHandler() {
    // Verbose output uses this same handler, so it produces the same list shape.
    return this;
  }

  @Override
  public PublishingError fromRep(List list) {
    Long version = (Long) list.get(0);
    String errorCode = (String) list.get(1);
    List<String> params = (List<String>) list.get(2);
    PublishingError.ErrorType type = PublishingError.ErrorType.PUBLISH;
    Map<String, String> errorInfoMap = new LinkedHashMap<>();
    if (list.size() >= 4) {
      // Transit's JSON reader yields integers as Long. The value is unboxed and narrowed to int to
      // index ErrorType.values(). For example, a stored 2 maps to CONFIGURATION.
      long errorType = (long)list.get(3);
      type = PublishingError.ErrorType.values()[(int)errorType];
    }
    if (list.size() >= 5) {
      errorInfoMap = (Map<String, String>) list.get(4);
    }

    // Objects.equals compares the boxed version values. Any other number, or a null version, ends
    // in the exception below.
    if (Objects.equals(version, LATEST_VERSION)) {
      return new PublishingError(LATEST_VERSION, errorCode, params, type, errorInfoMap);
    }
    throw new IllegalArgumentException("version: " + version);
  }
}
