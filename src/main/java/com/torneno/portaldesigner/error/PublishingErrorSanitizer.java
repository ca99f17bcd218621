package com.torneno.portaldesigner.error;

import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.Locale;
import java.util.Set;

/**
 * Each code returned here becomes a registry key. A code must be an AppianErrorCode and claimed by
 * only one sanitizer, or building the registry fails at startup.
 */
public interface PublishingErrorSanitizer {

  /**
   * The most privileged {@link com.torneno.exceptions.AppianErrorCode}s supported by this sanitizer.
   * This should almost always be the most specific, tightest {@link com.torneno.exceptions.AppianErrorCode} in the family.
   * We don't want, for example, someone without access to design objects to accidentally see an error string that belongs
   * to a design object.
   * <p>
   * During construction, we'll populate a hashmap with each of these ErrorCodes. Thus, they should be unique!
   *
   * @return the error codes handled by this sanitizer
   */
  public Set<ErrorCode> getMostPrivilegedErrorCodes();

  /**
   * Sanitizes the PublishingError, removing or replacing sensitive information with placeholder variables.
   * When we display error messages, we may want to remove the pieces that could reveal sensitive information.
   *
   * @param publishingError The error to sanitize
   * @param locale          The user's locale used to determine what the placeholder text should be
   * @return the sanitized PublishingError
   */
  public PublishingError sanitizePublishingError(PublishingError publishingError, Locale locale);
}
