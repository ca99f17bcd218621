// Stand-in for the platform's exception when no process model has the given id or uuid.
package com.torneno.suiteapi.common.exceptions;

public class InvalidProcessModelException extends AppianException {
  public InvalidProcessModelException(String message) {
    super(message);
  }
}
