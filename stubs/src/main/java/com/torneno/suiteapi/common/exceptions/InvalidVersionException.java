// Stand-in for the platform's exception when the requested version of an object does not exist.
package com.torneno.suiteapi.common.exceptions;

public class InvalidVersionException extends AppianException {
  public InvalidVersionException(String message) {
    super(message);
  }
}
