/*
 * Tests the portal object type through the calls the platform makes: save from a typed value, read
 * back as a record, and delete by a typed PORTAL id. For delete, a stored portal is first marked
 * as published to a deployment registered in the administration service, and the deployment's
 * status decides the outcome. Other tests cover an update by a role-map editor, which keeps the
 * stored role map and raises the target tag while auto-publish is on. They also cover a user
 * outside the role map, who can neither save nor delete, and a deployment that is unknown to the
 * service or already deleted.
 */
package com.torneno.portaldesigner.object;

import static com.torneno.portaldesigner.HostContext.bean;
import static com.torneno.portaldesigner.searchserver.SharedHost.toggle;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.torneno.ag.UserStore;
import com.torneno.core.API;
import com.torneno.core.data.Record;
import com.torneno.core.type.CoreTypeLong;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.object.action.delete.DeleteResult.Status;
import com.torneno.object.exceptions.AppianObjectActionException;
import com.torneno.portal.featuretoggle.PortalFeatureTogglesSpringConfig;
import com.torneno.portal.persistence.Portal;
import com.torneno.portal.persistence.PortalPage;
import com.torneno.portal.persistence.PortalService;
import com.torneno.portal.persistence.PortalStatus;
import com.torneno.publicportal.service.PortalAdministrationService;
import com.torneno.publicportal.service.data.PortalDetails;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.cdt.value.PortalDto;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** The portal object type as the platform calls it: save, read and delete of portal design objects. */
class PortalObjectTypeTest {
  private static final PortalObjectType TYPE = bean(PortalObjectType.class);
  private static final PortalService PORTALS = bean(PortalService.class);
  private static final PortalAdministrationService PAS = bean(PortalAdministrationService.class);

  /** Saves the DTO as the platform hands it over (typed); returns the id of the saved portal. */
  private static Long save(PortalDto dto) throws AppianObjectActionException {
    // Converts the DTO to a typed value and back into a portal object as the platform would, then
    // saves it. The id comes back as the long value of the returned typed value.
    return TYPE.save(TYPE.objectFromTv(dto.toValue().toTypedValue())).getValue().longValue();
  }

  private static Status delete(Long id) {
    return TYPE.delete(new TypedValue(CoreTypeLong.PORTAL, id)).getStatus();
  }

  /** Marks the stored portal published to a deployment of the administration service in the given status. */
  private static void publish(Long id, String webapp, com.torneno.publicportal.service.data.PortalStatus status)
      throws Exception {
    // Registers the deployment with the given status, then marks the stored portal's publish info
    // as sent under that webapp id, so that delete has a deployment to act on.
    PAS.putPortal(webapp, new PortalDetails(status, "2026-01-01T00:00:00Z", null, null, null));
    PORTALS.get(id).getPublishInfo().setStatus(PortalStatus.PUBLISH_REQUEST_SENT);
    PORTALS.get(id).getPublishInfo().setServerlessWebappUuid(webapp);
  }

  @Test
  void saveReadAndDeleteAPortal() throws Exception {
    PortalPage page = new PortalPage();
    page.setObjectUuid("o-interface");
    page.setObjectInputs(List.of("id"));
    page.setAreUrlParamsEncrypted(true);
    PortalDto dto = new PortalDto();
    dto.setName("Object portal");
    dto.setUrlStub("o-portal");
    dto.setButtonShape("ROUNDED");
    dto.setPages(List.of(page.toCdt()));
    Long id = save(dto);
    Portal stored = PORTALS.get(id);
    // Saving assigns a version uuid.
    assertNotNull(stored.getVersionUuid());

    // Reads by uuid and unwraps the typed value into a Record, whose fields must match what was
    // saved.
    Record read = (Record) API.typedValueToValue(TYPE.read(stored.getUuid()).toTypedValue()).getValue();
    assertEquals(List.of("Object portal", "o-portal", "ROUNDED", stored.getUuid()),
        List.of(read.get("name"), read.get("urlStub"), read.get("buttonShape"), read.get("uuid")));
    Record readPage = ((Record[]) read.get("pages"))[0];
    // Page inputs and the encrypted-parameters flag must survive the round trip.
    assertEquals(List.of(List.of("id"), true), List.of(List.of((String[]) readPage.get("objectInputs")),
        readPage.get("areUrlParamsEncrypted")));
    Record publishInfo = (Record) read.get("publishInfo");
    // A portal that has only been saved reads back with status NEW and the administrator as
    // updater.
    assertEquals(List.of("NEW", UserStore.ADMINISTRATOR),
        List.of(publishInfo.get("status"), publishInfo.get("updatedByUsername")));

    publish(id, "o-webapp", com.torneno.publicportal.service.data.PortalStatus.PUBLISHED);
    // Deleting a published portal marks its deployment DELETED and removes the portal. A second
    // delete of the same id then reports OBJECT_NOT_FOUND.
    assertEquals(Status.SUCCESS, delete(id));
    assertEquals(com.torneno.publicportal.service.data.PortalStatus.DELETED, PAS.getPortal("o-webapp").getStatus());
    assertThrows(ObjectNotFoundException.class, () -> PORTALS.get(id));
    assertEquals(Status.OBJECT_NOT_FOUND, delete(id));
  }

  @Test
  void updateKeepsTheRoleMapAndBumpsTheTargetTagForEditorsOnly() throws Exception {
    Portal portal = new Portal();
    // Only "o-editor" is in the role map, so "o-stranger" below has no rights on this portal.
    portal.setRoleMap(Map.of("editor", Set.of("o-editor")));
    Long id = PORTALS.put(portal);
    UserStore.putUser("o-editor", true);
    UserStore.putUser("o-stranger", true);
    PortalDto dto = new PortalDto();
    dto.setId(id);
    dto.setUuid(portal.getUuid());
    dto.setName("Renamed");
    dto.setShouldPublish(true);
    // Auto-publish is on only for the editor's save, where shouldPublish raises the target tag
    // from its initial value to 1. It is switched off in finally so that later tests start with
    // the toggle off.
    toggle(PortalFeatureTogglesSpringConfig.AUTO_PUBLISH_TOGGLE, true);
    try {
      assertEquals(id, SpringSecurityContextHelper.runAs("o-editor", () -> save(dto)));
    } finally {
      toggle(PortalFeatureTogglesSpringConfig.AUTO_PUBLISH_TOGGLE, false);
    }
    Portal saved = PORTALS.get(id);
    // The DTO carries no role map, yet the saved portal still has the one stored before the
    // update.
    assertEquals(List.of("Renamed", portal.getRoleMap(), 1L),
        List.of(saved.getName(), saved.getRoleMap(), saved.getPublishInfo().getTargetTag()));

    // A user outside the role map gets an exception on save and INSUFFICIENT_PRIVILEGES on delete,
    // and the portal keeps the editor's name.
    SpringSecurityContextHelper.runAs("o-stranger", () -> {
      assertThrows(AppianObjectActionException.class, () -> save(dto));
      assertEquals(Status.INSUFFICIENT_PRIVILEGES, delete(id));
    });
    assertEquals("Renamed", PORTALS.get(id).getName());
  }

  @Test
  void deploymentThatCannotBeDeletedKeepsThePortalUnlessAlreadyDeleted() throws Exception {
    // The portal is marked sent under a webapp id the administration service has never registered.
    // Delete then fails with UNEXPECTED_EXCEPTION and the portal is kept.
    Long kept = PORTALS.put(new Portal());
    PORTALS.get(kept).getPublishInfo().setStatus(PortalStatus.PUBLISH_REQUEST_SENT);
    PORTALS.get(kept).getPublishInfo().setServerlessWebappUuid("o-unknown-webapp");
    assertEquals(Status.UNEXPECTED_EXCEPTION, delete(kept));
    assertNotNull(PORTALS.get(kept));

    Long deleted = PORTALS.put(new Portal());
    // If the deployment is already DELETED, deleting the portal succeeds.
    publish(deleted, "o-deleted-webapp", com.torneno.publicportal.service.data.PortalStatus.DELETED);
    assertEquals(Status.SUCCESS, delete(deleted));
  }
}
