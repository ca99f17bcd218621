// Stand-in for the platform's checked expression error: a parse or evaluation failure.
package com.torneno.core.expr.exceptions;

public class ScriptException extends Exception {
  public ScriptException(String message) {
    super(message);
  }
}
