package com.torneno.portaldesigner.searchserver;

import com.torneno.ix.portals.ImportLockHelper;

import java.util.Collections;
import java.util.Set;
import java.util.function.Consumer;

/**
 * This class handles the acquisition and release of locks for import operations. It checks a feature toggle to
 * determine whether to acquire the lock and applies logic to selectively ignore a subset of portal messages
 */
public class ImportLockHelperImpl implements ImportLockHelper {

  private final PublishPortalsLockService lockService;

  private Consumer<PortalPublishingMessageToken> consumerForLockData;
  private final boolean isFTEnabledForAutoPublish;
  private Set<String> portalsToIgnore;
  private boolean closed;

  /**
   * When the toggle is off, no lock is acquired and close does nothing.
   */
  public ImportLockHelperImpl(PublishPortalsLockService lockService,
      Consumer<PortalPublishingMessageToken> consumerForLockData, boolean isFTEnabledForAutoPublish) {
    this.lockService = lockService;
    this.consumerForLockData = consumerForLockData;
    this.isFTEnabledForAutoPublish = isFTEnabledForAutoPublish;
    this.portalsToIgnore = Collections.emptySet();

    if (this.isFTEnabledForAutoPublish) {
      this.lockService.acquireLock(consumerForLockData);
      this.closed = false;
    }
  }

  /**
   * Sets the UUIDs of the portals whose lock messages are not passed to the consumer when the lock is released.
   */
  public void setPortalsToIgnore(Set<String> portalsToBePublishedDuringImport) {
    // Read only when close releases the lock, so it must be set before close to take effect. Until
    // then the set is empty and nothing is filtered.
    this.portalsToIgnore = portalsToBePublishedDuringImport;
  }

  /**
   * Wraps the consumer so that messages for ignored portals are dropped on release and every other
   * message is passed through.
   */
  private final Consumer<PortalPublishingMessageToken> consumerForLockDataFiltered = messageToken -> {
    String portalUuid = messageToken.getPortalUuid();
    if (!this.portalsToIgnore.contains(portalUuid)) {
      this.consumerForLockData.accept(messageToken);
    }
  };

  /**
   * The closed flag makes close idempotent, so the lock is released and its action applied at most
   * once.
   */
  public void close() {
    /* If feature toggle is not enabled or if import lock is already closed, don't do anything */
    if(isFTEnabledForAutoPublish && !closed) {
      this.lockService.applyActionAndReleaseLock(consumerForLockDataFiltered);
      this.closed = true;
    }
  }
}
