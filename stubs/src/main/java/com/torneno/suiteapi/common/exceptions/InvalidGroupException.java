// Stand-in for the platform's exception when no group has the given uuid.
package com.torneno.suiteapi.common.exceptions;

public class InvalidGroupException extends AppianException {
  public InvalidGroupException(String message) {
    super(message);
  }
}
