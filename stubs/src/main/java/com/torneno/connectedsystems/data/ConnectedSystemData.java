// Stand-in for the platform's connected system data, as mapped from a connected system: its
// configuration descriptor, a typed value holding the configuration dictionary (whose "state"
// dictionary holds the configured values).
package com.torneno.connectedsystems.data;

import com.torneno.suiteapi.type.TypedValue;

public class ConnectedSystemData {
  private final TypedValue configurationDescriptor;

  public ConnectedSystemData(TypedValue configurationDescriptor) {
    this.configurationDescriptor = configurationDescriptor;
  }

  public TypedValue getConfigurationDescriptor() {
    return configurationDescriptor;
  }
}
