// Stand-in for the platform's checked exception base, carrying an error code.
package com.torneno.suiteapi.common.exceptions;

public class AppianException extends Exception {
  private final ErrorCode errorCode;

  public AppianException(ErrorCode errorCode, String message) {
    super(message);
    this.errorCode = errorCode;
  }

  public AppianException(String message) {
    this(null, message);
  }

  public ErrorCode getErrorCode() {
    return errorCode;
  }
}
