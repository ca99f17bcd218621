/*
 * Walks a rule's expression tree, collecting the UUIDs of rules whose bodies contain a button
 * widget call with a recaptchaSaveInto keyword. Calls to non-system rules are followed by visiting
 * the called rule's body with a new visitor tagged with that rule's UUID. Child visitors keep the
 * current UUID. All visitors of one traversal share a single visited set, so each rule body is
 * entered at most once and call cycles end.
 */
package com.torneno.portaldesigner.guidance;

import com.torneno.core.expr.Id;
import com.torneno.core.expr.rule.Rule;
import com.torneno.core.expr.tree.FreeformRule;
import com.torneno.core.expr.tree.visitor.RuleTraversingTreeVisitor;
import com.torneno.core.expr.tree.visitor.TreeContext;
import com.torneno.core.expr.tree.visitor.TreeVisitor;
import com.google.common.collect.ImmutableList;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

public class PortalRecaptchaTreeVisitor implements RuleTraversingTreeVisitor<Set<String>> {

    private static final List<String> BUTTONWIDGET_RULES = ImmutableList.of("a!buttonwidget", "a!buttonwidget_v1");
    private static final String RECAPTCHA_PARAMETER = "recaptchaSaveInto";

    private final Set<String> results = new HashSet<>();
    private final Function<Id, Rule> ruleResolver;
    private final String currentUuid;
    private final Set<Rule> visitedRules;

    public PortalRecaptchaTreeVisitor(Function<Id, Rule> ruleResolver, String currentUuid, Set<Rule> visitedRules) {
        this.ruleResolver = ruleResolver;
        this.currentUuid = currentUuid;
        this.visitedRules = visitedRules;
    }

    public PortalRecaptchaTreeVisitor(Function<Id, Rule> ruleResolver, String currentUuid) {
        this.ruleResolver = ruleResolver;
        this.currentUuid = currentUuid;
        visitedRules = new HashSet<>();
    }

    /**
     * The called rule is marked visited before its body is walked, which stops recursion back into
     * it. The button check then applies to this call itself and records the UUID of the enclosing
     * rule, not of the button; keywords are compared ignoring case.
     */
    public void visit(FreeformRule ruleTree) {
        Rule rule = getRuleResolver().apply(ruleTree.getId());
        if (rule != null) {
            if (traverseRule(rule)) {
                visitedRules.add(rule);
                String nextUuid = rule.getUuid();
                results.addAll(rule.accept(new PortalRecaptchaTreeVisitor(ruleResolver, nextUuid, visitedRules)));
            }
        }
        if (BUTTONWIDGET_RULES.contains(ruleTree.getName())) {
            String[] keywords = ruleTree.getKeywords();
            if (Arrays.stream(keywords).anyMatch(k -> k.equalsIgnoreCase(RECAPTCHA_PARAMETER))) {
                results.add(currentUuid);
            }
        }
    }

    @Override
    public void visitChildResult(Set<String> childResult) {
        results.addAll(childResult);
    }

    @Override
    public Set<String> getResult() {
        return results;
    }

    public TreeVisitor<Set<String>> createChildVisitor(TreeContext childTreeContext) {
        return new PortalRecaptchaTreeVisitor(ruleResolver, currentUuid, visitedRules);
    }

    public Function<Id, Rule> getRuleResolver() {
        return ruleResolver;
    }

    public boolean traverseRule(Rule rule) {
        return !rule.isSystem() && !visitedRules.contains(rule);
    }

}
