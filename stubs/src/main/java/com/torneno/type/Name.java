// Stand-in for the platform's named-object interface.
package com.torneno.type;

public interface Name {
  String getName();
}
