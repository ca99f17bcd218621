// Stand-in for the platform's import (IX) heartbeat callback: called while an import runs.
package com.torneno.ix;

public interface IxHeartbeatObserver {
  void observe();
}
