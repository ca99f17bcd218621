// Stand-in for the platform's mapper of a connected system to its data: the configuration descriptor
// is a dictionary typed value whose "state" dictionary holds the connected system's configured values
// as text.
package com.torneno.connectedsystems.mapping;

import com.torneno.connectedsystems.ConnectedSystem;
import com.torneno.connectedsystems.data.ConnectedSystemData;
import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.AppianTypeLong;

import java.util.Map;

public class ConnectedSystemDataMapper {
  public Mapping from(ConnectedSystem connectedSystem) {
    return new Mapping(connectedSystem);
  }

  /** The mapping of one connected system. */
  public static final class Mapping {
    private final ConnectedSystem connectedSystem;

    private Mapping(ConnectedSystem connectedSystem) {
      this.connectedSystem = connectedSystem;
    }

    /** New data of the connected system. */
    public ConnectedSystemData ontoNew() {
      Map<String, String> configuration = connectedSystem.getConfiguration();
      Dictionary state = new Dictionary(configuration.keySet().toArray(new String[0]),
          configuration.values().stream().map(Type.STRING::valueOf).toArray(Value[]::new));
      Dictionary descriptor = new Dictionary(new String[] {"state"}, new Value[] {Type.DICTIONARY.valueOf(state)});
      return new ConnectedSystemData(new TypedValue(AppianTypeLong.DICTIONARY, descriptor));
    }
  }
}
