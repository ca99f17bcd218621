// Stand-in for the platform's error code catalogue: a plain message per code, formatted with the
// error's parameters.
package com.torneno.exceptions;

import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.common.exceptions.LocaleFormatter;

public enum AppianErrorCode implements ErrorCode {
  PAS_INVALID_HOSTNAME("The hostname is not a valid portal domain."),
  PAS_RESPONSE_STATUS_409_PORTAL_NOT_FOUND("The portal was not found by the portal administration service."),
  PAS_RESPONSE_STATUS_413("The portal bundle is {0} MB, larger than the limit of {1} MB. Its largest items: {2}."),
  PAS_RESPONSE_STATUS_413_NO_PRECEDENTS("The portal bundle is {0} MB, larger than the limit of {1} MB."),
  PORTALS_SERVICE_ACCOUNT_SUGGEST_FAILED("Service account users could not be suggested."),
  PRTL_API_KEY_GENERATION("The API key for the portal could not be generated."),
  PRTL_ASSET_NOT_FOUND("A branding asset of the portal was not found."),
  PRTL_DATA_SOURCES("Some data sources are not connected systems: {0}. Objects you cannot view: {1}."),
  PRTL_DATA_SOURCES_CANNOT_VIEW_ANY("{0} data sources are not connected systems."),
  PRTL_DATA_SOURCES_CAN_VIEW_ALL("These data sources are not connected systems: {0}."),
  PRTL_DATA_STORE("A data store of the portal could not be checked."),
  PRTL_EXPORT_PRECEDENT("The objects of the portal could not be exported."),
  PRTL_FAIL("The portal could not be published."),
  PRTL_INTERFACE_HAS_RULE_INPUTS("An interface of the portal has rule inputs."),
  PRTL_MIXED_PROCESS_MODEL_PERMISSIONS_PLURAL_ERROR_KEY("The service account cannot start the process models {0} and {1} more."),
  PRTL_MIXED_PROCESS_MODEL_PERMISSIONS_SINGULAR_ERROR_KEY("The service account cannot start the process models {0} and one more."),
  PRTL_MIXED_RECORD_TYPE_PERMISSIONS_PLURAL_ERROR_KEY("The service account cannot see the record types {0} and {1} more."),
  PRTL_MIXED_RECORD_TYPE_PERMISSIONS_SINGULAR_ERROR_KEY("The service account cannot see the record types {0} and one more."),
  PRTL_NO_DESIGNER_NO_SERVICE_ACCOUNT_PROCESS_MODEL_PERMISSIONS_PLURAL_ERROR_KEY("The service account cannot start {0} process models."),
  PRTL_NO_DESIGNER_NO_SERVICE_ACCOUNT_PROCESS_MODEL_PERMISSIONS_SINGULAR_ERROR_KEY("The service account cannot start one process model."),
  PRTL_NO_DESIGNER_NO_SERVICE_ACCOUNT_RECORD_TYPE_PERMISSIONS_PLURAL_ERROR_KEY("The service account cannot see {0} record types."),
  PRTL_NO_DESIGNER_NO_SERVICE_ACCOUNT_RECORD_TYPE_PERMISSIONS_SINGULAR_ERROR_KEY("The service account cannot see one record type."),
  PRTL_NO_PAGE_CONFIGURED("The portal has no page configured."),
  PRTL_NO_USER_SELECTED_PROCESS_MODEL_ERROR_KEY("The portal starts process models but has no service account."),
  PRTL_NO_USER_SELECTED_RECORD_TYPE_ERROR_KEY("The portal uses record types but has no service account."),
  PRTL_SERVICE_ACCOUNT("The service account cannot view the data stores of the portal."),
  PRTL_SERVICE_ACCOUNT_DOCUMENT("The portal uses documents but has no service account."),
  PRTL_SERVICE_ACCOUNT_DOCUMENT_USER_CANNOT_SEE_ANY("The service account cannot see {0} documents."),
  PRTL_SERVICE_ACCOUNT_DOCUMENT_USER_CAN_SEE_ALL("The service account cannot see these documents: {0}."),
  PRTL_SERVICE_ACCOUNT_DOCUMENT_USER_CAN_SEE_SOME_BUT_NOT_ALL("The service account cannot see these documents: {0}, and {1} more."),
  PRTL_SERVICE_ACCOUNT_INACTIVE("The service account of the portal is inactive."),
  PRTL_SERVICE_ACCOUNT_PORTAL("The portal references other portals or encrypts URL parameters but has no service account."),
  PRTL_UNEXPECTED_ERROR("An unexpected error occurred while publishing the portal."),
  PRTL_UNPUBLISH_FAIL("The portal could not be unpublished."),
  PRTL_UNPUBLISH_UNEXPECTED_ERROR("An unexpected error occurred while unpublishing the portal."),
  PRTL_UNPUBLISH_USER_ACCESS("You do not have permission to unpublish this portal."),
  PRTL_USER_ACCESS("You do not have permission to publish this portal."),
  PRTL_YES_DESIGNER_NO_SERVICE_ACCOUNT_PROCESS_MODEL_PERMISSIONS_PLURAL_ERROR_KEY("The service account cannot start the process models {0}."),
  PRTL_YES_DESIGNER_NO_SERVICE_ACCOUNT_PROCESS_MODEL_PERMISSIONS_SINGULAR_ERROR_KEY("The service account cannot start the process model {0}."),
  PRTL_YES_DESIGNER_NO_SERVICE_ACCOUNT_RECORD_TYPE_PERMISSIONS_PLURAL_ERROR_KEY("The service account cannot see the record types {0}."),
  PRTL_YES_DESIGNER_NO_SERVICE_ACCOUNT_RECORD_TYPE_PERMISSIONS_SINGULAR_ERROR_KEY("The service account cannot see the record type {0}.");

  private final String message;

  AppianErrorCode(String message) {
    this.message = message;
  }

  /** The code for its name, or null when no code has that name. */
  public static AppianErrorCode toErrorCode(String code) {
    for (AppianErrorCode errorCode : values()) {
      if (errorCode.name().equals(code)) {
        return errorCode;
      }
    }
    return null;
  }

  public String getMessage(LocaleFormatter formatter, Object[] params) {
    return formatter.format(message, params);
  }
}
