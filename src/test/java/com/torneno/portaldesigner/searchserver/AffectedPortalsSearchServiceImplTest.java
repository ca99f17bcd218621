/*
 * Tests the affected-portals index bean from the shared host context, which keeps one entry per
 * design-object uuid and type, together with the portals that object affects. Entries are
 * upserted, found by design objects or by portal uuids, deleted by typed uuid, by entry or in
 * full, and counted. The index is emptied before each test because every test uses the same bean.
 */
package com.torneno.portaldesigner.searchserver;

import static com.torneno.portaldesigner.searchserver.SharedHost.bean;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.torneno.ix.analysis.index.IaType;
import com.torneno.ix.analysis.index.TypedUuid;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AffectedPortalsSearchServiceImplTest {
  private final AffectedPortalsSearchService index = bean(AffectedPortalsSearchService.class);

  private static AffectedPortals entry(String uuid, IaType type, String... portalUuids) {
    return new AffectedPortals(uuid, type, new HashSet<>(Set.of(portalUuids)));
  }

  @BeforeEach
  void emptyIndex() {
    index.deleteData();
  }

  @Test
  void upsertsReadsAndDeletesEntries() {
    AffectedPortals anInterface = entry("if-1", IaType.INTERFACE, "p1", "p2");
    AffectedPortals aRule = entry("rule-1", IaType.FREEFORM_RULE, "p2");
    AffectedPortals aDocument = entry("doc-1", IaType.DOCUMENT, "p3");
    index.upsertAffectedPortals(Set.of(anInterface, aRule, aDocument));
    assertEquals(3, index.count());

    // rule-1 is asked for as an INTERFACE although it is stored as a FREEFORM_RULE, so a match
    // needs both type and uuid, and only if-1 comes back.
    assertEquals(Set.of(anInterface), index.getAffectedPortalsByDesignObjects(
        Set.of(new TypedUuid(IaType.INTERFACE, "if-1"), new TypedUuid(IaType.INTERFACE, "rule-1"))));
    // p2 is in both if-1 and rule-1, so both come back; p9 is in no entry and adds nothing.
    assertEquals(Set.of(anInterface, aRule), index.getAffectedPortalsByPortalUuids(Set.of("p2", "p9")));

    index.deleteAffectedPortalsByTypedUuids(Set.of(new TypedUuid(IaType.FREEFORM_RULE, "rule-1")));
    // This entry carries no portals, yet the stored if-1 with p1 and p2 goes, so this deletion
    // matches by uuid and type only.
    index.deleteAffectedPortals(Set.of(entry("if-1", IaType.INTERFACE)));
    assertEquals(Set.of(aDocument), index.getAffectedPortalsByPortalUuids(Set.of("p1", "p2", "p3")));
    index.deleteData();
    assertEquals(0, index.count());
  }

  @Test
  void upsertReplacesTheEntryAndResultsAreCopies() {
    index.upsertAffectedPortals(Set.of(entry("if-1", IaType.INTERFACE, "p1")));
    index.upsertAffectedPortals(Set.of(entry("if-1", IaType.INTERFACE, "p2")));
    Set<TypedUuid> ifOne = Set.of(new TypedUuid(IaType.INTERFACE, "if-1"));
    // Changing the returned entry does not reach the stored one, as the next assertion shows only
    // p2.
    index.getAffectedPortalsByDesignObjects(ifOne).forEach(found -> found.addAffectedPortalUuid("p3"));
    assertEquals(Set.of(entry("if-1", IaType.INTERFACE, "p2")), index.getAffectedPortalsByDesignObjects(ifOne));
    assertEquals(1, index.count());
  }
}
