// Stand-in for the platform's unchecked error carrying an error code and the arguments of its
// message.
package com.torneno.suiteapi.common.exceptions;

import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;

/**
 * Unchecked error with an error code and copied arguments; its message joins both, and
 * getErrorCodeArgumentsAsStringArray formats numbers for the locale.
 */
public class AppianRuntimeException extends RuntimeException {
  private final ErrorCode errorCode;
  private final Object[] errorCodeArguments;

  public AppianRuntimeException(Throwable cause, ErrorCode errorCode) {
    super(errorCode + ": " + cause.getMessage(), cause);
    this.errorCode = errorCode;
    this.errorCodeArguments = new Object[0];
  }

  public AppianRuntimeException(ErrorCode errorCode, Object... errorCodeArguments) {
    super(errorCode + (errorCodeArguments.length == 0 ? "" : ": " + Arrays.toString(errorCodeArguments)));
    this.errorCode = errorCode;
    this.errorCodeArguments = errorCodeArguments.clone();
  }

  public ErrorCode getErrorCode() {
    return errorCode;
  }

  public Object[] getErrorCodeArguments() {
    return errorCodeArguments.clone();
  }

  /** The arguments as text (numbers formatted for the locale). */
  public String[] getErrorCodeArgumentsAsStringArray(Locale locale) {
    return Arrays.stream(errorCodeArguments)
        .map(argument -> argument instanceof Number ? NumberFormat.getInstance(locale).format(argument) : Objects.toString(argument))
        .toArray(String[]::new);
  }
}
