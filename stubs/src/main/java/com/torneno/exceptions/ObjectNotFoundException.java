// Stand-in for the platform's exception when an object does not exist.
package com.torneno.exceptions;

import com.torneno.suiteapi.common.exceptions.AppianException;

public class ObjectNotFoundException extends AppianException {
  public ObjectNotFoundException(String message) {
    super(message);
  }
}
