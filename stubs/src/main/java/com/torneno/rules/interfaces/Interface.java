// Stand-in for the platform's interface object: content with its rule inputs (params, may be null).
package com.torneno.rules.interfaces;

import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.type.NamedTypedValue;

public class Interface extends Content {
  private final NamedTypedValue[] params;

  public Interface(String name, NamedTypedValue[] params) {
    super(name);
    this.params = params;
  }

  public NamedTypedValue[] getParams() {
    return params;
  }
}
