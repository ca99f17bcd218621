/*
 * Checks that the publishing sender puts tokens straight on the PUBLISHING topic while the publish
 * lock is free. While an ImportLockHelperImpl holds the lock, the tokens are kept on the lock
 * instead. On close they are handed to the helper's consumer, except for ignored portals, and the
 * lock is released. The lock and the topic are shared through SharedHost, so freeLock frees the
 * lock and drains the topic before each test.
 */
package com.torneno.portaldesigner.manager;

import static com.torneno.portaldesigner.searchserver.SharedHost.PUBLISHING;
import static com.torneno.portaldesigner.searchserver.SharedHost.TIMED_OUT_MS;
import static com.torneno.portaldesigner.searchserver.SharedHost.bean;
import static com.torneno.portaldesigner.searchserver.SharedHost.readLock;
import static com.torneno.portaldesigner.searchserver.SharedHost.received;
import static com.torneno.portaldesigner.searchserver.SharedHost.writeLock;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.torneno.ix.analysis.index.IaType;
import com.torneno.ix.analysis.index.TypedUuid;
import com.torneno.portal.manager.PortalPublishingMessageSender;
import com.torneno.portal.persistence.PublishReason;
import com.torneno.portaldesigner.searchserver.ImportLockHelperImpl;
import com.torneno.portaldesigner.searchserver.PortalPublishingMessageToken;
import com.torneno.portaldesigner.searchserver.PublishPortalsLockService;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class PortalPublishingMessageSenderImplTest {
  private static final TypedUuid PRECEDENT = new TypedUuid(IaType.INTERFACE, "if-1");

  /**
   * The sender is the shared host bean. handedToImport is a fresh list per test, because JUnit
   * makes a new test instance for each method.
   */
  private final PortalPublishingMessageSender sender = bean(PortalPublishingMessageSender.class);
  private final List<PortalPublishingMessageToken> handedToImport = new ArrayList<>();

  /**
   * Builds the same fields that send passes, so expected and received tokens compare equal.
   */
  private static PortalPublishingMessageToken token(String portalUuid) {
    return PortalPublishingMessageToken.fromV1(portalUuid, "user-1", 4L, true, PRECEDENT,
        PublishReason.PRECEDENT_UPSERT);
  }

  private void send(String portalUuid) throws Exception {
    sender.sendMessage(portalUuid, "user-1", 4L, true, PRECEDENT, PublishReason.PRECEDENT_UPSERT);
  }

  @BeforeEach
  void freeLock() throws Exception {
    writeLock(0, 0, Set.of());
    received(PUBLISHING);
  }

  @Test
  void sendsTokenOrKeepsItOnTheImportLock() throws Exception {
    send("portal-1");
    assertEquals(List.of(token("portal-1")), received(PUBLISHING));

    // With the last argument true, the helper takes the lock, so the sends that follow are held
    // rather than sent.
    ImportLockHelperImpl importLock =
        new ImportLockHelperImpl(bean(PublishPortalsLockService.class), handedToImport::add, true);
    send("portal-1");
    send("portal-2");
    // portal-2 is marked ignored after it was already sent, so the filter is applied on close, not
    // on send.
    importLock.setPortalsToIgnore(Set.of("portal-2"));
    assertEquals(List.of(), received(PUBLISHING));
    importLock.close();
    // Only portal-1 reaches the import's consumer, and the next assertion shows that closing also
    // released the lock.
    assertEquals(List.of(token("portal-1")), handedToImport);
    assertFalse(readLock().isLockAcquired());
  }

  @Test
  void importLockIsClosedOnceAndTakesNothingWithToggleOff() throws Exception {
    ImportLockHelperImpl importLock =
        new ImportLockHelperImpl(bean(PublishPortalsLockService.class), handedToImport::add, true);
    send("portal-1");
    importLock.close();
    ImportLockHelperImpl otherImport =
        new ImportLockHelperImpl(bean(PublishPortalsLockService.class), handedToImport::add, true);
    // A second close on the first helper, after otherImport has taken the lock, must not release
    // it; the lock value stays 1.
    importLock.close();
    assertEquals(1L, readLock().getLockValue());
    otherImport.close();

    // With the flag false, the helper takes nothing: portal-3 goes to the topic and handedToImport
    // still holds only portal-1.
    ImportLockHelperImpl toggleOff =
        new ImportLockHelperImpl(bean(PublishPortalsLockService.class), handedToImport::add, false);
    send("portal-3");
    toggleOff.close();
    assertEquals(List.of(token("portal-1")), handedToImport);
    assertEquals(List.of(token("portal-3")), received(PUBLISHING));
  }

  @Test
  void timedOutLockFoundOnSendIsSentOnBeforeTheNewToken() throws Exception {
    // A held lock with a heartbeat TIMED_OUT_MS old and a kept portal-1 token: the send treats the
    // lock as timed out and forwards portal-1 ahead of portal-2.
    writeLock(1, TIMED_OUT_MS, Set.of(token("portal-1")));
    send("portal-2");
    assertEquals(List.of(token("portal-1"), token("portal-2")), received(PUBLISHING));
  }
}
