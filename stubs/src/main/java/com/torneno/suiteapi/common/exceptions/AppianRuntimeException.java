// Stand-in for the platform's unchecked error carrying an error code.
package com.torneno.suiteapi.common.exceptions;

public class AppianRuntimeException extends RuntimeException {
  private final ErrorCode errorCode;

  public AppianRuntimeException(Throwable cause, ErrorCode errorCode) {
    super(errorCode + ": " + cause.getMessage(), cause);
    this.errorCode = errorCode;
  }

  public ErrorCode getErrorCode() {
    return errorCode;
  }
}
