/*
 * Tests that the interface and expression-rule calculators report the PORTALS design-guidance
 * environment for an object indexed as affecting a portal, but only while the
 * unsupported-portal-function toggle is on. Before each test the affected-portals index is emptied
 * and refilled with one interface "if-1" and one freeform rule "rule-1", each affecting portal
 * "p1". After each test the toggle is switched off.
 */
package com.torneno.portaldesigner.searchserver;

import static com.torneno.portaldesigner.searchserver.SharedHost.bean;
import static com.torneno.portaldesigner.searchserver.SharedHost.toggle;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.torneno.content.ContentData;
import com.torneno.designguidance.DesignGuidanceEnvironment;
import com.torneno.ix.analysis.index.IaType;
import com.torneno.suiteapi.rules.FreeformRule;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AffectedPortalEnvironmentCalculatorTest {
  private static final String TOGGLE = "ae.portals-foundations.unsupported-portal-function";
  private static final Set<DesignGuidanceEnvironment> PORTALS = Set.of(DesignGuidanceEnvironment.PORTALS);

  private final AffectedPortalEnvironmentCalculatorForInterfaces interfaces =
      bean(AffectedPortalEnvironmentCalculatorForInterfaces.class);
  private final AffectedPortalEnvironmentCalculatorForExpressionRules rules =
      bean(AffectedPortalEnvironmentCalculatorForExpressionRules.class);

  /**
   * Every lookup passes the uuid inside a FreeformRule, even for the interface calculator.
   */
  private static ContentData rule(String uuid) {
    return new ContentData(new FreeformRule(uuid));
  }

  @BeforeEach
  void indexOnePortal() {
    AffectedPortalsSearchService index = bean(AffectedPortalsSearchService.class);
    index.deleteData();
    index.upsertAffectedPortals(Set.of(new AffectedPortals("if-1", IaType.INTERFACE, new HashSet<>(Set.of("p1"))),
        new AffectedPortals("rule-1", IaType.FREEFORM_RULE, new HashSet<>(Set.of("p1")))));
  }

  @AfterEach
  void toggleOff() {
    toggle(TOGGLE, false);
  }

  @Test
  void indexedObjectsArePortalsObjectsWhileToggleIsOn() {
    toggle(TOGGLE, true);
    // "rule-1" is indexed as a FREEFORM_RULE, so the interface calculator finds nothing for it
    // even though the uuid is indexed.
    assertEquals(PORTALS, interfaces.getAffectedEnvironments(rule("if-1")));
    assertEquals(PORTALS, rules.getAffectedEnvironments(rule("rule-1")));
    assertEquals(Set.of(), interfaces.getAffectedEnvironments(rule("rule-1")));
    toggle(TOGGLE, false);
    // With the toggle off, even an indexed interface affects no environment.
    assertEquals(Set.of(), interfaces.getAffectedEnvironments(rule("if-1")));
  }

  @Test
  void missingContentOrUuidIsNotAffected() {
    toggle(TOGGLE, true);
    // Null content, content with no object, and a rule without a uuid all give an empty set rather
    // than an error.
    assertEquals(Set.of(), rules.getAffectedEnvironments(null));
    assertEquals(Set.of(), rules.getAffectedEnvironments(new ContentData(null)));
    assertEquals(Set.of(), rules.getAffectedEnvironments(rule(null)));
  }
}
