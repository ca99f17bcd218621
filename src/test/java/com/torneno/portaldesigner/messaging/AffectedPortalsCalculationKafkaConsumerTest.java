/*
 * Checks how the affected-portals consumer keeps the index in AffectedPortalsSearchService. That
 * index maps each design object to the portals that use it, directly or through references added
 * with uses. With the auto-publish toggle on, the consumer also sends publishing tokens for the
 * affected portals, while refreshIndexWithoutPublishing only reindexes. Tests drive it through the
 * sender bean, the host consumer's processMessages, or a consumer built by hand. The index and the
 * references persist across tests, so every uuid carries a per-test k3- name. The setup frees the
 * lock, drains PUBLISHING and turns auto-publish on; teardown turns both toggles off.
 */
package com.torneno.portaldesigner.messaging;

import static com.torneno.portaldesigner.searchserver.SharedHost.PUBLISHING;
import static com.torneno.portaldesigner.searchserver.SharedHost.bean;
import static com.torneno.portaldesigner.searchserver.SharedHost.received;
import static com.torneno.portaldesigner.searchserver.SharedHost.toggle;
import static com.torneno.portaldesigner.searchserver.SharedHost.writeLock;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.appian.kafka.KafkaTopicManager;
import com.torneno.ag.UserStore;
import com.torneno.features.FeatureToggleClient;
import com.torneno.fullobjectdependency.calculator.AffectedObjectsResult;
import com.torneno.fullobjectdependency.calculator.UuidAndTypeQName;
import com.torneno.ix.analysis.index.DesignObjectSearchService;
import com.torneno.ix.analysis.index.IaType;
import com.torneno.ix.analysis.index.TypedUuid;
import com.torneno.object.AppianObjectServiceFacade;
import com.torneno.object.designguidance.DesignGuidancePersisterConsumer;
import com.torneno.portal.featuretoggle.PortalFeatureTogglesSpringConfig;
import com.torneno.portal.manager.PortalPublishingMessageSender;
import com.torneno.portal.persistence.PortalService;
import com.torneno.portal.persistence.PublishReason;
import com.torneno.portaldesigner.manager.AffectedPortalsCalculationMessageSender;
import com.torneno.portaldesigner.manager.AffectedPortalsMessageType;
import com.torneno.portaldesigner.object.PortalObjectType;
import com.torneno.portaldesigner.searchserver.AffectedPortalsSearchService;
import com.torneno.portaldesigner.searchserver.PortalPublishingMessageToken;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.security.authz.SystemRole;
import com.torneno.suiteapi.personalization.UserProfile;
import com.torneno.type.cdt.value.PortalDto;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AffectedPortalsCalculationKafkaConsumerTest {
  private static final String ADMIN = "SYSTEM_ADMINISTRATOR_USER0";
  private static final String LOOKUP = AffectedPortalsCalculationMessageToken.SENTINEL_USER_UUID_TO_INDICATE_LOOKUP_NEEDED;
  private static final String GUIDANCE_TOGGLE = "ae.portals-foundations.unsupported-portal-function";
  /**
   * One static handle on the shared index, queried by portalsUsing.
   */
  private static final AffectedPortalsSearchService INDEX = bean(AffectedPortalsSearchService.class);

  private static TypedUuid portal(String uuid) {
    return new TypedUuid(IaType.PORTAL, uuid);
  }

  private static TypedUuid ui(String uuid) {
    return new TypedUuid(IaType.INTERFACE, uuid);
  }

  /**
   * Adds one reference from the dependent to each precedent, with null as the third argument.
   */
  private static void uses(TypedUuid dependent, TypedUuid... precedents) {
    for (TypedUuid precedent : precedents) {
      bean(DesignObjectSearchService.class).addReference(dependent, precedent, null);
    }
  }

  /**
   * Merges the portal uuids of every entry the index returns for the object; an empty set means no
   * portal uses it.
   */
  private static Set<String> portalsUsing(TypedUuid object) {
    return INDEX.getAffectedPortalsByDesignObjects(Set.of(object)).stream()
        .flatMap(entry -> entry.getAffectedPortalUuids().stream()).collect(Collectors.toSet());
  }

  private static AffectedPortalsCalculationMessageToken token(AffectedPortalsMessageType type, String user,
      long timestamp, Map<String, Long> targetTags, TypedUuid... objects) {
    return AffectedPortalsCalculationMessageToken.fromV1(type, Set.of(objects), user, timestamp, targetTags);
  }

  /** The host's consumer handles the messages as one batch, on this thread. */
  private static void process(AffectedPortalsCalculationMessageToken... messages) {
    // processMessages returns how many messages it consumed, so this asserts that the whole batch
    // was consumed.
    assertEquals(messages.length, bean(AffectedPortalsCalculationKafkaConsumer.class).processMessages(List.of(messages)));
  }

  private static PortalPublishingMessageToken publish(TypedUuid portal, String user, Long tag, TypedUuid precedent,
      PublishReason reason) {
    return PortalPublishingMessageToken.fromV1(portal.getUuid(), user, tag, true, precedent, reason);
  }

  @BeforeEach
  void autoPublishWithAFreeLock() throws Exception {
    writeLock(0, 0, Set.of());
    received(PUBLISHING);
    toggle(PortalFeatureTogglesSpringConfig.AUTO_PUBLISH_TOGGLE, true);
  }

  @AfterEach
  void togglesOff() {
    toggle(PortalFeatureTogglesSpringConfig.AUTO_PUBLISH_TOGGLE, false);
    toggle(GUIDANCE_TOGGLE, false);
  }

  @Test
  void upsertAndDeleteOfWhatAPortalUsesRepublishItAndARefreshOnlyIndexes() throws Exception {
    AffectedPortalsCalculationMessageSender sender = bean(AffectedPortalsCalculationMessageSender.class);
    TypedUuid p1 = portal("k3-p1");
    TypedUuid p2 = portal("k3-p2");
    uses(p1, ui("k3-if-1"));
    uses(p2, ui("k3-if-2"));
    // A refresh of p1 and p2 indexes what they use but publishes nothing.
    sender.calculateAffectedPortals(AffectedPortalsMessageType.refreshIndexWithoutPublishing, Set.of(p1, p2), ADMIN, 1L,
        Map.of());
    assertEquals(List.of(), received(PUBLISHING));
    assertEquals(Set.of("k3-p1"), portalsUsing(ui("k3-if-1")));
    assertEquals(Set.of("k3-p2"), portalsUsing(ui("k3-if-2")));

    TypedUuid rule = new TypedUuid(IaType.FREEFORM_RULE, "k3-rule");
    // The rule is referenced by if-1 only after indexing, so it reaches p1's entry only once the
    // upsert below reindexes p1.
    uses(ui("k3-if-1"), rule);
    AppianObjectServiceFacade.recordModification(ui("k3-if-1"), "k3-modifier", 1000L);
    // The lookup sentinel makes the consumer use the recorded modifier. p1 is published as
    // k3-modifier, with tag 7 from the map and if-1 as its precedent.
    sender.calculateAffectedPortals(AffectedPortalsMessageType.upsert, Set.of(ui("k3-if-1")), LOOKUP, 2000L,
        Map.of("k3-p1", 7L));
    // The delete publishes p2 as ADMIN, with a null tag from the null map and the reason
    // PRECEDENT_DELETE.
    sender.calculateAffectedPortals(AffectedPortalsMessageType.delete, Set.of(ui("k3-if-2")), ADMIN, 2000L, null);
    // Compared as sets, since the order of the two publishes is not asserted.
    assertEquals(Set.of(publish(p1, "k3-modifier", 7L, ui("k3-if-1"), PublishReason.PRECEDENT_UPSERT),
        publish(p2, ADMIN, null, ui("k3-if-2"), PublishReason.PRECEDENT_DELETE)), new HashSet<>(received(PUBLISHING)));
    assertEquals(Set.of("k3-p1"), portalsUsing(rule));
    // The delete removed if-2's entry, so no portal uses it any longer.
    assertEquals(Set.of(), portalsUsing(ui("k3-if-2")));
  }

  @Test
  void savedPortalIsRepublishedAsTheUserWhoSavedIt() throws Exception {
    PortalObjectType type = bean(PortalObjectType.class);
    PortalDto dto = new PortalDto();
    dto.setName("k3 saved portal");
    UserProfile saver = UserStore.putUser("k3-saver", true, SystemRole.DESIGNER.getGroupUuid());
    // Saves as the designer user, so the save is recorded against the saver.
    Long id = SpringSecurityContextHelper.runAs(saver.getUsername(),
        () -> type.save(type.objectFromTv(dto.toValue().toTypedValue())).getValue().longValue());
    TypedUuid saved = portal(bean(PortalService.class).get(id).getUuid());
    // The saved portal itself is the changed object, so the resulting publish carries a null
    // precedent, the saver's uuid and tag 3.
    process(token(AffectedPortalsMessageType.upsert, LOOKUP, System.currentTimeMillis(), Map.of(saved.getUuid(), 3L), saved));
    assertEquals(List.of(publish(saved, saver.getUuid(), 3L, null, PublishReason.PRECEDENT_UPSERT)), received(PUBLISHING));
  }

  @Test
  void modifierIsTheLatestChangedPrecedentsAndTheTagTheHighest() throws Exception {
    TypedUuid p3 = portal("k3-p3");
    TypedUuid p4 = portal("k3-p4");
    TypedUuid rule = new TypedUuid(IaType.FREEFORM_RULE, "k3-rule-3");
    TypedUuid unrecorded = new TypedUuid(IaType.FREEFORM_RULE, "k3-rule-unrecorded");
    uses(p3, ui("k3-if-3"), rule, unrecorded);
    uses(p4, ui("k3-if-4"));
    // Indexes p3 and p4 first, so the upserts below find which portals use each object.
    process(token(AffectedPortalsMessageType.refreshIndexWithoutPublishing, ADMIN, 1L, Map.of(), p3, p4));
    AppianObjectServiceFacade.recordModification(ui("k3-if-3"), "k3-early", 100L);
    AppianObjectServiceFacade.recordModification(rule, "k3-late", 250L);
    AppianObjectServiceFacade.recordModification(ui("k3-if-4"), "k3-fourth", 300L);
    // Two tokens touch p3 and yield one publish. The user is k3-late, because the rule's change at
    // 250 is later than if-3's at 100 and the unrecorded rule has no change; it is not k3-other
    // from the second token. The tag is 5, the higher of 5 and 2.
    process(token(AffectedPortalsMessageType.upsert, LOOKUP, 500L, Map.of("k3-p3", 5L), ui("k3-if-3"), rule, unrecorded, ui("k3-if-4")),
        token(AffectedPortalsMessageType.upsert, "k3-other", 50L, Map.of("k3-p3", 2L), ui("k3-if-3")));
    // p4 has no map entry in either token, so its tag is null; its user is k3-fourth, who changed
    // if-4 at 300.
    assertEquals(Set.of(publish(p3, "k3-late", 5L, ui("k3-if-3"), PublishReason.PRECEDENT_UPSERT),
        publish(p4, "k3-fourth", null, ui("k3-if-4"), PublishReason.PRECEDENT_UPSERT)), new HashSet<>(received(PUBLISHING)));

    toggle(PortalFeatureTogglesSpringConfig.AUTO_PUBLISH_TOGGLE, false);
    // With auto-publish off, the upsert is still consumed but nothing is published.
    process(token(AffectedPortalsMessageType.upsert, ADMIN, 600L, Map.of(), ui("k3-if-4")));
    assertEquals(List.of(), received(PUBLISHING));
  }

  @Test
  void deletedPortalLeavesEveryEntryAndEntriesNoPortalUsesGo() {
    TypedUuid p5 = portal("k3-p5");
    // if-5 is used by both p5 and p6, and if-6 by p5 alone, so deleting p5 exercises both a
    // shrinking entry and a vanishing one.
    uses(p5, ui("k3-if-5"), ui("k3-if-6"));
    uses(portal("k3-p6"), ui("k3-if-5"));
    process(token(AffectedPortalsMessageType.refreshIndexWithoutPublishing, ADMIN, 1L, Map.of(), p5, portal("k3-p6")));
    assertEquals(Set.of("k3-p5", "k3-p6"), portalsUsing(ui("k3-if-5")));
    // Deleting p5 leaves p6 on if-5, drops if-6's now-empty entry, and removes any entry for p5
    // itself.
    process(token(AffectedPortalsMessageType.delete, ADMIN, 2L, null, p5));
    assertEquals(Set.of("k3-p6"), portalsUsing(ui("k3-if-5")));
    assertEquals(Set.of(), portalsUsing(ui("k3-if-6")));
    assertEquals(Set.of(), portalsUsing(p5));
  }

  @Test
  void documentAPortalUsesDirectlyAndPluginChangesRepublishThePortal() throws Exception {
    TypedUuid p7 = portal("k3-p7");
    TypedUuid document = new TypedUuid(IaType.DOCUMENT, "k3-doc");
    TypedUuid plugin = new TypedUuid(IaType.PLUGIN, "k3-plugin");
    // p7 uses the document directly and reaches the plugin only through if-7.
    uses(p7, document, ui("k3-if-7"));
    uses(ui("k3-if-7"), plugin);
    // An upsert of the document, not of the portal, is enough to index p7; afterwards the plugin
    // maps to p7. With no map entry for p7, its tag is null.
    process(token(AffectedPortalsMessageType.upsert, "k3-user", 1L, Map.of(), document));
    assertEquals(Set.of("k3-p7"), portalsUsing(plugin));
    // A plugin change republishes p7 with the reason UNKNOWN and leaves the index as it was.
    process(token(AffectedPortalsMessageType.pluginDeleteOrUpdate, "k3-user", 2L, Map.of(), plugin));
    assertEquals(Set.of("k3-p7"), portalsUsing(plugin));
    // Compared as a list, because the two batches were processed one after the other.
    assertEquals(List.of(publish(p7, "k3-user", null, document, PublishReason.PRECEDENT_UPSERT),
        publish(p7, "k3-user", null, plugin, PublishReason.UNKNOWN)), received(PUBLISHING));
  }

  @Test
  void guidanceIsRecalculatedForInterfacesAndRulesWhoseEntriesAreMadeOrEmptied() {
    Set<UuidAndTypeQName> recalculated = new HashSet<>();
    // A hand-built consumer whose guidance persister only records the affected objects it is
    // given; it runs on the system clock.
    AffectedPortalsCalculationKafkaConsumer consumer = new AffectedPortalsCalculationKafkaConsumer(
        bean(AffectedPortalsCalculationKafkaMessageHandler.class), new KafkaTopicManager(), INDEX,
        bean(DesignObjectSearchService.class), bean(PortalPublishingMessageSender.class),
        new DesignGuidancePersisterConsumer(null, null, null) {
          @Override
          public void accept(AffectedObjectsResult result) {
            recalculated.addAll(result.getAffectedObjects());
          }
        }, bean(FeatureToggleClient.class), System::currentTimeMillis);
    TypedUuid p8 = portal("k3-p8");
    TypedUuid rule = new TypedUuid(IaType.FREEFORM_RULE, "k3-rule-8");
    uses(p8, ui("k3-if-8"), new TypedUuid(IaType.DOCUMENT, "k3-doc-8"));
    uses(ui("k3-if-8"), rule);
    AffectedPortalsCalculationMessageToken refresh =
        token(AffectedPortalsMessageType.refreshIndexWithoutPublishing, ADMIN, 1L, Map.of(), p8);
    // With the guidance toggle off, the refresh recalculates nothing.
    consumer.processMessages(List.of(refresh));
    assertEquals(Set.of(), recalculated);

    toggle(GUIDANCE_TOGGLE, true);
    uses(p8, ui("k3-if-9"));
    // Only if-9's entry is newly made. if-8, the rule and the document already had entries, so
    // only if-9 is recalculated.
    consumer.processMessages(List.of(refresh));
    assertEquals(Set.of(new UuidAndTypeQName(IaType.INTERFACE.getQname(), "k3-if-9")), recalculated);
    recalculated.clear();
    // Deleting p8 and if-8 empties the entries of rule-8 and if-9, so both are recalculated; if-8,
    // itself deleted, is not in the set.
    consumer.processMessages(List.of(token(AffectedPortalsMessageType.delete, ADMIN, 2L, null, p8, ui("k3-if-8"))));
    assertEquals(Set.of(new UuidAndTypeQName(IaType.FREEFORM_RULE.getQname(), "k3-rule-8"),
        new UuidAndTypeQName(IaType.INTERFACE.getQname(), "k3-if-9")), recalculated);
  }
}
