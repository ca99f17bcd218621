/*
 * Checks that a portal's service account can read every record type its exported content depends
 * on, then turns any failure into a localized publishing error. validatePortal selects record
 * types that have non-record dependents and hands them to validateRecordTypeAccess. That method
 * first makes sure a service account is set, then reads each record type as that account and
 * collects the UUIDs that fail on privileges. It returns the UUIDs as error params with a singular
 * or plural code. Later, sanitizePublishingError re-reads the same UUIDs without switching users
 * and picks a final code from recordTypesPublishErrorCodes.
 */
package com.torneno.portaldesigner.functions.publish.validation;

import static com.torneno.portaldesigner.functions.publish.validation.PortalValidatorHelper.DELIMITER;
import static com.torneno.portaldesigner.functions.publish.validation.PortalValidatorHelper.MULTIPLE_OBJECTS_MISSING_SERVICE_ACCOUNT_ACCESS_ONLY;
import static com.torneno.portaldesigner.functions.publish.validation.PortalValidatorHelper.MULTIPLE_OBJECTS_MISSING_SERVICE_AND_DESIGNER_ACCOUNT_ACCESS;
import static com.torneno.portaldesigner.functions.publish.validation.PortalValidatorHelper.NO_OBJECTS_MISSING_SERVICE_ACCOUNT_ACCESS_ONLY;
import static com.torneno.portaldesigner.functions.publish.validation.PortalValidatorHelper.NO_OBJECTS_MISSING_SERVICE_AND_DESIGNER_ACCOUNT_ACCESS;
import static com.torneno.portaldesigner.functions.publish.validation.PortalValidatorHelper.SINGLE_OBJECT_MISSING_SERVICE_ACCOUNT_ACCESS_ONLY;
import static com.torneno.portaldesigner.functions.publish.validation.PortalValidatorHelper.SINGLE_OBJECT_MISSING_SERVICE_AND_DESIGNER_ACCOUNT_ACCESS;

import com.torneno.ag.ExtendedUserService;
import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.ix.analysis.index.IaType;
import com.torneno.ix.analysis.index.TypedUuid;
import com.torneno.portaldesigner.error.PublishingError;
import com.torneno.portaldesigner.error.PublishingErrorSanitizer;
import com.torneno.portaldesigner.functions.publish.PortalExportData;
import com.torneno.portaldesigner.functions.publish.PortalExportDataUtils;
import com.torneno.record.domain.ReadOnlyRecordTypeDefinition;
import com.torneno.record.service.RecordTypeDefinitionService;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.type.cdt.value.PortalDto;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceAccountRecordTypeAccessValidator implements PortalValidator, PublishingErrorSanitizer {

  private static final Logger LOG = LoggerFactory.getLogger(ServiceAccountRecordTypeAccessValidator.class);
  /**
   * These are the only two codes getRecordTypePermissionsErrorWithUuids can produce, and
   * getMostPrivilegedErrorCodes returns this same set.
   */
  private static final Set<ErrorCode> MOST_PRIVILEGED_ERROR_CODE_SET = new HashSet<>(Arrays.asList(new ErrorCode[]{
          ErrorCode.PRTL_YES_DESIGNER_NO_SERVICE_ACCOUNT_RECORD_TYPE_PERMISSIONS_SINGULAR_ERROR_KEY,
          ErrorCode.PRTL_YES_DESIGNER_NO_SERVICE_ACCOUNT_RECORD_TYPE_PERMISSIONS_PLURAL_ERROR_KEY
  }));
  /**
   * Maps a key made of two helper constants joined by DELIMITER to an error code. The first
   * constant describes records missing service-account access only, and the second describes
   * records missing both service-account and current-user access. Filled once, when the class
   * loads.
   */
  public static final Map<String, ErrorCode> recordTypesPublishErrorCodes = initErrorCodeMapping();
  private final RecordTypeDefinitionService recordTypeDefinitionService;
  private final ExtendedUserService extendedUserService;
  /**
   * Used to run each record type read under the service account's identity instead of the
   * caller's.
   */
  private final SecurityContextRunner securityContextRunner;

  public ServiceAccountRecordTypeAccessValidator(SecurityContextRunner securityContextRunner,
                                                 ExtendedUserService extendedUserService,
                                                 RecordTypeDefinitionService recordTypeDefinitionService) {
    this.securityContextRunner = securityContextRunner;
    this.extendedUserService = extendedUserService;
    this.recordTypeDefinitionService = recordTypeDefinitionService;
  }

  @Override
  public PortalValidationResult validatePortal(
      PortalExportData portalExportData,
      PortalDto portalDto,
      boolean isRepublish,
      Optional<String> sourceKeyForMetrics
  ) {
    // Keeps only record-type precedents whose entry has non-record dependents, so a record type
    // referenced only by other records is never checked.
    List<TypedUuid> recordTypes = PortalExportDataUtils.listFilteredPrecedentsOfType(
        portalExportData,
        IaType.RECORD_TYPE,
        entry -> entry.getValue().hasNonRecordsDependents()
    );
    // When no record type qualifies, the portal is valid even if no service account was chosen.
    if (!recordTypes.isEmpty()) {
      return validateRecordTypeAccess(recordTypes, portalDto.getServiceAccountUuid(), sourceKeyForMetrics, isRepublish);
    }
    return PortalValidationResult.validResult();
  }

  PortalValidationResult validateRecordTypeAccess(List<TypedUuid> recordTypes,
                                                  String serviceAccountUuid,
                                                  Optional<String> sourceKeyForMetrics,
                                                  boolean isRepublish) {
    // The same error code fills both the singular and plural slots, and the record type count is
    // passed along with it. A non-null result means the service account is missing or not usable,
    // so the check stops before any lookup.
    ErrorCode errorCode = PortalValidatorHelper.validateServiceAccountSpecified(recordTypes.size(), serviceAccountUuid, ErrorCode.PRTL_NO_USER_SELECTED_RECORD_TYPE_ERROR_KEY, ErrorCode.PRTL_NO_USER_SELECTED_RECORD_TYPE_ERROR_KEY, sourceKeyForMetrics, isRepublish);
    if (errorCode != null) {
      return PortalValidationResult.invalidResult(errorCode);
    }

    // The username is resolved once and reused for every runAs call below.
    final String serviceAccountUsername = extendedUserService.getUsernameByUuid(serviceAccountUuid);

    List<String> inaccessibleRecordTypeUuids = new ArrayList<>();
    for (TypedUuid typedUuid : recordTypes) {
      final String recordTypeUuid = typedUuid.getUuid();
      // A lambda cannot assign a local variable, so an AtomicBoolean carries the result out. A
      // fresh one per record type keeps one failure from marking the next.
      AtomicBoolean hasServiceAccountPermissionError = new AtomicBoolean(false);
      securityContextRunner.runAs(serviceAccountUsername,
          () -> {
            try {
              recordTypeDefinitionService.getByUuid_readOnly(recordTypeUuid);
            } catch (ObjectNotFoundException e) {
              LOG.info("Unable to retrieve find validate permissions of record type with uuid: " + recordTypeUuid, e);
            } catch (InsufficientPrivilegesException e) {
              // Only a privilege failure marks the record type as inaccessible to the service
              // account.
              hasServiceAccountPermissionError.set(true);
            }
          }
      );
      if (hasServiceAccountPermissionError.get()) {
        inaccessibleRecordTypeUuids.add(recordTypeUuid);
      }
    }

    // The metric is logged once per validation, however many record types failed.
    if (!inaccessibleRecordTypeUuids.isEmpty()) {
      PortalValidatorHelper.logMetricForObjectInaccessibleByServiceAccount(sourceKeyForMetrics, isRepublish);
      return getRecordTypePermissionsErrorWithUuids(inaccessibleRecordTypeUuids);
    }
    return PortalValidationResult.validResult();
  }

  private PortalValidationResult getRecordTypePermissionsErrorWithUuids(List<String> invalidRecordTypeUuids) {
    String[] invalidRecordTypeUuidArray = invalidRecordTypeUuids.toArray(new String[0]);
    // Exactly one inaccessible UUID selects the singular code, and two or more select the plural
    // one. For example, 3 UUIDs give the plural code with 3 params.
    ErrorCode errorCode = invalidRecordTypeUuids.size() == 1
            ? ErrorCode.PRTL_YES_DESIGNER_NO_SERVICE_ACCOUNT_RECORD_TYPE_PERMISSIONS_SINGULAR_ERROR_KEY
            : ErrorCode.PRTL_YES_DESIGNER_NO_SERVICE_ACCOUNT_RECORD_TYPE_PERMISSIONS_PLURAL_ERROR_KEY;
    // The raw UUIDs travel as params so sanitizePublishingError can turn them into names later.
    return PortalValidationResult.invalidResult(errorCode, invalidRecordTypeUuidArray);
  }

  @Override
  public Set<ErrorCode> getMostPrivilegedErrorCodes() {
    return MOST_PRIVILEGED_ERROR_CODE_SET;
  }

  @Override
  public PublishingError sanitizePublishingError(PublishingError publishingError, Locale locale) {

    // These params are the UUIDs placed by getRecordTypePermissionsErrorWithUuids.
    List<String> inaccessibleRecordTypeUuids = publishingError.getParams();

    List<String> serviceAccountInaccessibleNames = new ArrayList<>();
    int designerInaccessibleCount = 0;

    for (String recordTypeUuid : inaccessibleRecordTypeUuids) {
      try {
        // No runAs here, so the read uses whatever security context calls this method. A readable
        // record type contributes its name, and a privilege failure only adds to the count,
        // keeping its name hidden.
        ReadOnlyRecordTypeDefinition recordTypeDefinition = recordTypeDefinitionService.getByUuid_readOnly(recordTypeUuid);
        serviceAccountInaccessibleNames.add(recordTypeDefinition.getName());
      } catch (InsufficientPrivilegesException e) {
        designerInaccessibleCount++;
      } catch (ObjectNotFoundException e) {
        // A record type that has disappeared since validation aborts sanitizing with an unchecked
        // exception.
        throw new RuntimeException(e);
      }
    }

    // The helper receives the readable names and the unreadable count, and resolves the error code
    // through recordTypesPublishErrorCodes.
    return PortalValidatorHelper.getPermissionsError(recordTypesPublishErrorCodes, serviceAccountInaccessibleNames, designerInaccessibleCount);
  }

  /**
   * Builds six keys. Each pairs a count category for records missing service-account access only
   * (none, single or multiple) with one for records missing both kinds of access. For example,
   * MULTIPLE…ONLY joined with SINGLE…AND_DESIGNER maps to the mixed singular code.
   */
  private static Map<String, ErrorCode> initErrorCodeMapping() {
    Map<String, ErrorCode> errorCodeMapping = new HashMap<>();

    String mixedSingularErrorKey = String.join(DELIMITER, MULTIPLE_OBJECTS_MISSING_SERVICE_ACCOUNT_ACCESS_ONLY,
            SINGLE_OBJECT_MISSING_SERVICE_AND_DESIGNER_ACCOUNT_ACCESS);
    String mixedPluralErrorKey = String.join(DELIMITER, MULTIPLE_OBJECTS_MISSING_SERVICE_ACCOUNT_ACCESS_ONLY,
            MULTIPLE_OBJECTS_MISSING_SERVICE_AND_DESIGNER_ACCOUNT_ACCESS);
    String singleMissingServiceAndDesignerAccessKey = String.join(DELIMITER, NO_OBJECTS_MISSING_SERVICE_ACCOUNT_ACCESS_ONLY,
            SINGLE_OBJECT_MISSING_SERVICE_AND_DESIGNER_ACCOUNT_ACCESS);
    String multipleMissingServiceAndDesignerAccessKey = String.join(DELIMITER, NO_OBJECTS_MISSING_SERVICE_ACCOUNT_ACCESS_ONLY,
            MULTIPLE_OBJECTS_MISSING_SERVICE_AND_DESIGNER_ACCOUNT_ACCESS);
    String singleMissingServiceAccessOnlyKey = String.join(DELIMITER, SINGLE_OBJECT_MISSING_SERVICE_ACCOUNT_ACCESS_ONLY,
            NO_OBJECTS_MISSING_SERVICE_AND_DESIGNER_ACCOUNT_ACCESS);
    String multipleMissingServiceAccessOnlyKey = String.join(DELIMITER, MULTIPLE_OBJECTS_MISSING_SERVICE_ACCOUNT_ACCESS_ONLY,
            NO_OBJECTS_MISSING_SERVICE_AND_DESIGNER_ACCOUNT_ACCESS);

    errorCodeMapping.put(mixedSingularErrorKey, ErrorCode.PRTL_MIXED_RECORD_TYPE_PERMISSIONS_SINGULAR_ERROR_KEY);
    errorCodeMapping.put(mixedPluralErrorKey, ErrorCode.PRTL_MIXED_RECORD_TYPE_PERMISSIONS_PLURAL_ERROR_KEY);
    errorCodeMapping.put(singleMissingServiceAndDesignerAccessKey, ErrorCode.PRTL_NO_DESIGNER_NO_SERVICE_ACCOUNT_RECORD_TYPE_PERMISSIONS_SINGULAR_ERROR_KEY);
    errorCodeMapping.put(multipleMissingServiceAndDesignerAccessKey, ErrorCode.PRTL_NO_DESIGNER_NO_SERVICE_ACCOUNT_RECORD_TYPE_PERMISSIONS_PLURAL_ERROR_KEY);
    errorCodeMapping.put(singleMissingServiceAccessOnlyKey, ErrorCode.PRTL_YES_DESIGNER_NO_SERVICE_ACCOUNT_RECORD_TYPE_PERMISSIONS_SINGULAR_ERROR_KEY);
    errorCodeMapping.put(multipleMissingServiceAccessOnlyKey, ErrorCode.PRTL_YES_DESIGNER_NO_SERVICE_ACCOUNT_RECORD_TYPE_PERMISSIONS_PLURAL_ERROR_KEY);
    return errorCodeMapping;
  }
}
