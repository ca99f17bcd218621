package com.torneno.portaldesigner.error;

import com.torneno.exceptions.AppianErrorCode;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Locale;
import java.util.Set;

public class PublishingErrorTransformerRegistry {

  /**
   * Filled once in the constructor and never changed afterwards, so lookups need no locking.
   */
  private final ImmutableMap<AppianErrorCode, PublishingErrorSanitizer> errorCodePublishingErrorSanitizerMap;

  public PublishingErrorTransformerRegistry(List<PublishingErrorSanitizer> publishingErrorSanitizers) {

    ImmutableMap.Builder<AppianErrorCode, PublishingErrorSanitizer> builder = ImmutableMap.builder();
    for (PublishingErrorSanitizer publishingErrorSanitizer : publishingErrorSanitizers) {
      Set<ErrorCode> mostPrivilegedErrorCodes = publishingErrorSanitizer.getMostPrivilegedErrorCodes();
      for (ErrorCode errorCode : mostPrivilegedErrorCodes) {
        // Each claimed code is cast to AppianErrorCode; a sanitizer returning any other ErrorCode
        // implementation fails construction with ClassCastException.
        builder.put((AppianErrorCode) errorCode, publishingErrorSanitizer);
      }
    }

    // ImmutableMap's builder rejects duplicate keys when building, so two sanitizers claiming the
    // same code stop the registry from being created.
    errorCodePublishingErrorSanitizerMap = builder.build();
  }

  public PublishingError sanitizePublishingError(PublishingError publishingError, Locale locale) {

    String errorCodeAsString = publishingError.getErrorCode();

    // An unrecognised code string gives null here, and the map lookup then also gives null, so
    // such errors fall through to the unchanged return below.
    AppianErrorCode appianErrorCode = AppianErrorCode.toErrorCode(errorCodeAsString);
    PublishingErrorSanitizer publishingErrorSanitizer = errorCodePublishingErrorSanitizerMap.get(appianErrorCode);

    // An error with a known error code but no parameters has nothing to sanitize, so it is returned unchanged.
    if (publishingErrorSanitizer != null && !publishingError.getParams().isEmpty()) {
      return publishingErrorSanitizer.sanitizePublishingError(publishingError, locale);
    } else {
      return publishingError;
    }
  }
}
