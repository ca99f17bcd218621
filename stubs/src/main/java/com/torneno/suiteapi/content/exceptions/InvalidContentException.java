// Stand-in for the platform's exception when no content (or no content of the expected kind) has the
// given id.
package com.torneno.suiteapi.content.exceptions;

import com.torneno.suiteapi.common.exceptions.AppianException;

public class InvalidContentException extends AppianException {
  public InvalidContentException(String message) {
    super(message);
  }
}
