package com.torneno.portaldesigner.error;

import com.torneno.exceptions.AppianErrorCode;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.common.exceptions.LocaleFormatter;
import com.torneno.util.BundleUtils;
import com.google.common.base.MoreObjects;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;

/**
 * Represents a single error generated during the lifecycle of publishing a Portal.
 */
public class PublishingError {

  public static final String PORTAL_DESIGNER_RESOURCE_BUNDLE_NAME = "text.java.com.torneno.core.portal-designer.resources";

  /**
   * The version associated with this Error. The unmarshaller only accepts the latest version.
   */
  private final long version;

  /**
   * AppianErrorCode as a String. If it does not match a known error code, translation falls back to
   * a generic message.
   */
  private final String errorCode;

  /**
   * Parameters that should be used to substitute messages. i.e. anything after the {0}, {1}, {2}
   * Empty if no parameters.
   */
  private final List<String> params;

  /**
   * A categorization for this error.
   */
  private final ErrorType type;

  /**
   * Map of error info: This map provides a generic mechanism to pass any error info.
   * It is up to each publisher to decide the type of error info it wants to pass through.
   */
  private final LinkedHashMap<String, String> errorInfoMap;

  /**
   * Package-private so the Transit reader can rebuild an error with the version it read. Null
   * params or map become empty, and non-null inputs are copied, so later changes to the caller's
   * collections are not seen here.
   */
  PublishingError(long version, String errorCode, List<String> params, ErrorType type, Map<String, String> errorInfoMap) {
    this.version = version;
    this.errorCode = errorCode;
    this.params = params == null ? Collections.emptyList() : new ArrayList<>(params);
    this.type = type;
    this.errorInfoMap = errorInfoMap == null ? new LinkedHashMap<>() : new LinkedHashMap<>(errorInfoMap);
  }

  /**
   * Public constructors always stamp LATEST_VERSION. A null errorCode throws a
   * NullPointerException from toString.
   */
  public PublishingError(ErrorCode errorCode, List<String> params, ErrorType type,
    Map<String, String> errorInfoMap) {

    this(
      PublishingErrorTransitMarshaller.LATEST_VERSION,
      errorCode.toString(),
      params,
      type,
      errorInfoMap
    );
  }

  public PublishingError(ErrorCode errorCode, List<String> params, ErrorType type) {

    this(
      PublishingErrorTransitMarshaller.LATEST_VERSION,
      errorCode.toString(),
      params,
      type,
      null
    );
  }

  /**
   * Gets the translated text to be shown for this error. There is a fixed bundle that we will use to do our translation.
   * Only call this if you are displaying the error to a user!
   *
   * @param locale                             Locale to use, determines the translated text to be returned
   * @param publishingErrorTransformerRegistry Registry used to sanitize this error before it is translated
   * @return Translated error message text
   */
  public String getTranslatedText(Locale locale, PublishingErrorTransformerRegistry publishingErrorTransformerRegistry) {

    // Sanitizing happens before the lookup, so both the code and the params used below come from
    // the sanitized copy. With no matching sanitizer, this is the same instance.
    PublishingError sanitizedPublishingError =
      publishingErrorTransformerRegistry.sanitizePublishingError(this, locale);
    String sanitizedErrorCode = sanitizedPublishingError.getErrorCode();
    List<String> sanitizedParams = sanitizedPublishingError.getParams();


    // An unrecognised string yields null, so control falls through to the generic bundle message.
    AppianErrorCode errorCodeVal = AppianErrorCode.toErrorCode(sanitizedErrorCode);
    if (errorCodeVal != null) {
      return errorCodeVal.getMessage(new LocaleFormatter(locale), sanitizedParams.toArray());
    }

    // The error code is not a known AppianErrorCode, so show a generic message containing the literal code
    // and parameters.
    ResourceBundle bundle = BundleUtils.getBundle(PORTAL_DESIGNER_RESOURCE_BUNDLE_NAME, locale);
    // An empty list picks the message without params, so that "[]" is never printed.
    if (sanitizedParams.isEmpty()) {
      return BundleUtils.getText(bundle, "portal.designer.error.detail.missingErrorCode", sanitizedErrorCode);
    } else {
      return BundleUtils.getText(bundle, "portal.designer.error.detail.missingErrorCodeWithParams",
        sanitizedErrorCode, sanitizedParams.toString());
    }
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    PublishingError that = (PublishingError) o;
    // Params and the map are never null after construction, so params can be compared directly.
    return version == that.version &&
      Objects.equals(errorCode, that.errorCode) &&
      params.equals(that.params) &&
      Objects.equals(type, that.type) &&
      Objects.equals(errorInfoMap, that.errorInfoMap);
  }

  @Override
  public int hashCode() {
    // The map is left out of the hash. This stays consistent with equals, because equal errors
    // still hash alike.
    return Objects.hash(version, errorCode, params, type);
  }

  long getVersion() {
    return version;
  }

  String getErrorCode() {
    return errorCode;
  }

  public List<String> getParams() {
    return params;
  }

  public ErrorType getType() {
    return type;
  }

  public LinkedHashMap<String, String> getErrorInfoMap() {
    return errorInfoMap;
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(PublishingError.class)
      .add("version", version)
      .add("errorCode", errorCode)
      .add("params", params)
      .add("type", type)
      .add("errorInfoMap", errorInfoMap)
      .toString();
  }

  /**
   * A categorization indicating the portion of the Publishing Lifecycle to which this error belongs.
   */
  public enum ErrorType {
    /**
     * Serialized by ordinal, so new constants must be appended at the end. Reordering would change
     * the type of stored errors, and PUBLISH (ordinal 0) is also the default for payloads that
     * have no type.
     */
    PUBLISH,
    UNPUBLISH,
    CONFIGURATION
  }
}
