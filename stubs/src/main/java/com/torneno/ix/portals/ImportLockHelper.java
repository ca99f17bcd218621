// Stand-in for the platform's hold on portal publishing during an import: the import names the portals it
// publishes itself and closes the hold when done.
package com.torneno.ix.portals;

import java.util.Set;

public interface ImportLockHelper extends AutoCloseable {
  void setPortalsToIgnore(Set<String> portalUuids);

  @Override
  void close();
}
