package com.torneno.portaldesigner.searchserver;

import com.appian.dl.cdt.TypedValues;
import com.appian.dl.query.cdt.CdtFilter;
import com.appian.dl.query.cdt.CdtQuery;
import com.appian.dl.repo.PersistException;
import com.appian.dl.repo.WriteVisibilityLevel;
import com.appian.dl.repo.cdt.CdtPersistRequest;
import com.appian.dl.repo.cdt.CdtQueryRequest;
import com.appian.dl.repo.cdt.CdtRepo;
import com.torneno.portaldesigner.messaging.metrics.PortalAutopublishingPrometheusMetricsCollector;
import com.torneno.suiteapi.type.TypedValue;
import com.google.common.collect.ImmutableList;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.slf4j.Logger;

public class PublishPortalsLockService {

  private final Supplier<CdtRepo> cdtRepoSupplier;
  private final Logger logger;

  static final String CONFLICT_ERROR_CODE = "409";

  /**
   * How many times to retry an operation after an optimistic locking conflict.
   */
  static final int MAX_RETRY_COUNT = 10;

  /**
   * The value for heartbeat refresh frequency.
   */
  static final long HEARTBEAT_REFRESH_INTERVAL_IN_MS = TimeUnit.MINUTES.toMillis(1);

  /**
   * The time of the last heartbeat refresh in memory.
   */
  private long timeOfLastHeartbeatRefreshMs;

  public PublishPortalsLockService(Supplier<CdtRepo> cdtRepoSupplier, Logger logger) {
    this.cdtRepoSupplier = cdtRepoSupplier;
    this.logger = logger;
  }

  /**
   * Attempts to acquire the lock until success.
   * If the write conflicts, then read the lock again and so on until the lock is acquired
   */
  public void acquireLock(Consumer<PortalPublishingMessageToken> consumerOfLockDataIfTimedOut) {
    acquireLock(0, consumerOfLockDataIfTimedOut);
  }

  /**
   * Attempts to read all portals in the lock and apply a consumer action before releasing the lock.
   * If the write conflicts, read again and repeat above until success.
   *
   * @param action the action to be completed on the portal messages of the lock
   *
   * @return the set of processed messages
   */
  public Set<PortalPublishingMessageToken> applyActionAndReleaseLock(Consumer<PortalPublishingMessageToken> action) {
    return applyActionAndReleaseLock(new LinkedHashSet<>(), 0, action);
  }

  /**
   * Attempts to read lock data and adds the specified portal messages to publish onto the lock.
   * If the write conflicts, then read the lock again and so on until success
   *
   * @return whether the portals to be published were added to the lock, returns false if the lock is not acquired
   */
  public boolean addPortalsForPublish(Set<PortalPublishingMessageToken> portalMessageTokens,
      Consumer<PortalPublishingMessageToken> consumerOfLockDataIfTimedOut) {
    return addPortalsForPublish(portalMessageTokens, 0, consumerOfLockDataIfTimedOut);
  }

  /**
   * Attempts to read lock data and reset the lock if it has timed out
   */
  PublishPortalLock readAndValidateTimedOutLock(Consumer<PortalPublishingMessageToken> consumerOfLockDataIfTimedOut) {
    return resetLockAfterTimeout(0, consumerOfLockDataIfTimedOut, null);
  }

  /**
   * Reads the lock data and returns it, creating the lock if it doesn't exist yet
   */
  PublishPortalLock readExistingOrCreateLock() {
    CdtFilter filter = CdtFilter.eq(PublishPortalLock.Field.lockName.name(), TypedValues.tvString(PublishPortalLock.PUBLISH_PORTALS_LOCK_NAME));
    CdtQuery query = CdtQuery.builder().criteria(filter).singleResult().build();

    CdtQueryRequest request = CdtQueryRequest.request(PublishPortalLock.getDatatype(), query).build();
    ImmutableList<TypedValue> existingLock = getRepo().query(request).getResults();

    // A single row keyed by PUBLISH_PORTALS_LOCK_NAME holds the lock. It is written only when the
    // query finds none.
    if (existingLock.isEmpty()) {
      // Creates a new lock ONLY if the lock does not already exist
      return writeLock(createNewLock());
    }
    return PublishPortalLock.fromTv(existingLock.get(0));
  }

  /**
   * If the lock has timed out, consumes its messages, resets it and performs an upsert action to the repo.
   * Resetting sets the heartbeat time stamp back to 0, the lock value back to 0 (indicating release), and clears the set of messages to publish
   */
  PublishPortalLock resetLockAfterTimeout(int retryCount, Consumer<PortalPublishingMessageToken> action, Set<PortalPublishingMessageToken> alreadyPublishedPortals) {
    // This read happens outside the try, so a failure here propagates without the conflict retry.
    PublishPortalLock portalLock = readExistingOrCreateLock();
    try {
      if (!portalLock.isLockTimedOut()) {
        return portalLock;
      }
      // Metrics and the error log fire only on the first attempt, so conflict retries do not count
      // the same timeout twice.
      if (retryCount == 0) {
        PortalAutopublishingPrometheusMetricsCollector.PORTAL_AUTOPUBLISHING_PROMETHEUS_METRICS_COLLECTOR.incrementPublishingLockTimeouts();
        logger.error("Found timed out publish portal lock: Time of last heartbeat " + portalLock.getLastHeartbeatMs() + " Value: " + portalLock.getLockValue());
      }

      // The same set is passed into every retry, so messages consumed before a conflict are not
      // handed to the action again.
      if (alreadyPublishedPortals == null) {
        // if a set of already published portals is not provided we generate a new one
        alreadyPublishedPortals = new HashSet<>(portalLock.getPublishMessageTokens().size());
      }
      // Gives up after too many retries
      validateRetries(retryCount);
      consumeLockData(portalLock, action, alreadyPublishedPortals);
      portalLock.resetLockAfterTimeout();
      return writeLock(portalLock);
    } catch (PersistException ex) {
      if (isConflictErrorCode(ex)) {
        if (retryCount == 0) {
          logger.warn("Optimistic locking error while resetting the portal publishing lock, retrying until success");
        }
        return resetLockAfterTimeout(retryCount + 1, action, alreadyPublishedPortals);
      }
      logger.error("Failed to break the portal publishing lock because of persistence error", ex);
      throw ex;
    } catch (Exception ex) {
      logger.error("Failed to process timed out messages", ex);
      throw ex;
    }
  }

  /**
   * Consume the messages that have been added to the lock, skipping those already consumed,
   * and record each consumed message in the given set.
   */
  void consumeLockData(PublishPortalLock portalLock,
      Consumer<PortalPublishingMessageToken> action,
      Set<PortalPublishingMessageToken> alreadyPublishedPortals) {
    Set<PortalPublishingMessageToken> portalsToPublish = portalLock.getPublishMessageTokens();
    portalsToPublish.forEach(publishMessageToken -> {
      if (alreadyPublishedPortals.contains(publishMessageToken)) {
        return;
      }
      if (logger.isDebugEnabled()) {
        logger.debug("Consuming: " + publishMessageToken);
      }
      // A token is recorded only after the action returns. If the action throws, the token stays
      // unrecorded and the exception propagates.
      action.accept(publishMessageToken);
      alreadyPublishedPortals.add(publishMessageToken);
    });
  }

  /**
   * Attempts to read lock data and acquire lock.
   * If there is an optimistic locking issue, try to read the lock again and so on until the lock is successful.
   *
   * @return the acquired lock
   */
  PublishPortalLock acquireLock(int retryCount, Consumer<PortalPublishingMessageToken> consumerOfLockDataIfTimedOut) {
    try {
      // Gives up after too many retries
      validateRetries(retryCount);

      // Resetting a timed-out lock first means a holder that stopped heartbeating no longer
      // inflates the count. After a reset, this acquire takes the value from 0 to 1.
      PublishPortalLock portalLock = readAndValidateTimedOutLock(consumerOfLockDataIfTimedOut);
      portalLock.acquireLock();
      portalLock = writeLock(portalLock);
      logger.info("Acquired portal publishing lock, current lock value: " + portalLock.getLockValue());
      return portalLock;
    } catch (PersistException ex) {
      if (isConflictErrorCode(ex)) {
        if (retryCount == 0) {
          logger.warn("Optimistic locking errors while acquiring portal publishing lock, retrying until success");
        }
        return acquireLock(retryCount + 1, consumerOfLockDataIfTimedOut);
      }
      logger.error("Failed to acquire the portal publishing lock because of persistence error", ex);
      throw ex;
    }
  }

  /**
   * Reads the lock, consumes its messages not yet in alreadyPublishedPortals and releases the lock.
   * On an optimistic locking conflict the whole operation is retried with the set of messages consumed so far.
   */
  Set<PortalPublishingMessageToken> applyActionAndReleaseLock(Set<PortalPublishingMessageToken> alreadyPublishedPortals, int retryCount, Consumer<PortalPublishingMessageToken> action) {
    // Gives up after too many retries
    validateRetries(retryCount);
    try {
      // A timed-out lock is reset here first, with its messages going to the action and into the
      // returned set, before this holder's own release is applied.
      PublishPortalLock portalLock = resetLockAfterTimeout(0, action, alreadyPublishedPortals);
      // alreadyPublishedPortals carries over between conflict retries. It prevents re-running the
      // action on messages processed in an earlier attempt and is what gets returned.
      consumeLockData(portalLock, action, alreadyPublishedPortals);
      portalLock.releaseLock();
      writeLock(portalLock);
      logger.info("Releasing portal publishing lock, current lock value: " + portalLock.getLockValue());
      return alreadyPublishedPortals;
    } catch (PersistException ex) {
      if (isConflictErrorCode(ex)) {
        if (retryCount == 0) {
          logger.warn("Optimistic locking issue while releasing portal publishing lock, retrying until success");
        }
        return applyActionAndReleaseLock(alreadyPublishedPortals, retryCount + 1, action);
      }
      logger.error("Failed to release the portal publishing lock because of persistence error", ex);
      throw ex;
    }
  }

  /**
   * Attempts to read the lock and add onto the set of messages that need to be published.
   * If the write conflicts, then read the lock again and so on until success.
   * If the lock read has timed out, its messages are first processed with the given consumer.
   *
   * @param retryCount the number of retries that this operation has gone through
   *
   * @return true if the lock is acquired and the portals are on it, false if the lock is not acquired
   */
  boolean addPortalsForPublish(Set<PortalPublishingMessageToken> portalMessageTokens,
      int retryCount,
      Consumer<PortalPublishingMessageToken> consumerOfLockDataIfTimedOut) {
    try {
      // Gives up after too many retries
      validateRetries(retryCount);
      PublishPortalLock portalLock = readAndValidateTimedOutLock(consumerOfLockDataIfTimedOut);

      // When nothing holds the lock, the tokens are not stored and the caller gets false.
      if (!portalLock.isLockAcquired()) {
        return false;
      }

      if (!portalMessageTokens.isEmpty() && retryCount == 0) {
        logger.info("Adding " + portalMessageTokens.size() + " portal(s) to the portal publish lock");
      }

      // No write is made when every token is already present, yet true is still returned because
      // the tokens are on the lock.
      if (portalLock.addPortalsToPublish(portalMessageTokens)) {
        writeLock(portalLock);
      }

      return true;
    } catch (PersistException ex) {
      if (isConflictErrorCode(ex)) {
        if (retryCount == 0) {
          logger.warn("Optimistic locking issue while adding to the portal publishing lock, retrying until success");
        }
        return addPortalsForPublish(portalMessageTokens, retryCount + 1, consumerOfLockDataIfTimedOut);
      }
      logger.error("Failed to add to the portal publishing lock because of persistence error", ex);
      throw ex;
    }
  }

  /**
   * Create a new, unacquired lock
   */
  PublishPortalLock createNewLock() {
    return new PublishPortalLock();
  }

  /**
   * Upsert operation to the CDT repo with the new properties of the lock
   */
  public PublishPortalLock writeLock(PublishPortalLock lockToWrite) {
    TypedValue lockToWriteTv = lockToWrite.toTv();
    CdtPersistRequest request =
        CdtPersistRequest.builder()
            .upsert(lockToWriteTv)
            .writeVisibility(WriteVisibilityLevel.STRICT)
            .build();
    getRepo().persist(request);
    // Returns the instance it was given, so callers keep working with the state they just wrote.
    return lockToWrite;
  }

  /**
   * Checks whether the first failed modification of the persist was a conflict
   */
  boolean isConflictErrorCode(PersistException ex) {
    // Only the first failed modification is inspected. Each write in this class persists a single
    // lock row.
    return ex.getFailedMods().get(0).getError().getErrorCode().equals(CONFLICT_ERROR_CODE);
  }

  /**
   * Checks the number of retries against the maximum
   *
   * @throws IllegalStateException if the number of retries exceeds the maximum
   */
  void validateRetries(int retryCount) {
    // Retry counts 0 through 10 are allowed, so an operation runs at most 11 times before this
    // throws.
    if (retryCount > MAX_RETRY_COUNT) {
      throw new IllegalStateException("Reached the max retry count of " + retryCount);
    }
  }

  private CdtRepo getRepo() {
    return cdtRepoSupplier.get();
  }

  public void deleteData() {
    getRepo().deleteData();
  }

  /**
   * Attempts to update the lock's heartbeat to the current time, but avoids excessive writes to the
   * lock by using a refresh interval of one minute.
   */
  public void updateHeartbeat() {
    updateHeartbeat(0);
  }

  /**
   * Updates the heartbeat and version of an acquired lock, retrying on optimistic locking conflicts
   * up to a max retry threshold.
   * @param retryCount the amount of times this method has been called
   */
  void updateHeartbeat(int retryCount) {
    // A retry after a conflict goes on, although this attempt has just reset the refresh time.
    boolean hasRefreshIntervalPassed = retryCount > 0 || getHasRefreshIntervalPassed();

    // Only updating the lock once the interval has passed to reduce excessive writes
    if (hasRefreshIntervalPassed) {
      // The refresh time is recorded before reading and writing, so the next call from this
      // instance waits a full interval even if this write fails.
      setTimeOfLastHeartbeatRefreshMs(getCurrentTimeMs());
      // This read is outside the try, so a failure here is not retried.
      PublishPortalLock portalLock = readExistingOrCreateLock();

      try {
        // Gives up after too many retries
        validateRetries(retryCount);

        // heartbeat() returns false for an unheld or timed-out lock, in which case nothing is
        // written.
        if (portalLock.heartbeat()) {
          logger.debug("PortalLock heartbeat updated to time: " + portalLock.getLastHeartbeatMs());
          writeLock(portalLock);
        }
      } catch (PersistException ex) {
        if (isConflictErrorCode(ex)) {
          if (retryCount == 0) {
            logger.debug("Optimistic locking error while refreshing heartbeat on the portal publishing lock, retrying until success");
          }
          updateHeartbeat(retryCount + 1);
          return;
        }
        logger.error("Failed to break the portal publishing lock because of persistence error", ex);
        throw ex;
      } catch (Exception ex) {
        logger.error("Failed to process timed out messages", ex);
        throw ex;
      }
    }
  }

  /**
   * Checks if the time since the last heartbeat refresh has reached the refresh interval.
   * Used to avoid excessive writes when updating the heartbeat
   */
  boolean getHasRefreshIntervalPassed() {
    // timeOfLastHeartbeatRefreshMs starts at 0, so the first call always passes. For example,
    // after a refresh at 100,000 ms the next one is allowed from 160,000 ms. The timestamp is per
    // instance and is not stored on the lock.
    return getCurrentTimeMs() - timeOfLastHeartbeatRefreshMs >= HEARTBEAT_REFRESH_INTERVAL_IN_MS;
  }

  /**
   * Sets the timeOfLastHeartbeatRefreshMs
   */
  void setTimeOfLastHeartbeatRefreshMs(long updatedLastHeartbeatMs) {
    timeOfLastHeartbeatRefreshMs = updatedLastHeartbeatMs;
  }

  long getCurrentTimeMs() {
    return System.currentTimeMillis();
  }
}
