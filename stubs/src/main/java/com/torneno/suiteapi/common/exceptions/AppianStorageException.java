// Stand-in for the platform's exception when stored content cannot be read or written.
package com.torneno.suiteapi.common.exceptions;

public class AppianStorageException extends AppianException {
  public AppianStorageException(String message) {
    super(message);
  }
}
