// Stand-in for the platform's exception when the current user may not act on an object.
package com.torneno.exceptions;

import com.torneno.suiteapi.common.exceptions.AppianException;

public class InsufficientPrivilegesException extends AppianException {
  public InsufficientPrivilegesException(String message) {
    super(message);
  }
}
