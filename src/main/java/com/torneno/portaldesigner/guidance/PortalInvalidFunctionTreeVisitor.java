/*
 * Walks an interface's expression tree and collects, per rule UUID, the display names of functions
 * and system rules whose supported environments lack PORTALS. Function calls and special functions
 * are checked directly. A reference to a non-system rule is followed by a nested visitor whose key
 * becomes that rule's UUID, while a system rule is checked for portal support like a function.
 * Child visitors created for subtrees share the visited-rule set and hand their maps back through
 * visitChildResult. Targets that do not resolve or are system-only are skipped.
 */
package com.torneno.portaldesigner.guidance;

import com.torneno.core.expr.Evaluable;
import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.rule.Rule;
import com.torneno.core.expr.rule.RuleType;
import com.torneno.core.expr.tree.FreeformRule;
import com.torneno.core.expr.tree.FunctionCall;
import com.torneno.core.expr.tree.SpecialFunction;
import com.torneno.core.expr.tree.visitor.RuleTraversingTreeVisitor;
import com.torneno.core.expr.tree.visitor.TreeContext;
import com.torneno.core.expr.tree.visitor.TreeVisitor;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

public class PortalInvalidFunctionTreeVisitor implements RuleTraversingTreeVisitor<Map<String, Set<String>>> {

    /**
     * Maps a rule UUID to the display names found under it; sets collapse repeated names.
     */
    private final Map<String, Set<String>> results;
    private final Function<Id, Rule> ruleResolver;
    private final Function<Id, Evaluable> functionResolver;
    // use a different uuid when traversing through rules to detect non-portal compatible functions
    private final String currentRuleUuid;
    /**
     * Shared by every visitor spawned from one top-level visitor; a rule already in it is not
     * entered again, which stops rules that reference each other from recursing without end.
     */
    private final Set<Rule> visitedRules;
    private final Function<Id, String> functionDisplayNameProvider;
    private final Function<Rule, String> ruleDisplayNameProvider;

    /**
     * Used for nested rule traversal, so the caller's visited set carries over.
     */
    public PortalInvalidFunctionTreeVisitor(
        Function<Id, Rule> ruleResolver,
        Function<Id, Evaluable> functionResolver,
        String currentRuleUuid,
        Set<Rule> visitedRules,
        Function<Id, String> functionDisplayNameProvider,
        Function<Rule, String> ruleDisplayNameProvider
    ) {
        this.ruleResolver = ruleResolver;
        this.functionResolver = functionResolver;
        this.currentRuleUuid = currentRuleUuid;
        this.visitedRules = visitedRules;
        this.results = new HashMap<>();
        this.functionDisplayNameProvider = functionDisplayNameProvider;
        this.ruleDisplayNameProvider = ruleDisplayNameProvider;
    }

    /**
     * Top-level constructor; starts an empty visited set for one interface.
     */
    public PortalInvalidFunctionTreeVisitor(
        Function<Id, Rule> ruleResolver,
        Function<Id, Evaluable> functionResolver,
        String currentRuleUuid,
        Function<Id, String> functionDisplayNameProvider,
        Function<Rule, String> ruleDisplayNameProvider
    ) {
        this.ruleResolver = ruleResolver;
        this.functionResolver = functionResolver;
        this.currentRuleUuid = currentRuleUuid;
        this.visitedRules = new HashSet<>();
        this.results = new HashMap<>();
        this.functionDisplayNameProvider = functionDisplayNameProvider;
        this.ruleDisplayNameProvider = ruleDisplayNameProvider;
    }

    @Override
    public void visit(FreeformRule ruleTree) {
        Rule rule = getRuleResolver().apply(ruleTree.getId());

        // Either the rule doesn't exist or the rule is a system rule
        if (rule == null || rule.isSystemOnly()) {
            return;
        }

        // Integrations and decisions are not analysed
        if (rule.getType() == RuleType.OUTBOUND_INTEGRATION || rule.getType() == RuleType.DECISION) {
            return;
        }

        // The rule is added to the visited set before it is traversed, so a reference back to it
        // from inside is seen as already visited.
        if (traverseRule(rule)) {
            visitedRules.add(rule);
            // The nested visitor reports under this rule's UUID, so invalid calls inside the rule
            // are attributed to the rule rather than to the interface that referenced it.
            Map<String, Set<String>> nextResult = rule.accept(new PortalInvalidFunctionTreeVisitor(
                    ruleResolver,
                    functionResolver,
                    rule.getUuid(),
                    visitedRules,
                    functionDisplayNameProvider,
                    ruleDisplayNameProvider)
            );
            mergeResults(nextResult);
        } else if (rule.isSystem()) {
            if (!rule.getSupportedEvaluationEnvironmentTypes().contains(EvaluationEnvironmentType.PORTALS)) {
                addResultToMap(this.currentRuleUuid, ruleDisplayNameProvider.apply(rule));
            }
        }
    }

    @Override
    public void visit(SpecialFunction specialFunction) {
        Evaluable function = functionResolver.apply(specialFunction.getId());

        // Either the function doesn't exist or the function is a system function
        if (function == null || function.isSystemOnly()) {
            return;
        }

        // Reported under the rule currently being walked, using the function's display name.
        if (!function.getSupportedEvaluationEnvironmentTypes().contains(EvaluationEnvironmentType.PORTALS)) {
            addResultToMap(this.currentRuleUuid, functionDisplayNameProvider.apply(specialFunction.getId()));
        }
    }

    @Override
    public void visit(FunctionCall functionCall) {
        // Same check as for special functions: unresolved and system-only functions are ignored.
        Evaluable function = functionResolver.apply(functionCall.getId());

        // Either the function doesn't exist or the function is a system function
        if (function == null || function.isSystemOnly()) {
            return;
        }

        if (!function.getSupportedEvaluationEnvironmentTypes().contains(EvaluationEnvironmentType.PORTALS)) {
            addResultToMap(this.currentRuleUuid, functionDisplayNameProvider.apply(functionCall.getId()));
        }
    }

    @Override
    public void visitChildResult(Map<String, Set<String>> childResult) {
        // Results from subtrees are folded into this visitor's map with the same union rules.
        mergeResults(childResult);
    }

    // Helper to simplify adding to our map
    private void addResultToMap(String key, String rule) {
        // Creates the set on the first name for a key; adding the same name again changes nothing.
        results.computeIfAbsent(key, k -> new HashSet<>()).add(rule);
    }

    // Helper to simplify merging results
    private void mergeResults(Map<String, Set<String>> resultToAdd) {
        // Merge childResult into this.results
        for (Map.Entry<String, Set<String>> entry: resultToAdd.entrySet()) {
            if (results.containsKey(entry.getKey())) {
                // If key exists add all values
                this.results.get(entry.getKey()).addAll(entry.getValue());
            } else {
                // Otherwise create new entry
                this.results.put(entry.getKey(), entry.getValue());
            }
        }
    }

    @Override
    public Map<String, Set<String>> getResult() {
        return results;
    }

    @Override
    public TreeVisitor<Map<String, Set<String>>> createChildVisitor(TreeContext childTreeContext) {
        // A child visitor keeps the current rule UUID and the shared visited set but starts its
        // own results map.
        return new PortalInvalidFunctionTreeVisitor(
                ruleResolver,
                functionResolver,
                this.currentRuleUuid,
                this.visitedRules,
                this.functionDisplayNameProvider,
                this.ruleDisplayNameProvider
        );
    }

    public Function<Id, Rule> getRuleResolver() {
        return this.ruleResolver;
    }

    /**
     * System rules always return false here even when unvisited; visit(FreeformRule) checks them
     * for portal support instead.
     */
    public boolean traverseRule(Rule rule) {
        // Only traverse non-system rules that have not been visited yet
        return !rule.isSystem()
            && !visitedRules.contains(rule);
    }
}
