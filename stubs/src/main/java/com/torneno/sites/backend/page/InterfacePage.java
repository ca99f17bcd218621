// Stand-in for the platform's page that shows an interface: its name, the interface's uuid, the names
// of the interface's rule inputs the page gives values, and its child pages (a group page has some).
package com.torneno.sites.backend.page;

import java.util.List;

public interface InterfacePage<P extends InterfacePage<P>> {
  String getName();

  String getObjectUuid();

  List<String> getObjectInputs();

  List<P> getChildren();
}
