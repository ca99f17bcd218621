/*
 * Checks that heartbeat observers and record-sync observers found in the shared context refresh
 * the import lock's heartbeat, and that a sync without an import cause leaves the heartbeat alone.
 * Each check first writes a stale heartbeat and then measures its age with heartbeatAgeMs. The
 * lock state is shared through SharedHost, so freeLock resets it after every test.
 */
package com.torneno.portaldesigner.ix;

import static com.torneno.portaldesigner.searchserver.SharedHost.CONTEXT;
import static com.torneno.portaldesigner.searchserver.SharedHost.allowHeartbeat;
import static com.torneno.portaldesigner.searchserver.SharedHost.readLock;
import static com.torneno.portaldesigner.searchserver.SharedHost.writeLock;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torneno.ix.IxHeartbeatObserver;
import com.torneno.record.data.recordloaders.ReplicaLoadContext;
import com.torneno.record.replica.RecordSyncObserver;
import com.torneno.record.service.ReplicaLoadCause;

import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class PortalPublishIxObserverTest {
  /**
   * 5 × 60 × 1000 ms, the age importHoldsLock writes for the last heartbeat.
   */
  private static final long FIVE_MINUTES_MS = 300_000;

  /**
   * A result below FIVE_MINUTES_MS means an observer rewrote the heartbeat after importHoldsLock
   * ran.
   */
  private static long heartbeatAgeMs() {
    return System.currentTimeMillis() - readLock().getLastHeartbeatMs();
  }

  /** An import holds the lock and last beat five minutes ago; a minute has passed since the last beat. */
  private static void importHoldsLock() {
    writeLock(1, FIVE_MINUTES_MS, Set.of());
    allowHeartbeat();
  }

  /**
   * Passes null for the first two arguments, so the cause inside the ReplicaLoadContext is the
   * only thing that differs between calls.
   */
  private static void recordSync(ReplicaLoadCause cause) {
    CONTEXT.getBeansOfType(RecordSyncObserver.class).values()
        .forEach(observer -> observer.onRecordSync(null, null, new ReplicaLoadContext(cause)));
  }

  @AfterEach
  void freeLock() {
    // Lock value 0, heartbeat 0 and no held tokens, so the next test starts with a free lock.
    writeLock(0, 0, Set.of());
  }

  @Test
  void importHeartbeatsAndImportSyncsKeepTheLockAlive() {
    importHoldsLock();
    CONTEXT.getBeansOfType(IxHeartbeatObserver.class).values().forEach(IxHeartbeatObserver::observe);
    assertTrue(heartbeatAgeMs() < FIVE_MINUTES_MS);

    // Makes the heartbeat stale again, so the second assertion measures only the effect of the
    // sync.
    importHoldsLock();
    recordSync(ReplicaLoadCause.IMPORT_FORCED_SYNC);
    assertTrue(heartbeatAgeMs() < FIVE_MINUTES_MS);
  }

  @Test
  void syncsWithoutAnImportCauseLeaveTheHeartbeat() {
    importHoldsLock();
    // A null cause is not an import cause, so the heartbeat must stay at least five minutes old.
    recordSync(null);
    assertTrue(heartbeatAgeMs() >= FIVE_MINUTES_MS);
  }
}
