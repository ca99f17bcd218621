// Stand-in for the platform's exception when no data store (or no such version of it) exists.
package com.torneno.type.external.config;

import com.torneno.suiteapi.common.exceptions.AppianException;

public class DataStoreConfigNotFoundException extends AppianException {
  public DataStoreConfigNotFoundException(String message) {
    super(message);
  }
}
