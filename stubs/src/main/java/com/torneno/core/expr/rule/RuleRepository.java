// Stand-in for the platform's rule repository: rules held in memory by uuid and by id. A rule put with
// putRule is called as rule!name and carries the tree of its expression (see RuleTreeBuilder), its
// literal portal and page references resolved against the portals stored when it is put; a system
// rule put with putSystemRule is called as a!name. Names are case-insensitive. Tests and the host put
// rules in through putRule and putSystemRule.
package com.torneno.core.expr.rule;

import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.Id;
import com.torneno.portal.persistence.Portal;
import com.torneno.portal.persistence.PortalService;

import com.google.common.collect.ImmutableSet;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class RuleRepository {
  private final Map<String, Rule> byUuid = new ConcurrentHashMap<>();
  private final Map<Id, Rule> byId = new ConcurrentHashMap<>();
  private final PortalService portalService;

  public RuleRepository(PortalService portalService) {
    this.portalService = portalService;
  }

  /** Stores an interface, expression rule, integration or decision with its rule inputs and expression. */
  public Rule putRule(String uuid, String name, RuleType type, List<String> ruleInputNames, String expression) {
    return put(new Rule(new Id(Domain.RULE, name.toLowerCase()), uuid, name, type, false, false, Set.of(),
        ruleInputNames, RuleTreeBuilder.build(expression, this::isPortal, this::isPortalPage)));
  }

  /** Stores a system rule, named without its a! prefix, with the environments it supports. */
  public Rule putSystemRule(String name, boolean systemOnly, EvaluationEnvironmentType... environments) {
    return put(new Rule(new Id(Domain.SYS, name.toLowerCase()), UUID.randomUUID().toString(), "a!" + name,
        RuleType.EXPRESSION, true, systemOnly, ImmutableSet.copyOf(environments), List.of(), null));
  }

  private Rule put(Rule rule) {
    Rule old = byUuid.put(rule.getUuid(), rule);
    if (old != null) {
      byId.remove(old.id);
    }
    byId.put(rule.id, rule);
    return rule;
  }

  /** The rule with that uuid, or null. */
  public Rule getRuleByUuid(String uuid) {
    return byUuid.get(uuid);
  }

  /** The rule with that id, or null. */
  public Rule getRuleById(Id id) {
    return byId.get(id);
  }

  private boolean isPortal(String uuid) {
    return portalService.getAll().stream().anyMatch(portal -> uuid.equals(portal.getUuid()));
  }

  private boolean isPortalPage(String uuid) {
    return portalService.getAll().stream().flatMap(portal -> Portal.getFlattenedNestedPages(portal.getPages()))
        .anyMatch(page -> uuid.equals(page.getUuid()));
  }
}
