/*
 * Tests the portal design guidance calculators as the platform's evaluator runs them, and the
 * persister that stores their summary. Helpers create rules under content uuids, store portals
 * whose pages point at interfaces, and record impact-analysis references from portal to interface
 * and from interface to precedents. guidance() evaluates every calculator for the portal type and
 * keys the results by name without the common prefix. Tests then check which keys appear and,
 * through assertGuidance, the severity, instance count and message parameters. Portals are changed
 * after storing and evaluated again, so the flags set on the object drive the next evaluation.
 */
package com.torneno.portaldesigner.guidance;

import static com.torneno.portaldesigner.HostContext.bean;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.plugin.PluginState;
import com.torneno.ag.UserStore;
import com.torneno.connectedsystems.ConnectedSystemService;
import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.portable.repository.FunctionRepository;
import com.torneno.core.expr.rule.RuleRepository;
import com.torneno.core.expr.rule.RuleType;
import com.torneno.core.type.CoreTypeLong;
import com.torneno.designguidance.entities.RecommendationSeverity;
import com.torneno.designguidance.evaluation.DesignGuidanceEvaluator;
import com.torneno.designguidance.evaluation.DesignGuidanceResult;
import com.torneno.designguidance.persistence.AbstractDesignGuidancePersister;
import com.torneno.designguidance.persistence.DesignGuidancePersistenceHelper;
import com.torneno.designguidance.services.DesignGuidanceService;
import com.torneno.ix.analysis.index.DesignObjectSearchService;
import com.torneno.ix.analysis.index.IaType;
import com.torneno.ix.analysis.index.TypedUuid;
import com.torneno.plugins.ContainerManager;
import com.torneno.portal.persistence.Portal;
import com.torneno.portal.persistence.PortalPage;
import com.torneno.portal.persistence.PortalService;
import com.torneno.rules.interfaces.Interface;
import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.knowledge.KnowledgeFolder;
import com.torneno.type.cdt.value.DesignGuidanceExpression;
import com.torneno.type.external.config.DataStoreConfigRepository;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** Each design guidance calculator of a portal, as the platform's evaluator runs them all, and the persister. */
class PortalDesignGuidanceTest {
  /**
   * Common prefix of every result key; guidance() strips it, and the expression test adds it back
   * to compare.
   */
  private static final String KEY = "sysrule.designGuidance.portal.";
  private static final PortalService PORTALS = bean(PortalService.class);
  private static final DesignObjectSearchService IA = bean(DesignObjectSearchService.class);

  /** Content named name and, under its uuid, a rule with the inputs and expression; returns the uuid. */
  private static String rule(String name, RuleType type, String expression, String... inputs) {
    // Interfaces need Interface content, and other rule types use plain Content. The rule is
    // stored under the content's uuid so references resolve by that uuid.
    Content content = type == RuleType.INTERFACE ? new Interface(name, null) : new Content(name);
    bean(ContentService.class).put(content);
    bean(RuleRepository.class).putRule(content.getUuid(), name, type, List.of(inputs), expression);
    return content.getUuid();
  }

  private static String ui(String name, String expression, String... inputs) {
    return rule(name, RuleType.INTERFACE, expression, inputs);
  }

  /** A stored portal with a page "Page i" for each interface, which to impact analysis it uses. */
  private static Portal portal(String serviceAccountUuid, String... interfaces) {
    Portal portal = new Portal();
    portal.setServiceAccountUuid(serviceAccountUuid);
    for (String ui : interfaces) {
      PortalPage page = new PortalPage();
      // Named from the current page count, so the first page is "Page 0" and the second "Page 1";
      // guidance messages quote these names.
      page.setName("Page " + portal.getPages().size());
      page.setObjectUuid(ui);
      portal.getPages().add(page);
    }
    PORTALS.put(portal);
    // References are added after the portal is put, using its uuid, so impact analysis sees the
    // portal using each page interface.
    for (String ui : interfaces) {
      IA.addReference(new TypedUuid(IaType.PORTAL, portal.getUuid()), new TypedUuid(IaType.INTERFACE, ui), null);
    }
    return portal;
  }

  /**
   * Records that interface ui depends on precedent of the given type.
   */
  private static void uses(String ui, IaType precedentType, String precedent) {
    IA.addReference(new TypedUuid(IaType.INTERFACE, ui), new TypedUuid(precedentType, precedent), null);
  }

  /** The guidance of every calculator of the portal type, by key without its common prefix. */
  private static Map<String, DesignGuidanceResult> guidance(Portal portal) {
    // Collectors.toMap throws on a duplicate key, so each calculator key may appear at most once
    // per evaluation.
    return bean(DesignGuidanceEvaluator.class).evaluate(CoreTypeLong.PORTAL, portal).getResults().stream()
        .collect(Collectors.toMap(result -> result.getKey().replace(KEY, ""), Function.identity()));
  }

  private static void assertGuidance(DesignGuidanceResult result, RecommendationSeverity severity, int instances,
      String... parameters) {
    assertEquals(severity, result.getRecommendationSeverity());
    assertEquals(instances, result.getInstanceCount());
    // Passing no parameters expects null from the result, not an empty array.
    assertArrayEquals(parameters.length == 0 ? null : parameters, result.getMessageParameters());
  }

  @Test
  void emptyPublishedPortalAndUrlObfuscation() {
    Portal empty = portal(null);
    // An unpublished empty portal raises the URL guidance but not missingPage.
    assertTrue(guidance(empty).containsKey("missingUrlObfuscation"));
    assertFalse(guidance(empty).containsKey("missingPage"));
    empty.setShouldPublish(true);
    // Once marked to publish, the empty portal gets missingPage at HIGH with zero instances.
    assertGuidance(guidance(empty).get("missingPage"), RecommendationSeverity.HIGH, 0);
    assertFalse(guidance(portal(null, ui("g-plain", "today()"))).containsKey("missingPage"));
    // Either property alone removes the URL guidance. Clearing it in finally keeps later
    // evaluations on the defaults.
    for (String[] setting : new String[][] {{"portals.publishPrivate", "true"}, {"site.purpose", "CUSTOMER_PROD"}}) {
      System.setProperty(setting[0], setting[1]);
      try {
        assertFalse(guidance(empty).containsKey("missingUrlObfuscation"));
      } finally {
        System.clearProperty(setting[0]);
      }
    }
  }

  @Test
  void pageRuleInputsMatchTheInterface() {
    Portal portal = portal(null, ui("g-inputs", "today()", "id", "mode"), ui("g-no-inputs", "today()"));
    portal.getPages().get(0).setObjectInputs(List.of("id"));
    // Page inputs ["id"] against interface inputs id and mode give one instance naming Page 0,
    // with no severity.
    assertGuidance(guidance(portal).get("interfaceInputsDoNotMatchPortal"), null, 1, "Page 0");
    // The same two inputs in another order match, so order is not compared.
    portal.getPages().get(0).setObjectInputs(List.of("mode", "id"));
    assertFalse(guidance(portal).containsKey("interfaceInputsDoNotMatchPortal"));
  }

  @Test
  void recaptchaUsedAndConfiguredTogether() {
    // The recaptcha button sits in an expression rule reached from the interface only through
    // rule!, and it is still found.
    rule("g_captchaButton", RuleType.EXPRESSION, "a!buttonWidget(label: \"Send\", recaptchaSaveInto: ri!token)");
    String form = ui("g-form", "a!localVariables(rule!g_captchaButton())");
    Portal missing = portal(null, form);
    assertGuidance(guidance(missing).get("missingRecaptcha"), RecommendationSeverity.HIGH, 1, "g_captchaButton");
    Portal configured = portal(null, form);
    configured.setRecaptchaConnectedSystemUuid("g-recaptcha");
    // With a connected system configured, no key containing "Recaptcha" remains.
    assertTrue(guidance(configured).keySet().stream().noneMatch(key -> key.contains("Recaptcha")));
    Portal unused = portal(null, ui("g-no-captcha", "a!buttonWidget(label: \"Send\")"));
    unused.setRecaptchaConnectedSystemUuid("g-recaptcha");
    // Configured but never used gives unusedRecaptcha with no severity and zero instances.
    assertGuidance(guidance(unused).get("unusedRecaptcha"), null, 0);
  }

  @Test
  void functionsAndSystemRulesWithoutPortalSupport() {
    FunctionRepository functions = bean(FunctionRepository.class);
    // g_serverOnly lists no evaluation environment, while g_portalSafe lists PORTALS. The system
    // rule is registered with false.
    functions.put("g_serverOnly", false);
    functions.put("g_portalSafe", false, EvaluationEnvironmentType.PORTALS);
    bean(RuleRepository.class).putSystemRule("g_serverRule", false);
    rule("g_helper", RuleType.EXPRESSION, "a!g_serverRule(g_portalSafe())");
    rule("g_integration", RuleType.OUTBOUND_INTEGRATION, "g_serverOnly()");
    Portal portal = portal(null, ui("g-functions", "if(true, g_serverOnly(), rule!g_helper(rule!g_integration()))"));
    DesignGuidanceResult result = guidance(portal).get("invalidFunctions");
    // Two instances: the interface's direct call, named in lower case, and the helper's
    // a!g_serverRule. The integration's own call to g_serverOnly is not among them.
    assertEquals(2, result.getInstanceCount());
    assertEquals(Set.of("g-functions [g_serveronly]", "g_helper [a!g_serverRule]"),
        Set.of(result.getMessageParameters()[0].split(", ")));
    assertFalse(guidance(portal(null, ui("g-safe", "g_portalSafe()"))).containsKey("invalidFunctions"));
  }

  @Test
  void dataStoresWhoseConnectedSystemIsGoneUnlessBehindARecordType() {
    DataStoreConfigRepository dataStores = bean(DataStoreConfigRepository.class);
    // Only jdbc/g-ok exists as a connected system, so g-ds-gone and g-ds-records point at a
    // missing one.
    bean(ConnectedSystemService.class).put("jdbc/g-ok");
    String ok = dataStores.put("g-ds-ok", "jdbc/g-ok").getUuid();
    String gone = dataStores.put("g-ds-gone", "jdbc/g-gone").getUuid();
    String behindRecords = dataStores.put("g-ds-records", "jdbc/g-gone").getUuid();
    String ui = ui("g-ds-ui", "today()");
    uses(ui, IaType.DATA_STORE, ok);
    uses(ui, IaType.DATA_STORE, gone);
    uses(ui, IaType.RECORD_TYPE, "rt-g");
    // g-ds-records is reached only through record type rt-g and is not reported.
    IA.addReference(new TypedUuid(IaType.RECORD_TYPE, "rt-g"), new TypedUuid(IaType.DATA_STORE, behindRecords), null);
    // Message format is the data store name, then the path from interface to data store in
    // parentheses.
    assertGuidance(guidance(portal(null, ui)).get("invalidDataStoreEntity"), RecommendationSeverity.HIGH, 1,
        "g-ds-gone (g-ds-ui > g-ds-gone)");
    String okUi = ui("g-ds-ok-ui", "today()");
    uses(okUi, IaType.DATA_STORE, ok);
    assertFalse(guidance(portal(null, okUi)).containsKey("invalidDataStoreEntity"));
    String first = ui("g-ds-first", "today()");
    String second = ui("g-ds-second", "today()");
    // The two interfaces reference each other. Evaluation still finishes and reports g-ds-gone
    // once, with the path from g-ds-second.
    uses(first, IaType.INTERFACE, second);
    uses(second, IaType.INTERFACE, first);
    uses(second, IaType.DATA_STORE, gone);
    assertGuidance(guidance(portal(null, first, second)).get("invalidDataStoreEntity"), RecommendationSeverity.HIGH, 1,
        "g-ds-gone (g-ds-second > g-ds-gone)");
  }

  @Test
  void pluginsAndFolderPermissionsThroughTheComposite() {
    ContainerManager plugins = ContainerManager.getInstance();
    plugins.putPlugin("g-plain", "Plain", PluginState.ENABLED, null, false, ContainerManager.module(false));
    plugins.putPlugin("g-component", "Component", PluginState.ENABLED, null, true);
    plugins.putPlugin("g-cs", "Connector", PluginState.ENABLED, null, false, ContainerManager.module(true));
    String serviceAccount = UserStore.putUser("g-service-account", true).getUuid();
    String stranger = UserStore.putUser("g-stranger", true).getUuid();
    KnowledgeFolder folder = new KnowledgeFolder("g-folder");
    // The folder is stored for g-service-account, so only that account passes the folder
    // permission check.
    bean(ContentService.class).put(folder, "g-service-account");
    String plain = ui("g-plugin-ui", "today()");
    uses(plain, IaType.PLUGIN, "g-plain");
    uses(plain, IaType.FOLDER, folder.getUuid());
    String connector = ui("g-connector-ui", "today()");
    uses(connector, IaType.PLUGIN, "g-component");
    uses(connector, IaType.PLUGIN, "g-cs");
    uses(connector, IaType.FOLDER, folder.getUuid());

    Map<String, DesignGuidanceResult> plainGuidance = guidance(portal(null, plain));
    // The plain plugin is incompatible at HIGH. Without a service account, the folder gives
    // noServiceAccount with its quoted name.
    assertGuidance(plainGuidance.get("incompatiblePlugin"), RecommendationSeverity.HIGH, 1, "g-plugin-ui [Plain]");
    assertGuidance(plainGuidance.get("noServiceAccount"), null, 1, "\"g-folder\"");
    Map<String, DesignGuidanceResult> allowed = guidance(portal(serviceAccount, connector));
    // With the owning account, the connector plugin is reported at MEDIUM, and none of the four
    // keys below appear. g-component is not reported in either portal.
    assertGuidance(allowed.get("connectedSystemPlugin"), RecommendationSeverity.MEDIUM, 1, "g-connector-ui [Connector]");
    assertTrue(List.of("incompatiblePlugin", "serviceAccountRequired", "noServiceAccount", "invalidPermissions")
        .stream().noneMatch(allowed::containsKey));
    // An account without access to the folder gives invalidPermissions instead.
    assertGuidance(guidance(portal(stranger, connector)).get("invalidPermissions"), null, 1, "\"g-folder\"");
    // Without any account, the connector's plugin requires one, named by plugin name at HIGH.
    assertGuidance(guidance(portal(null, connector)).get("serviceAccountRequired"), RecommendationSeverity.HIGH, 1,
        "Connector");
  }

  @Test
  void invalidLiteralPortalAndPageReferencesInAnExpression() {
    Portal portal = portal(null, ui("g-ref-ui", "today()"));
    // The page uuid is set on the stored portal so that portalPage!"g-page" resolves.
    portal.getPages().get(0).setUuid("g-page");
    String expression = "{portal!\"%s\", portal!\"g-gone\", portalPage!\"g-page\", portalPage!\"g-gone-page\"}";
    // The real portal uuid is formatted in, so only g-gone and g-gone-page are unknown.
    String uuid = rule("g_refs", RuleType.EXPRESSION, String.format(expression, portal.getUuid()));
    List<DesignGuidanceExpression> found =
        bean(DesignGuidanceEvaluator.class).evaluateExpression(bean(RuleRepository.class).getRuleByUuid(uuid));
    // Only the two unknown references are reported, both HIGH, in the order they appear in the
    // expression.
    assertEquals(List.of(KEY + "invalidPortalReference g-gone HIGH", KEY + "invalidPortalPageReference g-gone-page HIGH"),
        found.stream().map(e -> e.getKey() + " " + e.getObjectUuid() + " " + e.getRecommendationSeverity())
            .collect(Collectors.toList()));
  }

  @Test
  @SuppressWarnings("unchecked")
  void persisterStoresTheGuidanceOfASavedPortal() {
    Portal portal = portal(null);
    portal.setShouldPublish(true);
    portal.setRoleMap(Map.of("administrator", Set.of("g-owner")));
    // Runs every persister registered for the portal type. The cast lets persist take a Portal,
    // hence the unchecked warning suppressed above.
    bean(DesignGuidancePersistenceHelper.class).getPersisters(CoreTypeLong.PORTAL)
        .forEach(persister -> ((AbstractDesignGuidancePersister<Portal>) persister).persist(portal));
    DesignGuidanceService.StoredGuidance stored = bean(DesignGuidanceService.class).get(CoreTypeLong.PORTAL, portal.getUuid());
    assertEquals(portal.getId(), stored.getId());
    assertEquals(portal.getRoleMap(), stored.getRoleMap());
    // The stored summary holds the same keys as a direct evaluation. missingPage is among them
    // because the portal is published without pages.
    assertEquals(guidance(portal).keySet(), stored.getSummary().getResults().stream()
        .map(result -> result.getKey().replace(KEY, "")).collect(Collectors.toSet()));
    assertTrue(guidance(portal).containsKey("missingPage"));
  }
}
