/*
 * Tests the lock that publishing servers share through one stored record, which holds a holder
 * count, a heartbeat time, a version and a set of queued publish tokens. The SharedHost helpers
 * read the stored lock and overwrite it as another server would, with the next version. This lets
 * each test stage a free, held, timed-out or concurrently changed lock before driving the
 * context's service bean.
 */
package com.torneno.portaldesigner.searchserver;

import static com.torneno.portaldesigner.searchserver.SharedHost.TIMED_OUT_MS;
import static com.torneno.portaldesigner.searchserver.SharedHost.allowHeartbeat;
import static com.torneno.portaldesigner.searchserver.SharedHost.bean;
import static com.torneno.portaldesigner.searchserver.SharedHost.readLock;
import static com.torneno.portaldesigner.searchserver.SharedHost.writeLock;
import static com.torneno.portaldesigner.messaging.metrics.PortalAutopublishingPrometheusMetricsCollector.PORTAL_AUTOPUBLISHING_PROMETHEUS_METRICS_COLLECTOR;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.appian.dl.repo.cdt.CdtRepo;
import com.torneno.portal.persistence.PublishReason;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

class PublishPortalsLockServiceTest {
  /**
   * Fails the test if the service hands any token to this consumer; it is used where no stored
   * token should be left to consume.
   */
  private static final Consumer<PortalPublishingMessageToken> NONE_EXPECTED = token -> fail("consumed " + token);

  private final PublishPortalsLockService lock = bean(PublishPortalsLockService.class);
  private final List<PortalPublishingMessageToken> consumed = new ArrayList<>();

  private static PortalPublishingMessageToken token(String portalUuid) {
    return PortalPublishingMessageToken.fromV1(portalUuid, "user-1", 1L, false, null, PublishReason.UNKNOWN);
  }

  /** Another server adds a token to the stored lock, making its version newer. */
  private void otherServerAdds(PortalPublishingMessageToken token) {
    PublishPortalLock stored = readLock();
    stored.getPublishMessageTokens().add(token);
    // The age passed is now minus the stored heartbeat, so writeLock restores about the same
    // heartbeat time and the same holder count, changing only the tokens and the version.
    writeLock(stored.getLockValue(), System.currentTimeMillis() - stored.getLastHeartbeatMs(),
        stored.getPublishMessageTokens());
  }

  @BeforeEach
  void freeLock() {
    // Each test starts from a free lock: no holders, a fresh heartbeat and no tokens.
    writeLock(0, 0, Set.of());
  }

  @Test
  void acquiresKeepsReleasesAndResetsATimedOutLock() {
    lock.acquireLock(NONE_EXPECTED);
    assertTrue(lock.addPortalsForPublish(Set.of(token("p1"), token("p2")), NONE_EXPECTED));
    assertEquals(Set.of(token("p1"), token("p2")), lock.applyActionAndReleaseLock(consumed::add));
    assertEquals(Set.of(token("p1"), token("p2")), Set.copyOf(consumed));
    assertFalse(readLock().isLockAcquired());
    assertTrue(readLock().getPublishMessageTokens().isEmpty());

    consumed.clear();
    double timeouts = PORTAL_AUTOPUBLISHING_PROMETHEUS_METRICS_COLLECTOR.getPublishingLockTimeoutsCount();
    // Held by one holder whose heartbeat is one second past the import timeout, with the token p3
    // left behind.
    writeLock(1, TIMED_OUT_MS, Set.of(token("p3")));
    // Adding to a timed-out lock returns false, hands the stale p3 to the consumer, counts one
    // timeout and leaves the lock free.
    assertFalse(lock.addPortalsForPublish(Set.of(token("p4")), consumed::add));
    assertEquals(List.of(token("p3")), consumed);
    assertEquals(timeouts + 1, PORTAL_AUTOPUBLISHING_PROMETHEUS_METRICS_COLLECTOR.getPublishingLockTimeoutsCount());
    assertFalse(readLock().isLockAcquired());
  }

  @Test
  void conflictingWriteIsRetriedWithoutConsumingTwice() {
    writeLock(1, TIMED_OUT_MS, Set.of(token("p1")));
    // The first consumption lets another server add p2, so this server's write conflicts; the
    // retry must hand over only p2 and never p1 again.
    lock.acquireLock(token -> {
      consumed.add(token);
      if (consumed.size() == 1) {
        otherServerAdds(token("p2"));
      }
    });
    assertEquals(List.of(token("p1"), token("p2")), consumed);
    // The timed-out holder is dropped, leaving this server as the only holder.
    assertEquals(1L, readLock().getLockValue());
    assertTrue(readLock().getPublishMessageTokens().isEmpty());
  }

  @Test
  void givesUpAfterTenRetries() {
    writeLock(1, TIMED_OUT_MS, Set.of(token("p0")));
    assertThrows(IllegalStateException.class, () -> lock.acquireLock(token -> {
      consumed.add(token);
      // Every consumption adds a token with a new name, so every write conflicts.
      otherServerAdds(token("p" + consumed.size()));
    }));
    // One token is consumed per attempt: the first try plus MAX_RETRY_COUNT retries, after which
    // acquireLock throws.
    assertEquals(PublishPortalsLockService.MAX_RETRY_COUNT + 1, consumed.size());
  }

  @Test
  void tokensStayUntilTheLastHolderReleases() {
    // Adding to a lock that no one holds returns false and consumes nothing.
    assertFalse(lock.addPortalsForPublish(Set.of(token("p1")), NONE_EXPECTED));
    lock.acquireLock(NONE_EXPECTED);
    lock.acquireLock(NONE_EXPECTED);
    lock.addPortalsForPublish(Set.of(token("p1")), NONE_EXPECTED);
    lock.applyActionAndReleaseLock(consumed::add);
    // With two holders, the first release leaves the token stored for the other holder.
    assertEquals(Set.of(token("p1")), readLock().getPublishMessageTokens());
    lock.applyActionAndReleaseLock(consumed::add);
    assertTrue(readLock().getPublishMessageTokens().isEmpty());
    assertEquals(0L, readLock().getLockValue());
  }

  @Test
  void heartbeatIsWrittenOnlyForAHeldLockAndAtMostOnceAMinute() {
    long version = readLock().getVersion();
    allowHeartbeat();
    lock.updateHeartbeat();
    // On a lock with no holders, the heartbeat writes nothing, so the version is unchanged.
    assertEquals(version, readLock().getVersion());

    writeLock(1, 300_000, Set.of());
    // This call was not let through by allowHeartbeat, so it writes nothing and the stored
    // heartbeat stays five minutes old.
    lock.updateHeartbeat();
    assertTrue(System.currentTimeMillis() - readLock().getLastHeartbeatMs() >= 300_000);
    allowHeartbeat();
    lock.updateHeartbeat();
    assertTrue(System.currentTimeMillis() - readLock().getLastHeartbeatMs() < 60_000);
  }

  @Test
  void heartbeatIsWrittenAfterAConflictingWrite() {
    writeLock(1, 300_000, Set.of());
    Supplier<?> repo = SharedHost.CONTEXT.getBean(
        PortalDesignerSearchServerSpringConfig.BEAN_NAME_PUBLISH_PORTALS_LOCK_CDT_REPO_SUPPLIER, Supplier.class);
    // This instance uses the same repository supplier as the context's bean, so it reads and
    // writes the same stored lock as readLock and otherServerAdds.
    PublishPortalsLockService racing = new PublishPortalsLockService(() -> (CdtRepo) repo.get(),
        LoggerFactory.getLogger(PublishPortalsLockService.class)) {
      // Makes the other server's write happen on the first read only, so that a later read can
      // succeed.
      private boolean raced;

      @Override
      PublishPortalLock readExistingOrCreateLock() {
        PublishPortalLock read = super.readExistingOrCreateLock();
        if (!raced) {
          raced = true;
          otherServerAdds(token("p1"));
        }
        return read;
      }
    };
    racing.updateHeartbeat();
    // The heartbeat is still written after the conflicting write, so updateHeartbeat reads the
    // lock again instead of giving up.
    assertTrue(System.currentTimeMillis() - readLock().getLastHeartbeatMs() < 60_000);
  }
}
