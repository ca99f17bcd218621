/*
 * Shared helpers for validators that check a portal's service account: reporting a missing
 * account, logging an access-failure metric, and choosing a permissions error code with message
 * parameters. Both metric paths go through logMetric, which does nothing when no metrics source
 * key is given. The string constants are joined with DELIMITER to form keys into the
 * caller-supplied error code map.
 */
package com.torneno.portaldesigner.functions.publish.validation;

import com.torneno.core.expr.portable.string.Strings;
import com.torneno.portaldesigner.error.PublishingError;
import com.torneno.portaldesigner.functions.publish.PortalReactionHelpers;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public final class PortalValidatorHelper {

  public static final String DELIMITER = ", ";

  public static final String MULTIPLE_OBJECTS_MISSING_SERVICE_ACCOUNT_ACCESS_ONLY = "multipleMissingServiceAccessOnly";
  public static final String SINGLE_OBJECT_MISSING_SERVICE_ACCOUNT_ACCESS_ONLY = "singleMissingServiceAccessOnly";
  public static final String NO_OBJECTS_MISSING_SERVICE_ACCOUNT_ACCESS_ONLY = "NoneMissingServiceAccessOnly";

  public static final String MULTIPLE_OBJECTS_MISSING_SERVICE_AND_DESIGNER_ACCOUNT_ACCESS = "multipleMissingServiceAndDesignerAccess";
  public static final String SINGLE_OBJECT_MISSING_SERVICE_AND_DESIGNER_ACCOUNT_ACCESS = "singleMissingServiceAndDesignerAccess";
  public static final String NO_OBJECTS_MISSING_SERVICE_AND_DESIGNER_ACCOUNT_ACCESS = "NoneMissingServiceAndDesignerAccess";

  private PortalValidatorHelper() {
  }

  /**
   * Returns an {@link ErrorCode} if {@code serviceAccountUuid} is null or an empty string.
   */
  public static ErrorCode validateServiceAccountSpecified(
      int numOfPrecedents,
      String serviceAccountUuid,
      ErrorCode singularErrorCode,
      ErrorCode pluralErrorCode,
      Optional<String> sourceKeyForMetrics,
      Boolean isRepublish
  ){
    // Stays null when a service account UUID is present, so callers read null as passing.
    ErrorCode errorCode = null;
    if(Strings.isNullOrEmpty(serviceAccountUuid)){
      // The singular code is used only for exactly one precedent; zero or several precedents get
      // the plural code.
      errorCode = numOfPrecedents == 1 ? singularErrorCode : pluralErrorCode;
      logMetric(sourceKeyForMetrics, isRepublish, PortalReactionHelpers.METRIC_COMPONENT_SERVICE_ACCOUNT_MISSING_ERROR);
    }
    return errorCode;
  }

  /**
   * Logs a metric that follows the pattern described in the {@link PortalValidator} javadoc.
   * */
  public static void logMetricForObjectInaccessibleByServiceAccount(Optional<String> sourceKeyForMetrics, boolean isRepublish){
    logMetric(sourceKeyForMetrics, isRepublish, PortalReactionHelpers.METRIC_COMPONENT_INSUFFICIENT_SERVICE_ACCOUNT_PERMISSIONS_ERROR);
  }

  private static void logMetric(Optional<String> sourceKeyForMetrics, boolean isRepublish, String metric){
    sourceKeyForMetrics.ifPresent(sourceKey -> {
      final String publishStatus = PortalReactionHelpers.getPublishStatus(isRepublish);
      final String successStatus = PortalReactionHelpers.getSuccessStatus(false); //this is by definition a failure metric

      // Key components, in order: source key, publish or republish status, failure status, the
      // service account component, and the specific failure name.
      String metricKey = PortalReactionHelpers.buildMetricsKeyFromComponents(
          sourceKey, publishStatus, successStatus, PortalReactionHelpers.METRIC_COMPONENT_SERVICE_ACCOUNT, metric
      );

      PortalReactionHelpers.logMetricWithoutValue(metricKey);
    });
  }

  public static PublishingError getPermissionsError(Map<String, ErrorCode> errorCodeMapping, List<String> serviceAccountInaccessibleNames, int designerInaccessibleCount) {
    ErrorCode errorCode;
    List<String> params;
    // Sorts the caller's own list in place, case-insensitively, so the message lists names
    // alphabetically and the caller also sees the list reordered.
    serviceAccountInaccessibleNames.sort(String.CASE_INSENSITIVE_ORDER);
    // Three cases pick the key: named service-account failures plus designer-inaccessible objects,
    // only designer-inaccessible objects, or only names. For example, names [Beta, alpha] with a
    // count of 3 become "alpha, Beta," and the parameters ["alpha, Beta,", "3"].
    if (!serviceAccountInaccessibleNames.isEmpty() && designerInaccessibleCount > 0) {
      final String inaccessibleNamesString = String.join(DELIMITER, serviceAccountInaccessibleNames) + (serviceAccountInaccessibleNames.size() > 1 ? "," : "");
      final String errorCodeKeySuffix = designerInaccessibleCount == 1 ?
          SINGLE_OBJECT_MISSING_SERVICE_AND_DESIGNER_ACCOUNT_ACCESS : MULTIPLE_OBJECTS_MISSING_SERVICE_AND_DESIGNER_ACCOUNT_ACCESS;
      params = designerInaccessibleCount == 1 ? Collections.singletonList(inaccessibleNamesString) :
        Arrays.asList(inaccessibleNamesString, String.valueOf(designerInaccessibleCount));
      // The lookup key is a prefix and a suffix joined with DELIMITER, such as
      // "multipleMissingServiceAccessOnly, multipleMissingServiceAndDesignerAccess". The result is
      // whatever the caller's map holds for that key.
      errorCode = errorCodeMapping.get(String.join(DELIMITER, MULTIPLE_OBJECTS_MISSING_SERVICE_ACCOUNT_ACCESS_ONLY, errorCodeKeySuffix));
    } else if (designerInaccessibleCount > 0) {
      final String errorCodeKeySuffix = designerInaccessibleCount == 1 ?
          SINGLE_OBJECT_MISSING_SERVICE_AND_DESIGNER_ACCOUNT_ACCESS : MULTIPLE_OBJECTS_MISSING_SERVICE_AND_DESIGNER_ACCOUNT_ACCESS;
      params = designerInaccessibleCount == 1 ? Collections.emptyList() : Collections.singletonList(String.valueOf(designerInaccessibleCount));
      errorCode = errorCodeMapping.get(String.join(DELIMITER, NO_OBJECTS_MISSING_SERVICE_ACCOUNT_ACCESS_ONLY, errorCodeKeySuffix));
    } else {
      final String inaccessibleNamesString = String.join(DELIMITER, serviceAccountInaccessibleNames);
      // The designer count is zero here, so the key depends only on whether one name or several
      // are listed.
      final String errorCodeKeyPrefix = serviceAccountInaccessibleNames.size() == 1 ?
          SINGLE_OBJECT_MISSING_SERVICE_ACCOUNT_ACCESS_ONLY : MULTIPLE_OBJECTS_MISSING_SERVICE_ACCOUNT_ACCESS_ONLY;
      params = Collections.singletonList(inaccessibleNamesString);
      errorCode = errorCodeMapping.get(String.join(DELIMITER, errorCodeKeyPrefix, NO_OBJECTS_MISSING_SERVICE_AND_DESIGNER_ACCOUNT_ACCESS));
    }
    return new PublishingError(errorCode, params, PublishingError.ErrorType.PUBLISH);
  }
}
