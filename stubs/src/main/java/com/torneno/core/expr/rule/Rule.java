// Stand-in for the platform's rule: an interface, expression rule, integration or decision with the
// tree of its expression, or a system rule (no tree here). Rules are equal when their uuids are.
package com.torneno.core.expr.rule;

import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.tree.Tree;
import com.torneno.core.expr.tree.visitor.TreeContext;
import com.torneno.core.expr.tree.visitor.TreeVisitor;

import java.util.List;
import java.util.Set;

public final class Rule {
  final Id id;
  private final String uuid;
  private final String originalName;
  private final RuleType type;
  private final boolean system;
  private final boolean systemOnly;
  private final Set<EvaluationEnvironmentType> environments;
  private final List<String> ruleInputNames;
  private final Tree tree;

  Rule(Id id, String uuid, String originalName, RuleType type, boolean system, boolean systemOnly,
      Set<EvaluationEnvironmentType> environments, List<String> ruleInputNames, Tree tree) {
    this.id = id;
    this.uuid = uuid;
    this.originalName = originalName;
    this.type = type;
    this.system = system;
    this.systemOnly = systemOnly;
    this.environments = environments;
    this.ruleInputNames = List.copyOf(ruleInputNames);
    this.tree = tree;
  }

  public String getUuid() {
    return uuid;
  }

  /** The name as it was put in (a system rule's with its a! prefix). */
  public String getOriginalName() {
    return originalName;
  }

  public RuleType getType() {
    return type;
  }

  public boolean isSystem() {
    return system;
  }

  public boolean isSystemOnly() {
    return systemOnly;
  }

  /** For a system rule, the environments it supports; a user rule gives none. */
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return environments;
  }

  public List<String> getRuleInputNames() {
    return ruleInputNames;
  }

  /** Walks the rule's expression with the visitor (see Tree.accept) and returns its result. */
  public <T> T accept(TreeVisitor<T> visitor) {
    return accept(visitor, new TreeContext());
  }

  /** As accept(visitor), the expression visited in the given context. */
  public <T> T accept(TreeVisitor<T> visitor, TreeContext context) {
    return tree == null ? visitor.getResult() : tree.accept(visitor, context);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Rule && ((Rule) o).uuid.equals(uuid);
  }

  @Override
  public int hashCode() {
    return uuid.hashCode();
  }
}
