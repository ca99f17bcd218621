/*
 * Carries the outcome of one portal validation: a validity flag plus, on failure, an error code,
 * message parameters and an optional error info map. Instances come from the static factories or
 * the package-visible constructor. Equality, hashing and toString treat the parameter array by
 * content rather than by reference.
 */
package com.torneno.portaldesigner.functions.publish.validation;

import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.Arrays;
import java.util.Map;
import java.util.Objects;

/**
 * Describes the result of a {@link PortalValidator}. If {@code isValid} is {@code true} then the other class fields
 * are irrelevant. If it is {@code false}, then the fields should describe why the portal is invalid.
 */
public final class PortalValidationResult {

  boolean isValid;
  ErrorCode errorCode;
  String[] errorMsgParams;
  // allows error code info in standard Appian format
  Map<String, String> errorInfoMap;

  PortalValidationResult(boolean isValid, ErrorCode errorCode, Map<String, String> errorInfoMap, String... errorMsgParams) {
    this.isValid = isValid;
    this.errorCode = errorCode;
    this.errorInfoMap = errorInfoMap;
    this.errorMsgParams = errorMsgParams;
  }

  public static PortalValidationResult validResult() {
    // The empty varargs leave errorMsgParams as an empty array, not null, so getErrorMsgParams can
    // clone it for a valid result too.
    return new PortalValidationResult(true, null, null);
  }

  public static PortalValidationResult invalidResult(ErrorCode errorCode, String... errorMsgParams) {
    return new PortalValidationResult(false, errorCode, null, errorMsgParams);
  }

  public static PortalValidationResult invalidResult(ErrorCode errorCode, Map<String, String> errorInfoMap, String... errorMsgParams) {
    return new PortalValidationResult(false, errorCode, errorInfoMap, errorMsgParams);
  }

  public boolean isValid() {
    return isValid;
  }

  public ErrorCode getErrorCode() {
    return errorCode;
  }

  /**
   * Returns a copy so callers cannot alter the stored array; errorInfoMap, by contrast, is
   * returned as is.
   */
  public String[] getErrorMsgParams() {
    return errorMsgParams.clone();
  }

  public Map<String, String> getErrorInfoMap() {
    return errorInfoMap;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    PortalValidationResult that = (PortalValidationResult) o;
    return isValid == that.isValid
        && Objects.equals(errorCode, that.errorCode)
        && Objects.equals(errorInfoMap, that.errorInfoMap)
        && Arrays.equals(errorMsgParams, that.errorMsgParams);
  }

  @Override
  public int hashCode() {
    // Arrays.hashCode folds in the parameters by content, matching the Arrays.equals check in
    // equals. Objects.hash alone would hash the array by identity.
    int result = Objects.hash(isValid, errorCode, errorInfoMap);
    result = 31 * result + Arrays.hashCode(errorMsgParams);
    return result;
  }

  @Override
  public String toString() {
    return "PortalValidationResult{" +
        "isValid=" + isValid +
        ", errorCode=" + errorCode +
        ", errorInfoMap=" + errorInfoMap +
        ", errorMsgParams=" + Arrays.toString(errorMsgParams) +
        '}';
  }
}
