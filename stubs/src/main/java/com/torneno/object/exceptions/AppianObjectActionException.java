// Stand-in for the platform's failure of an action on a design object: the error code and cause of the
// failure, and the object's uuid in the message.
package com.torneno.object.exceptions;

import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

public class AppianObjectActionException extends AppianException {
  public AppianObjectActionException(ErrorCode errorCode, Throwable cause, String objectUuid) {
    super(errorCode, "The action on object " + objectUuid + " failed: " + cause.getMessage());
    initCause(cause);
  }
}
