// Stand-in for the platform's portal service: portals held in memory, keyed by id. Tests and the
// host example put portals in through put(Portal). The current user may edit a portal when they are
// a system administrator or named (by username or group uuid) under its "administrator" or "editor"
// role. Each published portal gets a symmetric (AES) key, made once and kept.
package com.torneno.portal.persistence;

import com.torneno.ag.UserStore;
import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.ix.analysis.index.IaType;
import com.torneno.ix.analysis.index.TypedUuid;
import com.torneno.object.AppianObjectServiceFacade;
import com.torneno.portal.monitoring.PortalsStats;
import com.torneno.security.audit.AuditInfo;
import com.torneno.security.auth.SpringSecurityContextHelper;

import java.sql.Timestamp;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

public class PortalService {
  private final Map<Long, Portal> portals = new ConcurrentSkipListMap<>();
  private final AtomicLong nextId = new AtomicLong(1);
  private final Map<String, SecretKey> symmetricKeys = new ConcurrentHashMap<>();

  /** Stores the portal, giving it an id and uuid when it has none; returns its id. */
  public Long put(Portal portal) {
    if (portal.getId() == null) {
      portal.setId(nextId.getAndIncrement());
    }
    if (portal.getUuid() == null) {
      portal.setUuid(UUID.randomUUID().toString());
    }
    portal.getPublishInfo().setPortalUuid(portal.getUuid());
    portals.put(portal.getId(), portal);
    return portal.getId();
  }

  public List<Portal> getAll() {
    return new ArrayList<>(portals.values());
  }

  public long count() {
    return portals.size();
  }

  public List<String> getAllPortalUuids() {
    return portals.values().stream().map(Portal::getUuid).collect(Collectors.toList());
  }

  public Portal getByUuid(String uuid) throws InsufficientPrivilegesException, ObjectNotFoundException {
    Portal portal = find(uuid);
    if (portal == null) {
      throw new ObjectNotFoundException("No portal with uuid " + uuid);
    }
    return portal;
  }

  private Portal find(String uuid) {
    return portals.values().stream().filter(p -> p.getUuid().equals(uuid)).findFirst().orElse(null);
  }

  /** Whether a portal has that url stub. */
  public boolean doesPortalExist(String urlStub) {
    return portals.values().stream().anyMatch(p -> Objects.equals(p.getUrlStub(), urlStub));
  }

  public boolean canCurrentUserEditPortal(Long id) {
    Portal portal = portals.get(id);
    if (portal == null) {
      return false;
    }
    Set<String> editors = new HashSet<>(portal.getRoleMap().getOrDefault("administrator", Set.of()));
    editors.addAll(portal.getRoleMap().getOrDefault("editor", Set.of()));
    return UserStore.isCurrentUserAmong(editors);
  }

  public void createSymmetricKeyIfAbsentForPortal(String portalUuid) {
    symmetricKeys.computeIfAbsent(portalUuid, uuid -> {
      try {
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(256);
        return generator.generateKey();
      } catch (NoSuchAlgorithmException e) {
        throw new IllegalStateException(e);
      }
    });
  }

  public List<Portal> getPortalsToPublishFromUuids(Set<String> uuids) {
    return portals.values().stream().filter(p -> uuids.contains(p.getUuid())).collect(Collectors.toList());
  }

  /** A copy of the stored publish info, or null for an unknown portal. */
  public PortalPublishInfo getPublishInfoByPortalUuid(String portalUuid) {
    Portal portal = find(portalUuid);
    return portal == null ? null : new PortalPublishInfo(portal.getPublishInfo());
  }

  /** Applies the change to the stored publish info and returns a copy of the result. */
  public synchronized PortalPublishInfo updatePublishInfo(String portalUuid, Consumer<PortalPublishInfo> change,
      boolean incrementVersion) throws InsufficientPrivilegesException, ObjectNotFoundException {
    Portal portal = find(portalUuid);
    if (portal == null) {
      throw new ObjectNotFoundException("No portal with uuid " + portalUuid);
    }
    change.accept(portal.getPublishInfo());
    if (incrementVersion) {
      portal.getPublishInfo().setVersion(portal.getPublishInfo().getVersion() + 1);
    }
    return new PortalPublishInfo(portal.getPublishInfo());
  }

  /** The portal with that id. Rights are not checked here. */
  public Portal get(Long id) throws InsufficientPrivilegesException, ObjectNotFoundException {
    Portal portal = id == null ? null : portals.get(id);
    if (portal == null) {
      throw new ObjectNotFoundException("No portal with id " + id);
    }
    return portal;
  }

  /**
   * Stores a new portal (no id) or the new state of a stored one, which keeps its stored publish info;
   * the current user and time go into the audit info (of the publish info too, for a new portal) and
   * are recorded as the portal's last modification (see AppianObjectServiceFacade). Returns the id. A
   * stored portal is changed only by a user who may edit it.
   */
  public synchronized Long createOrUpdate(Portal portal) throws InsufficientPrivilegesException, ObjectNotFoundException {
    if (portal.getId() == null) {
      portal.getPublishInfo().setAuditInfo(auditNow());
    } else {
      portal.setPublishInfo(get(portal.getId()).getPublishInfo());
      checkCanEdit(portal.getId());
    }
    portal.setAuditInfo(auditNow());
    put(portal);
    AppianObjectServiceFacade.recordModification(new TypedUuid(IaType.PORTAL, portal.getUuid()),
        UserStore.findUser(portal.getAuditInfo().getUpdatedBy().getUsername()).getUuid(),
        portal.getAuditInfo().getUpdatedTs().getTime());
    return portal.getId();
  }

  private static AuditInfo auditNow() {
    AuditInfo audit = new AuditInfo();
    audit.setUpdatedBy(SpringSecurityContextHelper.getCurrentSecurityContext().getUserRef());
    audit.setUpdatedTs(new Timestamp(System.currentTimeMillis()));
    return audit;
  }

  /** Removes the portal with that id, which the current user must be allowed to edit. */
  public synchronized void delete(Long id) throws InsufficientPrivilegesException, ObjectNotFoundException {
    get(id);
    checkCanEdit(id);
    portals.remove(id);
  }

  private void checkCanEdit(Long id) throws InsufficientPrivilegesException {
    if (!canCurrentUserEditPortal(id)) {
      throw new InsufficientPrivilegesException("The current user may not edit portal " + id);
    }
  }

  public PortalsStats getPortalsStats() {
    return new PortalsStats(getAll());
  }
}
