// Stand-in for the platform's unchecked expression error.
package com.torneno.core.expr.exceptions;

public class ExpressionRuntimeException extends RuntimeException {
  public ExpressionRuntimeException(String message) {
    super(message);
  }
}
