// Stand-in for the platform's error when a function gets too few or too many arguments.
package com.torneno.core.expr.exceptions;

import com.torneno.core.expr.portable.Value;

public class ParameterCountException extends ExpressionRuntimeException {
  public ParameterCountException(String message) {
    super(message);
  }

  public static void check(Value[] args, int min, int max) {
    if (args.length < min || args.length > max) {
      throw new ParameterCountException("Expected " + (min == max ? min : min + " to " + max)
          + " arguments but got " + args.length);
    }
  }
}
